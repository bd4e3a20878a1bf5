/*
 * Keeps a client-side map cache on disk, where each region of 32 by 32 chunks is one compressed
 * NBT file in a per-world, per-dimension folder, and layers other than the surface sit in
 * subfolders. All disk work runs on one daemon worker thread, so loads, saves and the
 * dimension-info write run in the order they were submitted, and callers get a CompletableFuture
 * or nothing back. Saving turns each ChunkTile's arrays into a compound and builds one block-state
 * palette shared by the whole region; loading reverses this, checks array lengths and skips any
 * chunk or run list that fails the checks. Writes happen only while WorldLock lets this session
 * write, and after flush the list, load and save methods return early or fail.
 */
package net.sollazo.compassminimap.client.map.cache;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.config.ModPaths;
import net.sollazo.compassminimap.client.helpers.WorldIds;
import net.sollazo.compassminimap.client.helpers.WorldLock;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.helpers.AtomicFiles;
import net.sollazo.compassminimap.helpers.CompatNbt;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and saves the map of one world, per dimension and layer. Each region
 * lives in its own compressed file; the block states of a region share one
 * palette.
 */
@Environment(EnvType.CLIENT)
public final class MapStorage {
	private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");
	/** The region format written by this version. */
	private static final int FORMAT_VERSION = 6;
	/** The version written with each chunk's run lists. */
	private static final int RUN_VERSION = 6;
	/** Prefix of the per-layer cache folders. */
	private static final String LAYER_PREFIX = "layer_v2_";
	/**
	 * Kept only in the dimension folder itself, never in a layer subfolder; it holds the sea level
	 * that readSaved reads back.
	 */
	private static final String DIMENSION_INFO = "dimension.dat";
	/**
	 * Used when no dimension info can be read, and for every dimension when the platform cannot
	 * report a sea level.
	 */
	private static final int DEFAULT_SEA_LEVEL = 63;
	/** Chunks per region side, as a shift. */
	public static final int REGION_SHIFT = 5;

	/** The file names of saved regions. */
	private static final Pattern REGION_FILE = Pattern.compile("r\\.-?\\d+\\.-?\\d+\\.dat");
	/**
	 * Matches names such as layer_v2_-3 and captures the signed layer id, here -3, which readSaved
	 * parses as the key.
	 */
	private static final Pattern LAYER_FOLDER = Pattern.compile(
			java.util.regex.Pattern.quote(LAYER_PREFIX) + "(-?\\d+)");

	/**
	 * A single thread keeps every file access in submission order, so a save queued before a load
	 * of the same region finishes first. It is a daemon thread so it cannot keep the JVM alive,
	 * and flush is what waits for queued saves.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "compassminimap-storage");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The folder of one dimension and layer; for the surface layer it is the dimension folder
	 * itself.
	 */
	private final Path directory;
	/**
	 * Checked against WorldLock on each load and save rather than once at construction.
	 */
	private final String worldId;

	private MapStorage(Path directory, String worldId) {
		this.directory = directory;
		this.worldId = worldId;
	}

	public static MapStorage forLevel(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level, int layerId) {
		return forLayer(WorldIds.current(mc), level.dimension().location().toString(), layerId);
	}

	public static MapStorage forLayer(String worldId, String dimension, int layerId) {
		Path folder = dimensionFolder(worldId, dimension);
		// Files.list is not recursive, so counting region files in the dimension folder counts
		// only surface regions and never the files in layer subfolders.
		return new MapStorage(layerId == MapCache.SURFACE
				? folder
				: folder.resolve(LAYER_PREFIX + layerId), worldId);
	}

	private static Path dimensionFolder(String worldId, String dimension) {
		// The dimension id, such as minecraft:overworld, is passed through WorldIds.sanitize
		// before it becomes a folder name.
		return ModPaths.mapCache().resolve(worldId).resolve(WorldIds.sanitize(dimension));
	}

