package net.sollazo.compassminimap.client.drawing;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The drawing toolbar's vector icons, each built from a handful of {@link GuiShapes} bars and fills. Every icon is
 * centred on {@code (cx, cy)} and stays within roughly +-6 screen pixels of it. */
@Environment(EnvType.CLIENT)
public final class DrawingIcons {

    private static final float W = 1.3F;        // thickness of an outline edge

    private DrawingIcons() {}

    /** A paint palette: a ring with colour dabs. */
    public static void palette(GuiShapes sink, float cx, float cy, int color) {
        sink.ring(cx, cy, 4.9F, 6.1F, color)
            .disc(cx - 2.4F, cy - 1.8F, 1.2F, color)
            .disc(cx + 0.6F, cy - 3.0F, 1.2F, color)
            .disc(cx + 3.0F, cy - 0.6F, 1.2F, color)
            .ring(cx - 0.6F, cy + 2.6F, 1.0F, 1.9F, color);
    }

    /** A pen. */
    public static void pen(GuiShapes sink, float cx, float cy, int color) {
        // Half the tip's base along each axis: 1.5 / sqrt(2) is about 1.06, so the two base
        // corners lie 3.0 pixels apart across the pen's diagonal, as wide as the taper.
        float half = 1.5F / (float) Math.sqrt(2.0D);
        sink.line(cx + 5.8F, cy - 5.8F, cx - 0.4F, cy + 0.4F, 2.4F, color)   // the body
            .line(cx + 3.6F, cy - 6.2F, cx + 1.4F, cy - 4.0F, 1.0F, color)   // the clip
            .line(cx - 0.4F, cy + 0.4F, cx - 2.6F, cy + 2.6F, 3.0F, color)   // the taper
            .triangle(cx - 6.0F, cy + 6.0F,
                cx - 2.6F - half, cy + 2.6F - half, cx - 2.6F + half, cy + 2.6F + half, color);
    }

    /** An eraser above a rule. */
    public static void eraser(GuiShapes sink, float cx, float cy, int color) {
        sink.line(cx - 3.0F, cy + 2.5F, cx + 3.0F, cy - 3.5F, 5.6F, color)
            .line(cx - 6.0F, cy + 5.6F, cx + 6.0F, cy + 5.6F, 1.1F, color);
    }

    /** A single rule. */
    public static void line(GuiShapes sink, float cx, float cy, int color) {
        sink.line(cx - 5.0F, cy + 5.0F, cx + 5.0F, cy - 5.0F, 1.6F, color);
    }

    /** An arrow pointing up-right. */
    public static void arrow(GuiShapes sink, float cx, float cy, int color) {
        sink.line(cx - 5.0F, cy + 5.0F, cx + 2.5F, cy - 2.5F, 1.6F, color)
            .triangle(cx + 5.8F, cy - 5.8F, cx + 0.2F, cy - 4.8F, cx + 4.8F, cy - 0.2F, color);
    }

    /** A wide, short outline. */
    public static void rectangle(GuiShapes sink, float cx, float cy, int color) {
        outline(sink, cx - 6.0F, cy - 4.5F, cx + 6.0F, cy + 4.5F, color);
    }

    /** An ellipse, traced as short segments. */
    public static void ellipse(GuiShapes sink, float cx, float cy, int color) {
        float last = 0.0F;
        // 32 segments, each starting where the last one ended. The first starts at angle 0 and the
        // 32nd ends at 2*pi, so the trace closes. Radii are 6 across and 4.4 down.
        for (int i = 1; i <= 32; i++) {
            float a = (float) (i * 2.0D * Math.PI / 32);
            sink.line(cx + (float) Math.cos(last) * 6.0F, cy + (float) Math.sin(last) * 4.4F,
                cx + (float) Math.cos(a) * 6.0F, cy + (float) Math.sin(a) * 4.4F, 1.3F, color);
            last = a;
        }
    }

    /** A capital T. */
    public static void text(GuiShapes sink, float cx, float cy, int color) {
        sink.rect(cx - 5.0F, cy - 5.5F, cx + 5.0F, cy - 3.5F, color)
            .rect(cx - 1.0F, cy - 5.5F, cx + 1.0F, cy + 5.5F, color)
            .rect(cx - 2.6F, cy + 4.2F, cx + 2.6F, cy + 5.5F, color);
    }

    /** An outlined square. */
    public static void stroked(GuiShapes sink, float cx, float cy, int color) {
        outline(sink, cx - 5.0F, cy - 5.0F, cx + 5.0F, cy + 5.0F, color);
    }

    /** A filled square. */
    public static void filled(GuiShapes sink, float cx, float cy, int color) {
        sink.rect(cx - 5.0F, cy - 5.0F, cx + 5.0F, cy + 5.0F, color);
    }

    /** A half-circle sweep ending in an arrowhead on the left: the step back. */
    public static void undo(GuiShapes sink, float cx, float cy, int color) {
        turn(sink, cx, cy, color, -1);
    }

    /** The mirrored sweep, ending on the right: the step forward. */
    public static void redo(GuiShapes sink, float cx, float cy, int color) {
        turn(sink, cx, cy, color, 1);
    }

    /**
     * dir is -1 for undo and 1 for redo. The sweep starts at cx - dir * r and runs over the upper
     * half-circle (sin is positive, so y shrinks) to cx + dir * r. There a triangle with its apex
     * 3.6 below midY marks the end.
     */
    private static void turn(GuiShapes sink, float cx, float cy, int color, int dir) {
        float r = 4.4F;
        // The arc's base sits one pixel below centre, so the arc and the arrowhead together stay
        // within about +-6 of cy.
        float midY = cy + 1.0F;
        float px = cx - dir * r;
        float py = midY;
        for (int i = 1; i <= 12; i++) {
            double a = Math.PI * i / 12.0D;
            float x = cx - dir * (float) Math.cos(a) * r;
            float y = midY - (float) Math.sin(a) * r;
            sink.line(px, py, x, y, 1.5F, color);
            px = x;
            py = y;
        }
        float ex = cx + dir * r;
        sink.triangle(ex - 2.8F, midY, ex + 2.8F, midY, ex, midY + 3.6F, color);
    }

    /**
     * The top and bottom bars span the full width; the side bars fill only the gap between them,
     * so no pixel is covered twice.
     */
    private static void outline(GuiShapes sink, float x0, float y0, float x1, float y1, int color) {
        sink.rect(x0, y0, x1, y0 + W, color)
            .rect(x0, y1 - W, x1, y1, color)
            .rect(x0, y0 + W, x0 + W, y1 - W, color)
            .rect(x1 - W, y0 + W, x1, y1 - W, color);
    }
}
