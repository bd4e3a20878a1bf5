// Stand-in for Minecraft's PufferfishBigModel: a puffed-up cube of a fish with two fins.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class PufferfishBigModel extends EntityModel<LivingEntityRenderState> {
    public PufferfishBigModel() {
        super(new Parts(32, 32)
                .child("body", new Parts(32, 32).box(0, 0, -4, -8, -4, 8, 8, 8).at(0, 22, 0))
                .child("right_fin", new Parts(32, 32).box(24, 0, -2, 0, 0, 2, 1, 2).at(-4, 15, -3))
                .child("left_fin", new Parts(32, 32).box(24, 3, 0, 0, 0, 2, 1, 2).at(4, 15, -3))
                .at(0, 0, 0));
    }
}
