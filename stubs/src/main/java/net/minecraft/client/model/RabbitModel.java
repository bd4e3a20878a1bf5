// Stand-in for Minecraft's RabbitModel: a face made of head, ears and nose (sharing one pivot), body, tail and legs.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class RabbitModel extends EntityModel<LivingEntityRenderState> {
    /**
     * Unlike Minecraft's RabbitModel, which is given its root and animates head, ears and legs,
     * this builds its own root and overrides no setupAnim.
     */
    public RabbitModel() {
        super(createRoot());
    }

    private static ModelPart createRoot() {
        return new Parts(64, 32)
                .child("body", new Parts(64, 32).box(0, 0, -3, -3, -4, 6, 5, 8).at(0, 20, 2))
                .child("head", new Parts(64, 32).box(32, 0, -2.5f, -4, -4, 5, 4, 5).at(0, 17, -3))
                .child("right_ear", new Parts(64, 32).box(52, 0, -2.5f, -9, -1, 2, 5, 1).at(0, 17, -3))
                .child("left_ear", new Parts(64, 32).box(58, 0, 0.5f, -9, -1, 2, 5, 1).at(0, 17, -3))
                .child("nose", new Parts(64, 32).box(32, 9, -0.5f, -2.5f, -4.5f, 1, 1, 1).at(0, 17, -3))
                .child("tail", new Parts(64, 32).box(52, 6, -1.5f, -1.5f, 0, 3, 3, 2).at(0, 19, 6))
                .child("right_front_leg", new Parts(64, 32).box(8, 15, -1, 0, -1, 2, 3, 2).at(-1.5f, 21, -1))
                .child("left_front_leg", new Parts(64, 32).box(8, 15, -1, 0, -1, 2, 3, 2).at(1.5f, 21, -1))
                .child("right_hind_foot", new Parts(64, 32).box(26, 24, -1, 0, -3, 2, 3, 5).at(-2.5f, 21, 4))
                .child("left_hind_foot", new Parts(64, 32).box(26, 24, -1, 0, -3, 2, 3, 5).at(2.5f, 21, 4))
                .at(0, 0, 0);
    }
}
