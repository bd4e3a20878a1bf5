// Stand-in for Minecraft's PigModel: a long low body, a square head with a snout, short legs.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class PigModel extends QuadrupedModel<LivingEntityRenderState> {
    public PigModel() {
        super(createRoot(64, 32,
                new Parts(64, 32).box(0, 0, -4, -4, -8, 8, 8, 8).box(16, 16, -2, 0, -9, 4, 3, 1).at(0, 13, -6),
                new Parts(64, 32).box(28, 8, -5, -4, -8, 10, 8, 16).at(0, 14, 0),
                4, 6, 18, 3, -5, 6));
    }
}
