package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** Stand-in for Paper's PlayerUntrackEntityEvent: the player stops tracking the entity. */
public class PlayerUntrackEntityEvent extends PlayerEvent {
    private final Entity entity;

    public PlayerUntrackEntityEvent(Player player, Entity entity) {
        super(player);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
