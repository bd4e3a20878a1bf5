/*
 * Orbit camera for a 3D world map: mouse drags set yaw and pitch, and update() places the camera a
 * fixed distance back from a focus point, builds camera-relative view and projection matrices and
 * returns a View3D snapshot. project, horizonY, projectOrEdge and pick all read the camera
 * position and matrices stored by the last update, so update must run first each frame.
 */
package net.sollazo.compassminimap.client.screen.worldmap;

import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.terrain3d.View3D;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class OrbitCamera {

    private static final float FOV_DEGREES = 50f;
    private static final float MIN_PITCH = 12f;
    private static final float MAX_PITCH = 89f;
    private static final float DEFAULT_PITCH = 50f;
    private static final float YAW_PER_PIXEL = 0.4f;
    private static final float PITCH_PER_PIXEL = 0.3f;
    private static final double REACH_PER_DISTANCE = 4.0;
    private static final double MIN_REACH = 384;
    private static final double MAX_REACH = 4096;
    private static final float CLEARANCE = 2f;
    private static final double FOCUS_EASING = 0.2;

    private float yaw;
    private float pitch = DEFAULT_PITCH;
    /**
     * NaN until the first update, so the first valid surface height is taken directly instead of
     * eased from a default.
     */
    private double focusY = Double.NaN;
    private double cameraX, cameraY, cameraZ;
    private double reach = MIN_REACH;
    private float guiWidth = 1, guiHeight = 1;
    private final Matrix4f view = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f viewProjection = new Matrix4f();
    private final Matrix4f inverse = new Matrix4f();
    /**
     * Latest snapshot built by update; null until update has run once.
     */
    private View3D frame;

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public void rotate(double dx, double dy) {
        // Positive dx lowers yaw, and positiveModulo keeps it in [0, 360): yaw 10 with dx 50 gives
        // 10 − 20 = −10, which becomes 350.
        yaw = (float) Mth.positiveModulo(yaw - dx * YAW_PER_PIXEL, 360);
        pitch = Mth.clamp((float) (pitch + dy * PITCH_PER_PIXEL), MIN_PITCH, MAX_PITCH);
    }

    public void reset() {
        yaw = 0f;
        pitch = DEFAULT_PITCH;
    }

    public double[] pan(double dx, double dy, float zoom) {
        double yawRad = Math.toRadians(yaw);
        double sinYaw = Math.sin(yawRad);
        double cosYaw = Math.cos(yawRad);
        // Forward drag is divided by sin(pitch) to make up for the foreshortened ground at shallow
        // angles, and the 0.35 floor caps that boost: at MIN_PITCH 12, sin ≈ 0.21, so the factor
        // is 1/0.35 ≈ 2.9 rather than ≈ 4.8.
        double tilt = Math.max(0.35, Math.sin(Math.toRadians(pitch)));
        double right = dx / zoom;
        double forward = dy / zoom * (1 / tilt);
        // Rotates the screen-space (right, forward) drag into world x/z by yaw, then negates it,
        // so the returned offset points against the drag.
        return new double[] {-(cosYaw * right - sinYaw * forward), -(sinYaw * right + cosYaw * forward)};
    }

    public View3D update(
            MapSource source,
            double centerX,
            double surfaceY,
            double centerZ,
            float screenScale,
            int guiWidth,
            int guiHeight,
            int framebufferHeight,
            boolean ground) {
        this.guiWidth = Math.max(1, guiWidth);
        this.guiHeight = Math.max(1, guiHeight);
        // x == x is false only for NaN: a valid surfaceY moves focusY 20% of the remaining gap per
        // call (or snaps on the first value), NaN keeps the old focus, and 64 is used only if no
        // value was ever seen.
        if (surfaceY == surfaceY) {
            focusY = focusY != focusY ? surfaceY : focusY + (surfaceY - focusY) * FOCUS_EASING;
        } else if (focusY != focusY) {
            focusY = 64.0;
        }

        // Distance at which guiHeight GUI units exactly fill the vertical field of view, divided
        // by screenScale: guiHeight 240 at scale 1 gives 120 / tan 25° ≈ 257 blocks.
        double distance = this.guiHeight / 2.0
                / Math.tan(Math.toRadians(FOV_DEGREES) / 2.0) / screenScale;
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        // Unit look direction, tipped down by pitch, with yaw 0 facing −Z; the camera sits that
        // distance back along it from the focus.
        double lookX = Math.cos(pitchRad) * Math.sin(yawRad);
        double lookY = -Math.sin(pitchRad);
        double lookZ = -Math.cos(pitchRad) * Math.cos(yawRad);
        cameraX = centerX - lookX * distance;
        cameraY = focusY - lookY * distance;
        cameraZ = centerZ - lookZ * distance;
        if (source != null) {
            float under = source.topAt(Mth.floor(cameraX), Mth.floor(cameraZ), ground);
            // Lifts the camera to CLEARANCE above the column top beneath it when it would sit
            // inside terrain; the look-at below still aims at the focus, so the view becomes
            // steeper.
            if (under == under && cameraY < under + CLEARANCE) {
                cameraY = under + CLEARANCE;
            }
        }
        // The 257-block example gives 257 × 4 = 1028, inside the limits; a small distance is
        // raised to 384.
        reach = Mth.clamp(distance * REACH_PER_DISTANCE, MIN_REACH, MAX_REACH);

        // Eye at the origin, so the matrices work in camera-relative coordinates and every caller
        // subtracts the camera position first.
        view.setLookAt(
                0, 0, 0,
                (float) (centerX - cameraX),
                (float) (focusY - cameraY),
                (float) (centerZ - cameraZ),
                0, 1, 0);
        float near = (float) Mth.clamp(distance * 0.01, 0.05, 4);
        // Far plane lies beyond the focus by the full reach plus margin.
        float far = (float) (reach + distance * 2 + 256);
        projection.setPerspective((float) Math.toRadians(FOV_DEGREES), this.guiWidth / this.guiHeight, near, far);
        projection.mul(view, viewProjection);
        viewProjection.invert(inverse);

        // Focal length in real framebuffer pixels rather than GUI units.
        float focalPixels = (float) (Math.max(1, framebufferHeight) / 2.0 / Math.tan(Math.toRadians(FOV_DEGREES) / 2.0));
        // Matrices are copied so the snapshot does not change on later updates.
        frame = new View3D(cameraX, cameraY, cameraZ, new Matrix4f(view), new Matrix4f(projection),
                focalPixels, focusY, reach);
        return frame;
    }

    public View3D frame() {
        return frame;
    }

    public double reach() {
        return reach;
    }

    public float[] project(double x, double y, double z) {
        Vector4f clip = viewProjection.transform(new Vector4f(
                (float) (x - cameraX), (float) (y - cameraY), (float) (z - cameraZ), 1));
        // w near or below zero means the point is at or behind the eye plane, so null is returned
        // instead of a mirrored position.
        if (clip.w <= 1.0E-4f) {
            return null;
        }
        // NDC to GUI coordinates with y flipped, so NDC y = 1 maps to the top of the screen.
        return new float[] {
                (clip.x / clip.w + 1f) / 2f * guiWidth,
                (1f - clip.y / clip.w) / 2f * guiHeight
        };
    }

    public float horizonY() {
        double yawRad = Math.toRadians(yaw);
        // A point 100000 blocks straight ahead at eye height stands in for the horizon; if it
        // cannot be projected, −guiHeight puts the line above the screen.
        float[] horizon = project(
                cameraX + Math.sin(yawRad) * 100_000,
                cameraY,
                cameraZ - Math.cos(yawRad) * 100_000);
        return horizon == null ? -guiHeight : horizon[1];
    }

    public float[] projectOrEdge(double x, double y, double z) {
        float[] front = project(x, y, z);
        if (front != null) {
            return front;
        }
        // For points behind the camera, returns a spot 100000 units from the screen centre along
        // the point's horizontal bearing in camera axes: far off-screen, but in the right
        // direction for a line drawn toward it.
        double yawRad = Math.toRadians(yaw);
        double dx = x - cameraX;
        double dz = z - cameraZ;
        double right = dx * Math.cos(yawRad) + dz * Math.sin(yawRad);
        double forward = dx * Math.sin(yawRad) - dz * Math.cos(yawRad);
        // The floor avoids dividing by zero when the point is directly above or below the camera.
        double length = Math.max(1.0E-6, Math.hypot(right, forward));
        float clampRadius = 100_000;
        return new float[] {
                guiWidth / 2f + (float) (right / length) * clampRadius,
                guiHeight / 2f - (float) (forward / length) * clampRadius
        };
    }

    public double[] pick(MapSource source, double mouseX, double mouseY, boolean ground) {
        float ndcX = (float) (mouseX / guiWidth * 2 - 1);
        float ndcY = (float) (1 - mouseY / guiHeight * 2);
        // Unprojects the cursor at the near and far planes; the results are camera-relative, which
        // is why the camera position is added below.
        Vector4f near = inverse.transform(new Vector4f(ndcX, ndcY, -1, 1));
        Vector4f far = inverse.transform(new Vector4f(ndcX, ndcY, 1, 1));
        near.div(near.w);
        far.div(far.w);
        double dirX = far.x - near.x;
        double dirY = far.y - near.y;
        double dirZ = far.z - near.z;
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        dirX /= length;
        dirY /= length;
        dirZ /= length;

        double originX = cameraX + near.x;
        double originY = cameraY + near.y;
        double originZ = cameraZ + near.z;
        if (source != null) {
            // Marches along the ray in steps of 0.25 close in, growing to 0.3% of t (3 blocks at t
            // = 1000), up to 1.5 × reach; the first sample at or below the column top returns that
            // top's height.
            for (double t = 0; t < reach * 1.5; t += Math.max(0.25, t * 0.003)) {
                double x = originX + dirX * t;
                double y = originY + dirY * t;
                double z = originZ + dirZ * t;
                float surface = source.topAt(Mth.floor(x), Mth.floor(z), ground);
                if (surface == surface && y <= surface) {
                    return new double[] {x, surface, z};
                }
            }
        }
        // With no terrain hit, a downward ray is intersected with the horizontal plane at focusY;
        // otherwise there is no point to return.
        if (dirY < -1.0E-6) {
            double t = (focusY - originY) / dirY;
            return new double[] {originX + dirX * t, focusY, originZ + dirZ * t};
        }
        return null;
    }
}
