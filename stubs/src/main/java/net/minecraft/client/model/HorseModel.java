// Stand-in for Minecraft's HorseModel: body with tail, legs, and a neck group holding head, mouth, ears and mane.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class HorseModel extends EntityModel<LivingEntityRenderState> implements HeadedModel {
    private static final float NECK_TILT = 0.5f;

    private final ModelPart headParts;

    public HorseModel() {
        super(createRoot());
        this.headParts = root.getChild("head_parts");
    }

    private static ModelPart createRoot() {
        ModelPart tail = new Parts(64, 64).box(42, 36, -1.5f, 0, 0, 3, 12, 4).at(PartPose.offsetAndRotation(0, -3, 11, 0.5f, 0, 0));
        ModelPart headParts = new Parts(64, 64).box(0, 35, -2, -12, -3, 4, 12, 7)
                .child("head", new Parts(64, 64).box(0, 13, -3, -15, -5, 6, 5, 7).at(0, 0, 0))
                .child("upper_mouth", new Parts(64, 64).box(0, 25, -2, -15, -10, 4, 5, 5).at(0, 0, 0))
                .child("left_ear", new Parts(64, 64).box(19, 16, 1, -17, -1, 2, 3, 1).at(0, 0, 0))
                .child("right_ear", new Parts(64, 64).box(19, 16, -3, -17, -1, 2, 3, 1).at(0, 0, 0))
                .child("mane", new Parts(64, 64).box(56, 36, -1, -16, 2, 2, 16, 2).at(0, 0, 0))
                .at(PartPose.offsetAndRotation(0, 6, -10, NECK_TILT, 0, 0));
        Parts root = new Parts(64, 64)
                .child("body", new Parts(64, 64).box(0, 32, -5, -5, -11, 10, 10, 22).child("tail", tail).at(0, 10, 0))
                .child("head_parts", headParts);
        String[] legs = {"right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"};
        for (int i = 0; i < legs.length; i++) {
            root.child(legs[i], new Parts(64, 64).box(48, 21, -2, 0, -2, 4, 10, 4)
                    .at(i % 2 == 0 ? -3.5f : 3.5f, 14, i < 2 ? 8 : -8));
        }
        return root.at(0, 0, 0);
    }

    /** The neck group: head, upper mouth, ears and mane. */
    @Override
    public ModelPart getHead() {
        return headParts;
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Only the neck group turns here, while Minecraft's horse model also swings its legs and
        // tail as it walks, grazes and rears.
        super.setupAnim(state);
        headParts.yRot = state.yRot * Parts.RADIANS_PER_DEGREE;
        headParts.xRot = NECK_TILT + state.xRot * Parts.RADIANS_PER_DEGREE;
    }
}