	/**
	 * The map saved for one dimension: its sea level and how many regions
	 * each layer holds.
	 *
	 * <p>{@code regionCounts} lists the layers that hold any data -- the
	 * surface map under {@link Integer#MIN_VALUE}.
	 */
	@Environment(EnvType.CLIENT)
	public record SavedDimension(int seaLevel, Map<Integer, Integer> regionCounts) {
		/**
		 * Looks only at region counts, so a dimension that has a sea-level file but no region
		 * files is still empty.
		 */
		public boolean empty() {
			return regionCounts.isEmpty();
		}
	}

	/**
	 * Saves the current dimension's sea level, so that a cached map can be
	 * listed without the world at hand.
	 */
	public static void saveDimensionInfo(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level) {
		// When the sea level is unknown, nothing is written; readSaved also ignores the file in
		// that case.
		if (!Compat.knowsSeaLevel() || IO.isShutdown()) {
			return;
		}
		// The world id, folder and sea level are read on the calling thread, so the task captures
		// only plain values.
		String worldId = WorldIds.current(mc);
		if (!WorldLock.canWrite(worldId)) {
			return;
		}
		Path folder = dimensionFolder(worldId, level.dimension().location().toString());
		int seaLevel = level.getSeaLevel();

		IO.execute(() -> {
			net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
			tag.putInt("seaLevel", seaLevel);
			try {
				AtomicFiles.replace(folder.resolve(DIMENSION_INFO),
						temp -> Compat.writeCompressed(tag, temp));
			} catch (IOException e) {
				LOGGER.warn("Could not save the dimension info in {}", folder, e);
			}
		});
	}

	/**
	 * Lists, for each dimension, its sea level and the regions saved per layer.
	 */
	public static CompletableFuture<Map<String, SavedDimension>> listSaved(
			String worldId, Collection<String> dimensions) {
		// The queue no longer takes tasks after flush, so the future fails at once instead.
		if (IO.isShutdown()) {
			return CompletableFuture.failedFuture(new IllegalStateException("the game is closing"));
		}
		// The copy is made before the task is queued, so later changes to the caller's collection
		// do not reach the worker.
		List<String> ids = List.copyOf(dimensions);
		return CompletableFuture.supplyAsync(() -> {
			// Keeps the caller's dimension order in the result.
			Map<String, SavedDimension> result = new LinkedHashMap<>();
			for (String dimension : ids) {
				try {
					result.put(dimension, readSaved(dimensionFolder(worldId, dimension), dimension));
				} catch (RuntimeException e) {
					LOGGER.warn("Could not list the saved map of {}", dimension, e);
					result.put(dimension, new SavedDimension(fallbackSeaLevel(dimension), new TreeMap<>()));
				}
			}
			return result;
		}, IO);
	}

	private static SavedDimension readSaved(Path folder, String dimension) {
		Map<Integer, Integer> counts = new TreeMap<>();
		int seaLevel = fallbackSeaLevel(dimension);
		// A dimension never saved gets the fallback sea level and no layers.
		if (!Files.isDirectory(folder)) {
			return new SavedDimension(seaLevel, counts);
		}
		Path info = folder.resolve(DIMENSION_INFO);
		// A missing or unreadable info file keeps the fallback sea level.
		if (Compat.knowsSeaLevel() && Files.exists(info)) {
			try {
				seaLevel = CompatNbt.getInt(Compat.readCompressed(info), "seaLevel");
			} catch (Exception e) {
				LOGGER.warn("Could not read the dimension info in {}", folder, e);
			}
		}

		int surface = countRegions(folder);
		if (surface > 0) {
			counts.put(MapCache.SURFACE, surface);
		}
		// Any error here ends the scan, but counts gathered so far, including the surface count,
		// are kept.
		try (Stream<Path> children = Files.list(folder)) {
			for (Path child : (Iterable<Path>) children::iterator) {
				Matcher layer = LAYER_FOLDER.matcher(child.getFileName().toString());
				if (layer.matches() && Files.isDirectory(child)) {
					int regions = countRegions(child);
					if (regions > 0) {
						// Layers with no region files are left out, so a key exists only for a
						// layer with data.
						counts.put(Integer.parseInt(layer.group(1)), regions);
					}
				}
			}
		} catch (IOException | java.io.UncheckedIOException | NumberFormatException e) {
			LOGGER.warn("Could not list the saved map layers in {}", folder, e);
		}
		return new SavedDimension(seaLevel, counts);
	}

