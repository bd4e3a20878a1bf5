package net.sollazo.compassminimap.client.map.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.block.topview.TopViewAtlas;
import net.sollazo.compassminimap.client.map.block.topview.TopViewRaster;
import net.sollazo.compassminimap.client.map.color.BiomeTints;
import net.sollazo.compassminimap.client.platform.Events;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.client.renderer.block.model.BakedQuad;

/**
 * Top-view sprites for everything on the map.
 */
@Environment(EnvType.CLIENT)
public final class BlockSprites
{
	/**
	 * Fixed seed for picking model variants, so a block resolves to the same
	 * sprite everywhere.
	 */
	private static final long MODEL_SEED = 42L;
	private static final Direction[] DIRECTIONS = Direction.values();
	/**
	 * The single instance shares one cache and atlas. register() queues close on DISCONNECT
	 * through mc.execute.
	 */
	private static final BlockSprites SHARED = new BlockSprites();

	/**
	 * One block, two pictures: {@link #plain} drawn as is, {@link #tinted} drawn
	 * multiplied by the biome tint.
	 */
	@Environment(EnvType.CLIENT)
	public record Sprite(Layer plain, Layer tinted, int body)
	{
		/** The combined opaque share of both layers, capped at 255. */
		public int coverage()
		{
			// Example: plain alpha 200 plus tinted alpha 100 caps at 255.
			return Math.min(255, (plain == null ? 0 : plain.average() >>> 24) + (tinted == null ? 0 : tinted.average() >>> 24));
		}

		public boolean opaque()
		{
			// Full coverage is not enough: every present layer must also have an atlas cell.
			return coverage() == 255 && (plain == null || plain.cell() >= 0) && (tinted == null || tinted.cell() >= 0);
		}

		/**
		 * Whether the tinted layer covers more than the plain one.
		 */
		public boolean mostlyTinted()
		{
			// On equal coverage the plain layer wins.
			return tinted != null && (plain == null || tinted.average() >>> 24 > plain.average() >>> 24);
		}

		/**
		 * The whole sprite as one colour: both layers' averages weighted by their
		 * coverage, the tinted one multiplied by {@code tint}.
		 */
		public int average(int tint)
		{
			int natural = plain == null ? 0 : plain.average() >>> 24;
			int over = tinted == null ? 0 : tinted.average() >>> 24;
			int coverage = natural + over;
			if (coverage == 0)
				return 0;
			int rgb = 0;
			for (int shift = 16; shift >= 0; shift -= 8)
			{
				int a = plain == null ? 0 : plain.average() >> shift & 0xff;
				// Tint multiplies per channel; example: 200 under a tint channel of 128 gives 100.
				int b = tinted == null ? 0 : (tinted.average() >> shift & 0xff) * (tint >> shift & 0xff) / 255;
				// Example: plain channel 200 at coverage 100 and tinted 80 at coverage 50 gives
				// (20000 + 4000) / 150 = 160.
				rgb |= (a * natural + b * over) / coverage << shift;
			}
			// The divisor uses the uncapped sum; only the stored alpha is capped.
			return Math.min(255, coverage) << 24 | rgb;
		}
	}

	/**
	 * @param cell    the atlas cell, or -1 where the atlas had no room
	 * @param u0      the cell's left edge in atlas space
	 * @param v0      the cell's top edge in atlas space
	 * @param u1      the cell's right edge in atlas space
	 * @param v1      the cell's bottom edge in atlas space
	 * @param average the layer's average colour
	 */
	@Environment(EnvType.CLIENT)
	public record Layer(int cell, float u0, float v0, float u1, float v1, int average)
	{
	}

	/**
	 * Keyed by reference, not equals.
	 */
	private final Map<BlockState, Sprite> cache = new IdentityHashMap<>();
	private final RandomSource random = RandomSource.create(MODEL_SEED);
	private final TopViewRaster raster = new TopViewRaster();
	private final TopViewAtlas atlas = new TopViewAtlas();
	/**
	 * Starts at -1, so the first get clears unless BiomeTints.reloads() is also -1.
	 */
	private int reloads = -1;

	private BlockSprites()
	{
	}

	public static BlockSprites shared()
	{
		return SHARED;
	}

	public static void register()
	{
		Events.DISCONNECT.add(mc -> mc.execute(SHARED::close));
	}

