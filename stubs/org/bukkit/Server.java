/*
 * A class the host fills through addPlayer and removePlayer, unlike Bukkit's Server, an interface
 * with neither method.
 */
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Paper's Server: its messenger, events, scheduler and online players, driven by the host. */
public final class Server {
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers.values());
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    public void addPlayer(Player player) {
        onlinePlayers.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) {
        onlinePlayers.remove(player.getUniqueId());
    }
}
