package net.sollazo.compassminimap.client.hud.entity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.joml.Quaternionf;

/**
 * Whole-model {@link EntityIcons entity icons}: fish drawn side-on as if
 * swimming, sized from their model's own cube bounds rather than constants per
 * type, and the shared inventory-style preview render behind them.
 */
@Environment(EnvType.CLIENT)
final class EntityProfiles {

    /** The entity render scale passed to the canvas. */
    private static final int PREVIEW_SCALE = 16;
    /** A swimming preview lies on its side facing the viewer. */
    private static final float PROFILE_YAW = 90.0f;
    /** Height of the model's feet line in blocks (24 model pixels), plus a hair. */
    private static final float MODEL_FEET_OFFSET = 1.501f;
    /** Horizontal shift applied to a salmon's body. */
    private static final float SALMON_RENDER_SHIFT = -0.4f;
    /** Extra vertical offset for a pufferfish. */
    private static final float PUFFERFISH_BOB = 0.08f;
    /** Shape-to-icon margin for the swimming profiles (9 of 10 of the icon). */
    private static final float PROFILE_FILL = 0.9f;

    private EntityProfiles() {}

    /**
     * Swimming-profile route: the mob is drawn as if in water (its
     * {@code isInWater} flag is forced on for the render and restored
     * afterwards).
     */
    static boolean drawProfile(IconCanvas graphics, LivingEntity entity,
                               float cx, float cy, float size) {
        // The previous flag is saved so the finally block can put it back even if the render
        // throws.
        boolean inWater = entity.wasTouchingWater;
        entity.wasTouchingWater = true;
        try {
            return drawSwimmingProfile(graphics, entity, cx, cy, size);
        } finally {
            entity.wasTouchingWater = inWater;
        }
    }

    /**
     * A fish side-on: scaled so the larger of its model's Y and Z extents fills
     * {@link #PROFILE_FILL} of the icon and centred on the model's bounds. A
     * salmon is shifted by {@link #SALMON_RENDER_SHIFT}, a pufferfish lowered
     * by {@link #PUFFERFISH_BOB}. Without measurable model bounds the hitbox
     * is used instead.
     */
    private static boolean drawSwimmingProfile(IconCanvas graphics, LivingEntity entity,
                                               float cx, float cy, float size) {
        float[] bounds = modelBounds(entity);
        if (bounds == null) {
            // No model to measure: fit the larger hitbox side instead.
            float extent = Math.max(entity.getBbWidth(), entity.getBbHeight());
            if (extent <= 0.0f) {
                return false; // degenerate hitbox -> EntityIcons draws the disc
            }
            float scale = size / extent;
            return renderPreview(graphics, entity, cx, cy, size, PROFILE_YAW,
                    cx, cy + entity.getBbHeight() * scale / 2.0f, scale);
        }
        float minY = bounds[1], minZ = bounds[2];
        float maxY = bounds[4], maxZ = bounds[5];
        // Turned side-on, the model's Z runs across the icon and its Y up it.
        float depth = Math.max(maxZ - minZ, maxY - minY) / 16.0f;
        // Depth is never zero here, because every counted cube is at least 0.01 thick in Y and Z.
        // Size 20 with depth 1 gives scale 18.
        float scale = size * PROFILE_FILL / depth;
        float averageY = (minY + maxY) / 2.0f / 16.0f;
        float averageZ = (minZ + maxZ) / 2.0f / 16.0f
                + (entity instanceof Salmon ? SALMON_RENDER_SHIFT : 0.0f);
        float bobOffset = entity instanceof Pufferfish ? PUFFERFISH_BOB : 0.0f;
        return renderPreview(graphics, entity, cx, cy, size, PROFILE_YAW,
                cx + averageZ * scale, cy + (MODEL_FEET_OFFSET - averageY + bobOffset) * scale,
                scale);
    }

    // ---------------------------------------------------------------------
    // Shape measurement.
    // ---------------------------------------------------------------------

