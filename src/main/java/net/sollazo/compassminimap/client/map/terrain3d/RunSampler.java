package net.sollazo.compassminimap.client.map.terrain3d;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.block.BlockQuads;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.block.BlockTraits;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.sollazo.compassminimap.client.map.color.HeightColors;
import net.sollazo.compassminimap.client.map.color.TerrainLight;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;

/**
 * Samples one tile from a {@link MapSource} into a {@link RunGrid}: the tile's 64×64 cells plus a 16-cell ring
 * around them, with zoomed tiles taking four in-cell samples per cell.
 *
 * <p>Water runs are drawn at a {@code 0.45} base opacity deepening {@code 0.06} per block, capped at {@code 0.88}.
 *
 * <p>The last-read chunk is cached so consecutive column reads into one chunk skip the lookup.
 */
@Environment(EnvType.CLIENT)
final class RunSampler {

	/** Vibrance: saturation and brightness lift applied to finished colours. */
	private static final float SATURATION = 1.35f;
	private static final float BRIGHTNESS = 1.06f;

	/** Water opacity: {@code 0.45} base, +{@code 0.06} per block deep, capped at {@code 0.88}. */
	private static final float WATER_OPACITY = 0.45f;
	private static final float WATER_OPACITY_PER_BLOCK = 0.06f;
	private static final float MAX_WATER_OPACITY = 0.88f;

	/** Colour of a water bed whose floor block is unknown. */
	private static final int DARK_BED = 0x2A3440;

	/**
	 * Fill state lives in these fields, so one sampler must not run two fills at once.
	 */
	private final RunGrid.Column[] samples = {
			new RunGrid.Column(), new RunGrid.Column(), new RunGrid.Column(), new RunGrid.Column()};
	private MapSource source;
	private ColumnColors.Palette palette;
	private MapFilter filter;
	private BlockSprites sprites;
	private RunGrid grid;
	private ChunkTile cached;
	private int cachedX;
	private int cachedZ;

	/**
	 * Fills {@code grid} for the tile at ({@code tileX}, {@code tileZ}) at zoom {@code level}.
	 */
	void fill(RunGrid grid, MapSource source, int level, int tileX, int tileZ, ColumnColors.Palette palette,
			MapFilter filter, BlockSprites sprites) {
		this.source = source;
		this.palette = palette;
		this.filter = filter;
		this.sprites = sprites;
		this.cached = null;
		// x >> 4 can never equal Integer.MIN_VALUE, so the first chunk() call always reloads, even
		// though cachedZ still holds the previous fill's value.
		this.cachedX = Integer.MIN_VALUE;
		int step = 1 << level;
		grid.step = step;
		grid.clearProps();
		this.grid = grid;

		// One sample per cell at block resolution; zoomed cells take four samples at quarter offsets.
		int sampleCount = step == 1 ? 1 : 4;
		// Quarter offsets inside the cell. Step 2 samples at 0 and 1, step 4 at 1 and 3, step 8 at
		// 2 and 6.
		int low = step / 4;
		int high = step * 3 / 4;

		// 64 cells per tile side plus a 16-cell ring on every side.
		for (int cz = -RunGrid.PAD; cz < RunGrid.CELLS + RunGrid.PAD; cz++) {
			// World block of the cell's corner. For example, tileZ 1, cz -16 and step 2 give (64 -
			// 16) * 2 = 96.
			int baseZ = (tileZ * RunGrid.CELLS + cz) * step;
			for (int cx = -RunGrid.PAD; cx < RunGrid.CELLS + RunGrid.PAD; cx++) {
				int baseX = (tileX * RunGrid.CELLS + cx) * step;
				// Props are only recorded at block resolution, for cells inside the tile.
				int propColumn = step == 1 && RunGrid.inside(cx, cz) ? RunGrid.cell(cx, cz) : -1;
				for (int r = 0; r < sampleCount; r++) {
					int x = baseX + (step == 1 ? 0 : (r & 1) == 0 ? low : high);
					int z = baseZ + (step == 1 ? 0 : r < 2 ? low : high);
					column(samples[r], x, z, propColumn);
				}
				// Merges the sampled columns into a single cell.
				grid.setUnion(RunGrid.cell(cx, cz), samples, sampleCount);
			}
		}

		// Drops per-fill references once the grid is written.
		this.cached = null;
		this.source = null;
		this.sprites = null;
		this.grid = null;
	}

