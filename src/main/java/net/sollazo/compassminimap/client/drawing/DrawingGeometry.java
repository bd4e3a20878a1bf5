/*
 * Provides pure geometry on world x,z coordinates for building, erasing and hit-testing drawings.
 * Rectangles and ellipses are stored as two corners and expanded to outlines on demand. cut
 * removes the stretch of a polyline covered by an eraser circle and returns the leftover pieces,
 * using grow and finish to manage its reusable buffer. touches decides whether a circle hits a
 * drawing's stroke or filled interior, using segmentDistance for the stroke test.
 */
package net.sollazo.compassminimap.client.drawing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Shape maths shared by the drawing tools and the eraser. All coordinates are world block x,z. */
@Environment(EnvType.CLIENT)
public final class DrawingGeometry {
    public static final int ELLIPSE_POINTS = 64;

    private DrawingGeometry() {
    }

    /** The four corners of the rectangle spanned by two opposite corners. */
    public static double[] rectangle(double x0, double z0, double x1, double z1) {
        // Corners go (x0,z0), (x1,z0), (x1,z1), (x0,z1), so consecutive points share an edge
        // whichever way the corners were dragged.
        return new double[] {x0, z0, x1, z0, x1, z1, x0, z1};
    }

    /** Outline points of the ellipse inscribed in that rectangle. */
    public static double[] ellipse(double x0, double z0, double x1, double z1) {
        double cx = (x0 + x1) / 2.0;
        double cz = (z0 + z1) / 2.0;
        double rx = Math.abs(x1 - x0) / 2.0;
        double rz = Math.abs(z1 - z0) / 2.0;
        double[] points = new double[ELLIPSE_POINTS * 2];
        for (int i = 0; i < ELLIPSE_POINTS; i++) {
            // Points start at angle 0 on the +x side. The last point is not repeated, so callers
            // close the loop themselves.
            double angle = 2.0 * Math.PI * i / ELLIPSE_POINTS;
            points[i * 2] = cx + Math.cos(angle) * rx;
            points[i * 2 + 1] = cz + Math.sin(angle) * rz;
        }
        return points;
    }

    /** The outline of a drawing; rectangles and ellipses are expanded from their two stored corners. */
    public static double[] outline(Drawing drawing) {
        double[] p = drawing.points();
        return switch (drawing.tool()) {
            case RECTANGLE -> rectangle(p[0], p[1], p[2], p[3]);
            case ELLIPSE -> ellipse(p[0], p[1], p[2], p[3]);
            // Other tools get back the stored array itself, not a copy.
            default -> p;
        };
    }

