package net.sollazo.compassminimap.client.map.color;

import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.platform.Platform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

/**
 * Biome tints as stored on a chunk tile.
 *
 * <p>A tint is either a flat colour or a reference: the carrier bits
 * {@code 0x40000000}, a 2-bit resolver kind and four 6-bit indices into the
 * tile's biome palette, one per surrounding 4x4 cell corner. {@link #shown}
 * turns a reference back into a colour by bilinearly blending the four
 * corner colours.</p>
 */
public final class BiomeTints {
    /** Largest palette a 6-bit biome index can address. */
    public static final int MAX_BIOMES = 64;

    private static final int GRASS = 0;
    private static final int FOLIAGE = 1;
    private static final int WATER = 2;
    private static final int KINDS = 3;
    // the colour used where a biome cannot be resolved
    private static final int[] DEFAULTS = {0x91BD59, 0x48B518, 0x3F76E4};

    /**
     * Cannot match a real colour, since cached colours are masked to 24 bits.
     */
    private static final int POSITIONAL = 0x80000000;
    private static final int REFERENCE = 0x40000000;
    /** The carrier bits of a reference. */
    private static final int REFERENCE_MASK = 0xFC000000;

    private BiomeTints() {
    }

    /** Bumped after a resource reload, once the loading overlay is gone. */
    private static int generation;
    private static boolean reloaded;
    private static int reloads;

    /** Registers the resource reload listener. */
    public static void register() {
        Platform.registerReloadListener("biome_tints",
                () -> {
                    // The listener only flags the reload; generation() applies it.
                    reloaded = true;
                    reloads++;
                });
    }

    /** Resource reloads seen since launch. */
    public static int reloads() {
        return reloads;
    }

    /** The current tint generation; a pending reload takes effect once no overlay is shown. */
    public static int generation() {
        // The bump waits until no overlay is shown. reloads still counts every reload as soon as
        // it arrives.
        if (reloaded && Minecraft.getInstance().getOverlay() == null) {
            reloaded = false;
            generation++;
        }
        return generation;
    }

    /** The resolver's kind, or -1 for one that cannot be referenced. */
    public static int kind(ColorResolver resolver) {
        if (resolver == BiomeColors.GRASS_COLOR_RESOLVER) return GRASS;
        if (resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER) return FOLIAGE;
        if (resolver == BiomeColors.WATER_COLOR_RESOLVER) return WATER;
        return -1;
    }

    /** A reference to a resolver kind and the palette indices of the four corner cells. */
    public static int reference(int kind, int tl, int tr, int bl, int br) {
        // Bit 30 is the carrier, bits 24-25 the kind, then 6-bit indices at 18, 12, 6 and 0. kind
        // must fit in two bits and each index must be below 64, or it spills into the next field.
        return REFERENCE | kind << 24 | (tl << 18) | (tr << 12) | (bl << 6) | br;
    }

    /** A tint in its saved form: -1 unchanged, anything else without its alpha. */
    public static int saved(int shown) {
        // -1 is kept whole, since masking would turn it into white.
        return shown == -1 ? shown : shown & 0xFFFFFF;
    }

