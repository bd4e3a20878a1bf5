/*
 * Fills the world map background with a two-part vertical gradient split at the camera's projected
 * horizon and tinted from the game's sky colour. This happens only in 3D, with a source that shows
 * sky and a loaded level and player; otherwise the screen gets a flat DARK fill.
 */
package net.sollazo.compassminimap.client.screen.worldmap;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.map.MapSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class SkyBackdrop {

    private SkyBackdrop() {}

    public static final int DARK = 0xFF0E0F11;

    private static final float HORIZON_LIGHT = 0.45f;
    private static final float HAZE_DARK = 0.25f;

    public static void draw(
            GuiGraphics graphics,
            int width,
            int height,
            boolean in3d,
            OrbitCamera camera,
            MapSource source,
            float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (in3d && source != null && source.showsSky() && mc.level != null && mc.player != null) {
            int sky = Compat.skyColour(mc.level, mc.player.getEyePosition(partialTick), partialTick);
            // Maps getSkyDarken from [0.2, 1] onto [0, 1]; values at or below 0.2 give no horizon
            // brightening.
            float day = Mth.clamp((mc.level.getSkyDarken(partialTick) - 0.2f) / 0.8f, 0f, 1f);
            // The horizon is lightened toward white by up to 45%, and the ground colour is that
            // horizon darkened 25% toward black.
            int horizon = mix(sky, 0xFFFFFF, HORIZON_LIGHT * day);
            int ground = mix(horizon, 0x000000, HAZE_DARK);

            float horizonLine = camera.horizonY();
            // Clamped to the screen: at 0 only the lower band is drawn, and at height only the
            // upper one.
            int horizonY = Mth.clamp(Mth.floor(horizonLine), 0, height);
            if (horizonY > 0) {
                // A horizon high on screen makes the top colour close to the horizon colour, while
                // a horizon at the bottom gives pure sky colour at the top.
                float topFactor = Mth.clamp(horizonLine / height, 0f, 1f);
                graphics.fillGradient(
                        0, 0, width, horizonY,
                        0xFF000000 | mix(horizon, sky, topFactor),
                        0xFF000000 | horizon);
            }
            if (horizonY < height) {
                graphics.fillGradient(0, horizonY, width, height, 0xFF000000 | horizon, 0xFF000000 | ground);
            }
        } else {
            graphics.fill(0, 0, width, height, DARK);
        }
    }

    /**
     * Linear per-channel blend of RGB with rounding: red 100 toward 255 at t 0.45 gives 100 + 155
     * × 0.45 = 169.75, which rounds to 170.
     */
    private static int mix(int from, int to, float t) {
        int r = Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t);
        int g = Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return r << 16 | g << 8 | b;
    }
}
