// Stand-in for Minecraft's TextureManager: textures by ResourceLocation; an unknown one is the block atlas, a PNG from the class path, or a plain picture made for it.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /** Keeps the texture under the location, closing one it replaces. */
    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** The texture kept under the location; the first ask for an unknown one makes and keeps it. */
    public AbstractTexture getTexture(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = location.equals(TextureAtlas.LOCATION_BLOCKS)
                    ? TextureAtlas.blocks()
                    : new DynamicTexture(location.toString(), load(location));
            byPath.put(location, texture);
        }
        return texture;
    }

    /** Forgets the texture and closes it. */
    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    /**
     * The PNG at assets/NAMESPACE/PATH on the class path; else, the stand-in having no art for it, a plain picture:
     * white for a texture named white, any other in a colour made from its location. An unreadable PNG shows as missing.
     */
    private static NativeImage load(ResourceLocation location) {
        String resource = "/assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = TextureManager.class.getResourceAsStream(resource)) {
            BufferedImage picture = in == null ? null : ImageIO.read(in);
            if (picture != null) {
                NativeImage image = new NativeImage(picture.getWidth(), picture.getHeight(), false);
                for (int y = 0; y < picture.getHeight(); y++) {
                    for (int x = 0; x < picture.getWidth(); x++) {
                        image.setPixel(x, y, picture.getRGB(x, y));
                    }
                }
                return image;
            }
            if (in == null) return plain(location.getPath().endsWith("/white.png") ? -1 : 0xFF000000 | location.toString().hashCode() * 0x9E3779B1 >>> 8);
        } catch (IOException unreadable) {
            // Shown as missing, as an unreadable resource is in the game.
        }
        return TextureAtlas.missingImage();
    }

    private static NativeImage plain(int argb) {
        NativeImage image = new NativeImage(16, 16, false);
        image.fillRect(0, 0, 16, 16, argb);
        return image;
    }
}
