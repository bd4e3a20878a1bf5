// Stand-in world generator: a small deterministic terrain (ground, water, relief, trees, snow) for the host stand-in.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Fills chunks from a seed; the overworld has hills, a sea at y 63, sand shores, trees and snowy tops. */
public final class Terrain {
    public static final int SEA_LEVEL = 63;

    private final long seed;
    private final boolean nether;

    public Terrain(long seed, boolean nether) {
        this.seed = seed;
        this.nether = nether;
    }

    /** The y of the top solid block of the column. */
    public int surface(int x, int z) {
        double h = 66 + 16 * noise(x / 96.0, z / 96.0, 1) + 6 * noise(x / 24.0, z / 24.0, 2)
                + 30 * Math.max(0, noise(x / 160.0, z / 160.0, 3) - 0.3);
        return (int) Math.floor(h);
    }

    public void fill(ChunkAccess chunk) {
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = baseX + dx, z = baseZ + dz;
                if (nether) fillNether(chunk, pos, x, z);
                else fillOverworld(chunk, pos, x, z);
            }
        }
        if (!nether) {
            for (int dx = 2; dx < 14; dx++) {
                for (int dz = 2; dz < 14; dz++) {
                    int x = baseX + dx, z = baseZ + dz;
                    int top = surface(x, z);
                    if (top > SEA_LEVEL && top < 88 && hash(x, z, 7) % 97 == 0) tree(chunk, pos, x, top + 1, z);
                }
            }
        }
    }

    private void fillOverworld(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int z) {
        int top = surface(x, z);
        int min = chunk.getMinY();
        chunk.setBlockState(pos.set(x, min, z), Blocks.BEDROCK.defaultBlockState());
        boolean shore = top <= SEA_LEVEL + 1;
        for (int y = min + 1; y <= top; y++) {
            BlockState state;
            if (y < top - 3) state = Blocks.STONE.defaultBlockState();
            else if (shore) state = Blocks.SAND.defaultBlockState();
            else if (y < top) state = Blocks.DIRT.defaultBlockState();
            else state = top > 100 ? Blocks.STONE.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            chunk.setBlockState(pos.set(x, y, z), state);
        }
        for (int y = top + 1; y <= SEA_LEVEL; y++) chunk.setBlockState(pos.set(x, y, z), Blocks.WATER.defaultBlockState());
        if (top > 92) chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SNOW.defaultBlockState());
        else if (top > SEA_LEVEL && hash(x, z, 5) % 9 == 0) chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SHORT_GRASS.defaultBlockState());
    }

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