	/**
	 * The sea level of the vanilla dimensions, for saves without a
	 * {@value #DIMENSION_INFO} file.
	 */
	private static int fallbackSeaLevel(String dimension) {
		if (!Compat.knowsSeaLevel()) {
			return DEFAULT_SEA_LEVEL;
		}
		// These are the values the javadoc gives for the vanilla dimensions; any other dimension,
		// including the overworld, gets 63.
		return switch (dimension) {
			case "minecraft:the_nether" -> 32;
			case "minecraft:the_end" -> 0;
			default -> DEFAULT_SEA_LEVEL;
		};
	}

	/**
	 * Only names of the form r.<x>.<z>.dat count, so files set aside with a .corrupt- suffix are
	 * not counted. A listing failure counts as zero, which leaves that layer out.
	 */
	private static int countRegions(Path folder) {
		try (Stream<Path> files = Files.list(folder)) {
			return (int) files
					.filter(file -> REGION_FILE.matcher(file.getFileName().toString()).matches())
					.count();
		} catch (IOException | java.io.UncheckedIOException e) {
			LOGGER.warn("Could not list the saved map regions in {}", folder, e);
			return 0;
		}
	}

	/** The key of the region that holds the given chunk. */
	public static long regionKey(int chunkX, int chunkZ) {
		// The arithmetic shift rounds toward negative infinity, so chunk 31 is in region 0, chunk
		// 32 in region 1 and chunk -1 in region -1.
		return net.minecraft.world.level.ChunkPos.asLong(chunkX >> REGION_SHIFT, chunkZ >> REGION_SHIFT);
	}

	/**
	 * Loads one region of this map. An unreadable file is set aside when this
	 * session may write to the world's cache.
	 */
	public CompletableFuture<Long2ObjectMap<ChunkTile>> loadRegion(long regionKey) {
		// Whether renaming is allowed is decided when the call is made, not when the worker runs
		// the task.
		return loadRegion(regionKey, WorldLock.canWrite(worldId));
	}

	/**
	 * As {@link #loadRegion}, but only reads: an unreadable file is left as it
	 * is and fails the load instead of being renamed.
	 */
	public CompletableFuture<Long2ObjectMap<ChunkTile>> loadRegionReadOnly(long regionKey) {
		return loadRegion(regionKey, false);
	}

	private CompletableFuture<Long2ObjectMap<ChunkTile>> loadRegion(long regionKey, boolean mayRename) {
		if (IO.isShutdown()) {
			return CompletableFuture.failedFuture(new IllegalStateException("the game is closing"));
		}

		Path file = regionFile(regionKey);
		return CompletableFuture.supplyAsync(() -> {
			Long2ObjectMap<ChunkTile> tiles = new Long2ObjectOpenHashMap<>();
			// A region never saved loads as an empty map, not as an error.
			if (!Files.exists(file)) {
				return tiles;
			}
			try {
				readRegion(Compat.readCompressed(file), tiles);
				return tiles;
			} catch (Exception e) {
				if (!mayRename) {
					// In read-only mode the future fails and the file stays untouched.
					throw new IllegalStateException("unreadable map region " + file, e);
				}
				// Set the unreadable file aside; that region is mapped again
				// as the player explores it.
				Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
				try {
					// If the move fails, the load fails with the move error as its cause instead
					// of returning an empty region.
					Files.move(file, backup);
				} catch (IOException moveError) {
					throw new IllegalStateException("unreadable map region " + file
							+ " could not be set aside", moveError);
				}
				LOGGER.error("Unreadable map region {} was moved to {}; that area is mapped again as you explore it",
						file, backup, e);
				// A new map is returned because readRegion may already have put some chunks into
				// tiles before it failed.
				return new Long2ObjectOpenHashMap<>();
			}
		}, IO);
	}

	/**
	 * Region (-1, 2), for example, maps to r.-1.2.dat in this storage's folder.
	 */
	private Path regionFile(long regionKey) {
		return directory.resolve("r." + net.minecraft.world.level.ChunkPos.getX(regionKey)
				+ "." + net.minecraft.world.level.ChunkPos.getZ(regionKey) + ".dat");
	}

