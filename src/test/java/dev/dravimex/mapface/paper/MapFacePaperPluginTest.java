/*
 * Tests the Paper plugin against the stub server. Each test builds a world with maps 7 and 8, a
 * wearer with map 7 on its head and a viewer with no map, then fires events, ticks and control
 * messages by hand. The helpers messages and packets drain what the client received, so every
 * assertion sees only what arrived since the previous read. watch brings a test to the common
 * start: the viewer has sent HELLO, tracks the wearer, and has consumed both its ack and its first
 * full snapshot. A full snapshot is a patch of 128 x 128 at (0,0) with decorations present.
 */
package dev.dravimex.mapface.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravimex.mapface.protocol.MapFaceControlMessage;
import dev.dravimex.mapface.protocol.MapFaceHelloAckMessage;
import dev.dravimex.mapface.protocol.MapFaceHelloMessage;
import dev.dravimex.mapface.protocol.MapFaceProtocolCodec;
import dev.dravimex.mapface.protocol.MapFaceRepairRequestMessage;

import io.papermc.paper.event.entity.EntityEquipmentChangedEvent;
import io.papermc.paper.event.player.PlayerTrackEntityEvent;
import io.papermc.paper.event.player.PlayerUntrackEntityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.LogRecord;

import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the plugin as the stand-in server loads and drives it, one job or rule a test. */
class MapFacePaperPluginTest {
    private final Server server = new Server();
    private final CraftWorld world = new CraftWorld();
    /**
     * Map 7's data, kept in a field so tests can paint colours and change scale, lock or
     * decorations in place between ticks.
     */
    private final MapItemSavedData map = new MapItemSavedData();
    private CraftPlayer wearer;
    private CraftPlayer viewer;
    private Plugin plugin;

    @BeforeEach
    void setUp() {
        Bukkit.setServer(server);
        world.getHandle().setMapData(new MapId(7), map);
        // Map 8 exists so a helmet can be switched to a second valid map.
        world.getHandle().setMapData(new MapId(8), new MapItemSavedData());
        wearer = player(1, 7);
        viewer = player(2, 0);
    }

    private CraftPlayer player(int entityId, int mapId) {
        CraftPlayer player = new CraftPlayer(entityId, "player" + entityId, world);
        // A map id of 0 means no helmet, as for the viewer.
        if (mapId != 0) {
            MapMeta meta = new MapMeta();
            meta.setMapView(new MapView(mapId));
            ItemStack helmet = new ItemStack(Material.FILLED_MAP);
            helmet.setItemMeta(meta);
            player.getInventory().setHelmet(helmet);
        }
        server.addPlayer(player);
        return player;
    }

    /**
     * Ticks once after enabling, so the plugin's first tick has run before a test goes on.
     */
    private void enable() {
        plugin = server.getPluginManager().loadPlugin();
        plugin.onEnable();
        tick();
    }

