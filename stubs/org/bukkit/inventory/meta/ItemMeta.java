package org.bukkit.inventory.meta;

/** Stand-in for Paper's ItemMeta. */
public interface ItemMeta {
}
