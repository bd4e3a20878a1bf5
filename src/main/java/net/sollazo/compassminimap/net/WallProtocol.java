package net.sollazo.compassminimap.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The wire vocabulary of the wall feature: asking for a wall, watching it
 * render, and the gallery of walls made.
 *
 * <p>Every limit below is <em>wire validation</em>: it bounds what a claimed
 * request may allocate before it means anything. How large a wall a given
 * player may ask for is decided in {@code RequestRules}.
 */
public final class WallProtocol {

    /** The largest side of a layout. */
    public static final int MAX_SIDE = 256;

    /** A full {@link #MAX_SIDE} square of bits. */
    public static final int MAX_MASK_BYTES = (MAX_SIDE * MAX_SIDE) / 8;

    /** The largest map scale a request may name. */
    public static final int MAX_SCALE = 4;

    /** Pixels on a map edge. */
    public static final int MAP_PIXELS = 128;

    /** The world border; a wall past it is refused. */
    public static final int MAX_COORDINATE = 30_000_000;

    /** The most walls on one gallery page. */
    public static final int GALLERY_PAGE = 128;

    // ---- request lifecycle, as states a player can act on ------------------

    /** Accepted, not yet rendering. */
    public static final int STATE_QUEUED = 0;

    /** Rendering now; {@code done} of {@code total} are finished. */
    public static final int STATE_RENDERING = 1;

    /** Finished. */
    public static final int STATE_DONE = 2;

    /** Never started. */
    public static final int STATE_REFUSED = 3;

    /** Cancelled. */
    public static final int STATE_CANCELLED = 4;

    // ---- refusal reasons; {@code arg1}/{@code arg2} make each one concrete ---

    public static final int REFUSED_NONE = 0;
    /** Map walls disabled by the operator. */
    public static final int REFUSED_DISABLED = 1;
    /** Another wall from this player is still rendering. */
    public static final int REFUSED_BUSY = 2;
    /** Cooling down. {@code arg1} = seconds left. */
    public static final int REFUSED_COOLDOWN = 3;
    /** Out of frames. {@code arg1} = frames available, {@code arg2} = frames requested. */
    public static final int REFUSED_RATE = 4;
    /** Over the lifetime quota. {@code arg1} = frames left, {@code arg2} = requested. */
    public static final int REFUSED_QUOTA = 5;
    /** Server-wide cap reached. {@code arg1} = frames left, {@code arg2} = requested. */
    public static final int REFUSED_SERVER_FULL = 6;
    /** Too many frames in one wall. {@code arg1} = the limit. */
    public static final int REFUSED_TOO_MANY_FRAMES = 7;
    /** Layout too many frames on a side. {@code arg1} = the limit. */
    public static final int REFUSED_LAYOUT_TOO_BIG = 8;
    /** Scale too large. {@code arg1} = the limit. */
    public static final int REFUSED_SCALE = 9;
    /** Covers too many blocks on an axis. {@code arg1} = the limit. */
    public static final int REFUSED_REGION_TOO_BIG = 10;
    /** Too far away. {@code arg1} = the distance limit. */
    public static final int REFUSED_TOO_FAR = 11;
    /** Requested from another dimension than the player stands in. */
    public static final int REFUSED_OTHER_DIMENSION = 12;
    /** The dimension has a ceiling. */
    public static final int REFUSED_CEILING = 13;
    /** Not enough empty maps. {@code arg1} = the player has, {@code arg2} = needed. */
    public static final int REFUSED_NO_EMPTY_MAPS = 14;
    /** The layout has no frames at all. */
    public static final int REFUSED_EMPTY_LAYOUT = 15;
    /** The wall would run past the world border. */
    public static final int REFUSED_OUTSIDE_WORLD = 16;
    /** The server does not know the requested dimension. */
    public static final int REFUSED_UNKNOWN_DIMENSION = 17;
    public static final int REFUSED_NOTHING_MAPPED = 18;

    private WallProtocol() {
    }

    /**
     * A rectangular map arrangement: {@code cols * rows} positions, of which
     * the lit bits of a packed mask hold frames.
     *
     * <p>Bit {@code (row * cols + col)} is frame {@code (col, row)}; the mask
     * is packed lowest bit first and its bits past the layout are always zero
     * (the decoder rejects anything else, so one shape has exactly one
     * encoding).
     */
    public record Layout(int cols, int rows, byte[] mask) {

        /**
         * The mask must be exactly ceil(cols * rows / 8) bytes long: a 3×3 layout takes 2 bytes.
         * At most 256 × 256 = 65,536 cells, so the product fits in an int.
         */
        public Layout(int cols, int rows, byte[] mask) {
            if (cols < 1 || rows < 1 || cols > MAX_SIDE || rows > MAX_SIDE
                || mask.length != (cols * rows + 7) / 8) {
                throw new IllegalArgumentException("bad layout");
            }

            this.cols = cols;
            this.rows = rows;
            this.mask = mask;
        }

