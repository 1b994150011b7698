package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Stand-in for Paper's PluginManager: loads the plugin that plugin.yml names and calls event handlers. */
public final class PluginManager {
    private final List<Listener> listeners = new ArrayList<>();

    /** Creates the class that plugin.yml on the class path names as main, as a server does. */
    public Plugin loadPlugin() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8))) {
            String main = reader.lines().filter(line -> line.startsWith("main:")).findFirst()
                .orElseThrow(() -> new IllegalStateException("plugin.yml names no main class"))
                .substring("main:".length()).trim();
            return (Plugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the plugin", exception);
        }
    }

    /**
     * The plugin argument is ignored, while Paper refuses registration for a plugin that is not
     * enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    /** Calls each registered @EventHandler method whose parameter accepts the event. */
    public void callEvent(Event event) {
        // Handlers run in list and reflection order, not sorted by EventPriority as in Paper.
        for (Listener listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    // A failing handler ends the whole call here, where Paper logs the error and
                    // goes on.
                    throw new IllegalStateException("Event handler " + method.getName() + " failed", exception);
                }
            }
        }
    }
}
