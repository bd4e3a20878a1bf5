package net.sollazo.compassminimap.client.map.color;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.block.BlockQuads;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.block.BlockTraits;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.material.MapColor;

/**
 * Resolves a {@code ChunkTile} column to its colour, either from the vanilla map colour
 * ({@link Palette#MAP}) or from the block's averaged sprite ({@link Palette#TEXTURED}),
 * optionally shaded by a {@link TerrainLight.Light}.
 *
 * <p>Layers are composited bottom up: the floor under a clear surface, the surface itself
 * ({@link #ground}), an overlay block on top ({@link #unlit}) blended by its sprite coverage,
 * and finally shadow and highlight ({@link #lit}).</p>
 *
 * <p>All returned colours are packed {@code 0xAABBGGRR}.</p>
 */
@Environment(EnvType.CLIENT)
public final class ColumnColors {

    /**
     * How blocks become colours.
     *
     * <p>{@link #MAP} uses the flat vanilla map colour of each block.</p>
     *
     * <p>{@link #TEXTURED} uses the average of the block's sprite, tinted, falling back to
     * the map colour where the sprite has no average.</p>
     */
    @Environment(EnvType.CLIENT)
    public enum Palette {
        MAP, TEXTURED
    }

    private ColumnColors() { }

    /**
     * The column's colour with no terrain lighting.
     * Fully transparent where there is nothing.
     */
    public static int unlit(ChunkTile tile, int localX, int localZ, Palette palette,
                            BlockSprites sprites, int clarity) {
        int base = ground(tile, localX, localZ, palette, sprites, clarity);
        if (base == 0) {
            return 0;
        }
        net.minecraft.world.level.block.state.BlockState over = tile.overState(localX, localZ);
        if (over == null) {
            return base;
        }
        int id = BlockTraits.colourId(BlockTraits.of(over));
        int cover = sprites.get(over).coverage();
        // Zero coverage means the sprite leaves nothing visible. Under MAP an id of 0 has no map
        // colour to draw, so the surface shows through unchanged.
        if (cover == 0 || palette == Palette.MAP && id == 0) {
            return base;
        }
        int top = blockRgb(over, id, tile.overTint(localX, localZ), palette, sprites);
        // base is already packed ABGR, so it is turned back into RGB before blending. A coverage
        // of 128 gives the overlay about half weight.
        return abgr(mix(Compat.swapRedBlue(base) & 0xFFFFFF, top, cover / 255f));
    }

    /**
     * The surface layer alone, with the floor below it blended in by {@code clarity}
     * (0 = surface only, 255 = floor only). Fully transparent where the column is unknown.
     */
    public static int ground(ChunkTile tile, int localX, int localZ, Palette palette,
                             BlockSprites sprites, int clarity) {
        if (tile == null) {
            return 0;
        }
        net.minecraft.world.level.block.state.BlockState state = tile.state(localX, localZ);
        int colourId = tile.colorId(localX, localZ);
        // A height of Integer.MIN_VALUE marks a column never sampled. A colour id of 0 marks one
        // with no map colour; both stay transparent.
        if (tile.height(localX, localZ) == Integer.MIN_VALUE || state == null || colourId == 0) {
            return 0;
        }
        int base = blockRgb(state, colourId, tile.tint(localX, localZ), palette, sprites);
        net.minecraft.world.level.block.state.BlockState floor = tile.floorState(localX, localZ);
        // With no floor or a clarity of 0 the floor's colour is never looked up.
        if (floor != null && clarity > 0) {
            int floorRgb = blockRgb(floor, tile.floorColorId(localX, localZ),
                    tile.floorTint(localX, localZ), palette, sprites);
            // For example, clarity 64 weights the floor by about 0.25 and the surface by 0.75.
            base = mix(base, floorRgb, clarity / 255f);
        }
        return abgr(base);
    }

