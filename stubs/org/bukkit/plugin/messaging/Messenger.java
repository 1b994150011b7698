package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's Messenger: plugin channels, and delivery of what a client sends on them. */
public final class Messenger {
    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();

    /**
     * Paper checks channel names and rejects a duplicate registration, while this stub checks
     * neither, so the same listener can be added twice.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, ignored -> new ArrayList<>()).add(listener);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.getOrDefault(channel, new ArrayList<>()).remove(listener);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(channel);
    }

    public boolean isOutgoingChannelRegistered(String channel) {
        return outgoing.contains(channel);
    }

    /** What the server does when a client sends bytes on a channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener listener : List.copyOf(incoming.getOrDefault(channel, List.of()))) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