	/** Writes one region off the render thread. A failed save runs {@code onFailure} on the client thread. */
	public void save(long regionKey, List<Map.Entry<Long, ChunkTile>> tiles, Runnable onFailure) {
		if (IO.isShutdown() || !WorldLock.canWrite(worldId)) {
			// Only a session that may write to this world's cache saves.
			return;
		}
		// The list and its tiles are not copied here; the worker reads them later.
		Path file = regionFile(regionKey);
		IO.execute(() -> {
			try {
				// The file is replaced with exactly these tiles, so chunks saved before but
				// missing from the list are dropped, unlike in saveOverFile.
				write(file, tiles);
			} catch (IOException e) {
				LOGGER.error("Could not save map region {}", file, e);
				// Only an IOException from the write reaches this point; onFailure is posted to
				// the client thread through Minecraft.execute.
				net.minecraft.client.Minecraft.getInstance().execute(onFailure);
			}
		});
	}

	/**
	 * Writes one region, merged into whatever is already saved in it, so a
	 * few new tiles do not replace the saved ones. An unreadable file is left
	 * as it is.
	 */
	public void saveOverFile(long regionKey, List<Map.Entry<Long, ChunkTile>> tiles) {
		if (IO.isShutdown() || !WorldLock.canWrite(worldId)) {
			return;
		}
		Path file = regionFile(regionKey);
		IO.execute(() -> {
			// Starts from the saved contents so that the new tiles are added on top of them.
			Long2ObjectMap<ChunkTile> merged = new Long2ObjectOpenHashMap<>();
			try {
				if (Files.exists(file)) {
					readRegion(Compat.readCompressed(file), merged);
				}
			} catch (Exception e) {
				// Leaving the file alone also means these tiles are not saved at all.
				LOGGER.error("Could not read map region {} to save into it; it is left as it is", file, e);
				return;
			}
			for (Map.Entry<Long, ChunkTile> entry : tiles) {
				// A new tile replaces the saved one with the same chunk key.
				merged.put(entry.getKey().longValue(), entry.getValue());
			}
			List<Map.Entry<Long, ChunkTile>> all = new ArrayList<>(merged.size());
			for (var entry : merged.long2ObjectEntrySet()) {
				all.add(Map.entry(entry.getLongKey(), entry.getValue()));
			}
			try {
				write(file, all);
			} catch (IOException e) {
				LOGGER.error("Could not save map region {}", file, e);
			}
		});
	}

	private void write(Path file, List<Map.Entry<Long, ChunkTile>> tiles) throws IOException {
		// The whole tag is built before the file is touched, so an error in building it leaves the
		// old file in place.
		net.minecraft.nbt.CompoundTag tag = writeRegion(tiles);
		// The tag is written to the temporary path that AtomicFiles.replace passes in, not to the
		// region file directly.
		AtomicFiles.replace(file, temp -> Compat.writeCompressed(tag, temp));
	}

