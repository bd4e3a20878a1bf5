// Stand-in for Minecraft's PlayerFaceRenderer: draws a player's face (and hat layer) from the 64 x 64 skin texture.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    /** The 8 x 8 face at (8, 8) of the skin, then the hat layer at (40, 8), as a size x size square. */
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(skin.texture(), x, y, 8, 8, size, size, 8, 8, 64, 64);
        graphics.blit(skin.texture(), x, y, 40, 8, size, size, 8, 8, 64, 64);
    }
}
