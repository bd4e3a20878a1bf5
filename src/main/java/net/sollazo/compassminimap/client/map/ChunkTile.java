/*
 * Caches one 16x16 chunk of map data as flat 256-entry arrays, one slot per column, addressed by
 * index(x, z); the cavity runs of all columns are packed into shared run arrays, and runStart
 * gives each column's slice. Getters mask world coordinates down to the chunk, read byte fields as
 * unsigned where needed and pass stored tints through BiomeTints.shown. Once the runs are filled,
 * trimRuns shrinks their arrays. sameAs compares two tiles field by field, comparing only the live
 * part of the run arrays.
 */
package net.sollazo.compassminimap.client.map;

import java.util.Arrays;

import net.sollazo.compassminimap.client.map.color.BiomeTints;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-chunk cache of what's on top of each column, plus the cavity runs
 * below it.
 */
@Environment(EnvType.CLIENT)
public final class ChunkTile
{
	/**
	 * Height stored for a column without data; the column drawing in BlockQuads skips any column
	 * whose height equals it.
	 */
	public static final int NO_DATA = Integer.MIN_VALUE;
	/**
	 * Sentinel for "no tint".
	 */
	public static final int NO_TINT = -1;

	public static final int SURFACE_STEPS = 16;

	/**
	 * Each per-column array has 256 entries in index(x, z) order.
	 */
	public final int[] heights = new int[256];
	public final int[] surface = new int[256];
	public final int[] ground = new int[256];
	/**
	 * Read back as an unsigned byte.
	 */
	public final byte[] waterDepth = new byte[256];
	/**
	 * Read back through colorId as 0..255; the column drawing skips columns whose id is 0.
	 */
	public final byte[] colorIds = new byte[256];
	public final int[] tints = new int[256];
	public final BlockState[] states = new BlockState[256];

	/**
	 * The block seen through the surface; null where there is none.
	 */
	public final BlockState[] floorStates = new BlockState[256];
	public final byte[] floorColorIds = new byte[256];
	public final int[] floorTints = new int[256];
	public final byte[] blockLight = new byte[256];

	/**
	 * The layer drawn over the column; null where empty.
	 */
	public final BlockState[] overStates = new BlockState[256];
	public final int[] overTints = new int[256];

	/**
	 * The run arrays start with room for MAX_RUNS runs per column, which is 16 * 256 = 4096
	 * entries.
	 */
	public static final int MAX_RUNS = 16;
	/**
	 * Runs flattened across columns. A column's runs live at
	 * {@code [runStart[idx], runStart[idx+1])}; {@code runStart[256]} is the
	 * total count.
	 */
	public final int[] runStart = new int[256 + 1];
	/**
	 * Not final, because trimRuns replaces these arrays with shorter copies.
	 */
	public int[] runTops = new int[MAX_RUNS * 256];
	public int[] runBottoms = new int[MAX_RUNS * 256];
	public BlockState[] runStates = new BlockState[MAX_RUNS * 256];
	public byte[] runColorIds = new byte[MAX_RUNS * 256];
	public int[] runTints = new int[MAX_RUNS * 256];
	public final int[] runFloors = new int[256];
	public static final int VOID_FLOOR = Integer.MIN_VALUE + 1;

	/**
	 * Defaults to a shared empty array rather than null.
	 */
	public ResourceLocation[] biomes = NO_BIOMES;
	public static final ResourceLocation[] NO_BIOMES = new ResourceLocation[0];
	public Biome[] shownBiomes;
	public int[] biomeColours;

	/**
	 * The generation the {@link #biomeColours} were computed under.
	 */
	public int biomeColoursGeneration;

	int version;

	/**
	 * Masking makes negative world coordinates work: for x = -1 and z = 2, the index is 2 << 4 |
	 * 15 = 47.
	 */
	public static int index(int x, int z)
	{
		return (z & 15) << 4 | (x & 15);
	}

	public boolean hasRuns()
	{
		return runStart[256] > 0;
	}

