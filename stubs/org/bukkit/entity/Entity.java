package org.bukkit.entity;

import java.util.UUID;

/** Stand-in for Paper's Entity. */
public interface Entity {
    int getEntityId();

    UUID getUniqueId();
}
