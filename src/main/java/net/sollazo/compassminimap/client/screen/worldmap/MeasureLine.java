package net.sollazo.compassminimap.client.screen.worldmap;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * Click-to-click distance measurement on the world map.
 *
 * <p>A start point is pinned first, then a click pins the end point. Points are snapped to the
 * centre of the block column they land on. Esc clears the line.
 *
 * <p>The view comes in through {@link #view(double, double, float)}.
 */
@Environment(EnvType.CLIENT)
public final class MeasureLine {

    /**
     * Screen pixels a press may move before its release no longer counts as a click.
     */
    private static final double CLICK_SLOP = 3;

    private static final int LINE = 0xFFFFFFFF;
    private static final int OUTLINE = 0xC0000000;
    private static final float LINE_WIDTH = 1.5f;
    /**
     * Drawn first and 2 pixels wider, so 1 pixel of OUTLINE shows on each side.
     */
    private static final float OUTLINE_WIDTH = LINE_WIDTH + 2;

    /** Dash and gap in GUI pixels. */
    private static final float DASH = 6;
    private static final float GAP = 4;

    private static final float RING_RADIUS = 3.5f;
    private static final float RING_WIDTH = 1.5f;
    private static final float RING_OUTLINE = 1;

    private static final float LABEL_SCALE = 0.75f;
    private static final float LABEL_GAP = 3;
    /** Slack kept outside the viewport while clipping the dashes. */
    private static final float CLIP_MARGIN = 16;

    /**
     * Null while no line is active. Both points hold snapped block coordinates, X then Z.
     */
    private double[] start;
    /** Null until the end point is picked. */
    private double[] end;

    private double minX;
    private double minZ;
    /**
     * Pixels per block. worldX and worldZ divide by it, so view() must not pass zero.
     */
    private float zoom = 1;

    private boolean pressed;
    private double pressX;
    private double pressY;

    /**
     * Pins the start point and waits for the other one.
     */
    public void start(double blockX, double blockZ) {
        start = new double[]{snap(blockX), snap(blockZ)};
        // A new start drops any finished end point.
        end = null;
    }

    /**
     * Pins the end point.
     */
    public void finish(double blockX, double blockZ) {
        // Ignored while no start point is pinned.
        if (start != null) {
            end = new double[]{snap(blockX), snap(blockZ)};
        }
    }

    public void clear() {
        start = null;
        end = null;
        pressed = false;
    }

    public boolean active() {
        return start != null;
    }

    /**
     * Whether the line has a start point and still waits for its end point.
     */
    public boolean picking() {
        return start != null && end == null;
    }

    /**
     * The start point, or null. The array is a copy.
     */
    public double[] startPoint() {
        return start == null ? null : start.clone();
    }

    /**
     * The end point, or null while the line is still waiting for it. The array is a copy.
     */
    public double[] endPoint() {
        return end == null ? null : end.clone();
    }

    /**
     * The distance between two points, rounded to whole blocks.
     */
    public static long blocks(double ax, double az, double bx, double bz) {
        return Math.round(Math.hypot(bx - ax, bz - az));
    }

    /**
     * Records the current view, used to map between screen and world coordinates.
     */
    public void view(double minX, double minZ, float zoom) {
        this.minX = minX;
        this.minZ = minZ;
        this.zoom = zoom;
    }

    /**
     * Remembers a left press made while the line waits for its end point.
     */
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // The position is recorded for any button, but only a left press while picking arms the
        // release.
        pressed = button == 0 && picking();
        pressX = mouseX;
        pressY = mouseY;
    }

    /**
     * Pins the end point when a left press is released close to where it started, so a drag
     * never sets a point.
     */
    public void mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0 || !pressed) {
            return;
        }
        pressed = false;
        // For a press at (100, 100), a release at (102, 102) is 2.83 away and pins. A release at
        // (103, 100) is exactly 3 away and does not.
        if (picking() && Math.hypot(mouseX - pressX, mouseY - pressY) < CLICK_SLOP) {
            finish(worldX(mouseX), worldZ(mouseY));
        }
    }

    /**
     * Escape clears an active line.
     *
     * @return true if the line consumed the key.
     */
    public boolean keyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && active()) {
            clear();
            return true;
        }
        return false;
    }

    /**
     * Draws the line, both ends and the distance. Until the end point is picked, the line
     * follows the cursor.
     *
     * @param width  viewport width in pixels, the dash clip's bound
     * @param height viewport height in pixels
     */
    public void draw(GuiGraphics graphics, Font font,
                     int width, int height, int mouseX, int mouseY) {
        if (start == null) {
            return;
        }
        // While picking, the free end follows the snapped cursor, so the shown distance is what a
        // click would pin.
        double endX = end == null ? snap(worldX(mouseX)) : end[0];
        double endZ = end == null ? snap(worldZ(mouseY)) : end[1];

        float sx = screenX(start[0]);
        float sy = screenY(start[1]);
        float ex = screenX(endX);
        float ey = screenY(endZ);

        // Measured in world coordinates, so zoom does not change it. Snapped points in different
        // columns are at least 1 block apart, so blocks is 0 only when both ends share a column.
        long blocks = blocks(start[0], start[1], endX, endZ);

        // Both ends pull the line in by their ring, so the dash never overlaps a circle.
        GuiShapes shapes = GuiShapes.begin(graphics);
        // This clears 4.25 pixels at each end, so a line shorter than 8.5 screen pixels gets no
        // dashes.
        float cleared = RING_RADIUS + RING_WIDTH / 2;
        float screenLength = (float) Math.hypot(ex - sx, ey - sy);
        float firstDash = cleared;
        float lastDash = screenLength - cleared;

        // Skip the dashes when the rings cover the whole line.
        if (lastDash > firstDash) {
            // The outline pass goes first so the white pass lands on top. screenLength exceeds 8.5
            // here, so dashes() never divides by zero.
            dashes(shapes, sx, sy, ex, ey, screenLength, firstDash, lastDash, width, height,
                OUTLINE_WIDTH, OUTLINE);
            dashes(shapes, sx, sy, ex, ey, screenLength, firstDash, lastDash, width, height,
                LINE_WIDTH, LINE);
        }
        ring(shapes, sx, sy);
        // A zero-length line gets no second ring.
        if (blocks > 0) {
            ring(shapes, ex, ey);
        }
        // One batch for every ring and dash.
        shapes.end();

        if (blocks > 0) {
            label(graphics, font, blocks, sx, sy, ex, ey, screenLength);
        }
    }

    private static void dashes(GuiShapes shapes, float sx, float sy, float ex, float ey,
                               float length, float min, float max, int width, int height,
                               float lineWidth, int color) {
        float dirX = (ex - sx) / length;
        float dirY = (ey - sy) / length;

        // Only the stretch inside the viewport, plus a margin, is drawn.
        float[] span = {min, max};
        if (clip(sx, dirX, -CLIP_MARGIN, width + CLIP_MARGIN, span)
            && clip(sy, dirY, -CLIP_MARGIN, height + CLIP_MARGIN, span)) {
            // One dash period is one dash plus one gap; start at the first period reaching the span.
            float period = DASH + GAP;
            // The pattern stays anchored at min, so clipping never shifts dashes along the line.
            // With min 4.25 and span[0] 50, floor(45.75 / 10) = 4 gives t = 44.25.
            for (float t = min + (float) Math.floor((span[0] - min) / period) * period; t < span[1]; t += period) {
                float a = Math.max(t, min);
                // The last dash is cut short at max, before the end ring.
                float b = Math.min(t + DASH, max);
                if (b > a) {
                    shapes.line(sx + dirX * a, sy + dirY * a, sx + dirX * b, sy + dirY * b, lineWidth, color);
                }
            }
        }
    }

    /**
     * Slab clipping: narrows {@code span} to the stretch of the line with {@code min <= origin
     * + dir * t <= max}.
     *
     * @return false when the line misses the viewport entirely.
     */
    private static boolean clip(float origin, float dir, float min, float max, float[] span) {
        // A line parallel to this axis keeps all or none of the span.
        if (dir == 0) {
            return origin >= min && origin <= max;
        }
        // Taking the min and max of t0 and t1 covers a negative dir, where the max bound is
        // crossed first.
        float t0 = (min - origin) / dir;
        float t1 = (max - origin) / dir;
        span[0] = Math.max(span[0], Math.min(t0, t1));
        span[1] = Math.min(span[1], Math.max(t0, t1));
        return span[0] < span[1];
    }

    private static void ring(GuiShapes shapes, float x, float y) {
        // The band is centred on the ring radius; the outline pass extends it on both sides.
        float innerRadius = RING_RADIUS - RING_WIDTH / 2;
        float outerRadius = RING_RADIUS + RING_WIDTH / 2;
        shapes.ring(x, y, innerRadius - RING_OUTLINE, outerRadius + RING_OUTLINE, OUTLINE).ring(x, y, innerRadius, outerRadius, LINE);
    }

    private static void label(GuiGraphics graphics, Font font, long blocks,
                              float sx, float sy, float ex, float ey, float length) {
        Component text = Component.translatable(blocks == 1 ? "compassminimap.map.measure_block" : "compassminimap.map.measure_blocks", blocks);
        // Adds 3 unscaled pixels of padding to the text width.
        float width = (font.width(text) + 3) * LABEL_SCALE;
        float height = font.lineHeight * LABEL_SCALE;

        // Unit left normal of the screen-space direction, flipped to point up the screen.
        float nx = length == 0 ? 0 : -(ey - sy) / length;
        float ny = length == 0 ? -1 : (ex - sx) / length;
        // Screen Y grows downward, so ny is kept at or below 0. For a vertical line (ny = 0), the
        // tie-break puts the label to the right.
        if (ny > 0 || ny == 0 && nx < 0) {
            nx = -nx;
            ny = -ny;
        }
        // The label's footprint projected on the normal, plus a gap beyond the line.
        float half = Math.abs(nx) * width / 2 + Math.abs(ny) * height / 2
            + 1.5f + LABEL_GAP;

        float centreX = (sx + ex) / 2 + nx * half;
        float centreY = (sy + ey) / 2 + ny * half;
        // Centre the text vertically on the offset point.
        UiPanel.label(graphics, font, text, centreX, centreY - height / 2 + 0.75f, LABEL_SCALE);
    }

    /**
     * With minX 100 and zoom 2, block 110.5 maps to 21, and worldX(21) returns 110.5.
     */
    private float screenX(double blockX) {
        return (float) ((blockX - minX) * zoom);
    }

    private float screenY(double blockZ) {
        return (float) ((blockZ - minZ) * zoom);
    }

    private double worldX(double mouseX) {
        return minX + mouseX / zoom;
    }

    private double worldZ(double mouseY) {
        return minZ + mouseY / zoom;
    }

    /**
     * The centre of the block column {@code value} lies in.
     */
    private static double snap(double value) {
        return Mth.floor(value) + 0.5;
    }
}