    /**
     * Cuts the part of a polyline inside a circle away. Each remaining piece comes back as flat x,z
     * pairs; a single point inside the circle gives an empty list.
     *
     * @return null when the circle never reached the line.
     */
    public static List<double[]> cut(double[] points, double cx, double cz, double radius) {
        int count = points.length / 2;
        if (count == 1) {
            // A lone point is erased only when strictly inside; a point exactly on the circle is
            // left untouched.
            return Math.hypot(points[0] - cx, points[1] - cz) < radius ? List.of() : null;
        }
        List<double[]> pieces = new ArrayList<>();
        // This leaves room for every input point plus the entry and exit points of one cut; grow
        // handles anything more.
        double[] piece = new double[points.length + 4];
        int size = 0;
        boolean touched = false;
        for (int i = 0; i + 1 < count; i++) {
            double ax = points[i * 2];
            double az = points[i * 2 + 1];
            double bx = points[i * 2 + 2];
            double bz = points[i * 2 + 3];
            double dx = bx - ax;
            double dz = bz - az;
            double fx = ax - cx;
            double fz = az - cz;
            // Substituting A + t·D into |P − C|² = r² gives a·t² + b·t + c = 0. Its roots are
            // where the segment enters and leaves the circle.
            double a = dx * dx + dz * dz;
            double b = 2.0 * (fx * dx + fz * dz);
            double c = fx * fx + fz * fz - radius * radius;
            // The defaults enter = 1 and leave = 0 mean no overlap unless a case below finds one.
            double enter = 1.0;
            double leave = 0.0;
            // A zero-length segment is removed whole if its point lies strictly inside the circle.
            if (a == 0.0) {
                if (c < 0.0) {
                    enter = 0.0;
                    leave = 1.0;
                }
            } else {
                double discriminant = b * b - 4.0 * a * c;
                // A zero or negative discriminant means a miss or a tangent touch, which removes
                // nothing. Roots are clamped to [0,1]. Example: for (0,0)→(10,0) and a circle at
                // (5,0) of radius 2, a=100, b=−100, c=21 and root=40. That gives enter 0.3 and
                // leave 0.7, so one piece ends at (3,0) and the next starts at (7,0).
                if (discriminant > 0.0) {
                    double root = Math.sqrt(discriminant);
                    enter = Math.max(0.0, (-b - root) / (2.0 * a));
                    leave = Math.min(1.0, (-b + root) / (2.0 * a));
                }
            }
            // This also holds when both roots fall before or after the segment, because clamping
            // then makes enter ≥ leave.
            if (enter >= leave) {
                if (size == 0) {
                    piece[size++] = ax;
                    piece[size++] = az;
                }
                piece = grow(piece, size + 2);
                piece[size++] = bx;
                piece[size++] = bz;
                continue;
            }
            touched = true;
            if (enter > 0.0) {
                if (size == 0) {
                    piece[size++] = ax;
                    piece[size++] = az;
                }
                piece = grow(piece, size + 2);
                piece[size++] = ax + dx * enter;
                piece[size++] = az + dz * enter;
            }
            // This closes the current piece. finish stores a copy only when the piece has at least
            // two points, then returns 0 so the buffer is reused.
            size = finish(pieces, piece, size);
            if (leave < 1.0) {
                // Four values fit without growing, because size is 0 and the buffer holds at least
                // eight.
                piece[size++] = ax + dx * leave;
                piece[size++] = az + dz * leave;
                piece[size++] = bx;
                piece[size++] = bz;
            }
        }
        finish(pieces, piece, size);
        // Null tells the caller nothing was erased. A touched line whose every part was covered
        // returns an empty list instead.
        return touched ? pieces : null;
    }

    private static double[] grow(double[] array, int needed) {
        return needed <= array.length ? array : Arrays.copyOf(array, Math.max(needed, array.length * 2));
    }

    private static int finish(List<double[]> pieces, double[] piece, int size) {
        if (size >= 4) {
            pieces.add(Arrays.copyOf(piece, size));
        }
        return 0;
    }

    /**
     * Whether a circle touches the drawing: its strokes within the half width, or anywhere inside a
     * filled rectangle or ellipse.
     */
    public static boolean touches(Drawing drawing, double cx, double cz, double radius, double halfWidth) {
        double[] outline = outline(drawing);
        boolean closed = drawing.tool() == DrawingTool.RECTANGLE || drawing.tool() == DrawingTool.ELLIPSE;
        // The interior counts only for filled rectangles and ellipses; drawings made with other
        // tools are tested by their stroke alone.
        if (drawing.filled() && closed && inside(outline, cx, cz)) {
            return true;
        }
        double reach = radius + halfWidth;
        int count = outline.length / 2;
        // Closed outlines add the edge from the last point back to the first.
        int segments = closed ? count : count - 1;
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % count;
            if (segmentDistance(cx, cz, outline[i * 2], outline[i * 2 + 1],
                    outline[next * 2], outline[next * 2 + 1]) <= reach) {
                return true;
            }
        }
        // A single point has no segments and is tested by plain distance; an empty point list
        // gives false.
        return count == 1 && Math.hypot(outline[0] - cx, outline[1] - cz) <= reach;
    }

    private static boolean inside(double[] polygon, double x, double z) {
        boolean in = false;
        int count = polygon.length / 2;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            double xi = polygon[i * 2];
            double zi = polygon[i * 2 + 1];
            double xj = polygon[j * 2];
            double zj = polygon[j * 2 + 1];
            // This is an even-odd ray cast towards +x. The first test guarantees zi ≠ zj, so the
            // division never divides by zero.
            if (zi > z != zj > z && x < (xj - xi) * (z - zi) / (zj - zi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /** Distance from a point to a segment. */
    public static double segmentDistance(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = dx * dx + dz * dz;
        // The point is projected onto the line and t is clamped to [0,1]; a zero-length segment
        // falls back to a. Example: (5,3) against (0,0)→(10,0) gives t = 0.5 and distance 3.
        double t = lengthSquared == 0.0 ? 0.0
            : Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / lengthSquared));
        return Math.hypot(px - (ax + dx * t), pz - (az + dz * t));
    }
}