	public Sprite get(BlockState state)
	{
		// Sprites bake tint data, so a reload of the tint sources retires them.
		if (reloads != BiomeTints.reloads())
		{
			reloads = BiomeTints.reloads();
			cache.clear();
			atlas.clear();
		}
		Sprite sprite = cache.get(state);
		if (sprite == null)
			cache.put(state, sprite = resolve(state));
		return sprite;
	}

	/**
	 * Resolves every distinct picture a tile needs ahead of drawing.
	 */
	public void prepare(ChunkTile tile)
	{
		// Warms the cache so drawing only does lookups; a null tile is ignored.
		if (tile == null)
			return;
		for (int i = 0; i < 256; i++)
		{
			if (tile.states[i] != null)
				get(tile.states[i]);
			if (tile.floorStates[i] != null)
				get(tile.floorStates[i]);
			if (tile.overStates[i] != null)
				get(tile.overStates[i]);
		}
	}

	public int textureId(boolean grey)
	{
		return atlas.textureId(grey);
	}

	private void close()
	{
		// The cache is emptied with the atlas, so no cached sprite points at a cell of the closed
		// atlas.
		cache.clear();
		atlas.close();
	}

	private Sprite resolve(BlockState state)
	{
		raster.begin();
		BlockStateModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
		// Reseeded for every block, so the chosen variant does not depend on the order in which
		// blocks are resolved.
		random.setSeed(MODEL_SEED);
		List<BlockModelPart> parts = model.collectParts(random);
		List<BakedQuad> quads = new ArrayList<>();
		for (BlockModelPart part : parts)
		{
			for (Direction side : DIRECTIONS)
				quads.addAll(part.getQuads(side));
			// The null side adds the quads that belong to no face.
			quads.addAll(part.getQuads(null));
		}
		for (BakedQuad quad : quads)
			raster.add(quad.vertices(), quad.sprite(), quad.isTinted());
		TextureAtlasSprite particle = model.particleIcon();
		/*
		 * Nothing was drawn from the quads: blocks holding a fluid fill with the
		 * particle texture, others fill it over their boxes unless their render
		 * type is one of the two excluded here.
		 */
		if (!raster.draw())
		{
			if (!state.getFluidState().isEmpty())
				raster.fill(particle, null, true);
			else if (state.getRenderShape() != RenderShape.MODEL && state.getRenderShape() != RenderShape.INVISIBLE)
				raster.fill(particle, BlockTraits.boxes(state), true);
		}
		return new Sprite(layer(raster.plain), layer(raster.tinted), average(particle));
	}

	private Layer layer(int[] pixels)
	{
		int average = TopViewRaster.average(pixels);
		// A fully transparent layer draws nothing, so it isn't kept.
		if (average >>> 24 == 0)
			return null;
		int cell = atlas.add(pixels);
		return cell < 0
				? new Layer(-1, 0, 0, 0, 0, average)
				: new Layer(cell, TopViewAtlas.u0(cell), TopViewAtlas.v0(cell),
						TopViewAtlas.u1(cell), TopViewAtlas.v1(cell), average);
	}

	/**
	 * The sprite's alpha-weighted average colour, with its mean alpha as the
	 * coverage; 0 when the image can't be read.
	 */
	private static int average(TextureAtlasSprite sprite)
	{
		try
		{
			NativeImage pixels = sprite.contents().originalImage;
			int width = sprite.contents().width();
			int height = sprite.contents().height();
			long r = 0, g = 0, b = 0, a = 0;
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
				{
					int abgr = Compat.pixelABGR(pixels, x, y);
					int alpha = abgr >>> 24;
					// The pixel is ABGR, so red is the low byte. The sums are long because 255 *
					// 255 over a million pixels exceeds an int.
					r += (long) (abgr & 0xff) * alpha;
					g += (long) (abgr >> 8 & 0xff) * alpha;
					b += (long) (abgr >> 16 & 0xff) * alpha;
					a += alpha;
				}
			if (a == 0)
				return 0;
			// Coverage is the mean alpha over every pixel, while the colour is divided by the
			// summed alpha. Example: one opaque red pixel and one clear pixel give coverage 127
			// and red 255.
			int coverage = (int) (a / ((long) width * height));
			return coverage << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
		}
		catch (RuntimeException missing)
		{
			return 0;
		}
	}
}
