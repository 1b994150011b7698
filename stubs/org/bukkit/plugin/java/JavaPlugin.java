package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's JavaPlugin: created by the server with no arguments, it takes that server from Bukkit. */
public abstract class JavaPlugin implements Plugin {
    private final Server server = Bukkit.getServer();
    private final Logger logger = Logger.getLogger(getClass().getSimpleName());

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
