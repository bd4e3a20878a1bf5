/*
 * Turns map drawings into screen geometry. Each drawing's world points, stored as x,z pairs, pass
 * through a Projection. Strokes, arrows, rectangles and ellipses become filled triangles handed to
 * a Sink. Text drawings are drawn straight through GuiGraphics inside a pushed, translated and
 * scaled pose. Stroke width is given in blocks and becomes a screen half-width through
 * pixelsPerBlock, never below half a pixel, and reach reports the same ink extent back in blocks
 * so callers can size bounds to match what shape paints.
 */
package net.sollazo.compassminimap.client.drawing;

import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class DrawingPainter {
    /**
     * Arrowhead length is this many times the full stroke width, so a 2 px half-width gives a 12
     * px head.
     */
    private static final float HEAD_PER_WIDTH = 3f;
    /**
     * Floor on arrowhead length in screen pixels, so thin arrows still get a visible head.
     */
    private static final float MIN_HEAD = 3f * 2f;
    /**
     * Half the arrowhead's base width, as a fraction of the head length.
     */
    private static final float HEAD_SPREAD = 0.6f;
    /**
     * Floor on the stroke half-width in screen pixels, so zero or tiny widths still draw.
     */
    private static final float MIN_HALF = 0.5f;
    /**
     * Labels whose scaled line height falls below this many pixels are not drawn at all.
     */
    private static final float MIN_TEXT_HEIGHT = 3f;
    /**
     * Background colour filled behind labels of filled text drawings.
     */
    private static final int TEXT_BOX = 0x90000000;

    private DrawingPainter() {
    }

    public static void shapes(List<Drawing> drawings, Projection projection, float pixelsPerBlock, Sink sink) {
        for (Drawing drawing : drawings) shape(drawing, projection, pixelsPerBlock, sink);
    }

    /**
     * How far, in blocks, a drawing's ink extends beyond its points: half the stroke width, or for
     * an arrow at least half the arrowhead's spread.
     */
    public static double reach(Drawing drawing, float pixelsPerBlock) {
        float half = Math.max(MIN_HALF, drawing.width() * pixelsPerBlock / 2f);
        // Mirrors the half-width and head sizing in shape and arrow. Example: width 1,
        // pixelsPerBlock 4 gives half 2, head max(6, 12) = 12, spread 7.2, so ink is 7.2 px, or
        // 1.8 blocks.
        float ink = drawing.tool() == DrawingTool.ARROW
                ? Math.max(half, Math.max(MIN_HEAD, half * 2f * HEAD_PER_WIDTH) * HEAD_SPREAD)
                : half;
        return ink / pixelsPerBlock;
    }

    public static void shape(Drawing drawing, Projection projection, float pixelsPerBlock, Sink sink) {
        float half = Math.max(MIN_HALF, drawing.width() * pixelsPerBlock / 2f);
        int color = drawing.color();
        switch (drawing.tool()) {
            // PEN and LINE share the polyline path: bars between the points plus round caps.
            case PEN, LINE -> stroke(project(drawing.points(), projection), half, color, sink);
            case ARROW -> arrow(project(drawing.points(), projection), half, color, sink);
            case RECTANGLE -> {
                // The outline supplies four projected corners as eight floats. A filled rectangle
                // is split into the triangles 0-1-2 and 0-2-3.
                float[] outline = project(DrawingGeometry.outline(drawing), projection);
                if (drawing.filled()) {
                    sink.triangle(outline[0], outline[1], outline[2], outline[3], outline[4], outline[5], color);
                    sink.triangle(outline[0], outline[1], outline[4], outline[5], outline[6], outline[7], color);
                } else {
                    // Each side is a bar with extended ends so the corners close squarely; next
                    // wraps from the last side back to corner 0.
                    for (int side = 0; side < 4; side++) {
                        int next = (side + 1) % 4;
                        bar(outline[side * 2], outline[side * 2 + 1], outline[next * 2], outline[next * 2 + 1],
                                half, true, color, sink);
                    }
                }
            }
            case ELLIPSE -> {
                float[] outline = project(DrawingGeometry.outline(drawing), projection);
                if (drawing.filled()) {
                    double[] p = drawing.points();
                    // The centre is the midpoint of the first two points, taken in world space and
                    // then projected.
                    float centreX = projection.x((p[0] + p[2]) / 2.0, (p[1] + p[3]) / 2.0);
                    float centreY = projection.y((p[0] + p[2]) / 2.0, (p[1] + p[3]) / 2.0);
                    int count = outline.length / 2;
                    // Fan of triangles from the centre to each outline edge, wrapping back to the
                    // first outline point.
                    for (int i = 0; i < count; i++) {
                        int next = (i + 1) % count;
                        sink.triangle(centreX, centreY, outline[i * 2], outline[i * 2 + 1],
                                outline[next * 2], outline[next * 2 + 1], color);
                    }
                } else {
                    loop(outline, half, color, sink);
                }
            }
            // TEXT and any other tool add no triangles here; labels are drawn by texts.
            default -> {
            }
        }
    }

    public static void texts(GuiGraphics graphics, Font font, List<Drawing> drawings, Projection projection,
                             float pixelsPerBlock, TextFilter filter) {
        // A minHeight of 0 leaves the scale set purely by textScale times pixelsPerBlock.
        texts(graphics, font, drawings, projection, pixelsPerBlock, filter, 0f);
    }

    /**
     * @param minHeight placed text comes out at least this many screen pixels tall, grown
     *                  through the same scale that sizes the glyphs
     */
    public static void texts(GuiGraphics graphics, Font font, List<Drawing> drawings, Projection projection,
                             float pixelsPerBlock, TextFilter filter, float minHeight) {
        for (Drawing drawing : drawings) {
            if (drawing.tool() != DrawingTool.TEXT || drawing.text().isEmpty()) continue;
            // Each label is centred on its first point.
            text(graphics, font, drawing, projection.x(drawing.x(0), drawing.z(0)),
                    projection.y(drawing.x(0), drawing.z(0)), pixelsPerBlock, filter, minHeight);
        }
    }

    public static void text(GuiGraphics graphics, Font font, Drawing drawing, float x, float y,
                            float pixelsPerBlock, TextFilter filter) {
        text(graphics, font, drawing, x, y, pixelsPerBlock, filter, 0f);
    }

    private static void text(GuiGraphics graphics, Font font, Drawing drawing, float x, float y,
                             float pixelsPerBlock, TextFilter filter, float minHeight) {
        // Example: textScale 0.5 at 2 px per block gives 1, but minHeight 18 with a 9 px line
        // height raises the scale to 2.
        float scale = Math.max(drawing.textScale() * pixelsPerBlock, minHeight / font.lineHeight);
        // With a 9 px line height, any scale below one third is skipped.
        if (font.lineHeight * scale < MIN_TEXT_HEIGHT) return;
        Component text = Component.literal(drawing.text());
        int stringWidth = font.width(text);
        float left = x - stringWidth * scale / 2f;
        float top = y - font.lineHeight * scale / 2f;
        // The tested box includes the background padding: 2 units left, right and above, and 1
        // below, all in font units times scale.
        if (!filter.accepts(left - 2f * scale, top - 2f * scale,
                left + (stringWidth + 2) * scale, top + (font.lineHeight + 1) * scale)) {
            textWithinFilter(graphics, font, drawing, left, top, scale, filter);
            return;
        }
        // push and pop bracket the translate and scale so the following draws keep their own pose.
        CompatGui.push(graphics);
        CompatGui.translate(graphics, left, top);
        CompatGui.scale(graphics, scale, scale);
        if (drawing.filled()) {
            // Coordinates are in unscaled font units because the pose already carries the scale.
            graphics.fill(-2, -2, stringWidth + 2, font.lineHeight + 1, TEXT_BOX);
        }
        // Unfilled labels get a drop shadow so they stay readable without the box.
        graphics.drawString(font, text, 0, 0, drawing.color(), !drawing.filled());
        CompatGui.pop(graphics);
    }

    /**
     * Used when the filter rejects the whole label: draws it one glyph at a time, keeping only
     * the glyphs whose box the filter accepts. Each glyph keeps its position within the label.
     */
    private static void textWithinFilter(GuiGraphics graphics, Font font, Drawing drawing,
                                         float left, float top, float scale, TextFilter filter) {
        String rendered = drawing.text();
        int stringWidth = font.width(rendered);
        int offset = 0;
        int index = 0;
        while (index < rendered.length()) {
            int codePoint = rendered.codePointAt(index);
            String glyph = new String(Character.toChars(codePoint));
            index += glyph.length();
            int glyphWidth = font.width(glyph);
            // The first glyph's box takes in the left padding and the last glyph's box the right
            // padding, so the pieces add up to the whole-label box.
            int glyphLeft = offset == 0 ? -2 : offset;
            int glyphRight = index >= rendered.length() ? stringWidth + 2 : offset + glyphWidth;
            // The drop shadow of unfilled text sits one unit right and down, so its box grows by
            // one unit.
            float reach = drawing.filled() ? 0f : 1f;
            if (filter.accepts(left + glyphLeft * scale, top - 2f * scale,
                    left + (glyphRight + reach) * scale, top + (font.lineHeight + 1 + reach) * scale)) {
                CompatGui.push(graphics);
                CompatGui.translate(graphics, left, top);
                CompatGui.scale(graphics, scale, scale);
                if (drawing.filled()) {
                    graphics.fill(glyphLeft, -2, glyphRight, font.lineHeight + 1, TEXT_BOX);
                }
                graphics.drawString(font, Component.literal(glyph), offset, 0, drawing.color(), !drawing.filled());
                CompatGui.pop(graphics);
            }
            // The offset advances even for skipped glyphs, so kept glyphs stay where they would be
            // in the whole label.
            offset += glyphWidth;
        }
    }

    /**
     * Output holds x,y screen pairs at the same indexes; a trailing odd value stays 0.
     */
    private static float[] project(double[] points, Projection projection) {
        float[] screen = new float[points.length];
        for (int i = 0; i + 1 < points.length; i += 2) {
            screen[i] = projection.x(points[i], points[i + 1]);
            screen[i + 1] = projection.y(points[i], points[i + 1]);
        }
        return screen;
    }

    private static void stroke(float[] p, float half, int color, Sink sink) {
        int count = p.length / 2;
        // Bars between consecutive points are not extended; the caps below cover their ends.
        for (int i = 0; i + 1 < count; i++) {
            bar(p[i * 2], p[i * 2 + 1], p[i * 2 + 2], p[i * 2 + 3], half, false, color, sink);
        }
        // Round caps at both ends and at points where the stroke bends or reverses; straight
        // joints are already covered by the neighbouring bars.
        for (int i = 0; i < count; i++) {
            // turns reads both neighbours, and the short-circuit means it is only reached for
            // interior points.
            if (i == 0 || i == count - 1 || turns(p, i)) disc(p[i * 2], p[i * 2 + 1], half, color, sink);
        }
    }

    /** Whether vertex {@code i} bends or reverses the stroke rather than continuing it straight. */
    private static boolean turns(float[] p, int i) {
        // The cross product measures bending against a relative tolerance, and a negative dot
        // product catches reversal. Example: a=(1,0), b=(1,0.0005) gives cross 0.0005 under about
        // 0.001, so it counts as straight.
        float ax = p[i * 2] - p[i * 2 - 2];
        float ay = p[i * 2 + 1] - p[i * 2 - 1];
        float bx = p[i * 2 + 2] - p[i * 2];
        float by = p[i * 2 + 3] - p[i * 2 + 1];
        return Math.abs(ax * by - ay * bx) > 1e-3f * (Math.abs(ax) + Math.abs(ay)) * (Math.abs(bx) + Math.abs(by))
                || ax * bx + ay * by < 0f;
    }

    /**
     * Only the first two points are used: tail and tip.
     */
    private static void arrow(float[] p, float half, int color, Sink sink) {
        float x0 = p[0], y0 = p[1];
        float x1 = p[2], y1 = p[3];
        float length = (float) Math.hypot(x1 - x0, y1 - y0);
        float headLength = Math.max(MIN_HEAD, half * 2f * HEAD_PER_WIDTH);
        // A near-zero arrow collapses to a dot, which also avoids dividing by zero below.
        if (length < 1e-3f) {
            disc(x0, y0, half, color, sink);
            return;
        }
        float ux = (x1 - x0) / length;
        float uy = (y1 - y0) / length;
        // The shaft stops 80% into the head so its square end is hidden under the triangle.
        // Example: length 20, head 12 puts the shaft end at 10.4 and the head base at 8. The value
        // is clamped at 0 for arrows shorter than that.
        float shaftEnd = Math.max(0f, length - headLength * 0.8f);
        bar(x0, y0, x0 + ux * shaftEnd, y0 + uy * shaftEnd, half, false, color, sink);
        // Only the tail gets a round cap; the tip is the triangle.
        disc(x0, y0, half, color, sink);
        float baseX = x1 - ux * headLength;
        float baseY = y1 - uy * headLength;
        float spread = headLength * HEAD_SPREAD;
        // The triangle runs from the tip to base corners offset by the spread along the
        // perpendicular (-uy, ux).
        sink.triangle(x1, y1, baseX - uy * spread, baseY + ux * spread, baseX + uy * spread, baseY - ux * spread, color);
    }

    /**
     * Draws a closed ring of the given half-width around the outline points.
     */
    private static void loop(float[] p, float half, int color, Sink sink) {
        int count = p.length / 2;
        float[] inner = new float[p.length];
        float[] outer = new float[p.length];
        for (int i = 0; i < count; i++) {
            // normal taken from the chord between the neighbouring points
            int before = (i + count - 1) % count;
            int after = (i + 1) % count;
            float tx = p[after * 2] - p[before * 2];
            float ty = p[after * 2 + 1] - p[before * 2 + 1];
            float tangentLength = (float) Math.hypot(tx, ty);
            // Coincident neighbours give a zero offset, so that vertex has no thickness.
            float nx = tangentLength == 0f ? 0f : -ty / tangentLength * half;
            float ny = tangentLength == 0f ? 0f : tx / tangentLength * half;
            inner[i * 2] = p[i * 2] - nx;
            inner[i * 2 + 1] = p[i * 2 + 1] - ny;
            outer[i * 2] = p[i * 2] + nx;
            outer[i * 2 + 1] = p[i * 2 + 1] + ny;
        }
        // Each segment becomes a quad between the inner and outer rings, split into two triangles,
        // with the last point joining back to the first.
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            sink.triangle(inner[i * 2], inner[i * 2 + 1], outer[i * 2], outer[i * 2 + 1],
                    outer[next * 2], outer[next * 2 + 1], color);
            sink.triangle(inner[i * 2], inner[i * 2 + 1], outer[next * 2], outer[next * 2 + 1],
                    inner[next * 2], inner[next * 2 + 1], color);
        }
    }

    private static void bar(float x0, float y0, float x1, float y1, float half, boolean extendEnds,
                            int color, Sink sink) {
        float length = (float) Math.hypot(x1 - x0, y1 - y0);
        // Zero-length bars draw nothing, which also avoids dividing by zero.
        if (length == 0f) return;
        float ux = (x1 - x0) / length * half;
        float uy = (y1 - y0) / length * half;
        // Extending by half at both ends makes neighbouring sides overlap into square corners.
        if (extendEnds) {
            x0 -= ux; y0 -= uy; x1 += ux; y1 += uy;
        }
        // perpendicular (-uy, ux) scaled by half
        sink.triangle(x0 + uy, y0 - ux, x1 + uy, y1 - ux, x1 - uy, y1 + ux, color);
        sink.triangle(x0 + uy, y0 - ux, x1 - uy, y1 + ux, x0 - uy, y0 + ux, color);
    }

    public static void disc(float cx, float cy, float half, int color, Sink sink) {
        // Side count grows with radius and is clamped to 6..32. Example: half 2 gives 5, raised to
        // 6; half 10 gives 25.
        int sides = Math.max(6, Math.min(32, (int) Math.ceil(half * 2.5f)));
        // The fan starts at angle 0 and ends exactly there again at i == sides, closing the disc.
        float previousX = cx + half, previousY = cy;
        for (int i = 1; i <= sides; i++) {
            double a = Math.PI * 2 * i / sides;
            float x = cx + (float) Math.cos(a) * half;
            float y = cy + (float) Math.sin(a) * half;
            sink.triangle(cx, cy, previousX, previousY, x, y, color);
            previousX = x;
            previousY = y;
        }
    }

    @FunctionalInterface
    public interface Sink {
        void triangle(float x0, float y0, float x1, float y1, float x2, float y2, int color);
    }

    /**
     * Maps world x and z to screen x and y; both methods are called with the same world pair.
     */
    public interface Projection {
        float x(double worldX, double worldZ);

        float y(double worldX, double worldZ);
    }

    @FunctionalInterface
    public interface TextFilter {
        boolean accepts(float x0, float y0, float x1, float y1);
    }
}
