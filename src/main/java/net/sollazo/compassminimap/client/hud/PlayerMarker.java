package net.sollazo.compassminimap.client.hud;

import net.sollazo.compassminimap.client.helpers.GuiShapes;

/** The minimap's own-player arrow: a triangle + disc drawn over a dark outline,
 *  centred at (cx, cy) and rotated to the player's yaw.
 */
public final class PlayerMarker {

    private static final int OUTLINE = 0xFF1A1A1C;
    private static final int CENTER  = 0xFFFFFFFF;
    private static final int RIM     = 0xFFD4D6DA;

    private PlayerMarker() {}

    public static void draw(GuiShapes s, float cx, float cy, float yaw, float scale) {
        // The nose points along the bearing; a half turn is added to the yaw so it
        // faces the player's view direction on screen.
        double bear = Math.toRadians(yaw + 180f);
        // The outline pass goes first and is 1.1 units larger, so the light pass drawn next leaves
        // only a dark border around it.
        shape(s, cx, cy, bear, scale, 1.1f, OUTLINE, OUTLINE); // dark outline
        shape(s, cx, cy, bear, scale, 0f, CENTER, RIM);        // light triangle + disc
    }

    /** One marker at the given outward growth (and colours): a bearing arrowhead with a disc behind it at (cx,cy). */
    private static void shape(GuiShapes s, float cx, float cy, double bear, float scale, float grow, int fill, int rim) {
        // At scale 1, the light pass gives disc 3.0, tip 6.6 and half width 2.4; the outline pass
        // (grow 1.1) gives disc 4.1, tip 8.14 and half width 3.39.
        float discR  = (3.0f + grow) * scale;
        float tipD   = (6.6f + grow * 1.4f) * scale;
        float baseD  = 1.6f * scale;
        float halfW  = (2.4f + grow * 0.9f) * scale;
        // Base corners at angle ∓dA from the bearing, at radius baseR, so the nose
        // stays straight along the bearing.
        double dA = Math.atan2(halfW, baseD);
        // For the light pass, dA = atan2(2.4, 1.6) ≈ 56.3° and baseR ≈ 2.88.
        float baseR = (float) Math.hypot(halfW, baseD);
        s.triangle(
            GuiShapes.x(cx, bear, tipD),        GuiShapes.y(cy, bear, tipD),
            GuiShapes.x(cx, bear - dA, baseR),  GuiShapes.y(cy, bear - dA, baseR),
            GuiShapes.x(cx, bear + dA, baseR),  GuiShapes.y(cy, bear + dA, baseR),
            rim);
        s.disc(cx, cy, discR, fill, p -> rim);
    }
}