    /**
     * The whole model's cube bounds (model pixels, pivots added) from the
     * {@link EntityModels#rootOf root part} of the renderer's model, or
     * {@code null} when there is no such model or it has no cubes to measure.
     */
    private static float[] modelBounds(LivingEntity entity) {
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)
                instanceof LivingEntityRenderer living)
                || !(living.getModel() instanceof EntityModel<?> model)
                || EntityModels.rootOf(model) == null) {
            return null;
        }
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        ModelPart root = EntityModels.rootOf(model);
        // The root's own pivot is the starting offset for the whole walk.
        addSideBounds(root, root.x, root.y, root.z, bounds);
        return bounds[0] > bounds[3] ? null : bounds;
    }

    /** Like {@link #addBounds}, but skipping cubes that are flat in Y or Z
     *  (the side view only sees their edge). */
    private static void addSideBounds(ModelPart part, float px, float py, float pz,
                                      float[] bounds) {
        for (ModelPart.Cube cube : part.cubes) {
            // Y and Z extents under 0.01 model pixels count as flat.
            if (cube.maxY - cube.minY < 0.01f
                    || cube.maxZ - cube.minZ < 0.01f) {
                continue;
            }
            bounds[0] = Math.min(bounds[0], cube.minX + px);
            bounds[1] = Math.min(bounds[1], cube.minY + py);
            bounds[2] = Math.min(bounds[2], cube.minZ + pz);
            bounds[3] = Math.max(bounds[3], cube.maxX + px);
            bounds[4] = Math.max(bounds[4], cube.maxY + py);
            bounds[5] = Math.max(bounds[5], cube.maxZ + pz);
        }
        // Child pivots add onto the parent's; rotations are not applied.
        for (ModelPart child : part.children.values()) {
            addSideBounds(child, px + child.x,
                    py + child.y, pz + child.z, bounds);
        }
    }

    /** The shared bounds walk: every cube's extents after adding its part's
     *  accumulated pivot offset (part rotations are ignored). */
    static void addBounds(ModelPart part, float px, float py, float pz,
                          float[] bounds) {
        for (ModelPart.Cube cube : part.cubes) {
            bounds[0] = Math.min(bounds[0], cube.minX + px);
            bounds[1] = Math.min(bounds[1], cube.minY + py);
            bounds[2] = Math.min(bounds[2], cube.minZ + pz);
            bounds[3] = Math.max(bounds[3], cube.maxX + px);
            bounds[4] = Math.max(bounds[4], cube.maxY + py);
            bounds[5] = Math.max(bounds[5], cube.maxZ + pz);
        }
        for (ModelPart child : part.children.values()) {
            addBounds(child, px + child.x, py + child.y, pz + child.z,
                    bounds);
        }
    }

    // ---------------------------------------------------------------------
    // Shared primitive.
    // ---------------------------------------------------------------------

    /**
     * Render the entity's model into the icon area, clipped to it: the body,
     * head and yaw are set to {@code bodyYaw}, the pitch to 0 and the tick
     * count to -1 for the render, the model drawn at {@code originX, originY}
     * with {@code pixelsPerBlock} scale, and the entity's pose restored
     * afterwards.
     *
     * @return whether the canvas drew the entity
     */
    static boolean renderPreview(IconCanvas canvas, LivingEntity entity,
                                 float cx, float cy, float size,
                                 float bodyYaw,
                                 float originX, float originY, float scale) {
        // Every field changed below is saved first and restored in the finally block.
        float savedBodyYaw = entity.yBodyRot;
        float savedOldBodyYaw = entity.yBodyRotO;
        float savedYaw = entity.getYRot();
        float savedPitch = entity.getXRot();
        float savedHeadYaw = entity.yHeadRot;
        float savedOldHeadYaw = entity.yHeadRotO;
        int savedTicks = entity.tickCount;
        canvas.push();
        boolean clipped = canvas.clipToIcon(cx, cy, size);
        try {
            entity.yBodyRot = bodyYaw;
            entity.yBodyRotO = bodyYaw;
            entity.setYRot(bodyYaw);
            entity.setXRot(0.0f);
            entity.yHeadRot = bodyYaw;
            entity.yHeadRotO = bodyYaw;
            entity.tickCount = -1;

            canvas.translate(originX, originY, 0.0f);
            // Scale is per block; this 1/16 pairs with the PREVIEW_SCALE of 16 passed to
            // drawEntity.
            canvas.scale(scale / 16.0f, scale / 16.0f, 1.0f);
            // A half turn, pi radians, about Z.
            return canvas.drawEntity(PREVIEW_SCALE, new Quaternionf().rotateZ(3.1415927f),
                    entity);
        } finally {
            // Restore the canvas and the entity's pose even when the render fails.
            if (clipped) {
                canvas.unclip();
            }
            canvas.pop();
            // The tick count is restored too, because variantOf in EntityIcons reads it.
            entity.yBodyRot = savedBodyYaw;
            entity.yBodyRotO = savedOldBodyYaw;
            entity.setYRot(savedYaw);
            entity.setXRot(savedPitch);
            entity.yHeadRot = savedHeadYaw;
            entity.yHeadRotO = savedOldHeadYaw;
            entity.tickCount = savedTicks;
        }
    }

}
