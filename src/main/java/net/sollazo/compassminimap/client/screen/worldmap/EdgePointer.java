package net.sollazo.compassminimap.client.screen.worldmap;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointIcon;

/**
 * One off-screen waypoint clamped to the viewport's edge: where it sits on the screen rectangle, pushed clear of the map's
 * toolbar, and the outward direction, shared by the arrow drawn there and the hit test. The symbol itself is
 * {@link WaypointIcon}, so an edge pointer looks like the waypoint it points at, only smaller and arrowed.
 */
public record EdgePointer(Waypoint waypoint, float x, float y, float dirX, float dirY) {
    /** How far in from the viewport edge the pointer is planted, so its whole triangle stays on the screen. */
    public static final float INSET = 22.0F;
    /** The bottom of the map's top toolbar row. */
    private static final float BUTTONS_BOTTOM = 26.0F;
    /** Spare px kept between a pointer and the top toolbar. */
    private static final float BUTTON_GAP = 14.0F;
    private static final float ICON_SCALE = 0.9F;
    private static final int OUTLINE = 0xFF141414;
    private static final int DEATH = 0xFFE0453A;

    /**
     * Clamp a waypoint at screen position {@code (x, y)} to the viewport edge along the line from the view's center, inset by
     * {@link #INSET}, and move it clear of the map's top toolbar.
     */
    public static EdgePointer place(Waypoint waypoint, float x, float y, int width, int height, float buttonsWidth, float placeRight) {
        float centerX = width / 2.0F;
        float centerY = height / 2.0F;
        float dx = x - centerX;
        float dy = y - centerY;
        float length = (float) Math.hypot(dx, dy);
        float dirX = dx / length;
        float dirY = dy / length;
        // Distance along the direction to each inset edge, with MAX_VALUE for an axis the
        // direction never crosses. The smaller distance is the edge reached first. In a 400x300
        // view, a point due right gives toX = 178, so clampedX = 378.
        float toY = dirY == 0.0F ? Float.MAX_VALUE : (centerY - INSET) / Math.abs(dirY);
        float toX = dirX == 0.0F ? Float.MAX_VALUE : (centerX - INSET) / Math.abs(dirX);
        float scale = Math.min(toX, toY);
        float clampedX = centerX + dirX * scale;
        float clampedY = centerY + dirY * scale;
        // Keep clear of the top toolbar: the icon buttons on the right and the place box on the left. On the top edge the
        // pointer slides sideways past them; lower down it drops below the toolbar.
        float clearLeft = width - buttonsWidth - BUTTON_GAP;
        // 26 + 14 = 40. A pointer above this y overlaps the toolbar band.
        float clearBottom = BUTTONS_BOTTOM + BUTTON_GAP;
        if (clampedX > clearLeft && clampedY < clearBottom) {
            // The top edge sits at y = INSET = 22, so this picks pointers clamped to the top edge
            // rather than to a side.
            if (clampedY <= 22.5F) {
                clampedX = clearLeft;
            } else {
                clampedY = clearBottom;
            }
        }
        float clearRight = placeRight + BUTTON_GAP;
        if (clampedX < clearRight && clampedY < clearBottom) {
            if (clampedY <= 22.5F) {
                // Capped at clearLeft so sliding right past the place box never pushes the pointer
                // into the button area.
                clampedX = Math.min(clearRight, clearLeft);
            } else {
                clampedY = clearBottom;
            }
        }
        return new EdgePointer(waypoint, clampedX, clampedY, dirX, dirY);
    }

    /** The pointer's hit radius: the icon's radius at the drawn scale plus 3px. */
    public float hitRadius(float waypointSize) {
        // Matches the scale that draw uses for the icon.
        return WaypointIcon.radius(waypoint) * waypointSize * ICON_SCALE + 3.0F;
    }

    /** Draw the arrow: a triangle pointing outward, outlined in near-black, with the waypoint's own symbol over it. */
    public void draw(GuiShapes shapes, float waypointSize) {
        float size = waypointSize * ICON_SCALE;
        float reach = WaypointIcon.radius(waypoint) * size;
        float perpX = -dirY;
        float perpY = dirX;
        // Pass 0 draws a near-black triangle about 1px larger all round, and pass 1 draws the
        // colored one over it. Pass 0 spans reach + 0.5 to reach + 8.4 with a half-width of 4.4.
        // Pass 1 spans reach + 1.5 to reach + 7 with a half-width of 3.4.
        for (int pass = 0; pass < 2; pass++) {
            float grow = pass == 0 ? 1.0F : 0.0F;
            int color = pass == 0 ? OUTLINE : (waypoint.death() ? DEATH : waypoint.color());
            float base = reach + 1.5F - grow;
            float tip = reach + 7.0F + grow * 1.4F;
            float half = 3.4F + grow;
            float baseX = x + dirX * base;
            float baseY = y + dirY * base;
            shapes.triangle(x + dirX * tip, y + dirY * tip,
                    baseX + perpX * half, baseY + perpY * half,
                    baseX - perpX * half, baseY - perpY * half, color);
        }
        // Drawn last so the symbol covers the triangles' bases.
        WaypointIcon.draw(shapes, x, y, waypoint, size);
    }
}
