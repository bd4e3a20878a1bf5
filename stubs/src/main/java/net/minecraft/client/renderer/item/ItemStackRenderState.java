// Stand-in for Minecraft's ItemStackRenderState: what to draw for one item stack; here a flat square of the item's colour.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ItemStackRenderState {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    boolean empty = true;
    int color;
    boolean usesBlockLight;

    public void clear() {
        empty = true;
        color = 0;
        usesBlockLight = false;
    }

    /** Block items are lit as 3D blocks; flat items are not. */
    public boolean usesBlockLight() {
        return usesBlockLight;
    }

    /** A unit square centred on the origin in the item's ARGB colour; nothing when empty. */
    public void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (empty) return;
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        Matrix4f matrix = pose.last().pose();
        Vector3f normal = pose.last().normal().transform(0, 0, 1, new Vector3f()).normalize();
        float[][] corners = {{-0.5f, 0.5f, 0, 0}, {0.5f, 0.5f, 1, 0}, {0.5f, -0.5f, 1, 1}, {-0.5f, -0.5f, 0, 1}};
        Vector3f at = new Vector3f();
        for (float[] corner : corners) {
            matrix.transformPosition(corner[0], corner[1], 0.0f, at);
            consumer.addVertex(at.x, at.y, at.z, color, corner[2], corner[3], overlay, light, normal.x, normal.y, normal.z);
        }
    }
}
