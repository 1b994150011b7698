package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Paper's PlayerJoinEvent. */
public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Paper's constructor also takes the join message.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
