package org.bukkit;

/** Stand-in for Paper's World; CraftWorld is the one the host creates. */
public interface World {
}
