package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Stand-in for the Minecraft server's ServerLevel: the world's map data by id. */
public final class ServerLevel {
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();

    public MapItemSavedData getMapData(MapId mapId) {
        return maps.get(mapId);
    }

    public void setMapData(MapId mapId, MapItemSavedData data) {
        maps.put(mapId, data);
    }
}
