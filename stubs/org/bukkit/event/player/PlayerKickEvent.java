package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Paper's PlayerKickEvent: the player is kicked, unless cancelled. */
public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerKickEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