	/** Ends the worker, waiting up to 10 seconds for the pending saves. */
	public static void flush() {
		// Shutdown still runs the tasks already queued but rejects new ones, which is why the
		// other methods check isShutdown first.
		IO.shutdown();
		try {
			if (!IO.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS)) {
				LOGGER.warn("Map cache saves did not finish within 10 seconds");
			}
		} catch (InterruptedException e) {
			// Puts the interrupt flag back so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	private static net.minecraft.nbt.CompoundTag writeRegion(List<Map.Entry<Long, ChunkTile>> tiles) {
		// Keyed by reference, so a state gets a new palette entry only the first time that same
		// instance appears anywhere in the region.
		java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer> paletteIndex = new java.util.IdentityHashMap<>();
		net.minecraft.nbt.ListTag palette = new net.minecraft.nbt.ListTag();
		net.minecraft.nbt.CompoundTag chunks = new net.minecraft.nbt.CompoundTag();

		for (Map.Entry<Long, ChunkTile> entry : tiles) {
			ChunkTile tile = entry.getValue();
			net.minecraft.nbt.CompoundTag chunk = new net.minecraft.nbt.CompoundTag();
			chunk.putIntArray("heights", tile.heights);
			chunk.putIntArray("surface", tile.surface);
			chunk.putIntArray("ground", tile.ground);
			chunk.putByteArray("water", tile.waterDepth);
			chunk.putByteArray("colors", tile.colorIds);
			chunk.putIntArray("tints", tile.tints);
			chunk.putIntArray("states", paletteIndices(tile.states, paletteIndex, palette));
			chunk.putIntArray("floorStates", paletteIndices(tile.floorStates, paletteIndex, palette));
			chunk.putByteArray("floorColors", tile.floorColorIds);
			chunk.putIntArray("floorTints", tile.floorTints);
			chunk.putByteArray("light", tile.blockLight);
			// The over-layer is written only if some column has a state; the reader then sets
			// every over tint to NO_TINT.
			if (hasAny(tile.overStates)) {
				chunk.putIntArray("overStates", paletteIndices(tile.overStates, paletteIndex, palette));
				chunk.putIntArray("overTints", tile.overTints);
			}
			if (tile.biomes.length > 0) {
				net.minecraft.nbt.ListTag biomes = new net.minecraft.nbt.ListTag();
				for (net.minecraft.resources.ResourceLocation biome : tile.biomes) {
					// A null biome is written as the string ?.
					biomes.add(net.minecraft.nbt.StringTag.valueOf(biome == null ? "?" : biome.toString()));
				}
				chunk.put("biomes", biomes);
			}
			// Run lists are stamped with RUN_VERSION so that readRuns can reject versions it does
			// not know.
			if (tile.hasRuns()) {
				chunk.putInt("runVersion", RUN_VERSION);
				chunk.putIntArray("runStart", tile.runStart);
				chunk.putIntArray("runFloors", tile.runFloors);
				chunk.putIntArray("runTops", tile.runTops);
				chunk.putIntArray("runBottoms", tile.runBottoms);
				chunk.putIntArray("runStates", paletteIndices(tile.runStates, paletteIndex, palette));
				chunk.putByteArray("runColors", tile.runColorIds);
				chunk.putIntArray("runTints", tile.runTints);
			}
			long key = entry.getKey();
			// The chunk name has the form x,z, such as -3,7, which readRegion splits on the comma.
			chunks.put(net.minecraft.world.level.ChunkPos.getX(key) + ","
					+ net.minecraft.world.level.ChunkPos.getZ(key), chunk);
		}

		net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
		root.putInt("version", FORMAT_VERSION);
		root.put("palette", palette);
		root.put("chunks", chunks);
		return root;
	}

	private static boolean hasAny(net.minecraft.world.level.block.state.BlockState[] states) {
		for (net.minecraft.world.level.block.state.BlockState state : states) {
			if (state != null) {
				return true;
			}
		}
		return false;
	}

	/** `null` columns are stored as index -1 and read back as `null`. */
	private static int[] paletteIndices(net.minecraft.world.level.block.state.BlockState[] states,
			java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer> paletteIndex,
			net.minecraft.nbt.ListTag palette) {
		// For example, states [stone, null, dirt, stone] with an empty palette give [0, -1, 1, 0]
		// and add stone and then dirt to the palette.
		int[] indices = new int[states.length];
		for (int i = 0; i < states.length; i++) {
			net.minecraft.world.level.block.state.BlockState state = states[i];
			if (state == null) {
				indices[i] = -1;
			} else {
				Integer index = paletteIndex.get(state);
				if (index == null) {
					index = palette.size();
					paletteIndex.put(state, index);
					palette.add(net.minecraft.nbt.NbtUtils.writeBlockState(state));
				}
				indices[i] = index;
			}
		}
		return indices;
	}

