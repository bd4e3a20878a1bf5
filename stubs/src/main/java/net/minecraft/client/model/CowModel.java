// Stand-in for Minecraft's CowModel: a big body on tall legs, a head with two horns.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class CowModel extends QuadrupedModel<LivingEntityRenderState> {
    public CowModel() {
        super(createRoot(64, 32,
                new Parts(64, 32).box(0, 0, -4, -4, -6, 8, 8, 6)
                        .box(22, 0, -5, -5, -4, 1, 3, 1).box(22, 0, 4, -5, -4, 1, 3, 1).at(0, 4, -9),
                new Parts(64, 32).box(18, 4, -6, -5, -9, 12, 10, 18).at(0, 7, 0),
                4, 12, 12, 4, -6, 6));
    }
}
