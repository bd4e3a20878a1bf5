package net.sollazo.compassminimap.client.map.block;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.sollazo.compassminimap.client.map.color.TerrainLight;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.util.Mth;

/**
 * Places the top-view sprites of one chunk into a quad emitter, one
 * picture per column.
 */
@Environment(EnvType.CLIENT)
public final class BlockQuads
{
	private BlockQuads()
	{
	}

	/** Pulls the tint toward grey before it multiplies the tinted picture. */
	private static final float TINT_SATURATION = 0.62f;

	/** Darkens the softened tint. */
	private static final float TINT_BRIGHTNESS = 0.94f;

	/**
	 * Blends a tint's RGB toward its own luma by {@link #TINT_SATURATION}, then
	 * scales it by {@link #TINT_BRIGHTNESS}.
	 */
	public static int soften(int rgb)
	{
		// Example: 0xff0000 has grey 76.2, and softens to red 176, green 27, blue 27.
		float r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
		float grey = 0.299f * r + 0.587f * g + 0.114f * b;
		r = (grey + (r - grey) * TINT_SATURATION) * TINT_BRIGHTNESS;
		g = (grey + (g - grey) * TINT_SATURATION) * TINT_BRIGHTNESS;
		b = (grey + (b - grey) * TINT_SATURATION) * TINT_BRIGHTNESS;
		return Mth.clamp(Math.round(r), 0, 255) << 16
				| Mth.clamp(Math.round(g), 0, 255) << 8
				| Mth.clamp(Math.round(b), 0, 255);
	}

	/**
	 * Paints one chunk's surface.
	 *
	 * @param chunkX the chunk's x
	 * @param chunkZ the chunk's z
	 * @param pixelX the chunk's left edge in the cell
	 * @param pixelY the chunk's top edge in the cell
	 */
	public static void drawChunk(GuiShapes.Textured quads, ChunkTile tile,
			TerrainLight.Light sky,
			BlockSprites sprites, int chunkX, int chunkZ, float pixelX, float pixelY, float pixelsPerBlock,
			boolean grey)
	{
		// A null tile draws nothing.
		if (tile == null)
			return;

		for (int dz = 0; dz < 16; dz++)
		{
			// These are world block coordinates; the tile's accessors mask them to the chunk.
			int z = (chunkZ << 4) + dz;
			float y0 = pixelY + dz * pixelsPerBlock;
			for (int dx = 0; dx < 16; dx++)
			{
				int x = (chunkX << 4) + dx;
				column(quads, sprites, tile, x, z, pixelX + dx * pixelsPerBlock, y0, pixelsPerBlock,
						sky.clarity(x, z), grey);
			}
		}
	}

	/**
	 * One column: the floor where it is seen through the surface, the surface,
	 * then the over layer.
	 */
	private static void column(GuiShapes.Textured quads, BlockSprites sprites, ChunkTile tile, int x, int z, float x0, float y0,
			float size, int clarity, boolean grey)
	{
		BlockState state = tile.state(x, z);
		// Columns with no data, no state or colour id 0 are left unpainted.
		if (tile.height(x, z) == ChunkTile.NO_DATA || state == null || tile.colorId(x, z) == 0)
			return;

		BlockSprites.Sprite sprite = sprites.get(state);
		BlockState floor = tile.floorState(x, z);

		float alpha = 1;
		// Example: clarity 128 gives seen 0.502 and surface alpha 0.498. With a fully covering
		// sprite, transmitted = 0.502 / (1 - 0.498) = 1.
		if (floor != null && clarity > 0)
		{
			float seen = clarity / 255f;
			alpha = 1 - seen;
			float coverage = sprite.coverage() / 255f;
			/*
			 * The floor is raised by what the surface drawn over it takes away, so the
			 * composite shows it at the clarity's share.
			 */
			float transmitted = Math.min(1, seen / Math.max(0.05f, 1 - coverage * alpha));
			picture(quads, sprites.get(floor), x0, y0, size, transmitted, tile.floorTint(x, z), grey);
		}
		// Drawn after the floor so it lies on top. With no floor, or clarity 0, alpha stays 1.
		picture(quads, sprite, x0, y0, size, alpha, tile.tint(x, z), grey);
		BlockState over = tile.overState(x, z);
		if (over != null)
			picture(quads, sprites.get(over), x0, y0, size, 1, tile.overTint(x, z), grey);
	}

	/**
	 * One pair of draws: the plain layer in white, then the tinted layer in the
	 * softened tint.
	 */
	private static void picture(GuiShapes.Textured quads,
			BlockSprites.Sprite sprite, float x0, float y0, float size, float alpha, int tint, boolean grey)
	{
		int base = Math.round(alpha * 255) << 24;
		// White leaves the plain layer's own colours as they are.
		layer(quads, sprite.plain(), x0, y0, size, base | 0xffffff);
		// No tint draws the tinted layer in white. Greying applies after softening.
		int rgb = tint == ChunkTile.NO_TINT ? 0xffffff : soften(tint & 0xffffff);
		if (grey)
			rgb = ColumnColors.greyRgb(rgb);
		layer(quads, sprite.tinted(), x0, y0, size, base | rgb);
	}

	private static void layer(GuiShapes.Textured quads,
			BlockSprites.Layer layer, float x0, float y0, float size,
			int color)
	{
		// A missing layer has nothing to draw. A cell of -1 has no UVs, though its coverage still
		// counts in Sprite.
		if (layer == null || layer.cell() < 0)
			return;
		quads.quad(x0, y0, x0 + size, y0 + size,
				layer.u0(), layer.v0(), layer.u1(), layer.v1(), color);
	}

	/**
	 * Overlays each column's shadow and highlight as flat washes.
	 */
	public static void drawChunkLighting(GuiShapes shapes,
			TerrainLight.Light sky, int chunkX, int chunkZ, float pixelX, float pixelY, float pixelsPerBlock,
			boolean grey)
	{
		int shadowColour = grey ? ColumnColors.greyRgb(TerrainLight.SHADOW_RGB) : TerrainLight.SHADOW_RGB;
		int highlightColour = grey ? ColumnColors.greyRgb(TerrainLight.LIGHT_RGB) : TerrainLight.LIGHT_RGB;
		for (int dz = 0; dz < 16; dz++)
		{
			int z = (chunkZ << 4) + dz;
			float y0 = pixelY + dz * pixelsPerBlock;
			for (int dx = 0; dx < 16; dx++)
			{
				int x = (chunkX << 4) + dx;
				float x0 = pixelX + dx * pixelsPerBlock;
				int shadow = sky.shadow(x, z);
				// The shadow and highlight values become the washes' alpha; the shadow is laid
				// down first.
				if (shadow > 0)
					shapes.rect(x0, y0, x0 + pixelsPerBlock, y0 + pixelsPerBlock, shadow << 24 | shadowColour);
				int highlight = sky.highlight(x, z);
				if (highlight > 0)
					shapes.rect(x0, y0, x0 + pixelsPerBlock, y0 + pixelsPerBlock, highlight << 24 | highlightColour);
			}
		}
	}
}
