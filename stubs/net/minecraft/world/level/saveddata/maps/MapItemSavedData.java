package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Minecraft server's map data: 128 x 128 colours, row-major (index = x + 128 * y),
 * scale, lock and decorations, all changed in place as players use the map.
 */
public final class MapItemSavedData {
    public byte scale;
    public boolean locked;
    public final byte[] colors = new byte[128 * 128];
    private final List<MapDecoration> decorations = new ArrayList<>();

    public List<MapDecoration> getDecorations() {
        return decorations;
    }

    public record MapPatch(int startX, int startY, int width, int height, byte[] colors) {
    }
}
