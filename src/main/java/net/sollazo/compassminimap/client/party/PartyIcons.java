/*
 * Draws the party icons by composing GuiShapes primitives (rects, triangles, lines, discs) around
 * a centre point (cx, cy), each icon spanning roughly ten units. The private constructor keeps the
 * class static-only.
 */
package net.sollazo.compassminimap.client.party;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The party surface's symbols, drawn as shapes.
 */
@Environment(EnvType.CLIENT)
public final class PartyIcons {
    private PartyIcons() {}

    /** A group of two figures. */
    public static void party(GuiShapes shapes, float cx, float cy, int color) {
        // The smaller figure (scale 0.8) sits right and slightly higher, and the larger one left
        // and lower. With scale 1.0 at cy+0.4, the head centre lands at cy-2.2.
        person(shapes, cx + 2.6f, cy - 0.6f, 0.8f, color);
        person(shapes, cx - 1.8f, cy + 0.4f, 1.0f, color);
    }

    /** A crown of three points with a band beneath them. */
    public static void crown(GuiShapes shapes, float cx, float cy, int color) {
        // The band spans cx±5 from cy+2 to cy+4.5. Three spikes rise from its top edge: the outer
        // ones peak at cy-4, the middle one at cy-5.
        shapes.rect(cx - 5, cy + 2, cx + 5, cy + 4.5f, color)
                .triangle(cx - 5, cy + 2, cx - 5, cy - 4, cx - 1.5f, cy + 2, color)
                .triangle(cx - 2.5f, cy + 2, cx, cy - 5, cx + 2.5f, cy + 2, color)
                .triangle(cx + 1.5f, cy + 2, cx + 5, cy - 4, cx + 5, cy + 2, color);
    }

    /** A cross, for letting someone go. */
    public static void remove(GuiShapes shapes, float cx, float cy, int color) {
        // Two diagonals, 1.8 units thick, cross at the centre.
        shapes.line(cx - 4.5f, cy - 4.5f, cx + 4.5f, cy + 4.5f, 1.8f, color)
                .line(cx - 4.5f, cy + 4.5f, cx + 4.5f, cy - 4.5f, 1.8f, color);
    }

    private static void person(GuiShapes shapes, float cx, float cy, float scale, int color) {
        // Each figure is a head disc above a trapezoid body split into two triangles. At scale 1,
        // the body runs from cy+0.4 to cy+5.4, with a 7.2-wide base and a 3.96-wide top.
        shapes.disc(cx, cy - 2.6f * scale, 2.2f * scale, color);
        float top = cy + 0.4f * scale;
        float bottom = cy + 5.4f * scale;
        float half = 3.6f * scale;
        shapes.triangle(cx - half, bottom, cx - half * 0.55f, top, cx + half * 0.55f, top, color)
              .triangle(cx - half, bottom, cx + half * 0.55f, top, cx + half, bottom, color);
    }
}