	/**
	 * Shrinks the run arrays to the live prefix.
	 */
	public void trimRuns()
	{
		// The early return skips the copies when the arrays already match the live count, so
		// calling it again costs nothing.
		int count = runStart[256];
		if (runTops.length == count)
			return;
		runTops = Arrays.copyOf(runTops, count);
		runBottoms = Arrays.copyOf(runBottoms, count);
		runStates = Arrays.copyOf(runStates, count);
		runColorIds = Arrays.copyOf(runColorIds, count);
		runTints = Arrays.copyOf(runTints, count);
	}

	public int height(int x, int z)
	{
		return heights[index(x, z)];
	}

	public int surface(int x, int z)
	{
		return surface[index(x, z)];
	}

	public int ground(int x, int z)
	{
		return ground[index(x, z)];
	}

	public int waterDepth(int x, int z)
	{
		// Masking reads the byte as unsigned, so a stored -56 reads as 200.
		return waterDepth[index(x, z)] & 0xff;
	}

	public int colorId(int x, int z)
	{
		return colorIds[index(x, z)] & 0xff;
	}

	public int tint(int x, int z)
	{
		return BiomeTints.shown(this, tints[index(x, z)], x, z);
	}

	public BlockState state(int x, int z)
	{
		return states[index(x, z)];
	}

	public BlockState floorState(int x, int z)
	{
		return floorStates[index(x, z)];
	}

	public int floorColorId(int x, int z)
	{
		return floorColorIds[index(x, z)] & 0xff;
	}

	public BlockState overState(int x, int z)
	{
		return overStates[index(x, z)];
	}

	public int overTint(int x, int z)
	{
		return BiomeTints.shown(this, overTints[index(x, z)], x, z);
	}

	public int floorTint(int x, int z)
	{
		return BiomeTints.shown(this, floorTints[index(x, z)], x, z);
	}

	/**
	 * r is an absolute index into the run arrays, one of the entries from runStart[idx] to
	 * runStart[idx+1]; x and z are used only for the tint lookup.
	 */
	public int runTint(int r, int x, int z)
	{
		return BiomeTints.shown(this, runTints[r], x, z);
	}

	public int blockLight(int x, int z)
	{
		// Unlike the other byte getters, this returns the signed byte.
		return blockLight[index(x, z)];
	}

	/**
	 * Whether a refresh left every stored value unchanged.
	 */
	boolean sameAs(ChunkTile that)
	{
		// With no previous tile, the refresh always counts as a change.
		if (that == null)
			return false;
		return Arrays.equals(heights, that.heights)
				&& Arrays.equals(surface, that.surface)
				&& Arrays.equals(ground, that.ground)
				&& Arrays.equals(waterDepth, that.waterDepth)
				&& Arrays.equals(colorIds, that.colorIds)
				&& Arrays.equals(tints, that.tints)
				&& Arrays.equals(states, that.states)
				&& Arrays.equals(floorStates, that.floorStates)
				&& Arrays.equals(floorColorIds, that.floorColorIds)
				&& Arrays.equals(floorTints, that.floorTints)
				&& Arrays.equals(blockLight, that.blockLight)
				&& Arrays.equals(overStates, that.overStates)
				&& Arrays.equals(overTints, that.overTints)
				&& Arrays.equals(biomes, that.biomes)
				&& sameRuns(that);
	}

	private boolean sameRuns(ChunkTile that)
	{
		// Comparing runStart first keeps the ranged compares safe: both tiles then have the same
		// total, and each run array holds at least that many entries whether trimmed or not.
		int total = runStart[256];
		return Arrays.equals(runStart, that.runStart)
				&& Arrays.equals(runFloors, that.runFloors)
				&& Arrays.equals(runTops, 0, total, that.runTops, 0, total)
				&& Arrays.equals(runBottoms, 0, total, that.runBottoms, 0, total)
				&& Arrays.equals(runStates, 0, total, that.runStates, 0, total)
				&& Arrays.equals(runColorIds, 0, total, that.runColorIds, 0, total)
				&& Arrays.equals(runTints, 0, total, that.runTints, 0, total);
	}
}
