// Stand-in for Minecraft's HumanoidModel: head with hat layer, body, arms and legs on the 64x64 skin layout.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class HumanoidModel<S extends LivingEntityRenderState> extends EntityModel<S> implements HeadedModel {
    private final ModelPart head;

    public HumanoidModel() {
        super(createRoot());
        this.head = root.getChild("head");
    }

    private static ModelPart createRoot() {
        ModelPart hat = new Parts(64, 64).box(32, 0, -4, -8, -4, 8, 8, 8, 0.5f).at(0, 0, 0);
        return new Parts(64, 64)
                .child("head", new Parts(64, 64).box(0, 0, -4, -8, -4, 8, 8, 8).child("hat", hat).at(0, 0, 0))
                .child("body", new Parts(64, 64).box(16, 16, -4, 0, -2, 8, 12, 4).at(0, 0, 0))
                .child("right_arm", new Parts(64, 64).box(40, 16, -3, -2, -2, 4, 12, 4).at(-5, 2, 0))
                .child("left_arm", new Parts(64, 64).box(32, 48, -1, -2, -2, 4, 12, 4).at(5, 2, 0))
                .child("right_leg", new Parts(64, 64).box(0, 16, -2, 0, -2, 4, 12, 4).at(-2, 12, 0))
                .child("left_leg", new Parts(64, 64).box(16, 48, -2, 0, -2, 4, 12, 4).at(2, 12, 0))
                .at(0, 0, 0);
    }

    @Override
    public ModelPart getHead() {
        return head;
    }

    /** The head turns and tilts to where the entity looks. */
    @Override
    public void setupAnim(S state) {
        // Arms and legs stay in their resting pose here, while Minecraft's humanoid model swings
        // them as the entity walks and poses them for crouching, riding and held items.
        super.setupAnim(state);
        head.yRot = state.yRot * Parts.RADIANS_PER_DEGREE;
        head.xRot = state.xRot * Parts.RADIANS_PER_DEGREE;
    }
}
