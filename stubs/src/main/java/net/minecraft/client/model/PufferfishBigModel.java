// Stand-in for Minecraft's PufferfishBigModel: a puffed-up cube of a fish with two fins; lies on its side out of water.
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

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        if (!state.isInWater) {
            // Turned a quarter about its middle, 20 pixels down, the fish lies on its side.
            root.zRot = (float) (Math.PI / 2);
            root.setPos(20, 20, 0);
        }
    }
}
