// Stand-in for Minecraft's ParrotModel: a small upright bird with a beaked head, wings, tail and legs.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Without a setupAnim override no part moves, not even the head, while Minecraft's parrot turns
 * its head, flaps, sits and dances.
 */
public class ParrotModel extends EntityModel<LivingEntityRenderState> {
    public ParrotModel() {
        super(createRoot());
    }

    private static ModelPart createRoot() {
        ModelPart head = new Parts(32, 32).box(2, 2, -1, -3, -1, 2, 3, 2)
                .child("beak", new Parts(32, 32).box(11, 7, -0.5f, -2, -2, 1, 2, 1).at(0, 0, 0))
                .child("feather", new Parts(32, 32).box(2, 18, 0, -6, -1, 0, 3, 3).at(0, 0, 0))
                .at(0, 14, -1);
        return new Parts(32, 32)
                .child("body", new Parts(32, 32).box(2, 8, -1.5f, -3, -1.5f, 3, 6, 3).at(0, 17, 0))
                .child("head", head)
                .child("left_wing", new Parts(32, 32).box(19, 8, -0.5f, 0, -1.5f, 1, 5, 3).at(2, 14, 0))
                .child("right_wing", new Parts(32, 32).box(19, 8, -0.5f, 0, -1.5f, 1, 5, 3).at(-2, 14, 0))
                .child("tail", new Parts(32, 32).box(22, 1, -1.5f, 0, 0, 3, 4, 1).at(0, 20, 1.5f))
                .child("left_leg", new Parts(32, 32).box(14, 18, -0.5f, 0, -0.5f, 1, 2, 1).at(1, 22, 0))
                .child("right_leg", new Parts(32, 32).box(14, 18, -0.5f, 0, -0.5f, 1, 2, 1).at(-1, 22, 0))
                .at(0, 0, 0);
    }
}
