// Stand-in for Minecraft's SalmonModel: a long two-piece fish with head and fins.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SalmonModel extends EntityModel<LivingEntityRenderState> {
    /**
     * Unlike Minecraft's SalmonModel, this builds its own root and does not swing its back half.
     */
    public SalmonModel() {
        super(createRoot());
    }

    private static ModelPart createRoot() {
        ModelPart back = new Parts(32, 32).box(0, 13, -1.5f, -2.5f, 0, 3, 5, 8)
                .child("tail_fin", new Parts(32, 32).box(20, 10, 0, -2.5f, 0, 0, 5, 6).at(0, 0, 8))
                .at(0, 20, 8);
        return new Parts(32, 32)
                .child("body_front", new Parts(32, 32).box(0, 0, -1.5f, -2.5f, 0, 3, 5, 8).at(0, 20, 0))
                .child("body_back", back)
                .child("head", new Parts(32, 32).box(22, 0, -1, -2, -3, 2, 4, 3).at(0, 20, 0))
                .child("top_front_fin", new Parts(32, 32).box(4, 2, 0, -2, 0, 0, 2, 3).at(0, 17.5f, 2))
                .at(0, 0, 0);
    }
}
