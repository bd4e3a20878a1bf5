package net.sollazo.compassminimap.client.waypoint.waystone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Recognises waystone-like blocks by their block id, mostly by path suffix,
 * so further mods with the same kinds of markers are picked up as well.
 */
public final class WaystoneDetector {
	private static final String STAGECOACH = "stagecoach";
	private static final String STAGECOACH_PART = "stagecoach_part";
	/**
	 * Search reach on every axis, so a part looks through a 7×7×7 cube (343 positions) around
	 * itself.
	 */
	private static final int PART_SEARCH = 3;

	private WaystoneDetector() {
	}

	/** Friendly name of a waystone family, or null if the block isn't one. */
	public static String name(Block block) {
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
		String path = id.getPath();

		if (path.endsWith("waystone"))
			return "Waystone";
		if (path.endsWith("sharestone"))
			return "Sharestone";
		if (path.endsWith("portstone"))
			return "Portstone";
		// Stagecoach blocks count only under the stagecoach namespace: either a path ending in
		// "_stagecoach" or the part block itself.
		if (id.getNamespace().equals(STAGECOACH)
				&& (path.endsWith("_stagecoach") || path.equals(STAGECOACH_PART)))
			return "Stagecoach";

		return null;
	}

	/**
	 * The block the waypoint belongs to for this waystone, or null if a
	 * stagecoach part has no stagecoach block near it.
	 */
	public static BlockPos anchor(Level level, BlockPos clicked, BlockState state) {
		Block block = state.getBlock();
		// A click on any stagecoach part resolves to a main stagecoach block nearby rather than to
		// the clicked piece.
		if (isStagecoachPart(block))
			return nearestStagecoach(level, clicked);

		// Two-block-tall waystones can be hit on their upper half; anchor such
		// clicks one below. Blocks without an upper `half` keep `clicked`.
		for (Property<?> property : state.getProperties()) {
			// Matched by property name and value text, so any property type called "half" works
			// without knowing its class.
			if (property.getName().equals("half") && state.getValue(property).toString().equals("upper"))
				return clicked.below();
		}

		return clicked;
	}

	private static boolean isStagecoachPart(Block block) {
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
		return id.getNamespace().equals(STAGECOACH)
				&& id.getPath().equals(STAGECOACH_PART);
	}

	/** The nearest non-part stagecoach block around the given piece, or null
	 * if there is none within reach. */
	private static BlockPos nearestStagecoach(Level level, BlockPos from) {
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;

		for (BlockPos pos : BlockPos.betweenClosed(
				from.offset(-PART_SEARCH, -PART_SEARCH, -PART_SEARCH),
				from.offset(PART_SEARCH, PART_SEARCH, PART_SEARCH))) {
			Block block = level.getBlockState(pos).getBlock();

			// Only stagecoach blocks that aren't parts qualify.
			if (!"Stagecoach".equals(name(block)) || isStagecoachPart(block))
				continue;

			double distance = pos.distSqr(from);
			// Strict less-than: on a tie the first position visited is kept.
			if (distance < bestDistance) {
				bestDistance = distance;
				// Kept as its own copy, since the iterated position may be one object reused
				// across iterations.
				best = pos.immutable();
			}
		}

		return best;
	}
}
