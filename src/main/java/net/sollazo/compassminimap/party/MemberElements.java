/*
 * Keeps one member's party waypoints and drawings plus a queue of raw messages not yet confirmed,
 * all under one shared byte budget in which each item costs a fixed overhead plus its content.
 * Elements arrive whole through replace, one by one through putWaypoint and editDrawings, or by
 * replaying a queued message through reapply. queue appends messages and evicts the oldest past
 * the count or byte cap, and confirmAll empties it. toBytes and fromBytes store everything in a
 * versioned layout, and restoring goes through replace so the cap still holds.
 */
package net.sollazo.compassminimap.party;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.Wire;

/** A member's parked party elements and the messages not yet confirmed. */
final class MemberElements {
    private static final int VERSION = 1;

    // Message count of the unconfirmed queue.
    private static final int MAX_UNCONFIRMED = 4096;
    /**
     * Byte cap of 2^27 (128 MiB), shared by the elements and the unconfirmed queue together.
     */
    static final long MAX_BYTES = 134217728L;

    /** Fixed overhead counted for every element or queued message. */
    private static final long ITEM_BYTES = 128;

    final Map<UUID, Protocol.WaypointData> waypoints = new LinkedHashMap<>();
    final Map<UUID, Protocol.DrawingData> drawings = new LinkedHashMap<>();
    final List<byte[]> unconfirmed = new ArrayList<>();
    /**
     * Running size() total of the unconfirmed queue, kept in step by queue, confirmAll and
     * fromBytes.
     */
    private long unconfirmedBytes;

    /** Returns false if some elements did not fit under the byte cap and were left out. */
    boolean replace(List<Protocol.WaypointData> waypoints, List<Protocol.DrawingData> drawings) {
        this.waypoints.clear();
        this.drawings.clear();
        // The budget starts at the queued bytes, so elements get only what the queue leaves. An
        // item that does not fit is skipped rather than ending the loop, so later smaller ones may
        // still fit. Waypoints are placed before drawings.
        long bytes = unconfirmedBytes;
        boolean whole = true;
        for (Protocol.WaypointData waypoint : waypoints) {
            long size = size(waypoint);
            if (bytes + size > MAX_BYTES) {
                whole = false;
                continue;
            }
            this.waypoints.put(waypoint.id(), waypoint);
            bytes += size;
        }
        for (Protocol.DrawingData drawing : drawings) {
            long size = size(drawing);
            if (bytes + size > MAX_BYTES) {
                whole = false;
                continue;
            }
            this.drawings.put(drawing.id(), drawing);
            bytes += size;
        }
        return whole;
    }

    boolean putWaypoint(Protocol.WaypointData waypoint) {
        Protocol.WaypointData old = waypoints.get(waypoint.id());
        // && binds tighter than ||, so the count limit applies only to a new id, while the byte
        // check applies to both new and replacing puts. A replaced waypoint's old size is taken
        // off first.
        if (old == null && waypoints.size() >= Protocol.MAX_WAYPOINTS
                || bytes() - (old == null ? 0 : size(old)) + size(waypoint) > MAX_BYTES) {
            return false;
        }
        waypoints.put(waypoint.id(), waypoint);
        return true;
    }

    boolean editDrawings(List<UUID> remove, List<Protocol.DrawingData> add) {
        Set<UUID> removing = new HashSet<>(remove);
        Map<UUID, Protocol.DrawingData> adding = new LinkedHashMap<>();
        for (Protocol.DrawingData drawing : add) adding.put(drawing.id(), drawing);
        // The resulting count and bytes are worked out before the map changes, so a refused edit
        // leaves drawings untouched. Example: 10 drawings, remove {a}, add {a, b} gives 9, then
        // 10, then 11.
        int strokes = drawings.size();
        long bytes = bytes();
        for (UUID id : removing) {
            Protocol.DrawingData old = drawings.get(id);
            if (old != null) {
                strokes--;
                bytes -= size(old);
            }
        }
        for (Protocol.DrawingData drawing : adding.values()) {
            Protocol.DrawingData old = drawings.get(drawing.id());
            // An added id that is present and not being removed replaces in place, which frees its
            // old bytes and keeps the count. Otherwise it counts as a new stroke.
            if (old != null && !removing.contains(drawing.id())) bytes -= size(old);
            else strokes++;
            bytes += size(drawing);
        }
        if (strokes > Protocol.MAX_DRAWINGS || bytes > MAX_BYTES) return false;
        // Removing before putAll means an id in both lists ends up holding the new drawing.
        for (UUID id : removing) drawings.remove(id);
        drawings.putAll(adding);
        return true;
    }

