// Stand-in for Minecraft's LavaSlimeModel: a magma cube of eight stacked slices round a core, and no head part.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class LavaSlimeModel extends EntityModel<LivingEntityRenderState> {
    public LavaSlimeModel() {
        super(createRoot());
    }

    private static ModelPart createRoot() {
        Parts root = new Parts(64, 32);
        for (int i = 0; i < 8; i++) {
            root.child("cube" + i, new Parts(64, 32).box(0, i * 2, -4, 16 + i, -4, 8, 1, 8).at(0, 0, 0));
        }
        return root.child("inside_cube", new Parts(64, 32).box(24, 20, -2, 18, -2, 4, 4, 4).at(0, 0, 0)).at(0, 0, 0);
    }
}
