package org.bukkit;

/** Stand-in for Paper's Material: the two map items. */
public enum Material {
    MAP,
    FILLED_MAP
}
