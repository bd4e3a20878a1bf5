/*
 * Clips triangles against a convex polygon centred on the origin and passes what survives to
 * another sink. Two cheap radius tests come first: a triangle wholly inside the polygon's
 * inscribed circle is forwarded unchanged, and one whose bounding box lies past the outer radius
 * is dropped. Any other triangle is clipped against each polygon edge in turn (Sutherland–Hodgman)
 * using two scratch buffers that swap after every edge. The convex result is then fanned back into
 * triangles for the output sink.
 */
package net.sollazo.compassminimap.client.drawing;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Clips every triangle against a convex polygon centred on the origin before forwarding it. */
@Environment(EnvType.CLIENT)
public final class ConvexClip implements DrawingPainter.Sink {
    private final DrawingPainter.Sink out;
    private final float[] polygon;
    private final float outerRadius;
    private final float innerRadius;
    /**
     * Scratch vertex buffers hold flat x,y pairs. Every call overwrites them: clipEdge reads from
     * and writes to, and triangle swaps them afterwards.
     */
    private float[] from = new float[32];
    private float[] to = new float[32];

    private ConvexClip(DrawingPainter.Sink out, float[] polygon, float innerRadius, float outerRadius) {
        this.out = out;
        this.polygon = polygon;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public static ConvexClip circle(DrawingPainter.Sink out, float radius) {
        int sides = 96;
        float[] polygon = new float[sides * 2];
        for (int i = 0; i < sides; i++) {
            double angle = Math.PI * 2.0 * i / sides;
            polygon[i * 2] = (float) Math.cos(angle) * radius;
            polygon[i * 2 + 1] = (float) Math.sin(angle) * radius;
        }
        // The inner radius is the apothem of the 96-gon, radius·cos(π/96). For radius 64 that is
        // about 63.97, so a triangle inside that circle cannot cross any edge.
        return new ConvexClip(out, polygon, radius * (float) Math.cos(Math.PI / sides), radius);
    }

    public static ConvexClip square(DrawingPainter.Sink out, float half) {
        // The corners run counterclockwise in y-up coordinates, like the circle's, so the inside
        // lies left of each edge. The inner radius is half and the outer radius is the corner
        // distance: half 10 gives about 14.14.
        return new ConvexClip(out, new float[] {-half, -half, half, -half, half, half, -half, half},
            half, half * (float) Math.sqrt(2));
    }

    @Override
    public void triangle(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        float inner = innerRadius * innerRadius;
        if (x1 * x1 + y1 * y1 <= inner && x2 * x2 + y2 * y2 <= inner && x3 * x3 + y3 * y3 <= inner) {
            out.triangle(x1, y1, x2, y2, x3, y3, color);
            return;
        }
        float minX = Math.min(x1, Math.min(x2, x3));
        float maxX = Math.max(x1, Math.max(x2, x3));
        float minY = Math.min(y1, Math.min(y2, y3));
        float maxY = Math.max(y1, Math.max(y2, y3));
        if (minX > outerRadius || maxX < -outerRadius || minY > outerRadius || maxY < -outerRadius) {
            return;
        }
        from[0] = x1; from[1] = y1;
        from[2] = x2; from[3] = y2;
        from[4] = x3; from[5] = y3;
        // Clipping starts from three vertices. The count can drop to 0, which ends the edge loop
        // early, or to 1 or 2, which yield no triangles.
        int count = 3;
        int sides = polygon.length / 2;
        for (int e = 0; e < sides && count > 0; e++) {
            float ax = polygon[e * 2];
            float ay = polygon[e * 2 + 1];
            int next = (e + 1) % sides;
            float ex = polygon[next * 2] - ax;
            float ey = polygon[next * 2 + 1] - ay;
            count = clipEdge(count, ax, ay, ex, ey);
            float[] swap = from; from = to; to = swap;
        }
        // A triangle intersected with a convex polygon is convex, so a fan from vertex 0 covers
        // the clipped region.
        for (int i = 1; i + 1 < count; i++) {
            out.triangle(from[0], from[1], from[i * 2], from[i * 2 + 1], from[i * 2 + 2], from[i * 2 + 3], color);
        }
    }

    private int clipEdge(int count, float ax, float ay, float ex, float ey) {
        // Each input vertex can emit itself plus one crossing point, so the output holds at most
        // 2·count vertices, which is 4·count floats.
        if (to.length < count * 4 + 4) {
            to = new float[count * 4 + 4];
        }
        int kept = 0;
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            float px = from[i * 2], py = from[i * 2 + 1];
            float qx = from[next * 2], qy = from[next * 2 + 1];
            // This is the cross product of the edge direction with the vector to the point. Zero
            // or positive means the point is on or left of the edge, which is inside.
            float side0 = ex * (py - ay) - ey * (px - ax);
            float side1 = ex * (qy - ay) - ey * (qx - ax);
            if (side0 >= 0.0F) {
                to[kept++] = px;
                to[kept++] = py;
            }
            if ((side0 >= 0.0F) != (side1 >= 0.0F)) {
                // This is the fraction along p→q where the signed side value reaches zero. The two
                // signs differ, so the divisor is never zero.
                float s = side0 / (side0 - side1);
                to[kept++] = px + (qx - px) * s;
                to[kept++] = py + (qy - py) * s;
            }
        }
        // from is grown as well, so that after triangle swaps the buffers the next output buffer
        // is as large as the one just filled.
        if (from.length < to.length) {
            from = new float[to.length];
        }
        return kept / 2;
    }
}
