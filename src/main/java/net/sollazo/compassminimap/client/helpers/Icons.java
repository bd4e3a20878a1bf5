/*
 * Draws small interface icons as vector art around a center point. Each static method makes a
 * fixed series of line, triangle, rect and ring calls on the given GuiShapes, chaining each call
 * on the previous call's return value. The methods keep no state, and all share the four-argument
 * shape of Icon, so any of them can be passed as a method reference such as Icons::gear.
 */
package net.sollazo.compassminimap.client.helpers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The glyph library used to draw interface icons as vector art straight from
 * {@link GuiShapes} shapes.
 *
 * <p><b>Conventions:</b> each glyph is centered on {@code (cx, cy)} and fits a
 * 12x12 px box (radius ~6); the caller sets the position and the color.
 */
@Environment(EnvType.CLIENT)
public final class Icons {
    private Icons() {}

    /** {@code (GuiShapes, cx, cy, argb)} → draw the glyph; the shared icon-function shape. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Icon {
        void draw(GuiShapes shapes, float cx, float cy, int color);
    }

    /** Cog/gear. */
    public static void gear(final GuiShapes shapes, final float cx, final float cy, final int color) {
        // Eight teeth spaced PI/4 (45 degrees) apart: i = 0 points along angle 0, i = 2 along
        // PI/2.
        for (int i = 0; i < 8; i++) {
            // Each tooth runs from radius 3.5 to 6.5, 2.2 px thick; its inner end lies under the
            // ring below, so teeth and body join.
            shapes.radialLine(cx, cy, Math.PI / 4 * i, 3.5F, 6.5F, 2.2F, color);
        }

        shapes.ring(cx, cy, 2.0F, 4.8F, color);
    }

    /** Stacked layers. */
    public static void layers(final GuiShapes shapes, final float cx, final float cy, final int color) {
        // Top layer as a diamond split into two triangles: apex at cy - 5.5, side corners at cy -
        // 2.5, bottom point at cy + 0.5.
        shapes.triangle(cx, cy - 5.5F, cx + 6, cy - 2.5F, cx - 6, cy - 2.5F, color)
                .triangle(cx - 6, cy - 2.5F, cx + 6, cy - 2.5F, cx, cy + 0.5F, color);

        for (int i = 1; i <= 2; i++) {
            // i = 1 gives y = cy + 0.5 and i = 2 gives y = cy + 3.5; each V dips 3 px below y, so
            // the lowest tip reaches cy + 6.5.
            final float y = cy - 2.5F + i * 3.0F;

            shapes.line(cx - 6, y, cx, y + 3, 1.3F, color)
                  .line(cx, y + 3, cx + 6, y, 1.3F, color);
        }
    }

    /** Bulleted list. */
    public static void list(final GuiShapes shapes, final float cx, final float cy, final int color) {
        for (int row = -1; row <= 1; row++) {
            // Rows sit at cy - 3.5, cy and cy + 3.5.
            final float y = cy + row * 3.5F;

            // A 2x2 bullet square, then a 1.5 px tall bar from cx - 2 to cx + 5.5.
            shapes.rect(cx - 5.5F, y - 1.0F, cx - 3.5F, y + 1.0F, color)
                  .rect(cx - 2.0F, y - 0.75F, cx + 5.5F, y + 0.75F, color);
        }
    }

    /** Tray with arrow: share. */
    public static void share(final GuiShapes shapes, final float cx, final float cy, final int color) {
        final float w = 1.3F;

        // The tray: left wall, floor, right wall and a short top stub on the left, leaving the
        // upper right open for the arrow.
        shapes.line(cx - 5, cy - 2, cx - 5, cy + 5, w, color)
              .line(cx - 5.6F, cy + 5, cx + 5.6F, cy + 5, w, color)
              .line(cx + 5, cy + 1, cx + 5, cy + 5, w, color)
              .line(cx - 5.6F, cy - 2, cx - 2, cy - 2, w, color);
        // Diagonal shaft up and right, capped by the arrowhead triangle in the top right corner.
        shapes.line(cx - 1.5F, cy + 1.5F, cx + 4.5F, cy - 4.5F, w, color)
              .triangle(cx + 5.8F, cy - 5.8F, cx + 0.8F, cy - 5.6F, cx + 5.6F, cy - 0.8F, color);
    }

    /** Pencil: edit. */
    public static void edit(final GuiShapes shapes, final float cx, final float cy, final int color) {
        final float width = 3.4F;
        // The shaft runs at 45 degrees, so a perpendicular offset of width / 2 splits into equal x
        // and y parts of width / 2 / sqrt(2), about 1.2 here, making the tip triangle's base as
        // wide as the shaft.
        final float half = width / 2 / (float) Math.sqrt(2);

        // Shaft, the tip (lower left), then the band (upper right).
        shapes.line(cx - 2.4F, cy + 2.4F, cx + 2.6F, cy - 2.6F, width, color)
              .triangle(cx - 5.6F, cy + 5.6F,
                      cx - 2.4F - half, cy + 2.4F - half, cx - 2.4F + half, cy + 2.4F + half, color)
              .line(cx + 3.5F, cy - 3.5F, cx + 5.3F, cy - 5.3F, width, color);
    }

