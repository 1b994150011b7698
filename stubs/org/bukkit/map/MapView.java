package org.bukkit.map;

/** Stand-in for Paper's MapView: a map's id. */
public final class MapView {
    private final int id;

    public MapView(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
