package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for Paper's Bukkit: static access to the one running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }
}
