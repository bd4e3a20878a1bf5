// Stand-in world generator: a small deterministic terrain (ground, water, relief, trees, snow, biomes) for the host stand-in.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.BiomeSpecialEffects.GrassColorModifier;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Fills chunks from a seed; the overworld has hills, a sea at y 63, sand shores, trees and snowy tops, with
 * plains, forest, swamp, desert, beach, ocean and snowy slopes biomes; a flat world is plains on three layers.
 */
public final class Terrain {
    public static final int SEA_LEVEL = 63;
    /** The grass layer of a flat overworld. */
    private static final int FLAT_TOP = -61;

    /** Every biome the terrain places, with its colours (grass, foliage, water, sky). */
    public static final Registry<Biome> BIOMES = new Registry<>(Registries.BIOME);

    static {
        register(Biomes.PLAINS, 0x91BD59, 0x77AB2F, 0x3F76E4, 0x78A7FF, GrassColorModifier.NONE);
        register(Biomes.FOREST, 0x79C05A, 0x59AE30, 0x3F76E4, 0x79A6FF, GrassColorModifier.NONE);
        register(Biomes.SWAMP, 0x6A7039, 0x6A7039, 0x617B64, 0x78A7FF, GrassColorModifier.SWAMP);
        register(Biomes.DESERT, 0xBFB755, 0xAEA42A, 0x3F76E4, 0x6EB1FF, GrassColorModifier.NONE);
        register(Biomes.BEACH, 0x91BD59, 0x77AB2F, 0x3F76E4, 0x78A7FF, GrassColorModifier.NONE);
        register(Biomes.OCEAN, 0x8EB971, 0x71A74D, 0x3F76E4, 0x7BA4FF, GrassColorModifier.NONE);
        register(Biomes.SNOWY_SLOPES, 0x80B497, 0x60A17B, 0x3D57D6, 0x7FA1FF, GrassColorModifier.NONE);
        register(Biomes.NETHER_WASTES, 0xBFB755, 0xAEA42A, 0x3F76E4, 0x6EB1FF, GrassColorModifier.NONE);
    }

    private final long seed;
    private final boolean nether;
    private final boolean flat;

    public Terrain(long seed, boolean nether) {
        this(seed, nether, false);
    }

    /** A flat terrain is bedrock, two dirt and a grass layer at the bottom of the world, all plains. */
    public Terrain(long seed, boolean nether, boolean flat) {
        this.seed = seed;
        this.nether = nether;
        this.flat = flat;
    }

    private static void register(ResourceKey<Biome> key, int grass, int foliage, int water, int sky, GrassColorModifier modifier) {
        BIOMES.register(key.location(), new Biome(new BiomeSpecialEffects(grass, foliage, water, sky, modifier)));
    }

    private static Holder<Biome> holder(ResourceKey<Biome> key) {
        return BIOMES.getOrThrow(key);
    }

    /** The biome of places without terrain. */
    public static Holder<Biome> defaultBiome() {
        return holder(Biomes.PLAINS);
    }

    /** The biome of a column. */
    private Holder<Biome> biome(int x, int z) {
        if (nether) return holder(Biomes.NETHER_WASTES);
        if (flat) return holder(Biomes.PLAINS);
        return holder(biomeKey(x, z, surface(x, z)));
    }

    /**
     * Biomes here follow column height and two noise fields, unlike vanilla Minecraft, which picks
     * overworld biomes from climate parameters such as temperature, humidity and continentalness.
     */
    private ResourceKey<Biome> biomeKey(int x, int z, int top) {
        if (top > 92) return Biomes.SNOWY_SLOPES;
        if (top <= SEA_LEVEL - 3) return Biomes.OCEAN;
        if (top <= SEA_LEVEL + 1) return Biomes.BEACH;
        if (noise(x / 256.0, z / 256.0, 8) > 0.4) return Biomes.DESERT;
        double wet = noise(x / 200.0, z / 200.0, 9);
        if (wet > 0.35 && top <= SEA_LEVEL + 5) return Biomes.SWAMP;
        return wet > 0.05 ? Biomes.FOREST : Biomes.PLAINS;
    }

    /** The y of the top solid block of the column. */
    public int surface(int x, int z) {
        if (flat) return FLAT_TOP;
        double h = 66 + 16 * noise(x / 96.0, z / 96.0, 1) + 6 * noise(x / 24.0, z / 24.0, 2)
                + 30 * Math.max(0, noise(x / 160.0, z / 160.0, 3) - 0.3);
        return (int) Math.floor(h);
    }