    /**
     * The column's colour shaded by the terrain lighting.
     * Fully transparent where there is nothing. {@code light} may be {@code null}, in which
     * case this is {@link #unlit} with no clarity.
     */
    public static int lit(ChunkTile tile, TerrainLight.Light light, int localX, int localZ,
                          Palette palette, BlockSprites sprites) {
        if (light == null) {
            return unlit(tile, localX, localZ, palette, sprites, 0);
        }
        int base = unlit(tile, localX, localZ, palette, sprites, light.clarity(localX, localZ));
        // shade always returns an opaque colour, so a transparent column must return before
        // shading.
        if (base == 0) {
            return 0;
        }
        return shade(base, light.shadow(localX, localZ), light.highlight(localX, localZ));
    }

    /** A column colour (ABGR) shaded by the two directional terms; the result is opaque. */
    public static int shade(int abgr, int shadow, int highlight) {
        int rgb = Compat.swapRedBlue(abgr) & 0xFFFFFF;
        // Shadow is applied before highlight, so the highlight lightens the already darkened
        // colour. A shadow of 255 alone gives exactly 0x050A16.
        rgb = mix(rgb, TerrainLight.SHADOW_RGB, shadow / 255f); // shadow: dark blue-black
        rgb = mix(rgb, TerrainLight.LIGHT_RGB, highlight / 255f); // highlight: warm near-white
        return abgr(rgb);
    }

    /**
     * One layer's RGB: the map colour for {@link Palette#MAP} (when it has one), otherwise
     * the block's tinted sprite average, falling back to the map colour where the sprite
     * has no average.
     */
    public static int blockRgb(net.minecraft.world.level.block.state.BlockState state, int colourId, int tint,
                                Palette palette, BlockSprites sprites) {
        // The flat colour is worked out even for TEXTURED, because it is the fallback when the
        // sprite has no average.
        int flat = Compat.swapRedBlue(Compat.mapColorABGR(
                MapColor.byId(colourId), MapColor.Brightness.NORMAL)) & 0xFFFFFF;
        // Under MAP, a colour id of 0 falls through to the sprite average.
        if (palette == Palette.MAP && colourId != 0) {
            return flat;
        }
        // A tint of -1 means untinted.
        int textured = sprites.get(state).average(tint == -1
                ? 0xFFFFFF
                : BlockQuads.soften(tint & 0xFFFFFF));
        // A zero alpha in the sprite average marks a sprite with no average.
        return textured >>> 24 == 0 ? flat : textured & 0xFFFFFF;
    }

    /** A packed colour with its channels collapsed to one (Rec. 709 luma), alpha kept. */
    public static int grey(int abgr) {
        int r = abgr & 0xFF;
        int g = (abgr >> 8) & 0xFF;
        int b = (abgr >> 16) & 0xFF;
        // The weights sum to 1, so y stays within 0..255. For example, pure green 255 gives a y of
        // 182.
        int y = Math.round(0.2126f * r + 0.7152f * g + 0.0722f * b);
        return (abgr & 0xFF000000) | (y << 16) | (y << 8) | y;
    }

    /** The greyscale of an RGB colour (alpha, if any, discarded). */
    public static int greyRgb(int rgb) {
        // Alpha is forced opaque and then masked off. The three channels of a grey are equal, so
        // their order in the result does not matter.
        return grey(0xFF000000 | Compat.swapRedBlue(rgb)) & 0xFFFFFF;
    }

    /** RGB linear mix: {@code t=0} -> {@code a}, {@code t=1} -> {@code b}. */
    static int mix(int a, int b, float t) {
        // Only the low 24 bits of a and b are read, and the result carries no alpha. For example,
        // mixing 0x000000 with 0xFFFFFF at t=0.5 gives 0x808080, since 127.5 rounds up to 128.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bb;
    }

    /** RGB -> packed opaque ABGR. */
    public static int abgr(int rgb) {
        return 0xFF000000 | Compat.swapRedBlue(rgb);
    }
}
