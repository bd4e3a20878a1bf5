// Stand-in for Minecraft's SlimeModel: one cube with eyes and a mouth, and no head part.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SlimeModel extends EntityModel<LivingEntityRenderState> {
    public SlimeModel() {
        super(new Parts(64, 32)
                .child("cube", new Parts(64, 32).box(0, 0, -4, 16, -4, 8, 8, 8).at(0, 0, 0))
                .child("right_eye", new Parts(64, 32).box(32, 0, -3, 18, -4.5f, 2, 2, 1).at(0, 0, 0))
                .child("left_eye", new Parts(64, 32).box(32, 4, 1, 18, -4.5f, 2, 2, 1).at(0, 0, 0))
                .child("mouth", new Parts(64, 32).box(32, 8, -1, 21, -4.5f, 2, 1, 1).at(0, 0, 0))
                .at(0, 0, 0));
    }
}
