/*
 * Mirrors map items worn in players' helmet slots to watching clients that completed a MapFace
 * handshake over a plugin channel. Join, track, untrack, equipment and quit events, plus a
 * one-time bootstrap, keep a two-way graph of which viewer tracks which wearer and which map each
 * wearer has on. A per-tick task reads each watched map's live data, diffs it against a cached
 * snapshot and bumps a revision counter on change. Each viewer's last delivered revision per map
 * decides between forwarding the latest patch and sending a full snapshot. State is pruned once no
 * handshaken online viewer still watches a map.
 */
package dev.dravimex.mapface.paper;

import dev.dravimex.mapface.protocol.MapFaceControlMessage;
import dev.dravimex.mapface.protocol.MapFaceHelloAckMessage;
import dev.dravimex.mapface.protocol.MapFaceHelloMessage;
import dev.dravimex.mapface.protocol.MapFaceProtocol;
import dev.dravimex.mapface.protocol.MapFaceProtocolCodec;
import dev.dravimex.mapface.protocol.MapFaceRepairRequestMessage;

import io.papermc.paper.event.entity.EntityEquipmentChangedEvent;
import io.papermc.paper.event.player.PlayerTrackEntityEvent;
import io.papermc.paper.event.player.PlayerUntrackEntityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Performs the server-side MapFace work.
 *
 * <p>This runtime keeps revision-aware repair state instead of replaying every packet to every
 * viewer. The plugin treats Bukkit events as ownership hints, resolves map state from the server
 * every tick, and falls back to full snapshots whenever a viewer is not at the base revision of
 * the latest patch.</p>
 */
