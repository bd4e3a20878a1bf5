// Stand-in for Minecraft's Camera: where the view is and which way it looks, set up from the entity it follows.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** How far behind (or, mirrored, in front of) the entity a detached camera sits. */
    private static final double DETACHED_DISTANCE = 4.0;

    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    /** At the entity's eyes, looking where it looks; detached, moved back along the view (and turned round when mirrored). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        Vec3 eyes = entity.getEyePosition(partialTick);
        double x = eyes.x;
        double y = eyes.y;
        double z = eyes.z;
        yRot = entity.getViewYRot(partialTick);
        xRot = entity.getViewXRot(partialTick);
        if (detached) {
            double yaw = Math.toRadians(yRot);
            double pitch = Math.toRadians(xRot);
            double back = mirrored ? DETACHED_DISTANCE : -DETACHED_DISTANCE;
            // The look vector of a yaw and pitch: yaw 0 looks south (+z), pitch up is negative.
            x += -Math.sin(yaw) * Math.cos(pitch) * back;
            y += -Math.sin(pitch) * back;
            z += Math.cos(yaw) * Math.cos(pitch) * back;
            if (mirrored) {
                yRot += 180.0f;
                xRot = -xRot;
            }
        }
        position = new Vec3(x, y, z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
