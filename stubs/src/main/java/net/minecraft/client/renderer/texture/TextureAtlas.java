// Stand-in for Minecraft's TextureAtlas: sprites packed into one texture. The block atlas is painted procedurally, one 16x16 sprite per stand-in block.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.textures.TextureFormat;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;
import org.lwjgl.opengl.GL11;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    /** The magenta and black sprite every atlas has, for names it does not know. */
    public static final ResourceLocation MISSING = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");
    private static final int SPRITE = 16;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final NativeImage image;

    /** Packs the sprites (and the missing sprite) row by row into an atlas of power-of-two sides. */
    public TextureAtlas(ResourceLocation location, List<SpriteContents> contents) {
        this.location = location;
        List<SpriteContents> all = new ArrayList<>(contents);
        all.add(new SpriteContents(MISSING, missingImage()));
        int cell = 1;
        for (SpriteContents sprite : all) {
            cell = Math.max(cell, Math.max(sprite.width(), sprite.height()));
        }
        int columns = (int) Math.ceil(Math.sqrt(all.size()));
        int rows = (all.size() + columns - 1) / columns;
        int width = powerOfTwo(columns * cell);
        int height = powerOfTwo(rows * cell);
        this.image = new NativeImage(width, height, true);
        for (int i = 0; i < all.size(); i++) {
            SpriteContents sprite = all.get(i);
            int x = i % columns * cell;
            int y = i / columns * cell;
            sprite.originalImage.copyRect(image, 0, 0, x, y, sprite.width(), sprite.height(), false, false);
            sprites.put(sprite.name(), new TextureAtlasSprite(sprite, width, height, x, y));
        }
    }

    /** The block atlas: a sprite "block/NAME" for every block in the registry but air. */
    public static TextureAtlas blocks() {
        List<SpriteContents> contents = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block.isAir()) {
                continue;
            }
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
            contents.add(new SpriteContents(blockSprite(key), paint(block, key.hashCode())));
        }
        return new TextureAtlas(LOCATION_BLOCKS, contents);
    }

    /** The name of a block's sprite in the block atlas. */
    public static ResourceLocation blockSprite(ResourceLocation block) {
        return ResourceLocation.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath());
    }

    /** Whether a block's colour comes from the biome tint (grass, plants and leaves, water): its sprite is painted grey. */
    public static boolean tinted(Block block) {
        MapColor color = block.defaultMapColor();
        return color == MapColor.GRASS || color == MapColor.PLANT || color == MapColor.WATER;
    }

    /** The sprite of that name, or the missing sprite. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = sprites.get(name);
        return sprite != null ? sprite : sprites.get(MISSING);
    }

    @Override
    protected void createTexture() {
        int id = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(id, 0, image.getWidth(), image.getHeight());
        texture = new GlTexture(5, location.toString(), TextureFormat.RGBA8, image.getWidth(), image.getHeight(), 1, 1, id);
        TextureUtil.upload(id, image);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** A flat colour from the block's map colour (grey when tinted), each pixel a little lighter or darker. */
    private static NativeImage paint(Block block, int seed) {
        int rgb = tinted(block) ? 0xA8A8A8 : block.defaultMapColor().col;
        if (rgb == 0) {
            rgb = 0x808080;
        }
        int alpha = block.defaultMapColor() == MapColor.WATER ? 0xB4 : 0xFF;
        NativeImage image = new NativeImage(SPRITE, SPRITE, false);
        for (int y = 0; y < SPRITE; y++) {
            for (int x = 0; x < SPRITE; x++) {
                int h = x * 73856093 ^ y * 19349663 ^ seed * 83492791;
                h ^= h >>> 13;
                h *= 0x5BD1E995;
                h ^= h >>> 15;
                float shade = 0.9F + (h & 0xFF) / 255.0F * 0.2F;
                int r = Math.min(255, Math.round((rgb >> 16 & 0xFF) * shade));
                int g = Math.min(255, Math.round((rgb >> 8 & 0xFF) * shade));
                int b = Math.min(255, Math.round((rgb & 0xFF) * shade));
                image.setPixel(x, y, alpha << 24 | r << 16 | g << 8 | b);
            }
        }
        return image;
    }

    /** 16x16 of magenta and black squares of 8. */
    static NativeImage missingImage() {
        NativeImage image = new NativeImage(SPRITE, SPRITE, false);
        for (int y = 0; y < SPRITE; y++) {
            for (int x = 0; x < SPRITE; x++) {
                image.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }

    private static int powerOfTwo(int value) {
        int result = 1;
        while (result < value) {
            result <<= 1;
        }
        return result;
    }
}
