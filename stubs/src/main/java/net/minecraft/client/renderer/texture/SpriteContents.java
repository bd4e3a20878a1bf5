// Stand-in for Minecraft's SpriteContents: a sprite's name and its own picture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps no animation frames: the size is the whole image's, not one frame's as in Minecraft.
 */
public class SpriteContents {
    private final ResourceLocation name;
    public final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }
}
