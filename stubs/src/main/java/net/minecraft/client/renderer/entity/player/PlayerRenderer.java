// Stand-in for Minecraft's PlayerRenderer: a humanoid model drawn with the player's skin.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds a plain humanoid model with no renderer context, unlike Minecraft's, which takes one and
 * uses a player model.
 */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerRenderState, HumanoidModel<PlayerRenderState>> {
    public PlayerRenderer() {
        super(PlayerRenderState::new, new HumanoidModel<>(), null);
    }

    @Override
    public void extractRenderState(AbstractClientPlayer player, PlayerRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.skin = player.getSkin();
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerRenderState state) {
        return state.skin.texture();
    }
}
