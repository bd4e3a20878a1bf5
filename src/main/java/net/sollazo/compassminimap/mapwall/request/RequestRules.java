package net.sollazo.compassminimap.mapwall.request;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sollazo.compassminimap.mapwall.config.WallConfig;
import net.sollazo.compassminimap.net.WallProtocol;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The decisions about a request: recording and peeking at the token buckets,
 * and testing whether a request is allowed.
 *
 * <h2>The bucket</h2>
 * <p>It holds <em>frames</em>, not walls. Tokens refill continuously at
 * {@code framesPerMinute} per minute, computed lazily from the elapsed
 * monotonic time rather than granted by a timer, and never rise above
 * {@code burstFrames}. A burst setting of {@code -1} disables the limit; a
 * refill of {@code -1} keeps the bucket full.
 */
public final class RequestRules {

    /** Nanoseconds in a minute: {@code framesPerMinute} is a per-minute rate. */
    private static final long NANOS_PER_MINUTE = 60_000_000_000L;

    /** A verdict: {@code reason} is {@code REFUSED_NONE} when the request may proceed. */
    public record Verdict(int reason, int arg1, int arg2) {
        /**
         * Shared for every allowed request. Its reason of 0 matches REFUSED_NONE, and its args
         * carry nothing.
         */
        public static final Verdict OK = new Verdict(WallProtocol.REFUSED_NONE, 0, 0);

        /**
         * Only the reason decides this; arg1 and arg2 are not consulted.
         */
        public boolean ok() {
            return reason == WallProtocol.REFUSED_NONE;
        }
    }

    /** Everything the rules need to know about the world, gathered once for {@link #check}. */
    public record Context(ServerPlayer player, ServerLevel level, boolean bypass, boolean busy, boolean free,
                          int quotaLeft, int serverLeft, int emptyMaps) {
    }

    // ---- token bucket -----------------------------------------------------

    private static final class Bucket {
        /**
         * NaN marks a bucket that has never been looked at. The first look then fills it to
         * burstFrames instead of adding the time elapsed since a refilled of 0.
         */
        double tokens = Double.NaN;
        long refilled;
        /**
         * Long.MIN_VALUE means no wall has been charged yet, and cooldownLeftMs reports 0 for it.
         */
        long lastWall = Long.MIN_VALUE;
    }

    private final Map<UUID, Bucket> buckets = new HashMap<>();

    /**
     * Refills lazily on every call, so each caller sees the current balance. For example, at 6
     * framesPerMinute, 30 seconds after the last look adds 30e9 / 60e9 * 6 = 3 tokens.
     */
    private Bucket bucket(UUID player, WallConfig config) {
        Bucket bucket = buckets.computeIfAbsent(player, id -> new Bucket());
        long now = System.nanoTime();

        if (Double.isNaN(bucket.tokens)) {
            bucket.tokens = config.burstFrames();
        } else if (config.framesPerMinute() == -1) {
            bucket.tokens = config.burstFrames();
        } else {
            bucket.tokens += (double) (now - bucket.refilled) / NANOS_PER_MINUTE * config.framesPerMinute();
        }

        // With a burst of -1 there is no cap, so tokens may grow without bound. tokens() returns
        // -1 before ever reading them in that case.
        if (config.burstFrames() != -1) {
            bucket.tokens = Math.min(bucket.tokens, config.burstFrames());
        }

        // Stamped on every look so the same elapsed time is never added twice.
        bucket.refilled = now;
        return bucket;
    }

    /** The frames the player may spend now, as a whole number for display; -1 when the rate is unlimited. */
    public int tokens(UUID player, WallConfig config) {
        if (config.burstFrames() == -1) {
            return -1;
        }

        // Floored, so 2.7 tokens shows as 2. An overdraft stays negative, so -1.5 shows as -2.
        return (int) Math.floor(bucket(player, config).tokens);
    }

    /** Milliseconds until this player's cooldown next allows a wall, or 0 when it already does. */
    public long cooldownLeftMs(UUID player, WallConfig config) {
        // get, not bucket(): peeking neither creates a bucket nor refills it.
        Bucket bucket = buckets.get(player);

        if (bucket == null || bucket.lastWall == Long.MIN_VALUE || config.cooldownSeconds() == -1) {
            return 0;
        }

        // The multiply is done in long. For example, a 10-second cooldown with the wall charged 4
        // seconds ago leaves 6e9 ns.
        long left = bucket.lastWall + config.cooldownSeconds() * 1_000_000_000L - System.nanoTime();
        // Truncated to whole milliseconds, and clamped at 0 once the cooldown has passed.
        return Math.max(0, left / 1_000_000L);
    }

    /**
     * Record spent frames and start the cooldown.
     * Operators are never charged.
     */
    public void charge(UUID player, WallConfig config, int frames, boolean bypass) {
        // Refill first, so the charge comes off the up-to-date balance.
        Bucket bucket = bucket(player, config);

        if (!bypass) {
            // Not clamped: a charge larger than the balance leaves tokens negative until refill
            // catches up.
            bucket.tokens -= frames;
            // The cooldown runs from the charge, not from the request. A bypassing player starts
            // no cooldown, though their bucket is still created and refilled.
            bucket.lastWall = System.nanoTime();
        }
    }

    // ---- the permission check ---------------------------------------------

