/*
 * Runs the plugin end to end on the stub server and prints what the viewer's client receives after
 * each step. Map 7 is stored in the world with one decoration and worn as a helmet by a player who
 * is online before the plugin starts. A second player then joins, tracks the wearer and sends
 * HELLO. Later steps paint pixels, tick, ask for a repair, take the helmet off and let the wearer
 * quit. After each step, report prints and then clears the viewer's plugin messages and map
 * packets.
 */
package dev.dravimex.mapface.example;

import dev.dravimex.mapface.protocol.MapFaceHelloMessage;
import dev.dravimex.mapface.protocol.MapFaceProtocol;
import dev.dravimex.mapface.protocol.MapFaceProtocolCodec;
import dev.dravimex.mapface.protocol.MapFaceRepairRequestMessage;

import io.papermc.paper.event.entity.EntityEquipmentChangedEvent;
import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import java.util.Collections;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/**
 * Does the server's part on the stand-ins in stubs/: loads the plugin that plugin.yml names, then
 * lets a viewer join, track a wearer, say HELLO, watch the worn map change and ask for a repair.
 * Each line it prints is what reached the viewer's client.
 */
public final class MapFaceExample {
    /**
     * The world's map id, the helmet's MapMeta and the repair request all use this id, and a
     * repair naming a map the wearer does not wear gets no answer.
     */
    private static final int MAP_ID = 7;

    private MapFaceExample() {
    }

    public static void main(String[] args) {
        Server server = new Server();
        Bukkit.setServer(server);
        CraftWorld world = new CraftWorld();
        MapItemSavedData map = new MapItemSavedData();
        // One decoration, so a full snapshot of this map reports a decoration list of size 1.
        map.getDecorations().add(new MapDecoration("player", (byte) 10, (byte) -20, (byte) 4));
        world.getHandle().setMapData(new MapId(MAP_ID), map);

        // The wearer is online before the plugin is enabled, so the first tick picks it up.
        CraftPlayer wearer = new CraftPlayer(1, "Wearer", world);
        wearer.getInventory().setHelmet(filledMap(MAP_ID));
        server.addPlayer(wearer);
        Plugin plugin = server.getPluginManager().loadPlugin();
        plugin.onEnable();
        server.getScheduler().tick();

        CraftPlayer viewer = new CraftPlayer(2, "Viewer", world);
        server.addPlayer(viewer);
        server.getPluginManager().callEvent(new PlayerJoinEvent(viewer));
        server.getScheduler().tick();
        // The tracked-by set is filled before the event fires, so the set and the event agree when
        // the plugin handles it.
        wearer.getTrackedBy().add(viewer);
        server.getPluginManager().callEvent(new PlayerTrackEntityEvent(viewer, wearer));
        // Arrives as if from the viewer's client on the protocol channel, carrying the current
        // protocol version and the repair-request capability.
        server.getMessenger().dispatchIncomingMessage(viewer, MapFaceProtocol.CHANNEL, MapFaceProtocolCodec.encode(
            new MapFaceHelloMessage(MapFaceProtocol.PROTOCOL_VERSION, "example", MapFaceProtocol.CAPABILITY_REPAIR_REQUEST)));
        report("HELLO", viewer);

        // The index is x + 128 * y, so 261 is pixel (5,2) and 519 is pixel (7,4). The next tick
        // sends one delta patch of 3x3 at (5,2), the smallest box holding both.
        map.colors[5 + 128 * 2] = 34;
        map.colors[7 + 128 * 4] = 58;
        server.getScheduler().tick();
        report("painted (5,2) and (7,4), tick", viewer);

        // Nothing changed since the last tick, so no map packet is due.
        server.getScheduler().tick();
        report("unchanged, tick", viewer);

        // A repair for the wearer's entity id and the map it wears is answered with a full 128 x
        // 128 snapshot.
        server.getMessenger().dispatchIncomingMessage(viewer, MapFaceProtocol.CHANNEL,
            MapFaceProtocolCodec.encode(new MapFaceRepairRequestMessage(wearer.getEntityId(), MAP_ID)));
        report("REPAIR_REQUEST", viewer);

        wearer.getInventory().setHelmet(null);
        // The new helmet is read from the inventory, not from the null map value, so the inventory
        // must be changed before the event fires.
        server.getPluginManager().callEvent(
            new EntityEquipmentChangedEvent(wearer, Collections.singletonMap(EquipmentSlot.HEAD, null)));
        map.colors[0] = 1;
        server.getScheduler().tick();
        report("map taken off, painted, tick", viewer);

        server.removePlayer(wearer);
        server.getPluginManager().callEvent(new PlayerQuitEvent(wearer));
        server.getScheduler().tick();
        report("wearer quit, tick", viewer);
        plugin.onDisable();
    }

    /**
     * The head-slot item the plugin recognises is a FILLED_MAP whose MapMeta names the map id; a
     * plain MAP is not.
     */
    private static ItemStack filledMap(int mapId) {
        MapMeta meta = new MapMeta();
        meta.setMapView(new MapView(mapId));
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        item.setItemMeta(meta);
        return item;
    }

    /** Prints, then takes off, what the viewer's client received since the last report. */
    private static void report(String step, CraftPlayer viewer) {
        System.out.println(step + ":");
        for (byte[] message : viewer.getReceivedPluginMessages()) {
            System.out.println("  plugin message " + MapFaceProtocolCodec.decode(message));
        }
        for (Packet<?> sent : viewer.getHandle().connection.getSentPackets()) {
            // Every packet on the stub connection is cast to a map packet, so a packet of any
            // other type would throw ClassCastException here.
            ClientboundMapItemDataPacket packet = (ClientboundMapItemDataPacket) sent;
            MapItemSavedData.MapPatch patch = packet.colorPatch().orElse(null);
            // Only a patch spanning the whole 128 x 128 map counts as full; a packet without a
            // patch, such as one carrying only decorations, prints as delta.
            boolean full = patch != null && patch.width() == 128 && patch.height() == 128;
            System.out.println("  map packet: map " + packet.mapId().id() + ", " + (full ? "full" : "delta")
                + (patch == null ? ", no patch" : ", patch at (" + patch.startX() + "," + patch.startY() + ") "
                    + patch.width() + "x" + patch.height())
                + ", decorations " + packet.decorations().map(list -> String.valueOf(list.size())).orElse("unchanged"));
        }
        if (viewer.getReceivedPluginMessages().isEmpty() && viewer.getHandle().connection.getSentPackets().isEmpty()) {
            System.out.println("  nothing");
        }
        // Clearing both lists makes each report show only what arrived since the previous one.
        viewer.getReceivedPluginMessages().clear();
        viewer.getHandle().connection.getSentPackets().clear();
    }
}
