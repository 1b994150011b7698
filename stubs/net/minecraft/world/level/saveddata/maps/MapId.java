package net.minecraft.world.level.saveddata.maps;

/** Stand-in for the Minecraft server's MapId. */
public record MapId(int id) {
}
