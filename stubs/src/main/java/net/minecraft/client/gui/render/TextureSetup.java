// Stand-in for Minecraft's TextureSetup: the texture (or none) a GUI element is drawn with.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture) {
        return new TextureSetup(texture);
    }
}
