// Stand-in for Minecraft's EntityModel: a root part posed from a render state and drawn into a vertex consumer.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    /** Puts every part back in its initial pose; models then turn parts to the state. */
    public void setupAnim(S state) {
        for (ModelPart part : root.getAllParts()) part.resetPose();
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        root.render(pose, consumer, light, overlay);
    }
}