	/** Samples one world column into {@code column}, adding a ground patch under trees in the height palette and a
	 *  bed block beneath water that reaches the floor. */
	private void column(RunGrid.Column column, int x, int z, int propColumn) {
		ChunkTile tile = chunk(x, z);
		int idx = ChunkTile.index(x, z);
		// Columns are unknown when the chunk is not loaded or its height was never recorded.
		if (tile == null || tile.heights[idx] == Integer.MIN_VALUE) {
			column.unknown();
			return;
		}
		if (!tile.hasRuns()) {
			// No runs recorded: only the 2D surface.
			column.start(tile.heights[idx] * 16);
			column.glow = litShare(tile.blockLight[idx]);
			column.add(tile.heights[idx] * 16, tile.surface[idx],
					topColour(tile, idx, x, z, tile.states[idx], tile.surface[idx] / 16.0f, false));
			return;
		}

		column.start(tile.runFloors[idx] == ChunkTile.VOID_FLOOR ? RunGrid.VOID : tile.runFloors[idx]);
		column.glow = litShare(tile.blockLight[idx]);
		boolean topRun = true;
		boolean treeRoot = false; // height mode: a tree run reaching the floor earns a ground patch beneath it
		boolean waterAtFloor = false; // the last added run is water
		for (int i = tile.runStart[idx]; i < tile.runStart[idx + 1]; i++) {
			BlockState state = tile.runStates[i];
			if (state == null) {
				continue;
			}
			int kind = BlockTraits.kind(state);
			// Kind 4 runs become props at block resolution only, and are never column runs. Kind 3
			// runs are drawn with a see-through body colour.
			boolean thin = kind == BlockTraits.COVER || kind == BlockTraits.PROP;
			if (filter == MapFilter.HEIGHT && (thin || isTree(state))) {
				if (!thin && tile.runBottoms[i] <= column.floor) {
					treeRoot = true;
				}
				continue; // the height palette leaves out trees and thin blocks
			}
			if (kind == BlockTraits.PROP) {
				if (propColumn >= 0) {
					// Run height rounded up to whole blocks, so 20 sixteenths become 2 blocks.
					int blocks = (tile.runTops[i] - tile.runBottoms[i] + 16 - 1) / 16;
					int colour = bodyColour(tile, i, x, z, state, false);
					if (colour >>> 24 != 0) {
						grid.addProp(propColumn, tile.runBottoms[i], blocks, colour, BlockTraits.boxes(state));
					}
				}
				continue;
			}
			int colour;
			if (kind == BlockTraits.COVER) {
				colour = bodyColour(tile, i, x, z, state, true);
				if (colour >>> 24 == 0) {
					continue;
				}
			} else {
				// The cached surface colour is used only where this run is the cached surface, or in the height palette.
				boolean shown = filter == MapFilter.HEIGHT || state == tile.states[idx] && tile.runTops[i] == tile.surface[idx];
				// Only the first solid run may take the cached surface colour, and every later run
				// uses its own block colour.
				colour = topRun && shown
						? topColour(tile, idx, x, z, state, tile.runTops[i] / 16.0f, true)
						: runColour(tile, i, x, z, state);
				topRun = false;
			}
			if (!column.add(tile.runBottoms[i], tile.runTops[i], colour)) {
				// add() returned false, so the floor is raised to this run's top and nothing below
				// it is implied.
				column.floor = tile.runTops[i]; // column is full, deeper runs are dropped
				waterAtFloor = false;
				break;
			}
			waterAtFloor = isWater(state);
		}
		if (treeRoot && tile.ground[idx] != Integer.MIN_VALUE
				&& tile.ground[idx] * 16 < column.floor) {
			// Trees were left out: put a one-block ground patch at the recorded ground height.
			int groundBottom = tile.ground[idx] * 16;
			column.floor = groundBottom;
			if (!column.add(groundBottom, groundBottom + 16,
					0xFF000000 | HeightColors.land(tile.ground[idx] + 1 - source.seaLevel()))) {
				column.floor = groundBottom + 16;
			}
			waterAtFloor = false;
		}
		// A bed is only added when the last water run's bottom sits exactly on the floor.
		if (waterAtFloor && column.count > 0 && column.bottoms[column.count - 1] == column.floor) {
			// Water reaches the floor: add an opaque bed block beneath it.
			int runTop = column.floor;
			BlockState floor = tile.floorStates[idx];
			int body;
			if (floor == null) {
				body = DARK_BED;
			} else {
				body = blockRgb(floor, tile.floorColorIds[idx] & 0xFF, tile.floorTint(x, z));
			}
			column.floor = runTop - 16;
			if (!column.add(column.floor, runTop, finish(body))) {
				// The bed did not fit, so the floor goes back to the water's bottom.
				column.floor = runTop;
			}
		}
	}

