// Stand-in for Minecraft's ScreenRectangle: an axis-aligned rectangle of GUI pixels.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    /** The overlap of the two rectangles, or null when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left);
        int t = Math.max(top, other.top);
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /** The smallest rectangle holding this one after the transform (corners rounded outwards). */
    public ScreenRectangle transformAxisAligned(Matrix3x2f pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
        int l = (int) Math.floor(Math.min(a.x, b.x));
        int t = (int) Math.floor(Math.min(a.y, b.y));
        int r = (int) Math.ceil(Math.max(a.x, b.x));
        int d = (int) Math.ceil(Math.max(a.y, b.y));
        return new ScreenRectangle(l, t, r - l, d - t);
    }
}