    public void fill(ChunkAccess chunk) {
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        for (int cx = 0; cx < 4; cx++) {
            for (int cz = 0; cz < 4; cz++) {
                chunk.setNoiseBiome((baseX >> 2) + cx, (baseZ >> 2) + cz, biome(baseX + cx * 4 + 2, baseZ + cz * 4 + 2));
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = baseX + dx, z = baseZ + dz;
                if (nether) fillNether(chunk, pos, x, z);
                else if (flat) fillFlat(chunk, pos, x, z);
                else fillOverworld(chunk, pos, x, z);
            }
        }
        if (!nether && !flat) {
            for (int dx = 2; dx < 14; dx++) {
                for (int dz = 2; dz < 14; dz++) {
                    int x = baseX + dx, z = baseZ + dz;
                    int top = surface(x, z);
                    if (top <= SEA_LEVEL || top >= 88) continue;
                    ResourceKey<Biome> biome = biomeKey(x, z, top);
                    int rarity = biome == Biomes.FOREST ? 31 : biome == Biomes.SWAMP ? 61 : 97;
                    if (biome != Biomes.DESERT && hash(x, z, 7) % rarity == 0) tree(chunk, pos, x, top + 1, z);
                }
            }
        }
    }

    /**
     * Columns are solid stone below the top few layers, without the caves, ores or aquifers that
     * vanilla Minecraft generation carves and places.
     */
    private void fillOverworld(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int z) {
        int top = surface(x, z);
        int min = chunk.getMinY();
        chunk.setBlockState(pos.set(x, min, z), Blocks.BEDROCK.defaultBlockState());
        boolean desert = biomeKey(x, z, top) == Biomes.DESERT;
        boolean sandy = top <= SEA_LEVEL + 1 || desert;
        for (int y = min + 1; y <= top; y++) {
            BlockState state;
            if (y < top - 3) state = Blocks.STONE.defaultBlockState();
            else if (sandy) state = Blocks.SAND.defaultBlockState();
            else if (y < top) state = Blocks.DIRT.defaultBlockState();
            else state = top > 100 ? Blocks.STONE.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            chunk.setBlockState(pos.set(x, y, z), state);
        }
        for (int y = top + 1; y <= SEA_LEVEL; y++) chunk.setBlockState(pos.set(x, y, z), Blocks.WATER.defaultBlockState());
        if (top > 92) chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SNOW.defaultBlockState());
        else if (top > SEA_LEVEL && !desert && hash(x, z, 5) % 9 == 0) chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SHORT_GRASS.defaultBlockState());
    }

    private static void fillFlat(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int z) {
        chunk.setBlockState(pos.set(x, FLAT_TOP - 3, z), Blocks.BEDROCK.defaultBlockState());
        chunk.setBlockState(pos.set(x, FLAT_TOP - 2, z), Blocks.DIRT.defaultBlockState());
        chunk.setBlockState(pos.set(x, FLAT_TOP - 1, z), Blocks.DIRT.defaultBlockState());
        chunk.setBlockState(pos.set(x, FLAT_TOP, z), Blocks.GRASS_BLOCK.defaultBlockState());
    }

    /**
     * The Nether gets one bedrock layer at each end of the chunk's height, unlike vanilla
     * Minecraft, whose Nether floor and roof are several layers of uneven bedrock.
     */
    private void fillNether(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int z) {
        int floor = 34 + (int) (8 * noise(x / 32.0, z / 32.0, 4));
        int roof = 100 + (int) (6 * noise(x / 24.0, z / 24.0, 5));
        int max = chunk.getMaxY();
        for (int y = chunk.getMinY(); y <= max; y++) {
            BlockState state;
            if (y == chunk.getMinY() || y == max) state = Blocks.BEDROCK.defaultBlockState();
            else if (y <= floor || y >= roof) state = Blocks.NETHERRACK.defaultBlockState();
            else if (y <= 31) state = Blocks.LAVA.defaultBlockState();
            else continue;
            chunk.setBlockState(pos.set(x, y, z), state);
        }
    }

    /**
     * Every tree has the same five-log trunk and diamond of leaves, unlike the varied tree
     * features of vanilla Minecraft.
     */
    private static void tree(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy) < 4) {
                        chunk.setBlockState(pos.set(x + dx, y + 4 + dy, z + dz), Blocks.OAK_LEAVES.defaultBlockState());
                    }
                }
            }
        }
        for (int dy = 0; dy < 5; dy++) chunk.setBlockState(pos.set(x, y + dy, z), Blocks.OAK_LOG.defaultBlockState());
    }

    /** Smooth value noise in -1..1. */
    private double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fz = smooth(z - z0);
        double a = corner(x0, z0, salt), b = corner(x0 + 1, z0, salt);
        double c = corner(x0, z0 + 1, salt), d = corner(x0 + 1, z0 + 1, salt);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private double corner(int x, int z, int salt) {
        return (hash(x, z, salt) & 0xFFFF) / 32767.5 - 1;
    }

    private int hash(int x, int z, int salt) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (int) (h & 0x7FFFFFFF);
    }
}