	/**
	 * Colour of a run from its sprite's dominant body colour, falling back to the block colour when the sprite has none.
	 */
	private int bodyColour(ChunkTile tile, int i, int x, int z, BlockState state, boolean carpet) {
		BlockSprites.Sprite sprite = sprites.get(state);
		int body = sprite.body();
		int colorId = tile.runColorIds[i] & 0xFF;
		int a = body >>> 24;
		int rgb;
		// A zero body alpha means the sprite has no body colour, so the block colour with its tint
		// is used at full opacity.
		if (a == 0) {
			a = 255;
			rgb = blockRgb(state, colorId, tile.runTint(i, x, z));
		} else if (palette == ColumnColors.Palette.MAP && colorId != 0) {
			rgb = blockRgb(state, colorId, -1);
		} else {
			rgb = body & 0xFFFFFF;
			int tint = tile.runTint(i, x, z);
			if (sprite.mostlyTinted() && tint != -1) {
				// Multiply the body colour by the softened biome tint.
				int soft = BlockQuads.soften(tint & 0xFFFFFF);
				// Per-channel multiply scaled back to 0..255, so 200 × 128 / 255 = 100.
				rgb = ((rgb >> 16 & 0xFF) * (soft >> 16 & 0xFF) / 255) << 16
						| ((rgb >> 8 & 0xFF) * (soft >> 8 & 0xFF) / 255) << 8
						| (rgb & 0xFF) * (soft & 0xFF) / 255;
			}
		}
		if (carpet) {
			// A see-through run stays below 255, so it never counts as opaque.
			a = Math.min(a, 254); // keep see-through runs from counting as opaque
		}
		return a << 24 | finish(rgb) & 0xFFFFFF;
	}

	/**
	 * Colours a topmost run from the cached surface: height palette, water, or {@code ColumnColors.ground}.
	 */
	private int topColour(ChunkTile tile, int idx, int x, int z, BlockState state, float surfaceHeight,
			boolean submergedAware) {
		if (filter == MapFilter.HEIGHT) {
			int depth = tile.waterDepth[idx] & 0xFF;
			return 0xFF000000 | (depth > 0 && isWater(state)
					? HeightColors.water(depth) : HeightColors.land(surfaceHeight - source.seaLevel()));
		}
		if (submergedAware && isWater(state)) {
			return water(blockRgb(state, tile.colorIds[idx] & 0xFF, tile.tint(x, z)), tile.waterDepth[idx] & 0xFF);
		}
		int depth = tile.waterDepth[idx] & 0xFF;
		// The bed's clarity from 0 to 1 is scaled to 0..255 for ColumnColors.ground.
		int bed = Math.round(TerrainLight.clarity(depth, tile.floorStates[idx] != null) * 255.0f);
		int abgr = ColumnColors.ground(tile, x, z, palette, sprites, depth > 0 ? bed : 0);
		// Zero means no ground colour was found, so the result falls back to mid grey. swapRedBlue
		// turns ABGR into ARGB.
		return abgr == 0 ? finish(0x7F7F7F) : finish(Compat.swapRedBlue(abgr) & 0xFFFFFF);
	}

