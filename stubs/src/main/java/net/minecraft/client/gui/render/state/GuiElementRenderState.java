// Stand-in for Minecraft's GuiElementRenderState: a GUI element submitted whole, which builds its own vertices when drawn.
package net.minecraft.client.gui.render.state;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer, float depth);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The scissor the element is clipped to, or null. */
    ScreenRectangle scissorArea();

    /** The screen area the element covers, or null. */
    ScreenRectangle bounds();
}