    /** Trash can: delete. */
    public static void delete(final GuiShapes shapes, final float cx, final float cy, final int color) {
        // Lid bar, then the handle above it.
        shapes.rect(cx - 5.5F, cy - 4.5F, cx + 5.5F, cy - 3.2F, color)
              .rect(cx - 1.6F, cy - 6.0F, cx + 1.6F, cy - 4.5F, color);

        final float w = 1.3F;

        // Tapered sides, the base, and two thinner inner ribs.
        shapes.line(cx - 4, cy - 3, cx - 3.2F, cy + 5.8F, w, color)
              .line(cx + 4, cy - 3, cx + 3.2F, cy + 5.8F, w, color)
              .line(cx - 3.6F, cy + 5.6F, cx + 3.6F, cy + 5.6F, w, color)
              .line(cx - 1.3F, cy - 1.5F, cx - 1.1F, cy + 4, 1.0F, color)
              .line(cx + 1.3F, cy - 1.5F, cx + 1.1F, cy + 4, 1.0F, color);
    }

    /** Paper plane aimed right: send. */
    public static void send(final GuiShapes shapes, final float cx, final float cy, final int color) {
        // Two triangles meeting on the line y = cy, with the tail notch at cx - 2.5.
        shapes.triangle(cx - 5.5F, cy - 5, cx + 6, cy, cx - 2.5F, cy, color)
              .triangle(cx - 5.5F, cy + 5, cx - 2.5F, cy, cx + 6, cy, color);
    }

    /** Chevron up. */
    public static void up(final GuiShapes shapes, final float cx, final float cy, final int color) {
        // A 10 px wide, 5 px tall chevron with its point at cy - 2.5.
        shapes.line(cx - 5, cy + 2.5F, cx, cy - 2.5F, 1.8F, color)
              .line(cx, cy - 2.5F, cx + 5, cy + 2.5F, 1.8F, color);
    }

    /** Chevron down. */
    public static void down(final GuiShapes shapes, final float cx, final float cy, final int color) {
        shapes.line(cx - 5, cy - 2.5F, cx, cy + 2.5F, 1.8F, color)
              .line(cx, cy + 2.5F, cx + 5, cy - 2.5F, 1.8F, color);
    }

    /** Globe. */
    public static void globe(final GuiShapes shapes, final float cx, final float cy, final int color) {
        // Rim at radius 6, both axes, and two latitude lines at cy ± 2.7, kept to ±4.4 so they
        // stay inside the rim.
        shapes.ring(cx, cy, 4.8F, 6.0F, color)
              .line(cx, cy - 5.4F, cx, cy + 5.4F, 1.0F, color)
              .line(cx - 5.4F, cy, cx + 5.4F, cy, 1.0F, color)
              .line(cx - 4.4F, cy - 2.7F, cx + 4.4F, cy - 2.7F, 1.0F, color)
              .line(cx - 4.4F, cy + 2.7F, cx + 4.4F, cy + 2.7F, 1.0F, color);

        // The meridian: an ellipse chained from short line segments.
        final int steps = 16;

        // Sixteen segments of 22.5 degrees each. Segment i = 15 ends at angle 2 * PI, which closes
        // the loop.
        for (int i = 0; i < steps; i++) {
            final double a0 = Math.PI * 2 * i / steps;
            final double a1 = Math.PI * 2 * (i + 1) / steps;

            // x radius 2.6, y radius 5.4: angle 0 gives (cx + 2.6, cy) and PI / 2 gives (cx, cy +
            // 5.4).
            shapes.line(cx + (float) Math.cos(a0) * 2.6F, cy + (float) Math.sin(a0) * 5.4F,
                    cx + (float) Math.cos(a1) * 2.6F, cy + (float) Math.sin(a1) * 5.4F, 1.0F, color);
        }
    }

    /** Isometric cube outline. */
    public static void cube(final GuiShapes shapes, final float cx, final float cy, final int color) {
        // The outline is a hexagon from cy - 6 to cy + 6 with side corners at cy - 3 and cy + 3.
        // Three inner edges meet at (cx, cy) to show the top face.
        final float top = cy - 6.0F;
        final float midY = cy - 3.0F;
        final float bottom = cy + 6.0F;
        final float radius = 5.2F;
        final float w = 1.3F;

        shapes.line(cx, top, cx + radius, midY, w, color)
              .line(cx + radius, midY, cx + radius, cy + 3.0F, w, color)
              .line(cx + radius, cy + 3.0F, cx, bottom, w, color)
              .line(cx, bottom, cx - radius, cy + 3.0F, w, color)
              .line(cx - radius, cy + 3.0F, cx - radius, midY, w, color)
              .line(cx - radius, midY, cx, top, w, color)
              .line(cx - radius, midY, cx, cy, w, color)
              .line(cx + radius, midY, cx, cy, w, color)
              .line(cx, cy, cx, bottom, w, color);
    }
}