    /**
     * The colour a saved tint shows at tile position {@code (lx, lz)}:
     * a non-reference is returned unchanged, a reference is blended from its
     * four corner cells.
     */
    public static int shown(ChunkTile tile, int saved, int lx, int lz) {
        // Non-references come back as saved, with no alpha added; blended results are opaque.
        if ((saved & REFERENCE_MASK) != REFERENCE) return saved;
        final int[] grid = grid(tile);
        final int kind = saved >>> 24 & 0x3;
        // Cell centres sit at 4I+2, so lx 6 lies on cell 1 and lx 8 halfway to cell 2.
        final double bx = (lx - 2) / 4.0;
        final double bz = (lz - 2) / 4.0;
        final int x0 = (int) Math.floor(bx);
        final int z0 = (int) Math.floor(bz);
        final double wx = bx - x0;
        final double wz = bz - z0;
        final int grid00 = cornerColour(tile, grid, kind, saved >>> 18 & 0x3F, x0, z0);
        final int grid10 = cornerColour(tile, grid, kind, saved >>> 12 & 0x3F, x0 + 1, z0);
        final int grid01 = cornerColour(tile, grid, kind, saved >>> 6 & 0x3F, x0, z0 + 1);
        final int grid11 = cornerColour(tile, grid, kind, saved & 0x3F, x0 + 1, z0 + 1);
        // When all four corners are equal the blend would give the same colour, so it is skipped.
        if (grid00 == grid10 && grid00 == grid01 && grid00 == grid11) return 0xFF000000 | grid00;
        // per channel, rounded
        int out = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            final double top = ((grid00 >> shift) & 0xFF) * (1.0 - wx) + ((grid10 >> shift) & 0xFF) * wx;
            final double bottom = ((grid01 >> shift) & 0xFF) * (1.0 - wx) + ((grid11 >> shift) & 0xFF) * wx;
            out |= (int) Math.round(top * (1.0 - wz) + bottom * wz) << shift;
        }
        return out;
    }

    /**
     * One corner cell's colour. Biomes whose grass colour depends on position
     * are resolved at the cell's centre column.
     */
    private static int cornerColour(ChunkTile tile, int[] grid, int kind, int index, int cellX, int cellZ) {
        // An index past the palette falls back to the kind's default colour.
        if (index >= tile.biomes.length) {
            return DEFAULTS[kind];
        }
        final int colour = grid[index * KINDS + kind];
        if (colour != POSITIONAL) {
            return colour;
        }
        // Corners outside the tile still get their own centre column; cellX -1 is read at x -2.
        return resolver(kind).getColor(tile.shownBiomes[index], cellX * 4 + 2, cellZ * 4 + 2) & 0xFFFFFF;
    }

    /**
     * The colour of each palette biome for each kind, cached on the tile per
     * generation; {@link #POSITIONAL} marks a colour that must be resolved
     * per position.
     */
    private static int[] grid(ChunkTile tile) {
        final int now = generation();
        // Cached per tile and per generation, so after a reload it is rebuilt on next use.
        if (tile.biomeColours != null && tile.biomeColoursGeneration == now) return tile.biomeColours;
        final Registry<Biome> registry = registry();
        final ResourceLocation[] names = tile.biomes;
        final Biome[] palette = new Biome[names.length];
        final int[] grid = new int[names.length * KINDS];
        for (int i = 0; i < names.length; i++) {
            final Biome biome = registry == null || names[i] == null ? null : biome(registry, names[i]);
            palette[i] = biome;
            for (int kind = 0; kind < KINDS; kind++) {
                int shown;
                if (biome == null) {
                    shown = DEFAULTS[kind];
                } else if (kind == GRASS && biome.getSpecialEffects().getGrassColorModifier()
                        != BiomeSpecialEffects.GrassColorModifier.NONE) {
                    shown = POSITIONAL;
                } else {
                    // Without a grass modifier these colours do not vary by position, so (0, 0)
                    // stands for every column.
                    shown = resolver(kind).getColor(biome, 0.0, 0.0) & 0xFFFFFF;
                }
                grid[i * KINDS + kind] = shown;
            }
        }
        tile.shownBiomes = palette;
        tile.biomeColours = grid;
        // without a registry the result is not cached for this generation
        tile.biomeColoursGeneration = registry == null ? now - 1 : now;
        return grid;
    }

    private static ColorResolver resolver(int kind) {
        return kind == GRASS ? BiomeColors.GRASS_COLOR_RESOLVER
                : kind == FOLIAGE ? BiomeColors.FOLIAGE_COLOR_RESOLVER : BiomeColors.WATER_COLOR_RESOLVER;
    }

    /** The client level's biome registry, or null without a level. */
    private static Registry<Biome> registry() {
        final ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.registryAccess().lookupOrThrow(Registries.BIOME);
    }

    private static Biome biome(Registry<Biome> registry, ResourceLocation key) {
        return registry.getValue(key);
    }
}
