/*
 * Keeps four of Paper's Plugin methods.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

/** Stand-in for Paper's Plugin. */
public interface Plugin {
    Server getServer();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
