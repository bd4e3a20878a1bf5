// Stand-in for Minecraft's GameRenderer: holds the lighting set-up.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Lighting lighting = new Lighting();

    /** Made by the Minecraft instance; it needs nothing from it. */
    public GameRenderer(Minecraft minecraft) {
    }

    public Lighting getLighting() {
        return lighting;
    }
}