	private static void readRegion(net.minecraft.nbt.CompoundTag root, Long2ObjectMap<ChunkTile> out) {
		int version = CompatNbt.getInt(root, "version");
		// Regions from older versions up to this one are accepted, and fields they lack are filled
		// in with the defaults below.
		if (version < 1 || version > FORMAT_VERSION) {
			// Regions are stamped with {@link #FORMAT_VERSION}; one this mod
			// cannot read fails the load.
			throw new IllegalStateException("unsupported map region version " + version);
		}

		net.minecraft.nbt.ListTag paletteTag = CompatNbt.getCompoundList(root, "palette");
		// The palette is decoded once per region, and its order must match the indices the writer
		// gave out.
		List<net.minecraft.world.level.block.state.BlockState> palette = new ArrayList<>(paletteTag.size());
		for (int i = 0; i < paletteTag.size(); i++) {
			palette.add(net.minecraft.nbt.NbtUtils.readBlockState(
					net.minecraft.core.registries.BuiltInRegistries.BLOCK, CompatNbt.getCompound(paletteTag, i)));
		}

		net.minecraft.nbt.CompoundTag chunks = CompatNbt.getCompound(root, "chunks");
		for (String name : CompatNbt.keys(chunks)) {
			String[] xz = name.split(",");
			net.minecraft.nbt.CompoundTag chunk = CompatNbt.getCompound(chunks, name);
			int[] heights = CompatNbt.getIntArray(chunk, "heights");
			byte[] colors = CompatNbt.getByteArray(chunk, "colors");
			int[] tints = CompatNbt.getIntArray(chunk, "tints");
			int[] states = CompatNbt.getIntArray(chunk, "states");
			// A chunk whose name is not x,z or whose four core arrays are not 256 long each is
			// skipped, and the rest of the region still loads.
			if (xz.length != 2 || heights.length != 256 || colors.length != 256
					|| tints.length != 256 || states.length != 256) {
				continue; // corrupt chunk: skipped
			}

			ChunkTile tile = new ChunkTile();
			System.arraycopy(heights, 0, tile.heights, 0, 256);
			int[] surface = CompatNbt.getIntArray(chunk, "surface");
			// Without a saved surface array it is derived from the height, for example 63 becomes
			// (63 + 1) * 16 = 1024, while NO_DATA stays NO_DATA.
			for (int i = 0; i < 256; i++) {
				tile.surface[i] = surface.length == 256 ? surface[i]
						: heights[i] == ChunkTile.NO_DATA ? ChunkTile.NO_DATA : (heights[i] + 1) * 16;
			}
			int[] ground = CompatNbt.getIntArray(chunk, "ground");
			// Without a saved ground array, the heights are copied in its place.
			System.arraycopy(ground.length == 256 ? ground : heights, 0, tile.ground, 0, 256);
			byte[] water = CompatNbt.getByteArray(chunk, "water");
			// A water array of any other length leaves the tile's own water values as they are.
			if (water.length == 256) {
				System.arraycopy(water, 0, tile.waterDepth, 0, 256);
			}
			System.arraycopy(colors, 0, tile.colorIds, 0, 256);
			System.arraycopy(tints, 0, tile.tints, 0, 256);
			int[] floorStates = CompatNbt.getIntArray(chunk, "floorStates");
			byte[] floorColors = CompatNbt.getByteArray(chunk, "floorColors");
			int[] floorTints = CompatNbt.getIntArray(chunk, "floorTints");
			// Floor data is used only if all three floor arrays are complete.
			boolean floors = floorStates.length == 256 && floorColors.length == 256 && floorTints.length == 256;
			for (int i = 0; i < 256; i++) {
				// An index of -1 or an index outside the palette becomes null.
				tile.states[i] = paletteState(palette, states[i]);
				if (floors) {
					tile.floorStates[i] = paletteState(palette, floorStates[i]);
				}
			}
			if (floors) {
				System.arraycopy(floorColors, 0, tile.floorColorIds, 0, 256);
				System.arraycopy(floorTints, 0, tile.floorTints, 0, 256);
			}
			byte[] light = CompatNbt.getByteArray(chunk, "light");
			if (light.length == 256) {
				System.arraycopy(light, 0, tile.blockLight, 0, 256);
			}
			int[] overStates = CompatNbt.getIntArray(chunk, "overStates");
			int[] overTints = CompatNbt.getIntArray(chunk, "overTints");
			// The tints are filled first, so a chunk without over-layer data reads as having no
			// tint.
			java.util.Arrays.fill(tile.overTints, ChunkTile.NO_TINT);
			if (overStates.length == 256 && overTints.length == 256) {
				for (int i = 0; i < 256; i++) {
					tile.overStates[i] = paletteState(palette, overStates[i]);
				}
				System.arraycopy(overTints, 0, tile.overTints, 0, 256);
			}
			tile.biomes = readBiomes(chunk);
			readRuns(chunk, tile, palette);
			// A name part that is not an integer throws here, which fails the whole region load.
			out.put(net.minecraft.world.level.ChunkPos.asLong(
					Integer.parseInt(xz[0]), Integer.parseInt(xz[1])), tile);
		}
	}

