// Stand-in for Minecraft's LivingEntityRenderer: turns the model to the body's yaw and draws it with its texture.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    /** Models stand on y = 24 pixels, one and a half blocks below their origin (and a hair more). */
    private static final float MODEL_FEET = 1.501f;

    protected M model;
    private final ResourceLocation texture;
    /** A fish lies on its side out of water. */
    private final boolean fish;

    public LivingEntityRenderer(Supplier<S> states, M model, ResourceLocation texture) {
        this(states, model, texture, false);
    }

    public LivingEntityRenderer(Supplier<S> states, M model, ResourceLocation texture, boolean fish) {
        super(states);
        this.model = model;
        this.texture = texture;
        this.fish = fish;
    }

    public M getModel() {
        return model;
    }

    public ResourceLocation getTextureLocation(S state) {
        return texture;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = lerpDegrees(partialTick, entity.yBodyRotO, entity.yBodyRot);
        state.yRot = wrapDegrees(lerpDegrees(partialTick, entity.yHeadRotO, entity.yHeadRot) - state.bodyRot);
        state.xRot = entity.getViewXRot(partialTick);
    }

    private static float lerpDegrees(float t, float from, float to) {
        return from + t * wrapDegrees(to - from);
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    /** The model, posed from the state, facing the body's yaw with its feet at the origin. */
    @Override
    public void render(S state, PoseStack pose, MultiBufferSource buffers, int light) {
        if (state.isInvisible) return;
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0f - state.bodyRot)));
        if (fish && !state.isInWater) pose.mulPose(new Quaternionf().rotationZ((float) (Math.PI / 2)));
        pose.scale(-1.0f, -1.0f, 1.0f);
        pose.translate(0.0f, -MODEL_FEET, 0.0f);
        model.setupAnim(state);
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(state))),
                light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
