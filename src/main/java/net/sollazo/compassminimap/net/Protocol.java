package net.sollazo.compassminimap.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Compass Minimap's protocol: which messages exist and how they are laid out
 * over the framing in {@link Wire}.
 */
public final class Protocol {

    /** The protocol revision. Bump on any layout change. */
    public static final int VERSION = 2;

    // ---- client to server -------------------------------------------------

    public static final int HELLO = 0x00;
    /**
     * Serverbound ids start at 0x00 and clientbound ones at 0x40, so the two directions never
     * share a value. These numbers travel on the wire, and changing one is a layout change.
     */
    public static final int SYNC = 0x01;
    public static final int WAYPOINT_PUT = 0x02;
    public static final int WAYPOINT_REMOVE = 0x03;
    public static final int DRAWING_EDIT = 0x04;
    public static final int PREVIEW = 0x05;

    /** Create / invite / accept / decline / leave / kick / change permissions. */
    public static final int PARTY_ACTION = 0x06;

    public static final int SHARE_WAYPOINT = 0x07;
    public static final int SHARE_DRAWINGS = 0x08;
    public static final int WALL_REQUEST = 0x09;
    public static final int WALL_CANCEL = 0x0A;
    public static final int WALL_DELETE = 0x0B;
    public static final int WALL_CLAIM = 0x0C;
    public static final int WALL_GALLERY = 0x0D;
    public static final int WALL_LIMITS_ASK = 0x0E;

    // ---- server to client -------------------------------------------------

    public static final int WELCOME = 0x40;
    /**
     * Clientbound ids continue from 0x40 upward.
     */
    public static final int PARTY = 0x41;
    public static final int MEMBER_ELEMENTS = 0x42;
    public static final int MEMBER_GONE = 0x43;
    public static final int REQUEST_SYNC = 0x44;
    public static final int SHARED_DRAWINGS = 0x45;
    public static final int WALL_LIMITS = 0x46;
    public static final int WALL_STATUS = 0x47;
    public static final int WALL_GALLERY_PAGE = 0x48;

    // ---- party actions ----------------------------------------------------

    public static final int ACTION_CREATE = 0;
    /**
     * The action codes are wire values: renumbering them breaks peers on the same VERSION.
     */
    public static final int ACTION_INVITE = 1;
    public static final int ACTION_ACCEPT = 2;
    public static final int ACTION_DECLINE = 3;
    public static final int ACTION_LEAVE = 4;
    public static final int ACTION_KICK = 5;

    /** Change what one member may do; the value is a mask of {@code PERM_} flags. */
    public static final int ACTION_PERMISSIONS = 6;

    /**
     * Single-bit flags, OR-ed together into one permissions mask.
     */
    public static final int PERM_EDIT_WAYPOINTS = 0x1;
    public static final int PERM_DELETE_WAYPOINTS = 0x2;
    public static final int PERM_ERASE_DRAWINGS = 0x4;

    /**
     * All three flags together: 0x7.
     */
    public static final int PERM_ALL = PERM_EDIT_WAYPOINTS | PERM_DELETE_WAYPOINTS | PERM_ERASE_DRAWINGS;

    // ---- limits, mirrored on both sides of the wire -----------------------

    /** The largest message a client may send. */
    public static final int MAX_TO_SERVER = 16 << 20;

    /** The largest message the server may send. */
    public static final int MAX_TO_CLIENT = 64 << 20;

    public static final int MAX_WAYPOINTS = 4096;
    public static final int MAX_DRAWINGS = 8192;

    /** The most points one drawing may carry. */
    public static final int MAX_POINTS = 8192;

    /**
     * Enforced on read by PartyView; the writer sends however many members it is given.
     */
    public static final int MAX_MEMBERS = 32;

    /** The most pending invitations. */
    public static final int MAX_INVITES = 64;

    /**
     * These caps are passed to the reader when decoding. Writers do not apply them, so a longer
     * value is sent but then refused by the peer.
     */
    public static final int MAX_NAME = 32;
    public static final int MAX_PLAYER_NAME = 32;
    public static final int MAX_DIMENSION = 128;
    public static final int MAX_ICON = 128;
    public static final int MAX_TOOL = 16;
    public static final int MAX_TEXT = 64;
    public static final int MAX_SHARE_LINE = 256;

    private Protocol() {
    }

    // ---- records ----------------------------------------------------------

    /** A waypoint as it travels on the wire. */
    public record WaypointData(UUID id, String name, int x, int y, int z, String dimension, int color, boolean death, String icon) {

        /**
         * The field order here must match read exactly; there are no tags or lengths per field.
         */
        public void write(Wire.Writer out) {
            out.uuid(id).string(name).zigzag(x).zigzag(y).zigzag(z)
                .string(dimension).i32(color).bool(death).string(icon);
        }

        public static WaypointData read(Wire.Reader in) {
            // Java evaluates arguments left to right, so the argument order is the wire order.
            // Coordinates are decoded as long and narrowed to int.
            return new WaypointData(
                in.uuid(), in.string(MAX_NAME),
                (int) in.zigzag(), (int) in.zigzag(), (int) in.zigzag(),
                in.string(MAX_DIMENSION), in.i32(), in.bool(), in.string(MAX_ICON)
            );
        }
    }

