// Stand-in for Minecraft's EntityRenderDispatcher: the renderer for each entity type, and drawing an entity with its shadow.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.BatModel;
import net.minecraft.client.model.CowModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.LavaSlimeModel;
import net.minecraft.client.model.ParrotModel;
import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.PufferfishBigModel;
import net.minecraft.client.model.RabbitModel;
import net.minecraft.client.model.SalmonModel;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class EntityRenderDispatcher {
    private static final ResourceLocation SHADOW = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/shadow.png");

    /** Half-transparent black. */
    private static final int SHADOW_COLOR = 0x80000000;

    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>(EntityRenderState::new);
    /**
     * One renderer serves every client player, while Minecraft keeps one per player skin model
     * (wide or slim arms).
     */
    private final PlayerRenderer players = new PlayerRenderer();
    private boolean shouldRenderShadow = true;

    /**
     * Only these eleven living types get renderers, each with a fixed model and texture, whereas
     * Minecraft registers a renderer for every entity type.
     */
    public EntityRenderDispatcher() {
        living(EntityType.PIG, new PigModel(), "pig");
        living(EntityType.COW, new CowModel(), "cow");
        living(EntityType.HORSE, new HorseModel(), "horse");
        living(EntityType.RABBIT, new RabbitModel(), "rabbit");
        living(EntityType.PARROT, new ParrotModel(), "parrot");
        living(EntityType.ZOMBIE, new HumanoidModel<>(), "zombie");
        living(EntityType.SLIME, new SlimeModel(), "slime");
        living(EntityType.MAGMA_CUBE, new LavaSlimeModel(), "magma_cube");
        living(EntityType.SALMON, new SalmonModel(), "salmon", true);
        living(EntityType.PUFFERFISH, new PufferfishBigModel(), "pufferfish", true);
        living(EntityType.BAT, new BatModel(), "bat");
    }

    private <T extends LivingEntity> void living(EntityType<T> type, EntityModel<LivingEntityRenderState> model, String texture) {
        living(type, model, texture, false);
    }

    /** A renderer for the type with its model and texture; a fish lies on its side out of water. */
    private <T extends LivingEntity> void living(EntityType<T> type, EntityModel<LivingEntityRenderState> model, String texture,
                                                 boolean fish) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/" + texture + ".png");
        renderers.put(type, new LivingEntityRenderer<T, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>(
                LivingEntityRenderState::new, model, location, fish));
    }

    /**
     * The player renderer for a client player, the type's renderer, a renderer that draws nothing for another
     * entity, or null for a mob the stand-in has no model for.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T, ?>) players;
        return (EntityRenderer<? super T, ?>) renderers.getOrDefault(entity.getType(), entity instanceof LivingEntity ? null : plain);
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    /** Draws the entity with its feet at (x, y, z) of the pose, and its shadow while shadows are on; fails with no renderer. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E, ?> renderer = getRenderer(entity);
        if (renderer == null) throw new IllegalStateException("No renderer for " + entity.getType());
        render(entity, renderer, x, y, z, partialTick, pose, buffers, light);
    }

    private <E extends Entity, S extends EntityRenderState> void render(E entity, EntityRenderer<? super E, S> renderer,
            double x, double y, double z, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        S state = renderer.createRenderState(entity, partialTick);
        pose.pushPose();
        pose.translate((float) x, (float) y, (float) z);
        renderer.render(state, pose, buffers, light);
        // The shadow's size comes from half the bounding-box width and its colour is fixed, while
        // Minecraft sizes it by the renderer's shadow radius and fades it with height above the
        // ground.
        if (shouldRenderShadow && !state.isInvisible) shadow(pose, buffers, state.boundingBoxWidth / 2, light);
        pose.popPose();
    }

    /** A dark square of the given half-width on the ground under the entity. */
    private static void shadow(PoseStack pose, MultiBufferSource buffers, float radius, int light) {
        // Draws the shadow with the cutout entity type as one flat square at the feet, where
        // Minecraft uses its own entity-shadow render type and projects the shadow onto the blocks
        // beneath.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(SHADOW));
        Matrix4f matrix = pose.last().pose();
        Vector3f normal = pose.last().normal().transform(0, 1, 0, new Vector3f()).normalize();
        float[][] corners = {{-radius, -radius, 0, 0}, {radius, -radius, 1, 0}, {radius, radius, 1, 1}, {-radius, radius, 0, 1}};
        Vector3f at = new Vector3f();
        for (float[] corner : corners) {
            matrix.transformPosition(corner[0], 0.0f, corner[1], at);
            consumer.addVertex(at.x, at.y, at.z, SHADOW_COLOR, corner[2], corner[3], OverlayTexture.NO_OVERLAY, light,
                    normal.x, normal.y, normal.z);
        }
    }
}
