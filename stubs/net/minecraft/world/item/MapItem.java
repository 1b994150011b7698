package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Stand-in for the Minecraft server's MapItem: map data lookup. */
public final class MapItem {
    private MapItem() {
    }

    public static MapItemSavedData getSavedData(MapId mapId, ServerLevel level) {
        return level.getMapData(mapId);
    }
}