    /** A drawing as it travels on the wire; it carries no owner. */
    public record DrawingData(

        UUID id,

        long order,

        String dimension,

        int layer,

        String tool,

        int color,

        float width,

        boolean filled,

        double[] points,

        String text
    ) {

        public void write(Wire.Writer out) {
            // order is written as a full zigzag long, unlike the int fields.
            out.uuid(id).zigzag(order).string(dimension).zigzag(layer)
                .string(tool).i32(color).f32(width).bool(filled)
                .points(points).string(text);
        }

        public static DrawingData read(Wire.Reader in) {
            // Argument order is the wire order and must stay in step with write.
            DrawingData drawing = new DrawingData(
                in.uuid(), in.zigzag(),
                in.string(MAX_DIMENSION), (int) in.zigzag(), in.string(MAX_TOOL),
                in.i32(), in.f32(), in.bool(),
                in.points(MAX_POINTS), in.string(MAX_TEXT)
            );

            // Reject a drawing with no geometry, or with a NaN or infinite width.
            if (!Float.isFinite(drawing.width) || drawing.points.length == 0) {
                // This fails the whole message decode, not just the one drawing.
                throw new IllegalArgumentException("bad drawing");
            }

            return drawing;
        }
    }

    public static void writeWaypoints(Wire.Writer out, List<WaypointData> waypoints) {
        // The count is written unchecked. The reader refuses more than MAX_WAYPOINTS entries, so a
        // longer list cannot be read back.
        out.varInt(waypoints.size());
        for (WaypointData waypoint : waypoints) waypoint.write(out);
    }

    public static List<WaypointData> readWaypoints(Wire.Reader in) {
        // The count is bounded before the list is sized, so a large claimed count cannot force a
        // large allocation.
        int count = in.count(MAX_WAYPOINTS);
        List<WaypointData> waypoints = new ArrayList<>(count);
        for (int i = 0; i < count; i++) waypoints.add(WaypointData.read(in));
        return waypoints;
    }

    public static void writeDrawings(Wire.Writer out, List<DrawingData> drawings) {
        out.varInt(drawings.size());
        for (DrawingData drawing : drawings) drawing.write(out);
    }

    public static List<DrawingData> readDrawings(Wire.Reader in) {
        // The same bound-before-allocate rule applies, with MAX_DRAWINGS.
        int count = in.count(MAX_DRAWINGS);
        List<DrawingData> drawings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) drawings.add(DrawingData.read(in));
        return drawings;
    }

    public static void writeIds(Wire.Writer out, List<UUID> ids) {
        out.varInt(ids.size());
        for (UUID id : ids) out.uuid(id);
    }

    public static List<UUID> readIds(Wire.Reader in, int max) {
        // The caller supplies the bound, since the lists of ids differ in meaning.
        int count = in.count(max);
        List<UUID> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(in.uuid());
        return ids;
    }

    /** A member as a viewer is allowed to see them. */
    public record MemberView(UUID id, String name, boolean online, int permissions) {
    }

    /** An invitation as a viewer is allowed to see it. */
    public record InviteView(UUID party, UUID from, String fromName, boolean owned) {
    }

    /** A player that could be invited. */
    public record PlayerView(UUID id, String name) {
    }

    /**
     * What one player is allowed to know about themselves and the parties they
     * touch. {@code party} is null when the player is in none, and then no
     * membership part is sent.
     */
    public record PartyView(UUID party, boolean owned, UUID leader,
                            List<MemberView> members, List<InviteView> invites, List<PlayerView> invitable) {

        public void write(Wire.Writer out) {
            // The membership block follows only when party is non-null, and read mirrors that
            // condition. The invite and invitable lists are always sent.
            out.optionalUuid(party);

            if (party != null) {
                out.bool(owned).uuid(leader).varInt(members.size());
                for (MemberView member : members) {
                    // permissions travels as a varInt mask of PERM_ flags.
                    out.uuid(member.id).string(member.name).bool(member.online).varInt(member.permissions);
                }
            }

            out.varInt(invites.size());
            for (InviteView invite : invites) {
                out.uuid(invite.party).uuid(invite.from).string(invite.fromName).bool(invite.owned);
            }

            out.varInt(invitable.size());
            for (PlayerView player : invitable) {
                out.uuid(player.id).string(player.name);
            }
        }

        public static PartyView read(Wire.Reader in) {
            UUID party = in.optionalUuid();
            boolean owned = false;
            UUID leader = null;
            List<MemberView> members = new ArrayList<>();

            // When there is no party, owned stays false, leader stays null and members stays
            // empty.
            if (party != null) {
                owned = in.bool();
                leader = in.uuid();
                int count = in.count(MAX_MEMBERS);
                for (int i = 0; i < count; i++) {
                    members.add(new MemberView(in.uuid(), in.string(MAX_NAME), in.bool(), in.varInt()));
                }
            }

            int invites = in.count(MAX_INVITES);
            List<InviteView> pending = new ArrayList<>(invites);
            for (int i = 0; i < invites; i++) {
                pending.add(new InviteView(in.uuid(), in.uuid(), in.string(MAX_NAME), in.bool()));
            }

            // Invitable players are bounded at 4096 on read only; write sends them all.
            int candidates = in.count(4096);
            List<PlayerView> invitable = new ArrayList<>(candidates);
            for (int i = 0; i < candidates; i++) {
                invitable.add(new PlayerView(in.uuid(), in.string(MAX_PLAYER_NAME)));
            }

            return new PartyView(party, owned, leader, members, pending, invitable);
        }
    }
}
