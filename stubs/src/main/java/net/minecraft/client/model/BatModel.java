// Stand-in for Minecraft's BatModel: an eared head, a small body and two flat wings.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Without a setupAnim override this bat never flaps, unlike Minecraft's, whose wings and body move
 * as it flies or hangs.
 */
public class BatModel extends EntityModel<LivingEntityRenderState> {
    public BatModel() {
        super(createRoot());
    }

    private static ModelPart createRoot() {
        ModelPart head = new Parts(64, 64).box(0, 0, -3, -6, -3, 6, 6, 6)
                .child("right_ear", new Parts(64, 64).box(24, 0, -4, -9, -2, 3, 4, 1).at(0, 0, 0))
                .child("left_ear", new Parts(64, 64).box(24, 0, 1, -9, -2, 3, 4, 1).at(0, 0, 0))
                .at(0, 12, 0);
        return new Parts(64, 64)
                .child("head", head)
                .child("body", new Parts(64, 64).box(0, 16, -3, 0, -2, 6, 10, 4).at(0, 12, 0))
                .child("right_wing", new Parts(64, 64).box(42, 0, -10, 0, 0, 10, 12, 1).at(-3, 12, 1))
                .child("left_wing", new Parts(64, 64).box(42, 0, 0, 0, 0, 10, 12, 1).at(3, 12, 1))
                .at(0, 0, 0);
    }
}