	private static net.minecraft.resources.ResourceLocation[] readBiomes(net.minecraft.nbt.CompoundTag chunk) {
		net.minecraft.nbt.ListTag list = CompatNbt.getStringList(chunk, "biomes");
		// An empty or missing list gives the shared NO_BIOMES array.
		if (list.isEmpty()) {
			return ChunkTile.NO_BIOMES;
		}
		net.minecraft.resources.ResourceLocation[] biomes = new net.minecraft.resources.ResourceLocation[list.size()];
		for (int i = 0; i < biomes.length; i++) {
			try {
				biomes[i] = Compat.parseId(CompatNbt.getString(list, i));
			} catch (RuntimeException e) {
				// An entry that cannot be parsed becomes null, and the other biomes are still
				// read.
				biomes[i] = null; // unknown biome
			}
		}
		return biomes;
	}

	/**
	 * Restores a chunk's run lists, stored with run versions 2 to
	 * {@value #RUN_VERSION}. Invalid lists are skipped.
	 */
	private static void readRuns(net.minecraft.nbt.CompoundTag chunk, ChunkTile tile,
			List<net.minecraft.world.level.block.state.BlockState> palette) {
		int version = CompatNbt.getInt(chunk, "runVersion");
		// A missing run version, or one outside 2 to RUN_VERSION, leaves the tile without runs.
		if (version < 2 || version > RUN_VERSION) {
			return;
		}
		int[] start = CompatNbt.getIntArray(chunk, "runStart");
		int[] floors = CompatNbt.getIntArray(chunk, "runFloors");
		// runStart holds 257 offsets, one per column plus the total at index 256; column i owns
		// runs start[i] to start[i + 1] - 1, so start[0] = 0 and start[1] = 2 give column 0 runs 0
		// and 1.
		if (start.length != 257 || floors.length != 256) {
			return;
		}
		int count = start[256];
		int[] tops = CompatNbt.getIntArray(chunk, "runTops");
		int[] bottoms = CompatNbt.getIntArray(chunk, "runBottoms");
		int[] states = CompatNbt.getIntArray(chunk, "runStates");
		byte[] colors = CompatNbt.getByteArray(chunk, "runColors");
		int[] tints = CompatNbt.getIntArray(chunk, "runTints");
		// The total must be between 1 and 4096, and every per-run array must hold exactly that
		// many entries.
		if (count <= 0 || count > 4096 || tops.length != count || bottoms.length != count
				|| states.length != count || colors.length != count || tints.length != count
				|| start[0] != 0) {
			return;
		}
		for (int i = 0; i < 256; i++) {
			// The offsets must never decrease, and no single column may exceed ChunkTile.MAX_RUNS.
			if (start[i + 1] < start[i] || start[i + 1] - start[i] > ChunkTile.MAX_RUNS) {
				return; // corrupt runs: the chunk still loads without them
			}
		}
		// Offsets and floors are copied into the tile's own arrays, while the per-run arrays below
		// are taken over directly.
		System.arraycopy(start, 0, tile.runStart, 0, 257);
		System.arraycopy(floors, 0, tile.runFloors, 0, 256);
		tile.runTops = tops;
		tile.runBottoms = bottoms;
		tile.runColorIds = colors;
		tile.runTints = tints;
		tile.runStates = new net.minecraft.world.level.block.state.BlockState[count];
		for (int i = 0; i < count; i++) {
			tile.runStates[i] = paletteState(palette, states[i]);
		}
	}

	private static net.minecraft.world.level.block.state.BlockState paletteState(List<net.minecraft.world.level.block.state.BlockState> palette, int index) {
		// An out-of-range index reads as null, the same as the -1 written for a null state.
		return index >= 0 && index < palette.size() ? palette.get(index) : null;
	}
}
