// Stand-in for Minecraft's PlayerRenderState: a living render state with the player's skin.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.resources.PlayerSkin;

public class PlayerRenderState extends LivingEntityRenderState {
    public PlayerSkin skin;
}
