package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/** Stand-in for Paper's MapMeta: the map view a filled map shows, if any. */
public final class MapMeta implements ItemMeta {
    private MapView mapView;

    public boolean hasMapView() {
        return mapView != null;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }
}
