package net.sollazo.compassminimap.client.map.color;

import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.client.map.MapSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Time-of-day and weather colouring for the map.
 *
 * <ul>
 *   <li>{@link #tint} — dusk, rain and thunder multiplied together.</li>
 *   <li>{@link #night} — the night cast, its alpha the night darkness.</li>
 *   <li>{@link #glow} — a warm glow scaled by the night darkness.</li>
 * </ul>
 *
 * <p>{@link #NONE} is returned when there is no level or the map does not
 * show the sky.</p>
 */
public final class Atmosphere {
    /**
     * Tint -1 is opaque white, and night and glow are 0 with zero alpha, so NONE's colours change
     * nothing.
     */
    private static final Atmosphere NONE = new Atmosphere(false, -1, 0, 0, 0, 0);

    /** The colour full night pulls toward. */
    private static final int NIGHT_RGB = 0x0C1530;
    /** Darkness at full night. */
    private static final float NIGHT_DARKNESS = 0.68f;
    /** How much moon brightness lessens the night darkness. */
    private static final float MOONLIGHT = 0.15f;
    /** Share of the darkness a sky flash takes away. */
    private static final float LIGHTNING = 0.65f;

    /** The warm glow colour and its strength at full night. */
    private static final int GLOW_RGB = 0xFFB070;
    private static final float GLOW = 0.22f;

    /** Sun height range over which the dusk tint fades in. */
    private static final float DUSK = 0.4f;
    /** Dawn/dusk tint. */
    private static final int DUSK_RGB = 0xFFA070;
    /** Rain tint. */
    private static final int RAIN_RGB = 0xC4CCD8;
    /** Thunder tint. */
    private static final int STORM_RGB = 0x8C94A4;

    private final boolean visible;
    /** ARGB day/dusk/weather tint. */
    private final int tint;
    /** ARGB night layer; alpha is the night darkness. */
    private final int night;
    /** ARGB warm glow, scaled by the night darkness. */
    private final int glow;
    /** Scalar night darkness; 0 in full daylight. */
    private final float darkness;
    /** The night cast colour, grey under the monochrome filter. */
    private final int nightRgb;

    private Atmosphere(boolean visible, int tint, int night, int glow, float darkness, int nightRgb) {
        this.visible = visible;
        this.tint = tint;
        this.night = night;
        this.glow = glow;
        this.darkness = darkness;
        this.nightRgb = nightRgb;
    }

    /** The current atmosphere for the active map. */
    public static Atmosphere now(float partialTick) {
        return now(MapCache.get(), partialTick);
    }

    /** The current atmosphere for {@code map}. */
    public static Atmosphere now(MapSource map, float partialTick) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !map.showsSky()) return NONE;
        final float sun = Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI);
        // Full daylight once the sun cosine reaches 0.25 and none below -0.25, linear between; sun
        // 0 gives 0.5.
        final float daylight = Mth.clamp(sun * 2.0f + 0.5f, 0.0f, 1.0f);
        final float rain = level.getRainLevel(partialTick);
        final float thunder = level.getThunderLevel(partialTick);

        // At full night, a moon brightness of 1 gives 0.68 * 0.85, about 0.58.
        final float moonlitDarkness = NIGHT_DARKNESS * (1.0f - daylight) * (1.0f - MOONLIGHT * level.getMoonBrightness());
        final float darkness = level.getSkyFlashTime() > 0 ? moonlitDarkness * (1.0f - LIGHTNING) : moonlitDarkness;

        // dusk peaks as the sun crosses the horizon, eased with a smoothstep
        final float horizon = Math.max(0.0f, 1.0f - Math.abs(sun) / DUSK);
        // horizon is 1 at sun 0 and 0 once |sun| reaches 0.4, and horizon 0.5 eases to 0.5. Rain 1
        // removes the dusk entirely.
        final float dusk = horizon * horizon * (3.0f - 2.0f * horizon) * (1.0f - rain);

        // Each layer is mixed from white, so at zero strength it leaves the product unchanged.
        // DUSK doubles as the peak strength, so dusk goes at most 40% toward DUSK_RGB.
        int tint = multiply(multiply(mix(0xFFFFFF, DUSK_RGB, DUSK * dusk), mix(0xFFFFFF, RAIN_RGB, rain)),
                mix(0xFFFFFF, STORM_RGB, thunder));
        // the glow fades with the night darkness
        final int glowAlpha = Math.round(GLOW * darkness / NIGHT_DARKNESS * 255.0f);
        int glow = scale(GLOW_RGB, glowAlpha);
        int cast = NIGHT_RGB;
        if (MinimapSettings.get().filter() == MapFilter.MONOCHROME) {
            tint = ColumnColors.greyRgb(tint);
            glow = ColumnColors.greyRgb(glow);
            cast = ColumnColors.greyRgb(cast);
        }

        // Darkness up to 0.004 rounds to a night alpha of at most 1, so it alone does not make the
        // layer visible.
        return new Atmosphere(darkness > 0.004f || tint != 0xFFFFFF,
                0xFF000000 | tint, (Math.round(darkness * 255.0f) << 24) | cast,
                0xFF000000 | glow, darkness, cast);
    }

    public boolean visible() { return visible; }
    public int tint() { return tint; }
    public int night() { return night; }
    public int glow() { return glow; }

    /**
     * A marker icon's colour under this atmosphere, with the night darkness
     * lessened by the icon's block light.
     */
    public int iconColor(int blockLight) {
        float b = Math.max(0, Math.min(15, blockLight)) / 15.0f;
        // Eases block light: 15 gives 1, 8 gives about 0.22 and 0 gives 0, so dim light barely
        // lessens the darkness.
        final float lit = b / (4.0f - 3.0f * b);
        final float shade = darkness * (1.0f - lit);
        int out = 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            final float t = (tint >> shift & 0xFF) / 255.0f;
            // A night channel of 128 leaves the colour unchanged; lower channels darken and higher
            // ones brighten as shade grows. The result is capped at 255.
            final float d = 1.0f - shade + shade * (nightRgb >> shift & 0xFF) / 128.0f;
            out |= Math.min(255, Math.round(t * d * 255.0f)) << shift;
        }
        return out;
    }

    /**
     * The glow mask texel for a column: white, with an alpha that falls as
     * the column's block light rises; 0 for a missing tile, an unknown
     * height or a column without colour.
     */
    public static int glowTexel(ChunkTile tile, int lx, int lz) {
        if (tile == null || tile.height(lx, lz) == Integer.MIN_VALUE
                || tile.colorId(lx, lz) == 0) return 0;
        float b = tile.blockLight(lx, lz) / 15.0f;
        final float lit = b / (4.0f - 3.0f * b);
        // Same easing as iconColor: a column at light 15 gets alpha 0, and one at light 0 gets
        // 255.
        return Math.round((1.0f - lit) * 255.0f) << 24 | 0xFFFFFF;
    }

    private static int mix(int from, int to, float amount) {
        return ColumnColors.mix(from, to, Mth.clamp(amount, 0.0f, 1.0f));
    }

    private static int multiply(int a, int b) {
        // Integer channel product over 255, rounded down. A channel of 255 leaves the other
        // unchanged, and 0 zeroes it.
        return ((a >> 16 & 0xFF) * (b >> 16 & 0xFF) / 255) << 16
                | ((a >> 8 & 0xFF) * (b >> 8 & 0xFF) / 255) << 8
                | (a & 0xFF) * (b & 0xFF) / 255;
    }

    /** {@code rgb} scaled by a 0-255 strength, the strength read as grey. */
    private static int scale(int rgb, int strength) {
        return multiply(rgb, strength << 16 | strength << 8 | strength);
    }
}
