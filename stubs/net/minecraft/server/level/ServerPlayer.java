package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Stand-in for the Minecraft server's ServerPlayer: its connection to the client. */
public final class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
}
