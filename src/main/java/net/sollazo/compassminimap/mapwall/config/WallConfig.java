package net.sollazo.compassminimap.mapwall.config;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.sollazo.compassminimap.net.WallProtocol;

/**
 * The map wall settings. The file and the code use the same names for every
 * group and field.
 *
 * <p>Every count limit uses {@code -1} for "no limit". The scale limit is
 * 0 to 4, where {@code -1} means "allow up to the maximum".</p>
 */
public record WallConfig(

        // Gate.
        boolean allowMapWalls,

        // Quota. mapsPerPlayer is the default per player, playerQuotas holds
        // overrides keyed by lower case UUID or name, serverMaps caps the
        // whole server.
        int mapsPerPlayer,
        Map<String, Integer> playerQuotas,
        int serverMaps,

        // Request bounds.
        int cooldownSeconds,
        int maxFramesPerWall,
        int maxLayoutSide,
        int maxScale,
        int maxRegionBlocks,
        int maxDistance,

        // Rate limit, counted in frames.
        int burstFrames,
        int framesPerMinute,

        // Cost.
        boolean emptyMapPerFrame,

        // Rendering.
        boolean readSavedChunks,
        double budgetMsPerTick,

        // Operators.
        boolean operatorBypass,
        int operatorLevel

) {

    public static final double MAX_BUDGET_MS = 25.0D;

    /** No limit, the value every count limit uses. */
    public static final int UNLIMITED = -1;

    /**
     * The arguments are positional and must follow the component order above.
     */
    public static final WallConfig DEFAULT = new WallConfig(
            true,
            256, Map.of(), UNLIMITED,
            5, 64, 16, 3, 16384, 1024,
            64, 16,
            true,
            true, 2.0D,
            true, 2);

    public WallConfig {
        // Map.copyOf gives an unmodifiable copy, so later changes to the caller's map do not reach
        // the config. It throws NullPointerException on a null map, key or value.
        playerQuotas = Map.copyOf(playerQuotas);

        for (final Map.Entry<String, Integer> entry : playerQuotas.entrySet()) {
            limit("quota.playerOverrides." + entry.getKey(), entry.getValue());
            // quotaOf looks keys up in lower case, so a key with upper case letters could never
            // match; it is refused instead.
            if (!entry.getKey().equals(entry.getKey().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                        "quota.playerOverrides keys are kept in lower case");
            }
        }

        limit("quota.mapsPerPlayer", mapsPerPlayer);
        limit("quota.serverMaps", serverMaps);
        limit("requests.cooldownSeconds", cooldownSeconds);
        limit("requests.maxFramesPerWall", maxFramesPerWall);
        limit("requests.maxLayoutSide", maxLayoutSide);
        limit("requests.maxRegionBlocks", maxRegionBlocks);
        limit("requests.maxDistanceBlocks", maxDistance);
        limit("rateLimit.burstFrames", burstFrames);
        limit("rateLimit.framesPerMinute", framesPerMinute);

        if (maxScale < -1 || maxScale > WallProtocol.MAX_SCALE) {
            throw new IllegalArgumentException(
                    "requests.maxScale must be -1 or 0 to 4 (vanilla's scales), got " + maxScale);
        }

        // NaN and infinity fail first. Otherwise only exactly -1 or a value above 0 up to 25
        // passes, so 0 and 25.5 are refused.
        if (!Double.isFinite(budgetMsPerTick)
                || budgetMsPerTick != -1.0D
                    && (budgetMsPerTick <= 0.0D || budgetMsPerTick > MAX_BUDGET_MS)) {
            throw new IllegalArgumentException(
                    "rendering.budgetMsPerTick must be -1 or above 0 up to "
                            + MAX_BUDGET_MS + ", got " + budgetMsPerTick);
        }

        if (operatorLevel < 0 || operatorLevel > 4) {
            throw new IllegalArgumentException(
                    "operators.permissionLevel must be 0 to 4, got " + operatorLevel);
        }
    }

    /** A count bound is a real number or the shared "no limit" value. */
    private static void limit(final String key, final int value) {
        // Zero is a valid bound; only values below -1 fail.
        if (value < -1) {
            throw new IllegalArgumentException(
                    key + " must be -1 (unlimited) or more, got " + value);
        }
    }

    /** The maps a player may make, an override by UUID or name wins over the default. */
    public int quotaOf(final UUID player, final String name) {
        // The UUID is checked before the name, so a UUID override wins when both exist. Neither
        // argument may be null.
        final Integer byId = this.playerQuotas.get(player.toString().toLowerCase(Locale.ROOT));
        if (byId != null) {
            return byId;
        }

        final Integer byName = this.playerQuotas.get(name.toLowerCase(Locale.ROOT));
        return byName != null ? byName : this.mapsPerPlayer;
    }

    /** The scale limit, -1 lifts it to the maximum scale 4. */
    public int scaleLimit() {
        return this.maxScale == UNLIMITED ? WallProtocol.MAX_SCALE : this.maxScale;
    }

    /** The layout side limit, never above 256; -1 means 256. */
    public int sideLimit() {
        // For example 300 gives 256, and 16 stays 16.
        return this.maxLayoutSide == UNLIMITED ? WallProtocol.MAX_SIDE : Math.min(this.maxLayoutSide, WallProtocol.MAX_SIDE);
    }

    /** The render budget per tick in nanoseconds, -1 uses {@link #MAX_BUDGET_MS}. */
    public long budgetNanos() {
        // For example 2.0 ms gives 2,000,000 ns, and -1 gives 25,000,000 ns.
        final double ms = this.budgetMsPerTick == -1.0D ? MAX_BUDGET_MS : this.budgetMsPerTick;
        return (long) (ms * 1_000_000.0D);
    }
}
