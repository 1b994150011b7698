package org.bukkit.entity;

import java.util.Set;

import org.bukkit.World;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's Player; CraftPlayer is the one the host creates. */
public interface Player extends Entity {
    String getName();

    World getWorld();

    PlayerInventory getInventory();

    /** The players tracking this one. */
    Set<Player> getTrackedBy();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
