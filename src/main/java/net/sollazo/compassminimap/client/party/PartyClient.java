/*
 * Client half of party sharing for waypoints and drawings. register wires network parts, join and
 * disconnect resets, ticks and the two store listeners into the single instance. Incoming chunks
 * are reassembled and dispatched by type: a WELCOME with our version enables the rest, and unknown
 * types go to the map wall client. Local edits become messages only while in a party. The server's
 * changes to our own objects wait until both stores are loaded. Each tick may send the hello,
 * flushes waiting changes, answers a requested sync and expires stale previews.
 */
package net.sollazo.compassminimap.client.party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.sollazo.compassminimap.client.drawing.Drawing;
import net.sollazo.compassminimap.client.drawing.DrawingStore;
import net.sollazo.compassminimap.client.drawing.DrawingTool;
import net.sollazo.compassminimap.client.mapwall.MapWallClient;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.platform.Platform;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.sollazo.compassminimap.net.Chunks;
import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.Wire;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared waypoints and drawings: the client side of the server's party sharing.
 *
 * <p>If the server answers the hello with another protocol version, sharing stays off for the session; the rest of the
 * mod keeps working.
 */
public final class PartyClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    /** Ticks after connecting during which the hello may still be sent. */
    private static final int HELLO_TICKS = 400;
    /** Shortest gap between two preview messages. */
    private static final long PREVIEW_GAP_MS = 50L;
    /** How often an unchanged preview is sent again. */
    private static final long PREVIEW_REFRESH_MS = 1000L;
    /** How long a received preview lives without being heard again. */
    private static final long PREVIEW_TIMEOUT_MS = 10_000L;

    /**
     * An empty view with a null party, so view is never null: inParty is false and memberName
     * gives "?" until the server sends a party.
     */
    private static final Protocol.PartyView NO_PARTY = new Protocol.PartyView(null, false, null, List.of(), List.of(), List.of());
    private static final PartyClient INSTANCE = new PartyClient();

    /** A drawing another member is still making, with the time it was last heard. */
    public record Preview(Drawing drawing, long time) {}

    /**
     * Collects chunks into whole messages up to Protocol.MAX_TO_CLIENT; reset throws away a
     * half-built message.
     */
    private final Chunks.Assembler assembler = new Chunks.Assembler(Protocol.MAX_TO_CLIENT);

    /**
     * Counts ticks with a live connection since the last reset, which bounds when the hello may go
     * out.
     */
    private int ticksConnected;
    private boolean helloSent;
    /**
     * Only a WELCOME carrying our version sets this; until then every other incoming type is
     * ignored.
     */
    private boolean enabled;
    private Protocol.PartyView view = NO_PARTY;
    /**
     * Set by REQUEST_SYNC and cleared once the sync goes out. While it is set, each change to our
     * own objects increments taken, and the SYNC message reports that count.
     */
    private boolean syncWanted;
    private int taken;
    /**
     * Changes to our own objects that arrived before both stores were loaded, kept in arrival
     * order.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    /** Drawings other members are currently making, by member. */
    private final Map<UUID, Preview> previews = new HashMap<>();

    /**
     * The last preview sent and when, used by preview to drop repeats and limit the rate.
     */
    private Drawing lastPreview;
    private long lastPreviewSent;

    private PartyClient() {}

    public static PartyClient get() {
        return INSTANCE;
    }

    /**
     * JOIN and DISCONNECT both reset, so nothing from one server session carries into the next;
     * the store listeners send local edits back out through waypointPut, waypointRemoved and
     * drawingsChanged.
     */
    public static void register() {
        Platform.hookNetwork(INSTANCE::onPart);
        Events.JOIN.add(mc -> INSTANCE.reset());
        Events.DISCONNECT.add(mc -> INSTANCE.reset());
        Events.TICK.add(INSTANCE::tick);
        WaypointStore.get().setListener(new WaypointStore.Listener() {
            @Override
            public void put(UUID owner, Waypoint waypoint) {
                INSTANCE.waypointPut(owner, waypoint);
            }

            @Override
            public void removed(UUID owner, UUID id) {
                INSTANCE.waypointRemoved(owner, id);
            }
        });
        DrawingStore.get().setListener(INSTANCE::drawingsChanged);
    }

    /**
     * Also clears pending drawing offers, whose links belong to the old session.
     */
    private void reset() {
        assembler.reset();
        ticksConnected = 0;
        helloSent = false;
        enabled = false;
        view = NO_PARTY;
        syncWanted = false;
        taken = 0;
        waiting.clear();
        previews.clear();
        lastPreview = null;
        DrawingShare.clear();
    }

    public boolean enabled() {
        return enabled;
    }

    public Protocol.PartyView view() {
        return view;
    }

    public boolean inParty() {
        return enabled && view.party() != null;
    }

    public UUID self() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getUUID();
    }

    public String memberName(UUID member) {
        for (Protocol.MemberView entry : view.members()) {
            if (entry.id().equals(member)) return entry.name();
        }
        return "?";
    }

    /** The permissions the party has given us. */
    public int permissions() {
        // Returns 0 when we are not listed or there is no player, since a null self matches no
        // member.
        UUID self = self();
        for (Protocol.MemberView member : view.members()) {
            if (member.id().equals(self)) return member.permissions();
        }
        return 0;
    }

    /** Whether we may change {@code owner}'s shared objects; our own are always ours. */
    public boolean may(UUID owner, int permission) {
        // && binds tighter than ||: a null owner means our own object and is allowed even outside
        // a party. For anyone else the permission bit must be set, e.g. permissions 0b0101 allows
        // 0b0100 but not 0b0010.
        return owner == null || inParty() && (permissions() & permission) != 0;
    }

    /**
     * Drawings other members are still making in the given place.
     */
    public List<Drawing> previews(String place) {
        // Preview keys are member ids, so each member contributes at most one drawing.
        if (previews.isEmpty()) return List.of();
        List<Drawing> result = new ArrayList<>();
        for (Preview preview : previews.values()) {
            if (preview.drawing.place().equals(place)) result.add(preview.drawing);
        }
        return result;
    }

    /** Send one message to the server, split into chunks. */
    public void send(byte[] message) {
        // Each chunk is sent in order for the server to reassemble.
        for (byte[] part : Chunks.split(message)) {
            Platform.sendToServer(part);
        }
    }

    private void tick(Minecraft mc) {
        // Without a connection nothing counts toward the hello window.
        if (mc.getConnection() == null) return;

        ticksConnected++;
        // The hello goes out once, and only within the first HELLO_TICKS connected ticks. If the
        // server is not seen to have the mod by then, none is sent, no WELCOME follows and sharing
        // stays off.
        if (!helloSent && ticksConnected <= HELLO_TICKS && Platform.serverHasMod()) {
            helloSent = true;
            send(new Wire.Writer(Protocol.HELLO).varInt(Protocol.VERSION).toBytes());
        }

        // Waiting changes run first, so a wanted sync sends the stores as they are after those
        // changes.
        if (WaypointStore.get().loaded() && DrawingStore.get().loaded()) {
            for (Runnable change : waiting) change.run();
            waiting.clear();
            if (syncWanted) {
                syncWanted = false;
                sendSync();
            }
        }

        if (!previews.isEmpty()) {
            long now = System.currentTimeMillis();
            // Previews unheard for over ten seconds are dropped. A sender still calling preview
            // with an unchanged drawing resends it every second, well inside that timeout.
            previews.values().removeIf(preview -> now - preview.time > PREVIEW_TIMEOUT_MS);
        }
    }

    /** Sends all our own waypoints and drawings, with the number of our own changes taken while waiting. */
    private void sendSync() {
        // Message layout: the taken count, then the first MAX_WAYPOINTS waypoints, then up to
        // MAX_DRAWINGS of our own drawings that fit. Oversized drawings are skipped and do not
        // count toward the cap.
        Wire.Writer out = new Wire.Writer(Protocol.SYNC).varInt(taken);
        List<Waypoint> waypoints = WaypointStore.get().all();
        Protocol.writeWaypoints(out, waypoints.subList(0, Math.min(waypoints.size(), Protocol.MAX_WAYPOINTS))
                .stream().map(PartyClient::data).toList());

        List<Protocol.DrawingData> drawings = new ArrayList<>();
        for (Drawing drawing : DrawingStore.get().own()) {
            if (drawings.size() >= Protocol.MAX_DRAWINGS) break;
            if (fits(drawing)) drawings.add(data(drawing));
        }
        Protocol.writeDrawings(out, drawings);
        send(out.toBytes());
    }

    //--- outgoing edits ---

    private void waypointPut(UUID owner, Waypoint waypoint) {
        if (!inParty()) return;
        // A null owner means the waypoint is ours, so our own id is sent instead.
        Wire.Writer out = new Wire.Writer(Protocol.WAYPOINT_PUT).uuid(owner == null ? self() : owner);
        data(waypoint).write(out);
        send(out.toBytes());
    }

    private void waypointRemoved(UUID owner, UUID id) {
        if (!inParty()) return;
        send(new Wire.Writer(Protocol.WAYPOINT_REMOVE).uuid(owner == null ? self() : owner).uuid(id).toBytes());
    }

    /**
     * One change becomes one message per owner, with the drawings removed and added for that owner.
     */
    private void drawingsChanged(List<Drawing> removed, List<Drawing> added) {
        // Removals are always listed, but added drawings that do not fit are skipped. Owners from
        // removals come first, then owners with additions only. For example, removing member A's
        // d1 and adding our d2 sends two messages: A with [d1] and no drawings, then us with no
        // ids and [d2].
        if (!inParty()) return;
        UUID self = self();

        Map<UUID, List<UUID>> out = new LinkedHashMap<>();
        Map<UUID, List<Protocol.DrawingData>> in = new LinkedHashMap<>();
        for (Drawing drawing : removed) {
            out.computeIfAbsent(drawing.owner() == null ? self : drawing.owner(), owner -> new ArrayList<>()).add(drawing.id());
        }
        for (Drawing drawing : added) {
            if (!fits(drawing)) continue;
            in.computeIfAbsent(drawing.owner() == null ? self : drawing.owner(), owner -> new ArrayList<>()).add(data(drawing));
        }

        List<UUID> owners = new ArrayList<>(out.keySet());
        in.keySet().stream().filter(owner -> !out.containsKey(owner)).forEach(owners::add);
        for (UUID owner : owners) {
            Wire.Writer message = new Wire.Writer(Protocol.DRAWING_EDIT).uuid(owner);
            Protocol.writeIds(message, out.getOrDefault(owner, List.of()));
            Protocol.writeDrawings(message, in.getOrDefault(owner, List.of()));
            send(message.toBytes());
        }
    }

    /** Whether two drawings look the same. */
    private static boolean sameShape(Drawing a, Drawing b) {
        // Compares only what is drawn; id, order, place and text are ignored, so a drawing rebuilt
        // with the same shape counts as the same.
        return a.tool() == b.tool() && a.color() == b.color() && a.width() == b.width() && a.filled() == b.filled()
                && Arrays.equals(a.points(), b.points());
    }

    /** The drawing we are making, or {@code null} once it is done. Never rate-limited on removal. */
    public void preview(Drawing drawing) {
        // Trace: a shape sent at 0 ms is skipped at 400 ms if unchanged and resent at 1000 ms; a
        // changed shape at 30 ms is skipped by the 50 ms gap. A skipped shape is not remembered,
        // so the next call after the gap sends it. A null after a drawing is never the same, so it
        // goes out at once.
        long now = System.currentTimeMillis();
        boolean same = drawing == lastPreview
                || drawing != null && lastPreview != null && sameShape(drawing, lastPreview);
        if (!inParty()
                || same && (drawing == null || now - lastPreviewSent < PREVIEW_REFRESH_MS)
                || drawing != null && now - lastPreviewSent < PREVIEW_GAP_MS
                || drawing != null && !fits(drawing)) {
            return;
        }
        lastPreview = drawing;
        lastPreviewSent = now;

        // A false flag tells the other members to drop our preview.
        Wire.Writer out = new Wire.Writer(Protocol.PREVIEW).bool(drawing != null);
        if (drawing != null) data(drawing).write(out);
        send(out.toBytes());
    }

    /** Sends a party action with its fields, if the server speaks our protocol. */
    public void action(int action, Consumer<Wire.Writer> fields) {
        // Needs only a matching protocol, not a party, so actions such as joining can be sent
        // before there is one.
        if (!enabled) return;
        Wire.Writer out = new Wire.Writer(Protocol.PARTY_ACTION).varInt(action);
        fields.accept(out);
        send(out.toBytes());
    }

    public void shareWaypoint(UUID target, String line) {
        send(new Wire.Writer(Protocol.SHARE_WAYPOINT).optionalUuid(target).string(line).toBytes());
    }

    public void shareDrawings(UUID target, String label, List<Drawing> drawings) {
        Wire.Writer out = new Wire.Writer(Protocol.SHARE_DRAWINGS).optionalUuid(target).string(label);
        // Oversized drawings are dropped before the count is capped, so up to MAX_DRAWINGS
        // drawings that fit are sent.
        Protocol.writeDrawings(out, drawings.stream().filter(PartyClient::fits).limit(Protocol.MAX_DRAWINGS)
                .map(PartyClient::data).toList());
        send(out.toBytes());
    }

    //--- incoming ---

    private void onPart(byte[] part) {
        // A malformed chunk is ignored silently; a null result means more chunks are still needed.
        // A whole message that fails to parse is logged and dropped.
        byte[] message;
        try {
            message = assembler.add(part);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (message == null) return;

        try {
            onMessage(new Wire.Reader(message));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Dropped a bad party message from the server: {}", e.getMessage());
        }
    }

    private void onMessage(Wire.Reader in) {
        int type = in.varInt();

        if (type == Protocol.WELCOME) {
            // A later WELCOME can switch sharing on or off again.
            enabled = in.varInt() == Protocol.VERSION;
            if (!enabled) LOGGER.info("The server runs another version of Compass Minimap's sharing; parties are off");
            return;
        }

        if (!enabled) return;
        UUID self = self();

        switch (type) {
            case Protocol.WAYPOINT_PUT -> {
                UUID owner = in.uuid();
                // This second id is read only to keep the reader in step; it is not used.
                in.uuid();
                Waypoint waypoint = waypoint(Protocol.WaypointData.read(in));
                // Our own waypoints are stored with a null owner, the store's mark for local
                // objects.
                remote(owner, () -> WaypointStore.get().putRemote(owner.equals(self) ? null : owner, waypoint));
            }
            case Protocol.WAYPOINT_REMOVE -> {
                UUID owner = in.uuid();
                in.uuid();
                UUID id = in.uuid();
                remote(owner, () -> WaypointStore.get().removeRemote(owner.equals(self) ? null : owner, id));
            }
            case Protocol.DRAWING_EDIT -> {
                UUID owner = in.uuid();
                UUID by = in.uuid();
                List<UUID> removed = Protocol.readIds(in, Protocol.MAX_DRAWINGS);
                // Invalid drawings are dropped during conversion, and the removed ids are read
                // with the MAX_DRAWINGS cap.
                List<Drawing> added = drawings(Protocol.readDrawings(in), owner.equals(self) ? null : owner);
                previews.remove(by); //the finished drawing replaces the preview
                remote(owner, () -> DrawingStore.get().applyRemote(owner.equals(self) ? null : owner, removed, added));
            }
            case Protocol.PREVIEW -> {
                UUID from = in.uuid();
                if (in.bool()) {
                    Drawing drawing = drawing(Protocol.DrawingData.read(in), from);
                    // Data that does not make a valid drawing is ignored, leaving any earlier
                    // preview from that member in place.
                    if (drawing != null) previews.put(from, new Preview(drawing, System.currentTimeMillis()));
                } else {
                    previews.remove(from);
                }
            }
            case Protocol.PARTY -> party(Protocol.PartyView.read(in));
            case Protocol.MEMBER_ELEMENTS -> {
                UUID owner = in.uuid();
                List<Protocol.WaypointData> waypoints = Protocol.readWaypoints(in);
                List<Protocol.DrawingData> drawings = Protocol.readDrawings(in);
                // A member-elements message about ourselves is ignored, since our own objects are
                // kept locally. Otherwise the member's whole set is replaced.
                if (!owner.equals(self)) {
                    WaypointStore.get().replaceMember(owner, waypoints.stream().map(PartyClient::waypoint).toList());
                    DrawingStore.get().replaceMember(owner, drawings(drawings, owner));
                }
            }
            case Protocol.MEMBER_GONE -> forget(in.uuid());
            case Protocol.REQUEST_SYNC -> {
                syncWanted = true;
                // The sync itself goes out on a later tick, once both stores are loaded.
                taken = 0;
            }
            case Protocol.SHARED_DRAWINGS -> {
                String from = in.string(Protocol.MAX_PLAYER_NAME);
                String label = in.string(Protocol.MAX_SHARE_LINE);
                DrawingShare.offer(from, label, drawings(Protocol.readDrawings(in), null));
            }
            // The reader is passed on positioned just after the type.
            default -> MapWallClient.get().receive(type, in);
        }
    }

    /**
     * Applies a change from the server. Changes to our own objects are counted while a sync is wanted and wait until
     * our stores are loaded.
     */
    private void remote(UUID owner, Runnable change) {
        // Changes to other members' objects apply at once. Changes to ours are counted if a sync
        // is pending, then applied only when both stores are loaded.
        if (!owner.equals(self())) {
            change.run();
            return;
        }
        if (syncWanted) taken++;
        // Behind any still waiting, so changes apply in arrival order.
        if (waiting.isEmpty() && WaypointStore.get().loaded() && DrawingStore.get().loaded()) {
            change.run();
        } else {
            waiting.add(change);
        }
    }

    private void party(Protocol.PartyView next) {
        // Moving to a different party forgets every member's objects and previews. Otherwise only
        // members missing from the new list are forgotten: members {A, B} becoming {A} forgets B.
        if (view.party() != null && !view.party().equals(next.party())) {
            //a different party: the old members' objects must not survive it
            WaypointStore.get().forgetMembers();
            DrawingStore.get().forgetMembers();
            previews.clear();
        } else {
            for (Protocol.MemberView member : view.members()) {
                if (next.members().stream().noneMatch(kept -> kept.id().equals(member.id()))) forget(member.id());
            }
        }
        view = next;
    }

    private void forget(UUID member) {
        WaypointStore.get().forgetMember(member);
        DrawingStore.get().forgetMember(member);
        previews.remove(member);
    }

    private static boolean fits(Drawing drawing) {
        // Drawings over Protocol.MAX_POINTS points are never sent.
        return drawing.pointCount() <= Protocol.MAX_POINTS;
    }

    //--- converting between what the map has and what the wire has ---

    static Protocol.WaypointData data(Waypoint waypoint) {
        return new Protocol.WaypointData(waypoint.id(), waypoint.name(), waypoint.x(), waypoint.y(), waypoint.z(),
                waypoint.dimension(), waypoint.color(), waypoint.death(), waypoint.icon());
    }

    static Waypoint waypoint(Protocol.WaypointData data) {
        return new Waypoint(data.id(), data.name(), data.x(), data.y(), data.z(), data.dimension(),
                data.color(), data.death(), data.icon());
    }

    static Protocol.DrawingData data(Drawing drawing) {
        return new Protocol.DrawingData(drawing.id(), drawing.order(), drawing.dimension(), drawing.layer(), drawing.tool().id(),
                drawing.color(), drawing.width(), drawing.filled(), drawing.points(), drawing.text());
    }

    static Drawing drawing(Protocol.DrawingData data, UUID owner) {
        DrawingTool tool = DrawingTool.byId(data.tool());
        // Returns null for an unknown tool id, or for a points array shorter than 2 for TEXT and
        // PEN or shorter than 4 for any other tool. For example, another tool with 3 values is
        // rejected.
        if (tool == null || data.points().length < (tool == DrawingTool.TEXT || tool == DrawingTool.PEN ? 2 : 4)) return null;
        return new Drawing(data.id(), owner, data.order(), data.dimension(), data.layer(), tool, data.color(),
                data.width(), data.filled(), data.points(), data.text());
    }

    static List<Drawing> drawings(List<Protocol.DrawingData> data, UUID owner) {
        // Drawings that fail conversion are dropped; the rest keep their order.
        List<Drawing> result = new ArrayList<>(data.size());
        for (Protocol.DrawingData entry : data) {
            Drawing drawing = drawing(entry, owner);
            if (drawing != null) result.add(drawing);
        }
        return result;
    }
}
