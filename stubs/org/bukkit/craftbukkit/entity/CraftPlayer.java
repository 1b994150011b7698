package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for CraftBukkit's CraftPlayer: the Player the host creates. It keeps the plugin messages
 * sent to its client, in order; map packets go through its handle's connection.
 */
public final class CraftPlayer implements Player {
    private final UUID uniqueId = UUID.randomUUID();
    private final int entityId;
    private final String name;
    private final CraftWorld world;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<Player> trackedBy = new HashSet<>();
    private final ServerPlayer handle = new ServerPlayer();
    private final List<byte[]> receivedPluginMessages = new ArrayList<>();

    public CraftPlayer(int entityId, String name, CraftWorld world) {
        this.entityId = entityId;
        this.name = name;
        this.world = world;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CraftWorld getWorld() {
        return world;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Set<Player> getTrackedBy() {
        return trackedBy;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!source.getServer().getMessenger().isOutgoingChannelRegistered(channel)) {
            throw new IllegalArgumentException("Outgoing channel not registered: " + channel);
        }
        // Keeps a copy whatever channels the client registered, unlike CraftBukkit, which drops
        // messages on channels the client has not registered.
        receivedPluginMessages.add(message.clone());
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public List<byte[]> getReceivedPluginMessages() {
        return receivedPluginMessages;
    }
}