        /** A layout with nothing lit yet. */
        public static Layout empty(int cols, int rows) {
            return new Layout(cols, rows, new byte[(cols * rows + 7) / 8]);
        }

        public boolean has(int col, int row) {
            // Bits are counted row-major, lowest bit first. In a 3-wide layout, (col 2, row 1) is
            // bit 5, which is byte 0 and value 0x20.
            int bit = row * cols + col;
            return (mask[bit >> 3] & (1 << (bit & 7))) != 0;
        }

        public Layout with(int col, int row, boolean frame) {
            // Copied, so a Layout's mask never changes after construction and holders of the old
            // layout are unaffected.
            byte[] copy = mask.clone();
            int bit = row * cols + col;

            if (frame) {
                copy[bit >> 3] |= (byte) (1 << (bit & 7));
            } else {
                copy[bit >> 3] &= (byte) ~(1 << (bit & 7));
            }

            return new Layout(cols, rows, copy);
        }

        /** How many frames the layout holds. */
        public int count() {
            int count = 0;
            // & 0xFF stops a negative byte from sign-extending and counting 24 extra bits.
            for (byte b : mask) count += Integer.bitCount(b & 0xFF);
            return count;
        }

        public void write(Wire.Writer out) {
            out.varInt(cols).varInt(rows).bytes(mask);
        }

        public static Layout read(Wire.Reader in) {
            int cols = in.varInt();
            int rows = in.varInt();

            // Checked before the mask is read, so an invalid size never reaches the allocation.
            if (cols < 1 || rows < 1 || cols > MAX_SIDE || rows > MAX_SIDE) {
                throw new IllegalArgumentException("bad layout size");
            }

            // This is at most MAX_MASK_BYTES, 65,536 / 8 = 8,192 bytes. The constructor then
            // rejects a length that does not match cols × rows.
            byte[] mask = in.bytes(MAX_MASK_BYTES);
            Layout layout = new Layout(cols, rows, mask);

            // Reject bits past the layout, so one shape has one encoding.
            int cells = cols * rows;

            // For 3×3 = 9 cells, the last byte may use only bit 0, so any value of 2 or more is
            // refused. When cells is a multiple of 8, the last byte is fully used and nothing is
            // tested.
            if (cells % 8 != 0 && (mask[mask.length - 1] & 0xFF) >> (cells % 8) != 0) {
                throw new IllegalArgumentException("bits past the layout");
            }

            return layout;
        }

        /**
         * Overridden because a record's generated equals compares arrays by reference. Comparing
         * by content makes equal shapes equal.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Layout layout
                && layout.cols == cols && layout.rows == rows && Arrays.equals(layout.mask, mask);
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals by hashing the mask's contents.
            return (cols * 31 + rows) * 31 + Arrays.hashCode(mask);
        }
    }

    // ---- serverbound ------------------------------------------------------

    /** Ask for a wall covering the region that starts at its origin. */
    public record Request(int requestId, String dimension, int originX, int originZ, int scale, Layout layout) {

        public void write(Wire.Writer out) {
            out.varInt(requestId).string(dimension)
                .zigzag(originX).zigzag(originZ).varInt(scale);
            layout.write(out);
        }

        public static Request read(Wire.Reader in) {
            int requestId = in.varInt();
            String dimension = in.string(Protocol.MAX_DIMENSION);
            long x = in.zigzag();
            long z = in.zigzag();
            int scale = in.varInt();

            // Bounded while still a long, so an oversized zigzag value cannot wrap when narrowed
            // to int below.
            if (Math.abs(x) > MAX_COORDINATE || Math.abs(z) > MAX_COORDINATE
                || scale < 0 || scale > MAX_SCALE) {
                throw new IllegalArgumentException("bad wall placement");
            }

            // The layout comes last on the wire, after the placement fields, in step with write.
            return new Request(requestId, dimension, (int) x, (int) z, scale, Layout.read(in));
        }

        /** Blocks one frame of this wall covers on each axis. */
        public int cellBlocks() {
            // Scale 0 gives 128 blocks per frame and scale 4 gives 128 << 4 = 2048.
            return MAP_PIXELS << scale;
        }
    }

