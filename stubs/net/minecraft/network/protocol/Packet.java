package net.minecraft.network.protocol;

/** Stand-in for the Minecraft server's Packet: something sent over a player's connection. */
public interface Packet<T> {
}
