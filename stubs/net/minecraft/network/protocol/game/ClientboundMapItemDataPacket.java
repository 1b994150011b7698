package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Stand-in for the Minecraft server's map data packet: the parts it was built from. */
public record ClientboundMapItemDataPacket(
    MapId mapId,
    byte scale,
    boolean locked,
    Optional<List<MapDecoration>> decorations,
    Optional<MapItemSavedData.MapPatch> colorPatch
) implements Packet<Object> {
}
