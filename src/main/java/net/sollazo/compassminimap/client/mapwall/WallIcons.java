package net.sollazo.compassminimap.client.mapwall;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Icons drawn from rectangles: the mark for the wall (a grid of frames) and for the gallery (two overlapping
 * pictures).
 */
@Environment(EnvType.CLIENT)
public final class WallIcons {
    private WallIcons() {
    }

    /**
     * Two-by-two grid of frames.
     */
    public static void wall(GuiShapes shapes, float cx, float cy, int color) {
        for (int row = 0; row < 2; row++)
            for (int col = 0; col < 2; col++) {
                // 5.5-unit cells on a 6.5 step leave a 1-unit gap, so the grid spans cx-6 to cx+6.
                float x0 = cx - 6f + col * 6.5f;
                float y0 = cy - 6f + row * 6.5f;
                frame(shapes, x0, y0, x0 + 5.5f, y0 + 5.5f, color);
            }
    }

    /**
     * An outlined frame behind a filled one.
     */
    public static void gallery(GuiShapes shapes, float cx, float cy, int color) {
        // The back picture sits 3 units up and right. The filled one is drawn afterwards so it
        // covers the overlap.
        frame(shapes, cx - 3f, cy - 6f, cx + 6f, cy + 3f, color);
        shapes.rect(cx - 6f, cy - 3f, cx + 3f, cy + 6f, color);
    }

    /**
     * A hollow rectangle outlined with four strokes.
     */
    private static void frame(GuiShapes shapes, float x0, float y0, float x1, float y1, int color) {
        float w = 1.2f;
        // The side strokes stop short of the top and bottom strokes so no corner is drawn twice.
        shapes.rect(x0, y0, x1, y0 + w, color).rect(x0, y1 - w, x1, y1, color)
                .rect(x0, y0 + w, x0 + w, y1 - w, color).rect(x1 - w, y0 + w, x1, y1 - w, color);
    }
}