    /**
     * Whether a request may proceed: every limit the config holds, checked in
     * order; the first one that fails decides the verdict. With
     * {@code bypass} the per-player limits are skipped.
     */
    public Verdict check(WallConfig config, WallProtocol.Request request, Context context) {
        // The order is part of the contract: only the first failing rule is reported. A disabled
        // or busy refusal therefore hides every per-player limit.
        if (!config.allowMapWalls()) {
            return refuse(WallProtocol.REFUSED_DISABLED, 0, 0);
        }

        if (context.busy()) {
            return refuse(WallProtocol.REFUSED_BUSY, 0, 0);
        }

        WallProtocol.Layout layout = request.layout();
        int frames = layout.count();

        // count() is the number of lit mask bits, so a layout with every bit clear is refused
        // here.
        if (frames == 0) {
            return refuse(WallProtocol.REFUSED_EMPTY_LAYOUT, 0, 0);
        }

        // Kept as long so that origin + width below is summed in long. At most 256 frames times
        // 2048 blocks gives 524,288 blocks on a side.
        long cellBlocks = request.cellBlocks();
        long width = (long) layout.cols() * cellBlocks;
        long depth = (long) layout.rows() * cellBlocks;
        boolean bypass = context.bypass();

        if (!bypass) {
            long cooldown = cooldownLeftMs(context.player().getUUID(), config);

            if (cooldown > 0) {
                // Rounded up to whole seconds: 1,001 ms left is reported as 2 s, never as 1.
                return refuse(WallProtocol.REFUSED_COOLDOWN, (int) ((cooldown + 999) / 1000), 0);
            }

            if (config.maxFramesPerWall() != -1 && frames > config.maxFramesPerWall()) {
                return refuse(WallProtocol.REFUSED_TOO_MANY_FRAMES, config.maxFramesPerWall(), 0);
            }

            if (layout.cols() > config.sideLimit() || layout.rows() > config.sideLimit()) {
                return refuse(WallProtocol.REFUSED_LAYOUT_TOO_BIG, config.sideLimit(), 0);
            }

            if (request.scale() > config.scaleLimit()) {
                return refuse(WallProtocol.REFUSED_SCALE, config.scaleLimit(), 0);
            }

            if (config.maxRegionBlocks() != -1 && Math.max(width, depth) > config.maxRegionBlocks()) {
                return refuse(WallProtocol.REFUSED_REGION_TOO_BIG, config.maxRegionBlocks(), 0);
            }
        }

        // A wall must not run past the world border.

        if (request.originX() + width > WallProtocol.MAX_COORDINATE
                || request.originZ() + depth > WallProtocol.MAX_COORDINATE) {
            // This applies even with bypass. Only the far edge is tested here; Request.read has
            // already bounded the origin to ±MAX_COORDINATE.
            return refuse(WallProtocol.REFUSED_OUTSIDE_WORLD, 0, 0);
        }

        ServerLevel level = context.level();

        // Checked before the level is used below.
        if (level == null) {
            return refuse(WallProtocol.REFUSED_UNKNOWN_DIMENSION, 0, 0);
        }

        if (level.dimensionType().hasCeiling()) {
            return refuse(WallProtocol.REFUSED_CEILING, 0, 0);
        }

        // Skipped with bypass, or when maxDistance is -1.
        if (!bypass && config.maxDistance() != -1) {
            ServerPlayer player = context.player();

            // An identity comparison: the player must stand in the very level the request names.
            if (player.serverLevel() != level) {
                return refuse(WallProtocol.REFUSED_OTHER_DIMENSION, 0, 0);
            }

            // Distance to the near face, so a wall you stand next to is never too far.
            double dx = Math.max(0, Math.max(request.originX() - player.getX(), player.getX() - (request.originX() + width)));
            double dz = Math.max(0, Math.max(request.originZ() - player.getZ(), player.getZ() - (request.originZ() + depth)));

            // Each of dx and dz is 0 while the player is within the wall's span on that axis. For
            // example, a wall from x 0 to 256 with the player at x 300 gives dx 44.
            if (Math.hypot(dx, dz) > config.maxDistance()) {
                return refuse(WallProtocol.REFUSED_TOO_FAR, config.maxDistance(), 0);
            }
        }

        if (!bypass) {
            // Frames, not walls: the whole request has to fit every budget.
            // max(0, …) keeps an overdraft from displaying as a negative
            // allowance.
            int tokens = tokens(context.player().getUUID(), config);

            // tokens() refills again, and -1 there means unlimited. The whole request must fit
            // into the floored balance, so 4.9 tokens refuse a 5-frame wall.
            if (tokens != -1 && tokens < frames) {
                return refuse(WallProtocol.REFUSED_RATE, Math.max(0, tokens), frames);
            }

            if (context.quotaLeft() != -1 && context.quotaLeft() < frames) {
                return refuse(WallProtocol.REFUSED_QUOTA, Math.max(0, context.quotaLeft()), frames);
            }

            if (context.serverLeft() != -1 && context.serverLeft() < frames) {
                return refuse(WallProtocol.REFUSED_SERVER_FULL, Math.max(0, context.serverLeft()), frames);
            }
        }

        // Applies even with bypass; only a free context skips the empty-map requirement.
        if (!context.free() && context.emptyMaps() < frames) {
            return refuse(WallProtocol.REFUSED_NO_EMPTY_MAPS, context.emptyMaps(), frames);
        }

        return Verdict.OK;
    }

    private static Verdict refuse(int reason, int arg1, int arg2) {
        return new Verdict(reason, arg1, arg2);
    }
}
