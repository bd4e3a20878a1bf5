/*
 * Holds one stored map drawing as an immutable value: its id, optional owner, ordering key,
 * dimension and layer, tool, style, points and text. The main constructor normalises the style
 * values and computes an x,z bounding box from the points. The with-methods and copy build changed
 * copies through that constructor; some keep the id and some draw a fresh one. Equality and
 * hashing use only the id, so a copy with a new id counts as a different drawing.
 */
package net.sollazo.compassminimap.client.drawing;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One stored drawing. Immutable: the {@code with*} methods return changed copies. A drawing
 * belongs to one {@code place}, a dimension plus a layer.
 */
@Environment(EnvType.CLIENT)
public final class Drawing {
    public static final float MIN_WIDTH = 1.0F / 64.0F;
    public static final float MAX_WIDTH = 1024.0F;
    public static final int MAX_TEXT = 64;

    private final UUID id;
    /** The author's player id, or null. */
    private final UUID owner;
    private final long order;
    private final String dimension;
    private final int layer;
    private final DrawingTool tool;
    private final int color;
    private final float width;
    private final boolean filled;
    /** Flat x,z pairs in block coordinates. */
    private final double[] points;
    private final String text;
    private final double minX;
    private final double minZ;
    private final double maxX;
    private final double maxZ;

    /**
     * Creates a new drawing with a random id and no owner.
     */
    public Drawing(long order, String dimension, int layer, DrawingTool tool, int color, float width,
                   boolean filled, double[] points, String text) {
        this(UUID.randomUUID(), null, order, dimension, layer, tool, color, width, filled, points, text);
    }

    public Drawing(UUID id, UUID owner, long order, String dimension, int layer, DrawingTool tool,
                   int color, float width, boolean filled, double[] points, String text) {
        this.id = id;
        this.owner = owner;
        this.order = order;
        this.dimension = dimension;
        this.layer = layer;
        this.tool = tool;
        // The top byte is forced on, so every stored colour is fully opaque whatever alpha the
        // caller passed.
        this.color = 0xFF000000 | color;
        // A non-finite width becomes MIN_WIDTH, then the value is clamped to [1/64, 1024]. For
        // example, 2000 becomes 1024 and NaN becomes 1/64.
        this.width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, Float.isFinite(width) ? width : MIN_WIDTH));
        // The fill flag survives only for tools that report themselves fillable.
        this.filled = filled && tool.fillable();
        // The array is kept as given, without a copy, and the bounds are computed from it once.
        // Callers must therefore treat it as read-only after construction.
        this.points = points;
        // Null text becomes empty, and longer text is cut to its first 64 chars.
        this.text = text == null ? "" : text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
        double x0 = Double.POSITIVE_INFINITY;
        double z0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY;
        double z1 = Double.NEGATIVE_INFINITY;
        // With no points the bounds stay at +∞ and −∞, so minX > maxX. An odd trailing value is
        // ignored.
        for (int i = 0; i + 1 < points.length; i += 2) {
            x0 = Math.min(x0, points[i]);
            z0 = Math.min(z0, points[i + 1]);
            x1 = Math.max(x1, points[i]);
            z1 = Math.max(z1, points[i + 1]);
        }
        this.minX = x0;
        this.minZ = z0;
        this.maxX = x1;
        this.maxZ = z1;
    }

    /**
     * Reshaping issues a fresh id, so the result is not equal to this drawing, even though owner
     * and order carry over.
     */
    public Drawing withPoints(double[] newPoints) {
        return new Drawing(UUID.randomUUID(), owner, order, dimension, layer, tool, color, width,
            filled, newPoints, text);
    }

    public Drawing withOrder(long newOrder) {
        return new Drawing(id, owner, newOrder, dimension, layer, tool, color, width, filled, points, text);
    }

    public Drawing withOwner(UUID newOwner) {
        return new Drawing(id, newOwner, order, dimension, layer, tool, color, width, filled, points, text);
    }

    /**
     * Duplicates the drawing with a new id, the given order and no owner.
     */
    public Drawing copy(long newOrder) {
        return new Drawing(UUID.randomUUID(), null, newOrder, dimension, layer, tool, color, width,
            filled, points, text);
    }

    public UUID id() {
        return id;
    }

    public UUID owner() {
        return owner;
    }

    public long order() {
        return order;
    }

    public String dimension() {
        return dimension;
    }

    public int layer() {
        return layer;
    }

    /**
     * The key is built by DrawingStore from the dimension and layer.
     */
    public String place() {
        return DrawingStore.place(dimension, layer);
    }

    public DrawingTool tool() {
        return tool;
    }

    public int color() {
        return color;
    }

    public float width() {
        return width;
    }

    public boolean filled() {
        return filled;
    }

    public double[] points() {
        return points;
    }

    public int pointCount() {
        return points.length / 2;
    }

    public double x(int point) {
        return points[point * 2];
    }

    public double z(int point) {
        return points[point * 2 + 1];
    }

    public String text() {
        return text;
    }

    public double minX() {
        return minX;
    }

    public double minZ() {
        return minZ;
    }

    public double maxX() {
        return maxX;
    }

    public double maxZ() {
        return maxZ;
    }

    /** Identity by id, even when two drawings describe the same shape. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Drawing drawing && drawing.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** Text scale, derived from the stroke width. */
    public float textScale() {
        // A width of 8 gives a scale of 2.
        return width / 4.0F;
    }
}
