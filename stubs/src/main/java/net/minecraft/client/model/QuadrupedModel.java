// Stand-in for Minecraft's QuadrupedModel: a head, a body and four legs; the head follows the look.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class QuadrupedModel<S extends LivingEntityRenderState> extends EntityModel<S> {
    protected final ModelPart head;

    protected QuadrupedModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
    }

    /** A root with this head and body and four legs of the given box size, their tops at {@code legY}. */
    static ModelPart createRoot(int texWidth, int texHeight, ModelPart head, ModelPart body,
                                float legWidth, float legHeight, float legY, float legX, float frontZ, float hindZ) {
        return new Parts(texWidth, texHeight)
                .child("head", head)
                .child("body", body)
                .child("right_hind_leg", leg(texWidth, texHeight, legWidth, legHeight).at(-legX, legY, hindZ))
                .child("left_hind_leg", leg(texWidth, texHeight, legWidth, legHeight).at(legX, legY, hindZ))
                .child("right_front_leg", leg(texWidth, texHeight, legWidth, legHeight).at(-legX, legY, frontZ))
                .child("left_front_leg", leg(texWidth, texHeight, legWidth, legHeight).at(legX, legY, frontZ))
                .at(0, 0, 0);
    }

    private static Parts leg(int texWidth, int texHeight, float width, float height) {
        return new Parts(texWidth, texHeight).box(0, 16, -width / 2, 0, -width / 2, width, height, width);
    }

    @Override
    public void setupAnim(S state) {
        super.setupAnim(state);
        head.yRot = state.yRot * Parts.RADIANS_PER_DEGREE;
        head.xRot = state.xRot * Parts.RADIANS_PER_DEGREE;
    }
}
