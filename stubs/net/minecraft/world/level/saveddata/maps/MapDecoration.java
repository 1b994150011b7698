package net.minecraft.world.level.saveddata.maps;

/** Stand-in for the Minecraft server's MapDecoration: a marker on a map, compared by content. */
public record MapDecoration(String type, byte x, byte y, byte rotation) {
}