    void queue(byte[] message) {
        // Element bytes are taken before the new message is counted, because unconfirmedBytes
        // changes inside the loop.
        long elements = bytes() - unconfirmedBytes;
        unconfirmed.add(message);
        unconfirmedBytes += size(message);
        // Drops the oldest messages rather than refusing the new one.
        while (!unconfirmed.isEmpty() && (unconfirmed.size() > MAX_UNCONFIRMED
                || elements + unconfirmedBytes > MAX_BYTES)) {
            unconfirmedBytes -= size(unconfirmed.remove(0));
        }
    }

    void confirmAll() {
        unconfirmed.clear();
        unconfirmedBytes = 0;
    }

    /** Counts the unconfirmed queue too. */
    long bytes() {
        long total = unconfirmedBytes;
        for (Protocol.WaypointData waypoint : waypoints.values()) total += size(waypoint);
        for (Protocol.DrawingData drawing : drawings.values()) total += size(drawing);
        return total;
    }

    private static long size(Protocol.WaypointData waypoint) {
        // Each char counts 2 bytes. For example, strings of length 4, 6 and 4 give 128 + 2*14 =
        // 156.
        return ITEM_BYTES + 2L * (waypoint.name().length() + waypoint.dimension().length()
                + waypoint.icon().length());
    }

    private static long size(Protocol.DrawingData drawing) {
        // Each point entry counts 8 bytes.
        return ITEM_BYTES + 8L * drawing.points().length
                + 2L * (drawing.dimension().length() + drawing.tool().length() + drawing.text().length());
    }

    private static long size(byte[] message) {
        return ITEM_BYTES + message.length;
    }

    /** A replayed message is applied again, checked against the element caps. */
    void reapply(byte[] message) {
        Wire.Reader in = new Wire.Reader(message);
        int type = in.varInt();
        // Two ids ahead of the element itself are skipped.
        in.uuid();
        in.uuid();
        // The results of putWaypoint and editDrawings are ignored, so a replay that breaks a cap
        // is dropped, and unknown types do nothing.
        switch (type) {
            case Protocol.WAYPOINT_PUT -> putWaypoint(Protocol.WaypointData.read(in));
            case Protocol.WAYPOINT_REMOVE -> waypoints.remove(in.uuid());
            case Protocol.DRAWING_EDIT -> editDrawings(Protocol.readIds(in, Protocol.MAX_DRAWINGS), Protocol.readDrawings(in));
            default -> {
            }
        }
    }

    byte[] toBytes() {
        Wire.Writer out = new Wire.Writer(VERSION);
        // The write order (version, waypoints, drawings, count, messages) must match the read
        // order in fromBytes.
        Protocol.writeWaypoints(out, List.copyOf(waypoints.values()));
        Protocol.writeDrawings(out, List.copyOf(drawings.values()));
        out.varInt(unconfirmed.size());
        for (byte[] message : unconfirmed) out.bytes(message);
        return out.toBytes();
    }

    static MemberElements fromBytes(byte[] bytes) {
        Wire.Reader in = new Wire.Reader(bytes);
        int version = in.varInt();
        if (version != VERSION) throw new IllegalArgumentException("unknown version " + version);
        MemberElements elements = new MemberElements();
        // unconfirmedBytes is still zero here, so elements are restored against the full budget.
        // The queue is then reloaded after them without eviction.
        elements.replace(Protocol.readWaypoints(in), Protocol.readDrawings(in));
        int n = in.count(MAX_UNCONFIRMED);
        for (int i = 0; i < n; i++) {
            // The message count is bounded by MAX_UNCONFIRMED, and each message is read with a
            // fixed length limit.
            byte[] message = in.bytes(16777280);
            elements.unconfirmed.add(message);
            elements.unconfirmedBytes += size(message);
        }
        return elements;
    }
}