    /**
     * The server's budgets as this player sees them, so the wall builder can
     * say why an option is unavailable.
     */
    public record Limits(

        /** Map walls enabled at all; everything else is moot when false. */
        boolean allowed,

        /** The player is exempt from the per-player limits. */
        boolean bypass,

        /** A wall from this player is currently rendering. */
        boolean busy,

        int quota,

        int quotaUsed,

        int quotaLeft,

        int serverLeft,

        int maxFrames,

        int maxSide,

        int maxScale,

        int maxRegionBlocks,

        int maxDistance,

        int burst,

        int perMinute,

        /**
         * Frames available right now, rounded down for display; {@code -1}
         * when the rate limit is unlimited.
         */
        int tokens,

        int cooldownSeconds,

        int cooldownLeftMs,

        boolean emptyMapCost,

        boolean savedChunks,

        /** Estimated seconds per frame, indexed by scale. */
        float[] secondsPerFrame

    ) {

        public void write(Wire.Writer out) {
            out.bool(allowed).bool(bypass).bool(busy);
            // Fourteen ints in this fixed order. read assumes both the count and the order.
            for (int value : new int[]{quota, quotaUsed, quotaLeft, serverLeft, maxFrames,
                maxSide, maxScale, maxRegionBlocks, maxDistance, burst, perMinute,
                tokens, cooldownSeconds, cooldownLeftMs}) {
                out.zigzag(value);
            }
            out.bool(emptyMapCost).bool(savedChunks);
            // Exactly MAX_SCALE + 1 = 5 floats. secondsPerFrame must hold at least that many.
            for (int scale = 0; scale <= MAX_SCALE; scale++) out.f32(secondsPerFrame[scale]);
        }

        public static WallProtocol.Limits read(Wire.Reader in) {
            boolean allowed = in.bool();
            boolean bypass = in.bool();
            boolean busy = in.bool();
            int[] values = new int[14];
            for (int i = 0; i < values.length; i++) {
                // Clamped to [-1, Integer.MAX_VALUE], so -1 keeps meaning unlimited and anything
                // lower also becomes -1.
                values[i] = (int) Math.max(-1, Math.min(Integer.MAX_VALUE, in.zigzag()));
            }

            boolean emptyMapCost = in.bool();
            boolean savedChunks = in.bool();
            float[] seconds = new float[MAX_SCALE + 1];
            for (int scale = 0; scale <= MAX_SCALE; scale++) {
                float value = in.f32();
                // A NaN, infinite, zero or negative estimate falls back to 1 second per frame.
                seconds[scale] = Float.isFinite(value) && value > 0 ? value : 1f;
            }

            return new WallProtocol.Limits(
                allowed, bypass, busy,
                values[0], values[1], values[2], values[3], values[4], values[5], values[6],
                values[7], values[8], values[9], values[10], values[11], values[12], values[13],
                emptyMapCost, savedChunks, seconds
            );
        }
    }

    /** Progress and terminal states of one request, tagged with its id. */
    public record Status(int requestId, int state, int done, int total,
                         int made, int blank, int waiting,
                         int reason, int arg1, int arg2) {

        public void write(Wire.Writer out) {
            out.varInt(requestId).varInt(state);
            // The eight values go out in this fixed order, which read mirrors by index.
            for (int value : new int[]{done, total, made, blank, waiting, reason, arg1, arg2}) {
                out.zigzag(value);
            }
        }

        public static Status read(Wire.Reader in) {
            int requestId = in.varInt();
            int state = in.varInt();
            int[] values = new int[8];
            for (int i = 0; i < values.length; i++) {
                // Clamped to the int range rather than wrapped. Unlike Limits, negative values
                // pass through.
                values[i] = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, in.zigzag()));
            }

            return new Status(requestId, state,
                values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
        }

        public static Status refused(int requestId, int reason, int arg1, int arg2) {
            // A refused status carries no progress; only the reason and its args mean anything.
            return new Status(requestId, STATE_REFUSED, 0, 0, 0, 0, 0, reason, arg1, arg2);
        }
    }

    // ---- the gallery, as listed on the shelf ------------------------------

    /** A gallery wall as listed: where and how it was made, not its pixels. */
    public record WallView(int id, String dimension, int originX, int originZ,
                           int scale, Layout layout, int maps, int waiting, long created) {

        public void write(Wire.Writer out) {
            out.varInt(id).string(dimension).zigzag(originX).zigzag(originZ).varInt(scale);
            layout.write(out);
            out.varInt(maps).varInt(waiting).varLong(created);
        }

        public static WallView read(Wire.Reader in) {
            int id = in.varInt();
            String dimension = in.string(Protocol.MAX_DIMENSION);
            int originX = (int) in.zigzag();
            int originZ = (int) in.zigzag();
            // Clamped into 0..MAX_SCALE rather than rejected as Request.read does.
            int scale = Math.max(0, Math.min(in.varInt(), MAX_SCALE));

            Layout layout = Layout.read(in);
            // maps, waiting and created are read in argument order, matching write.
            return new WallView(id, dimension, originX, originZ, scale, layout,
                in.varInt(), in.varInt(), in.varLong());
        }
    }

    /** One page of the gallery. */
    public record GalleryPage(int total, int offset, List<WallView> walls) {

        public void write(Wire.Writer out) {
            out.varInt(total).varInt(offset).varInt(walls.size());
            for (WallView wall : walls) wall.write(out);
        }

        public static GalleryPage read(Wire.Reader in) {
            int total = in.varInt();
            int offset = in.varInt();
            // At most GALLERY_PAGE = 128 walls per page. A page written with more cannot be read
            // back.
            int count = in.count(GALLERY_PAGE);
            List<WallView> walls = new ArrayList<>(count);
            for (int i = 0; i < count; i++) walls.add(WallView.read(in));
            return new GalleryPage(total, offset, walls);
        }
    }
}