public final class MapFacePaperPlugin extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * UUIDs of players whose HELLO carried the matching protocol version; only these ever receive
     * map packets or have repair requests honoured.
     */
    private final Set<UUID> supportedClients = new HashSet<>();
    /**
     * Viewer UUID to entity IDs of wearers that viewer's client is tracking; kept in step with
     * trackedViewersByWearer by addTracking and removeTracking.
     */
    private final Map<UUID, Set<Integer>> trackedWearersByViewer = new HashMap<>();
    /**
     * Reverse index of the map above, wearer entity ID to viewer UUIDs, used to fan out snapshots
     * when a wearer's helmet changes.
     */
    private final Map<Integer, Set<UUID>> trackedViewersByWearer = new HashMap<>();
    /**
     * Wearer entity ID to the filled map currently in its helmet slot; absent when the helmet is
     * not a filled map with a map view.
     */
    private final Map<Integer, HeadMapReference> wearerHeadMap = new HashMap<>();
    /**
     * Map id to the last captured contents, revision counter and latest delta for that map, shared
     * by every wearer of the same map.
     */
    private final Map<Integer, CachedMapState> mapSnapshotCache = new HashMap<>();
    /**
     * Revision of each map last delivered to each viewer; a missing entry means the viewer's copy
     * is unknown and forces a full snapshot.
     */
    private final Map<ViewerMapKey, Integer> viewerRevisionState = new HashMap<>();

    @Override
    public void onEnable() {
        // Both channel directions are registered before events fire, so a HELLO arriving right
        // after enable can be decoded and answered.
        getServer().getMessenger().registerIncomingPluginChannel(this, MapFaceProtocol.CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, MapFaceProtocol.CHANNEL);
        getServer().getPluginManager().registerEvents(this, this);
        // Runs syncTrackedMaps once per tick, starting one tick after enable.
        getServer().getScheduler().runTaskTimer(this, this::syncTrackedMaps, 1L, 1L);
        // Deferred to the next tick so the bootstrap sees online players only after enable has
        // returned.
        getServer().getScheduler().runTask(this, this::bootstrapOnlineState);
    }

    @Override
    public void onDisable() {
        getServer().getMessenger().unregisterIncomingPluginChannel(this, MapFaceProtocol.CHANNEL, this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, MapFaceProtocol.CHANNEL);
        // Revision and cache state are meaningless without the tracking graph, so every structure
        // is cleared together.
        supportedClients.clear();
        trackedWearersByViewer.clear();
        trackedViewersByWearer.clear();
        wearerHeadMap.clear();
        mapSnapshotCache.clear();
        viewerRevisionState.clear();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!MapFaceProtocol.CHANNEL.equals(channel)) {
            return;
        }

        MapFaceControlMessage controlMessage;
        try {
            // Any runtime failure while decoding drops the payload with a warning instead of
            // propagating into the messaging system.
            controlMessage = MapFaceProtocolCodec.decode(message);
        } catch (RuntimeException exception) {
            getLogger().warning("Rejected malformed MapFace control payload from " + player.getName());
            return;
        }

        switch (controlMessage) {
            case MapFaceHelloMessage helloMessage -> handleHello(player, helloMessage);
            case MapFaceRepairRequestMessage repairRequestMessage ->
                handleRepairRequest(player, repairRequestMessage);
            // A HELLO acknowledgement is server-to-client only, so one sent by a client is
            // ignored.
            case MapFaceHelloAckMessage ignored -> {
            }
        }
    }

    @EventHandler
    private void onPlayerJoin(PlayerJoinEvent event) {
        // Records the joining player's own helmet map immediately, so track events that arrive
        // before the deferred bootstrap can already prime viewers for them.
        updateWearerHeadMap(event.getPlayer());
        // Once the player has fully joined the world, mirror the server's current tracking graph once.
        getServer().getScheduler().runTask(this, () -> bootstrapTrackingState(event.getPlayer()));
    }

    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent event) {
        removePlayerState(event.getPlayer());
    }

    /**
     * Both quit and kick call removePlayerState. A second call finds the state already gone. A
     * cancelled kick leaves the player connected, so its state is kept.
     */
    @EventHandler(ignoreCancelled = true)
    private void onPlayerKick(PlayerKickEvent event) {
        removePlayerState(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    private void onPlayerTrack(PlayerTrackEntityEvent event) {
        // Only player entities can wear a tracked head map; other entities are ignored.
        if (!(event.getEntity() instanceof Player wearer)) {
            return;
        }

        Player viewer = event.getPlayer();
        // addTracking uses sets, so a repeat track event for the same pair leaves the graph
        // unchanged.
        addTracking(viewer, wearer);

        // Viewers that already completed the handshake get the wearer's map right away.
        if (supportedClients.contains(viewer.getUniqueId())) {
            primeViewerForWearer(viewer, wearer.getEntityId());
        }
    }

    @EventHandler
    private void onPlayerUntrack(PlayerUntrackEntityEvent event) {
        if (!(event.getEntity() instanceof Player wearer)) {
            return;
        }

        // Also forgets the viewer's revision for this wearer's current map, so retracking later
        // starts with a full snapshot.
        removeTracking(event.getPlayer().getUniqueId(), wearer.getEntityId());
    }

    @EventHandler
    private void onEntityEquipmentChanged(EntityEquipmentChangedEvent event) {
        if (!(event.getEntity() instanceof Player wearer)) {
            return;
        }

        // Changes that do not touch the helmet slot cannot alter the worn map.
        if (!event.getEquipmentChanges().containsKey(EquipmentSlot.HEAD)) {
            return;
        }

        HeadMapReference previousReference = wearerHeadMap.get(wearer.getEntityId());
        // Re-resolves the helmet now, while previousReference still holds the map the viewers last
        // received.
        HeadMapReference nextReference = updateWearerHeadMap(wearer);

        // Viewers' revisions for the old map are dropped only when the map id actually changes or
        // the map was removed; re-equipping the same map keeps them.
        if (previousReference != null
            && (nextReference == null || previousReference.mapId() != nextReference.mapId())) {
            clearViewerRevisionsForWearer(wearer.getEntityId(), previousReference.mapId());
        }

        if (nextReference == null) {
            return;
        }

        for (UUID viewerId : trackedViewersByWearer.getOrDefault(wearer.getEntityId(), Collections.emptySet())) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer == null || !supportedClients.contains(viewerId)) {
                continue;
            }

            // Every handshaken viewer gets the new map in full, even when the id is unchanged,
            // since its client cannot have a delta base for a freshly equipped item.
            sendFullSnapshot(viewer, nextReference);
        }
    }

    private void handleHello(Player viewer, MapFaceHelloMessage helloMessage) {
        // A mismatched version gets a warning and no acknowledgement, leaving the player outside
        // supportedClients.
        if (helloMessage.protocolVersion() != MapFaceProtocol.PROTOCOL_VERSION) {
            getLogger().warning("Rejected MapFace HELLO from " + viewer.getName() + " due to protocol mismatch "
                + helloMessage.protocolVersion());
            return;
        }

        supportedClients.add(viewer.getUniqueId());
        // The acknowledgement is sent before the snapshots below so the client has finished its
        // handshake before map data arrives.
        sendControlMessage(viewer, new MapFaceHelloAckMessage(MapFaceProtocol.PROTOCOL_VERSION, true));

        // Wearers tracked before the handshake completed were not primed at track time, so each
        // one is primed here.
        for (Integer trackedWearerId : trackedWearersByViewer.getOrDefault(viewer.getUniqueId(), Collections.emptySet())) {
            primeViewerForWearer(viewer, trackedWearerId);
        }
    }

    private void handleRepairRequest(Player viewer, MapFaceRepairRequestMessage repairRequestMessage) {
        if (!supportedClients.contains(viewer.getUniqueId())) {
            // Ignore repair requests from clients that have not completed the handshake.
            return;
        }

        // Requests are honoured only for wearers this viewer is known to track and only for the
        // map that wearer currently has on; stale or mismatched requests are dropped silently.
        if (!trackedWearersByViewer.getOrDefault(viewer.getUniqueId(), Collections.emptySet())
            .contains(repairRequestMessage.wearerEntityId())) {
            return;
        }

        HeadMapReference wearerReference = wearerHeadMap.get(repairRequestMessage.wearerEntityId());
        if (wearerReference == null || wearerReference.mapId() != repairRequestMessage.mapId()) {
            return;
        }

        // Always repair with a full snapshot because the client may be missing arbitrary prior updates.
        sendFullSnapshot(viewer, wearerReference);
    }

    private void sendControlMessage(Player viewer, MapFaceControlMessage message) {
        viewer.sendPluginMessage(this, MapFaceProtocol.CHANNEL, MapFaceProtocolCodec.encode(message));
    }

    private void addTracking(Player viewer, Player wearer) {
        // Both directions are updated together; the rest of the class assumes the two maps mirror
        // each other.
        trackedWearersByViewer.computeIfAbsent(viewer.getUniqueId(), ignored -> new HashSet<>())
            .add(wearer.getEntityId());
        trackedViewersByWearer.computeIfAbsent(wearer.getEntityId(), ignored -> new HashSet<>())
            .add(viewer.getUniqueId());
    }

    private void removeTracking(UUID viewerId, int wearerEntityId) {
        Set<Integer> trackedWearers = trackedWearersByViewer.get(viewerId);
        if (trackedWearers != null) {
            trackedWearers.remove(wearerEntityId);
            // Empty sets are removed so the maps do not keep entries for players who no longer
            // track or are no longer tracked.
            if (trackedWearers.isEmpty()) {
                trackedWearersByViewer.remove(viewerId);
            }
        }

        Set<UUID> trackedViewers = trackedViewersByWearer.get(wearerEntityId);
        if (trackedViewers != null) {
            trackedViewers.remove(viewerId);
            if (trackedViewers.isEmpty()) {
                trackedViewersByWearer.remove(wearerEntityId);
            }
        }

        // The revision entry is keyed by map id, so the wearer's current map is looked up to find
        // which entry to forget.
        HeadMapReference reference = wearerHeadMap.get(wearerEntityId);
        if (reference != null) {
            viewerRevisionState.remove(new ViewerMapKey(viewerId, reference.mapId()));
        }
    }

    private void removePlayerState(Player player) {
        UUID playerId = player.getUniqueId();
        // Removed first so collectActiveMapIds below, which checks this set, stops counting the
        // player as a viewer whatever Bukkit.getPlayer reports during the event.
        supportedClients.remove(playerId);

        // Iterates a copy because removeTracking mutates, and can remove, the very set being
        // walked.
        for (Integer trackedWearerId : new ArrayList<>(trackedWearersByViewer.getOrDefault(playerId, Collections.emptySet()))) {
            removeTracking(playerId, trackedWearerId);
        }
        trackedWearersByViewer.remove(playerId);
        // Clears every revision this player held as a viewer, including maps of wearers no longer
        // in the graph.
        viewerRevisionState.keySet().removeIf(key -> key.viewerId().equals(playerId));

        // From here the player is handled as a wearer: its head map and its viewer set are
        // removed, then the player is unlinked from each viewer's wearer set.
        HeadMapReference removedReference = wearerHeadMap.remove(player.getEntityId());
        Set<UUID> viewers = trackedViewersByWearer.remove(player.getEntityId());
        if (viewers != null) {
            for (UUID viewerId : viewers) {
                Set<Integer> wearerIds = trackedWearersByViewer.get(viewerId);
                if (wearerIds != null) {
                    wearerIds.remove(player.getEntityId());
                    if (wearerIds.isEmpty()) {
                        trackedWearersByViewer.remove(viewerId);
                    }
                }

                if (removedReference != null) {
                    viewerRevisionState.remove(new ViewerMapKey(viewerId, removedReference.mapId()));
                }
            }
        }

        // Prune after removing the disconnected player to ensure the departing wearer is no longer
        // treated as an active map source.
        pruneUnusedMapState(collectActiveMapIds());
    }

    private HeadMapReference updateWearerHeadMap(Player wearer) {
        // Returns the resolved reference so callers can compare it with the previous one; a null
        // result also removes any stale entry.
        HeadMapReference reference = resolveHeadMap(wearer);
        if (reference == null) {
            wearerHeadMap.remove(wearer.getEntityId());
            return null;
        }

        wearerHeadMap.put(wearer.getEntityId(), reference);
        return reference;
    }

    private HeadMapReference resolveHeadMap(Player wearer) {
        ItemStack helmet = wearer.getInventory().getHelmet();
        // Each guard returns null for a case that is not a wearable map: empty slot, other
        // material, missing meta, or meta without a map view.
        if (helmet == null || helmet.getType() != Material.FILLED_MAP) {
            return null;
        }

        if (!(helmet.getItemMeta() instanceof MapMeta mapMeta) || !mapMeta.hasMapView()) {
            return null;
        }

        MapView mapView = mapMeta.getMapView();
        if (mapView == null) {
            return null;
        }

        // The wearer's UUID is stored because getMapData later needs the wearer's world to load
        // the map data.
        return new HeadMapReference(wearer.getUniqueId(), mapView.getId());
    }

    private void primeViewerForWearer(Player viewer, int wearerEntityId) {
        HeadMapReference reference = wearerHeadMap.get(wearerEntityId);
        if (reference == null) {
            return;
        }

        // Priming always sends a full snapshot, which also records the viewer's revision so the
        // tick loop can move to deltas afterwards.
        sendFullSnapshot(viewer, reference);
    }

    private void bootstrapOnlineState() {
        for (Player player : getServer().getOnlinePlayers()) {
            updateWearerHeadMap(player);
        }

        // Timers only discover repair work after the plugin already believes the viewer is
        // tracking the wearer, so seed that ownership graph once for players already online.
        for (Player player : getServer().getOnlinePlayers()) {
            bootstrapTrackingState(player);
        }
    }

    private void bootstrapTrackingState(Player player) {
        // The player is treated as a viewer of each other online player here, and as a wearer seen
        // by others in the loop below.
        for (Player wearer : getServer().getOnlinePlayers()) {
            if (wearer.equals(player)) {
                continue;
            }

            // Refreshes the other player's head map so priming below uses its current helmet
            // rather than a value cached earlier.
            updateWearerHeadMap(wearer);
            // Paper's server-side tracker is the source of truth; pairs it does not report are
            // skipped.
            if (!wearer.getTrackedBy().contains(player)) {
                continue;
            }

            addTracking(player, wearer);
            if (supportedClients.contains(player.getUniqueId())) {
                primeViewerForWearer(player, wearer.getEntityId());
            }
        }

        for (Player viewer : player.getTrackedBy()) {
            addTracking(viewer, player);
            if (supportedClients.contains(viewer.getUniqueId())) {
                primeViewerForWearer(viewer, player.getEntityId());
            }
        }
    }

    private void syncTrackedMaps() {
        // Viewers are grouped by map id, so several wearers of the same map share one snapshot,
        // diff and revision per tick.
        Map<Integer, Set<Player>> viewersByMapId = new HashMap<>();
        Map<Integer, HeadMapReference> referencesByMapId = new HashMap<>();

        for (var wearerEntry : wearerHeadMap.entrySet()) {
            Set<UUID> trackedViewerIds = trackedViewersByWearer.get(wearerEntry.getKey());
            if (trackedViewerIds == null || trackedViewerIds.isEmpty()) {
                continue;
            }

            for (UUID viewerId : trackedViewerIds) {
                if (!supportedClients.contains(viewerId)) {
                    continue;
                }

                Player viewer = Bukkit.getPlayer(viewerId);
                if (viewer == null) {
                    continue;
                }

                viewersByMapId.computeIfAbsent(wearerEntry.getValue().mapId(), ignored -> new HashSet<>()).add(viewer);
                // putIfAbsent keeps the first reference met for a map id; its wearer's world is
                // the one the map data is loaded from.
                referencesByMapId.putIfAbsent(wearerEntry.getValue().mapId(), wearerEntry.getValue());
            }
        }

        // Cache and revision entries for maps no eligible viewer watches are dropped together: a
        // recreated cache restarts at revision 0, so a kept viewer revision could otherwise match
        // it falsely.
        pruneUnusedMapState(viewersByMapId.keySet());

        for (var entry : viewersByMapId.entrySet()) {
            HeadMapReference reference = referencesByMapId.get(entry.getKey());
            if (reference == null) {
                continue;
            }

            MapId mapId = new MapId(reference.mapId());
            MapItemSavedData mapData = getMapData(reference);
            if (mapData == null) {
                continue;
            }

            CachedMapState cachedState = refreshSnapshotCache(mapId, mapData);
            MapUpdate lastUpdate = cachedState.lastUpdate();
            // With no delta recorded yet, for example a cache entry just created at revision 0,
            // nothing is sent; viewers obtain a base through priming, equipment changes or repair
            // requests, which record their revision.
            if (lastUpdate == null) {
                continue;
            }

            for (Player viewer : entry.getValue()) {
                ViewerMapKey key = new ViewerMapKey(viewer.getUniqueId(), reference.mapId());
                Integer currentRevision = viewerRevisionState.get(key);
                // Viewers already at the cache's revision need nothing this tick.
                if (currentRevision != null && currentRevision == cachedState.revision()) {
                    continue;
                }

                // Fast-path only a single trusted revision jump and repair anything with an unknown,
                // missing, or mismatched base.
                if (!lastUpdate.fullSnapshot()
                    && currentRevision != null
                    && currentRevision == lastUpdate.baseRevision()) {
                    sendMapPacket(viewer, lastUpdate.packet());
                    viewerRevisionState.put(key, lastUpdate.targetRevision());
                    continue;
                }

                sendFullSnapshot(viewer, reference, cachedState);
            }
        }
    }

    /**
     * Same eligibility rule as syncTrackedMaps (a tracked, handshaken, online viewer), but one
     * such viewer is enough to mark a map active.
     */
    private Set<Integer> collectActiveMapIds() {
        Set<Integer> activeMapIds = new HashSet<>();
        for (var wearerEntry : wearerHeadMap.entrySet()) {
            Set<UUID> trackedViewerIds = trackedViewersByWearer.get(wearerEntry.getKey());
            if (trackedViewerIds == null || trackedViewerIds.isEmpty()) {
                continue;
            }

            for (UUID viewerId : trackedViewerIds) {
                if (!supportedClients.contains(viewerId) || Bukkit.getPlayer(viewerId) == null) {
                    continue;
                }

                activeMapIds.add(wearerEntry.getValue().mapId());
                break;
            }
        }

        return activeMapIds;
    }

    private void sendFullSnapshot(Player viewer, HeadMapReference reference) {
        MapItemSavedData mapData = getMapData(reference);
        if (mapData == null) {
            return;
        }

        // Refreshing first means the snapshot sent is the live map, and the recorded revision
        // matches what the tick loop will compare against.
        CachedMapState cachedState = refreshSnapshotCache(new MapId(reference.mapId()), mapData);
        sendFullSnapshot(viewer, reference, cachedState);
    }

    private void sendFullSnapshot(Player viewer, HeadMapReference reference, CachedMapState cachedState) {
        // The packet carries the cached snapshot's contents, so the recorded revision below
        // describes exactly what the viewer received.
        sendMapPacket(viewer, buildFullPacket(reference.mapId(), cachedState.snapshot()));
        viewerRevisionState.put(new ViewerMapKey(viewer.getUniqueId(), reference.mapId()), cachedState.revision());
    }

    private void sendMapPacket(Player viewer, Packet<?> packet) {
        ServerPlayer handle = ((CraftPlayer) viewer).getHandle();
        // Map packets go straight to the player's network connection, bypassing plugin messaging.
        handle.connection.send(packet);
    }

    private MapItemSavedData getMapData(HeadMapReference reference) {
        Player wearer = Bukkit.getPlayer(reference.wearerUuid());
        if (wearer == null) {
            // Returns null when the wearer is offline; callers then skip sending rather than fall
            // back to another world.
            return null;
        }

        ServerLevel level = ((CraftWorld) wearer.getWorld()).getHandle();
        // May also return null when the world holds no data for this map id, which callers check.
        return MapItem.getSavedData(new MapId(reference.mapId()), level);
    }

    private CachedMapState refreshSnapshotCache(MapId mapId, MapItemSavedData mapData) {
        // Reference-only cache comparison misses in-place array and decoration mutations on
        // MapItemSavedData, so always snapshot live state before deciding whether to emit work.
        MapSnapshot snapshot = captureSnapshot(mapData);
        // Cache entries are keyed by the plain int id, matching viewerRevisionState and
        // pruneUnusedMapState.
        CachedMapState cachedState = mapSnapshotCache.get(mapId.id());
        if (cachedState == null) {
            // A new entry starts at revision 0 with no delta; there is no earlier state to diff
            // against.
            CachedMapState created = new CachedMapState(snapshot, 0, null);
            mapSnapshotCache.put(mapId.id(), created);
            return created;
        }

        if (cachedState.snapshot().matches(snapshot)) {
            return cachedState;
        }

        // Revision N always means N observed changes since the entry was created; the recorded
        // delta takes a client from N-1 to N.
        int nextRevision = cachedState.revision() + 1;
        MapUpdate update = buildIncrementalUpdate(mapId.id(), cachedState.snapshot(), snapshot,
            cachedState.revision(), nextRevision);

        // The entry is mutated in place, so callers holding it and later cache lookups see the new
        // snapshot, revision and delta at once.
        cachedState.setSnapshot(snapshot);
        cachedState.setRevision(nextRevision);
        cachedState.setLastUpdate(update);
        return cachedState;
    }

    /** Copies the mutable fields the client needs so delta work is based on actual map contents. */
    private MapSnapshot captureSnapshot(MapItemSavedData mapData) {
        List<MapDecoration> decorations = new ArrayList<>();
        // The decorations are copied element by element into a new list, so the snapshot does not
        // share the map's live collection.
        for (var decoration : mapData.getDecorations()) {
            decorations.add(decoration);
        }

        // Cloning the colour array is what lets the next call compare old and new pixels; a shared
        // array would always match itself.
        return new MapSnapshot(mapData.scale, mapData.locked, mapData.colors.clone(), List.copyOf(decorations));
    }

    private MapUpdate buildIncrementalUpdate(
        int mapId,
        MapSnapshot previous,
        MapSnapshot current,
        int baseRevision,
        int targetRevision
    ) {
        // A scale or lock change is flagged as a full snapshot, which syncTrackedMaps never sends
        // as a delta.
        if (previous.scale() != current.scale() || previous.locked() != current.locked()) {
            return new MapUpdate(baseRevision, targetRevision, true, buildFullPacket(mapId, current));
        }

        // Unchanged decorations are left out of the packet, and an unchanged canvas sends no
        // patch, keeping the delta as small as the change.
        boolean decorationsChanged = !previous.decorations().equals(current.decorations());
        MapItemSavedData.MapPatch patch = buildPatch(previous.colors(), current.colors());
        if (patch == null && !decorationsChanged) {
            return null;
        }

        return new MapUpdate(
            baseRevision,
            targetRevision,
            false,
            new ClientboundMapItemDataPacket(
                new MapId(mapId),
                current.scale(),
                current.locked(),
                decorationsChanged ? Optional.of(current.decorations()) : Optional.empty(),
                patch == null ? Optional.empty() : Optional.of(patch)
            )
        );
    }

    private Packet<?> buildFullPacket(int mapId, MapSnapshot snapshot) {
        return new ClientboundMapItemDataPacket(
            new MapId(mapId),
            snapshot.scale(),
            snapshot.locked(),
            Optional.of(snapshot.decorations()),
            Optional.of(new MapItemSavedData.MapPatch(0, 0, 128, 128, snapshot.colors().clone()))
        );
    }

    private MapItemSavedData.MapPatch buildPatch(byte[] previousColors, byte[] currentColors) {
        // Minimums start past the last column and row and maximums below zero, so if no pixel
        // differs maxX stays below minX and null is returned.
        int minX = 128;
        int minY = 128;
        int maxX = -1;
        int maxY = -1;

        for (int index = 0; index < currentColors.length; index++) {
            if (previousColors[index] == currentColors[index]) {
                continue;
            }

            // Colours are stored row by row 128 wide: index 300 is x 44, y 2.
            int x = index % 128;
            int y = index / 128;
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        if (maxX < minX || maxY < minY) {
            return null;
        }

        // The patch is the bounding rectangle of all changed pixels. Changes at indices 130 (x 2,
        // y 1) and 389 (x 5, y 3) give a patch at 2,1 of width 4 and height 3, twelve bytes,
        // unchanged pixels inside included.
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        byte[] patchColors = new byte[width * height];
        int patchIndex = 0;
        for (int y = minY; y <= maxY; y++) {
            int rowOffset = y * 128;
            for (int x = minX; x <= maxX; x++) {
                patchColors[patchIndex++] = currentColors[rowOffset + x];
            }
        }

        return new MapItemSavedData.MapPatch(minX, minY, width, height, patchColors);
    }

    private void pruneUnusedMapState(Set<Integer> activeMapIds) {
        // Anything whose map id is not in the given set is removed from both the cache and the
        // revision state.
        mapSnapshotCache.keySet().removeIf(mapId -> !activeMapIds.contains(mapId));
        viewerRevisionState.keySet().removeIf(key -> !activeMapIds.contains(key.mapId()));
    }

    private void clearViewerRevisionsForWearer(int wearerEntityId, int mapId) {
        // Only viewers still tracking the wearer are cleared; must run before tracking for this
        // wearer is removed.
        for (UUID viewerId : trackedViewersByWearer.getOrDefault(wearerEntityId, Collections.emptySet())) {
            viewerRevisionState.remove(new ViewerMapKey(viewerId, mapId));
        }
    }

    /**
     * A wearer's map, with the wearer's UUID used to find the world holding the map data.
     */
    private record HeadMapReference(UUID wearerUuid, int mapId) {
    }

    /**
     * Key for a viewer's delivered revision of one map; as a record it compares by value, so a
     * fresh instance finds the stored entry.
     */
    private record ViewerMapKey(UUID viewerId, int mapId) {
    }

    private record MapSnapshot(byte scale, boolean locked, byte[] colors, List<MapDecoration> decorations) {
        /**
         * Arrays.equals is needed because a record's generated equality compares the colour arrays
         * by reference.
         */
        private boolean matches(MapSnapshot other) {
            return this.scale == other.scale
                && this.locked == other.locked
                && Arrays.equals(this.colors, other.colors)
                && this.decorations.equals(other.decorations);
        }
    }

    /**
     * Mutable so refreshSnapshotCache can advance snapshot, revision and delta in place under one
     * cache entry.
     */
    private static final class CachedMapState {
        private MapSnapshot snapshot;
        private int revision;
        private MapUpdate lastUpdate;

        private CachedMapState(MapSnapshot snapshot, int revision, MapUpdate lastUpdate) {
            this.snapshot = snapshot;
            this.revision = revision;
            this.lastUpdate = lastUpdate;
        }

        private MapSnapshot snapshot() {
            return snapshot;
        }

        private void setSnapshot(MapSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        private int revision() {
            return revision;
        }

        private void setRevision(int revision) {
            this.revision = revision;
        }

        private MapUpdate lastUpdate() {
            return lastUpdate;
        }

        private void setLastUpdate(MapUpdate lastUpdate) {
            this.lastUpdate = lastUpdate;
        }
    }

    /**
     * A delta that is valid only for a client already holding baseRevision and leaves it at
     * targetRevision; fullSnapshot marks updates that must not be applied as a delta.
     */
    private record MapUpdate(int baseRevision, int targetRevision, boolean fullSnapshot, Packet<?> packet) {
    }
}
