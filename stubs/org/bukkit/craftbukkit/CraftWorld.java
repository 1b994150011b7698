package org.bukkit.craftbukkit;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.World;

/** Stand-in for CraftBukkit's CraftWorld: a World over the server's level. */
public final class CraftWorld implements World {
    private final ServerLevel handle = new ServerLevel();

    public ServerLevel getHandle() {
        return handle;
    }
}