	/** Block light level to a glow share in {@code 0..255}. */
	private static int litShare(int blockLight) {
		float light = Math.max(0, Math.min(15, blockLight)) / 15f;
		// The curve keeps dim light low and full light at full glow. Level 15 gives 1/1, so 255.
		// Level 7.5 gives 0.5 / 2.5 = 0.2, so 51. Level 0 gives 0.
		return Math.round(light / (4f - 3f * light) * 255f);
	}

	private int runColour(ChunkTile tile, int i, int x, int z, BlockState state) {
		if (filter == MapFilter.HEIGHT) {
			float top = tile.runTops[i] / 16.0f;
			return 0xFF000000 | (isWater(state)
					? HeightColors.water((tile.runTops[i] - tile.runBottoms[i]) / 16.0f)
					: HeightColors.land(top - source.seaLevel()));
		}
		int rgb = blockRgb(state, tile.runColorIds[i] & 0xFF, tile.runTint(i, x, z));
		return isWater(state) ? water(rgb, (tile.runTops[i] - tile.runBottoms[i]) / 16.0f)
				: finish(rgb);
	}

	/** Water ARGB with depth-dependent opacity. */
	private int water(int rgb, float depth) {
		// Depth 3 blocks gives 0.45 + 0.18 = 0.63, alpha 161. From about 7.2 blocks the cap holds,
		// giving alpha 224.
		float opacity = Math.min(MAX_WATER_OPACITY, WATER_OPACITY + WATER_OPACITY_PER_BLOCK * depth);
		return Math.round(opacity * 255f) << 24 | finish(rgb) & 0xFFFFFF;
	}

	private int blockRgb(BlockState state, int colorId, int tint) {
		return ColumnColors.blockRgb(state, colorId, tint, palette, sprites);
	}

	private int finish(int rgb) {
		return 0xFF000000 | (filter == MapFilter.MONOCHROME ? ColumnColors.greyRgb(rgb) : vivid(rgb));
	}

	/** Vibrance lift: saturation about the Rec.601 luminance, then brightness. */
	private static int vivid(int rgb) {
		float r = rgb >> 16 & 0xFF;
		float g = rgb >> 8 & 0xFF;
		float b = rgb & 0xFF;
		float luma = 0.299f * r + 0.587f * g + 0.114f * b;
		// Grey input is unaffected by the saturation step and only gains brightness, so 100
		// becomes 106. clamp trims values pushed past 0..255.
		int nr = Math.round((luma + (r - luma) * SATURATION) * BRIGHTNESS);
		int ng = Math.round((luma + (g - luma) * SATURATION) * BRIGHTNESS);
		int nb = Math.round((luma + (b - luma) * SATURATION) * BRIGHTNESS);
		return clamp(nr) << 16 | clamp(ng) << 8 | clamp(nb);
	}

	private static int clamp(int channel) {
		return Math.max(0, Math.min(255, channel));
	}

	private static boolean isWater(BlockState state) {
		return state.getFluidState().is(FluidTags.WATER);
	}

	/** Tree-like blocks, left out of the height palette. */
	private static boolean isTree(BlockState state) {
		return state.is(BlockTags.LEAVES)
				|| state.is(BlockTags.LOGS)
				|| state.is(Blocks.RED_MUSHROOM_BLOCK)
				|| state.is(Blocks.BROWN_MUSHROOM_BLOCK)
				|| state.is(Blocks.MUSHROOM_STEM)
				|| state.is(Blocks.VINE);
	}

	/** Cached chunk reader — consecutive reads usually hit the same chunk. */
	private ChunkTile chunk(int x, int z) {
		// An arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1.
		int cx = x >> 4;
		int cz = z >> 4;
		if (cx != cachedX || cz != cachedZ) {
			this.cached = source.tileAt(cx, cz);
			this.cachedX = cx;
			this.cachedZ = cz;
		}
		return cached;
	}
}