    private void tick() {
        server.getScheduler().tick();
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /**
     * from is the player who starts seeing to; it is added to to's tracked-by set before the event
     * fires, so the set and the event agree.
     */
    private void track(CraftPlayer from, CraftPlayer to) {
        to.getTrackedBy().add(from);
        call(new PlayerTrackEntityEvent(from, to));
    }

    private void send(CraftPlayer from, MapFaceControlMessage message) {
        // Encodes the message and delivers it as if it came from that player's client on
        // mapface:control.
        server.getMessenger().dispatchIncomingMessage(from, "mapface:control", MapFaceProtocolCodec.encode(message));
    }

    private void hello(CraftPlayer from) {
        // Protocol version 1 gets an answer; version 2 gets none, as the malformed-input test
        // shows.
        send(from, new MapFaceHelloMessage(1, "test", 1));
    }

    /** The control messages the client received since the last call, decoded. */
    private List<MapFaceControlMessage> messages(CraftPlayer player) {
        List<MapFaceControlMessage> messages = new ArrayList<>();
        player.getReceivedPluginMessages().forEach(bytes -> messages.add(MapFaceProtocolCodec.decode(bytes)));
        player.getReceivedPluginMessages().clear();
        return messages;
    }

    /** The map packets the client received since the last call. */
    private List<ClientboundMapItemDataPacket> packets(CraftPlayer player) {
        List<ClientboundMapItemDataPacket> packets = new ArrayList<>();
        player.getHandle().connection.getSentPackets().forEach(packet -> packets.add((ClientboundMapItemDataPacket) packet));
        player.getHandle().connection.getSentPackets().clear();
        return packets;
    }

    private static void assertFull(ClientboundMapItemDataPacket packet, int mapId) {
        assertEquals(mapId, packet.mapId().id());
        MapItemSavedData.MapPatch patch = packet.colorPatch().orElseThrow();
        assertEquals(List.of(0, 0, 128, 128), List.of(patch.startX(), patch.startY(), patch.width(), patch.height()));
        assertTrue(packet.decorations().isPresent());
    }

    private void assertOneFull(CraftPlayer player, int mapId) {
        List<ClientboundMapItemDataPacket> packets = packets(player);
        assertEquals(1, packets.size());
        assertFull(packets.get(0), mapId);
    }

    /** Supported viewer tracking the wearer, already holding the first full snapshot. */
    private void watch() {
        enable();
        hello(viewer);
        track(viewer, wearer);
        messages(viewer);
        assertOneFull(viewer, 7);
    }

    @Test
    void loadedFromPluginYmlAnswersHelloUntilDisabled() {
        enable();
        assertInstanceOf(MapFacePaperPlugin.class, plugin);
        hello(viewer);
        // The one message is the HELLO ack; after onDisable the same HELLO gets no reply.
        assertEquals(1, messages(viewer).size());
        plugin.onDisable();
        hello(viewer);
        assertEquals(List.of(), messages(viewer));
    }

    @Test
    void helloIsAcknowledgedAndPrimesTrackedWearers() {
        enable();
        track(viewer, wearer);
        // Tracking before HELLO sends nothing; the HELLO then brings both the ack and the snapshot
        // of the wearer already tracked.
        assertEquals(List.of(), packets(viewer));
        hello(viewer);
        assertEquals(List.of(new MapFaceHelloAckMessage(1, true)), messages(viewer));
        assertOneFull(viewer, 7);
    }

    @Test
    void otherProtocolMalformedPayloadAndAckGetNoAnswer() {
        enable();
        List<LogRecord> warnings = new ArrayList<>();
        // Counts the warnings, and keeps them out of the test output.
        plugin.getLogger().setFilter(record -> !warnings.add(record));
        track(viewer, wearer);
        // A wrong protocol version, a two-byte payload and an ack, a message the server sends
        // rather than receives; together they log two warnings and get no reply.
        send(viewer, new MapFaceHelloMessage(2, "test", 1));
        server.getMessenger().dispatchIncomingMessage(viewer, "mapface:control", new byte[] {1, 0});
        send(viewer, new MapFaceHelloAckMessage(1, true));
        assertEquals(2, warnings.size());
        assertEquals(List.of(), messages(viewer));
        assertEquals(List.of(), packets(viewer));
        // None of them made the viewer supported.
        send(viewer, new MapFaceRepairRequestMessage(1, 7));
        assertEquals(List.of(), packets(viewer));
    }

    @Test
    void trackingSendsFullSnapshotAndUntrackingStopsUpdates() {
        watch();
        // After untracking, a painted pixel sends nothing on tick; tracking again sends a fresh
        // full snapshot, not the missed delta.
        call(new PlayerUntrackEntityEvent(viewer, wearer));
        map.colors[0] = 5;
        tick();
        assertEquals(List.of(), packets(viewer));
        track(viewer, wearer);
        assertOneFull(viewer, 7);
    }

    @Test
    void cancelledTrackAndNonPlayerEntitiesAreLeftOut() {
        enable();
        hello(viewer);
        PlayerTrackEntityEvent cancelled = new PlayerTrackEntityEvent(viewer, wearer);
        cancelled.setCancelled(true);
        call(cancelled);
        // Not a Player: it has the wearer's id 1 but a fresh UUID. Neither this event nor the
        // cancelled one registers a wearer, as the unanswered repair below shows.
        call(new PlayerTrackEntityEvent(viewer, new Entity() {
            @Override
            public int getEntityId() {
                return 1;
            }

            @Override
            public UUID getUniqueId() {
                return UUID.randomUUID();
            }
        }));
        map.colors[0] = 5;
        tick();
        send(viewer, new MapFaceRepairRequestMessage(1, 7));
        assertEquals(List.of(), packets(viewer));
    }

    @Test
    void helmetChangeSendsNewMapAndOtherSlotsAreIgnored() {
        watch();
        // A change to the chest slot alone sends nothing.
        call(new EntityEquipmentChangedEvent(wearer, Collections.singletonMap(EquipmentSlot.CHEST, null)));
        assertEquals(List.of(), packets(viewer));
        // player(3, 8) is made only to borrow its map-8 helmet, though it also joins the online
        // players.
        wearer.getInventory().setHelmet(player(3, 8).getInventory().getHelmet());
        call(new EntityEquipmentChangedEvent(wearer, Collections.singletonMap(EquipmentSlot.HEAD, null)));
        assertOneFull(viewer, 8);
        // A plain MAP is not a filled map, so the wearer no longer counts: painting map 7 and
        // asking to repair map 8 both send nothing.
        wearer.getInventory().setHelmet(new ItemStack(Material.MAP));
        call(new EntityEquipmentChangedEvent(wearer, Collections.singletonMap(EquipmentSlot.HEAD, null)));
        map.colors[0] = 5;
        tick();
        send(viewer, new MapFaceRepairRequestMessage(1, 8));
        assertEquals(List.of(), packets(viewer));
    }

    @Test
    void paintingSendsTheBoundingBoxOfChangedPixelsOnce() {
        watch();
        // Indices 261 and 519 are pixels (5,2) and (7,4), so the box runs over x 5..7 and y 2..4,
        // giving a 3x3 patch at (5,2). Its nine colours are row-major within the box: 34 comes
        // first at (5,2), 58 comes last at (7,4), and the seven pixels between stay 0.
        map.colors[5 + 128 * 2] = 34;
        map.colors[7 + 128 * 4] = 58;
        tick();
        List<ClientboundMapItemDataPacket> packets = packets(viewer);
        assertEquals(1, packets.size());
        MapItemSavedData.MapPatch patch = packets.get(0).colorPatch().orElseThrow();
        assertEquals(List.of(5, 2, 3, 3), List.of(patch.startX(), patch.startY(), patch.width(), patch.height()));
        assertArrayEquals(new byte[] {34, 0, 0, 0, 0, 0, 0, 0, 58}, patch.colors());
        // The decorations did not change, so the packet leaves them out.
        assertTrue(packets.get(0).decorations().isEmpty());
        // The painted pixels were already sent, so the next tick sends nothing.
        tick();
        assertEquals(List.of(), packets(viewer));
    }

    @Test
    void decorationChangesSendNoPatchAndScaleOrLockChangesAreFull() {
        watch();
        // A new decoration sends the new list, of size 1, with no colour patch; a change of scale
        // or lock each brings a full snapshot instead.
        map.getDecorations().add(new MapDecoration("player", (byte) 1, (byte) 2, (byte) 3));
        tick();
        ClientboundMapItemDataPacket packet = packets(viewer).get(0);
        assertEquals(1, packet.decorations().orElseThrow().size());
        assertTrue(packet.colorPatch().isEmpty());
        map.scale = 1;
        tick();
        assertOneFull(viewer, 7);
        map.locked = true;
        tick();
        assertOneFull(viewer, 7);
    }

    @Test
    void viewerBehindTheLatestBaseGetsFullSnapshot() {
        watch();
        CraftPlayer other = player(3, 0);
        hello(other);
        track(other, wearer);
        // Drops other's first full snapshot.
        packets(other);
        // Two repairs by the other viewer move the cache on twice between ticks.
        map.colors[0] = 5;
        send(other, new MapFaceRepairRequestMessage(1, 7));
        map.colors[1] = 6;
        send(other, new MapFaceRepairRequestMessage(1, 7));
        assertEquals(2, packets(other).size());
        // The viewer's last snapshot is two cache states behind, so it gets a full snapshot, not a
        // delta; other already holds both repairs and gets nothing.
        tick();
        assertOneFull(viewer, 7);
        assertEquals(List.of(), packets(other));
    }

    @Test
    void repairRequestGetsFullSnapshot() {
        watch();
        send(viewer, new MapFaceRepairRequestMessage(1, 7));
        assertOneFull(viewer, 7);
    }

    @Test
    void repairIsRefusedForUnsupportedViewerUntrackedWearerAndOtherMap() {
        watch();
        CraftPlayer other = player(3, 8);
        // other joins but never sends HELLO, so it stays unsupported even while it tracks the
        // wearer.
        call(new PlayerJoinEvent(other));
        track(other, wearer);
        // The wearer tracks other, who wears map 8, but the viewer does not track other.
        track(wearer, other);
        send(other, new MapFaceRepairRequestMessage(1, 7));
        assertEquals(List.of(), packets(other));
        // The first request names other, id 3, whom the viewer does not track; the second names
        // the wearer with map 8, which it does not wear. Neither is answered.
        send(viewer, new MapFaceRepairRequestMessage(3, 8));
        send(viewer, new MapFaceRepairRequestMessage(1, 8));
        assertEquals(List.of(), packets(viewer));
    }

    @Test
    void joinPrimesSupportedViewerOnNextTickAndQuitOrKickForgetsTheViewer() {
        enable();
        hello(viewer);
        CraftPlayer joiner = player(3, 8);
        joiner.getTrackedBy().add(viewer);
        // The join sends nothing at once; the joiner's map reaches the viewer that tracks it on
        // the next tick.
        call(new PlayerJoinEvent(joiner));
        assertEquals(List.of(), packets(viewer));
        tick();
        assertOneFull(viewer, 8);
        // Back without a new HELLO, the viewer is no longer supported.
        call(new PlayerQuitEvent(viewer));
        call(new PlayerJoinEvent(viewer));
        tick();
        assertEquals(List.of(), packets(viewer));
        hello(viewer);
        assertOneFull(viewer, 8);
        // A cancelled kick leaves the viewer connected and supported.
        PlayerKickEvent cancelled = new PlayerKickEvent(viewer);
        cancelled.setCancelled(true);
        call(cancelled);
        send(viewer, new MapFaceRepairRequestMessage(3, 8));
        assertOneFull(viewer, 8);
        // A kick that is not cancelled forgets the viewer as a quit does: after it rejoins without
        // HELLO, painting map 8 sends nothing over two ticks.
        call(new PlayerKickEvent(viewer));
        call(new PlayerJoinEvent(viewer));
        world.getHandle().getMapData(new MapId(8)).colors[0] = 5;
        tick();
        tick();
        assertEquals(List.of(), packets(viewer));
    }

    @Test
    void firstTickPicksUpPlayersAlreadyOnline() {
        // Tracked before the plugin exists, so no track event ever fires; only enable's first tick
        // can find this pair, and HELLO then sends the map.
        wearer.getTrackedBy().add(viewer);
        enable();
        hello(viewer);
        assertOneFull(viewer, 7);
    }
}
