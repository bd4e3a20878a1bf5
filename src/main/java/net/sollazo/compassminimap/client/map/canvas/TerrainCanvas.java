/*
 * Keeps a player-centred terrain map in GPU memory: a base texture and a matching glow texture at
 * one texel per step blocks, plus an optional offscreen detail target drawn with block sprites at
 * density pixels per block. Each frame, update() rebuilds whichever layer no longer fits the
 * requested view. It then marks slots stale from biome-tint generation changes and cache change
 * regions, re-lays the wrapping slot windows around the centre, and fills stale slots through
 * drawWaiting within the time budget. draw() samples the layers with the wrapped coordinates of
 * Mapping. Callers run update before draw, and close releases every texture.
 */
package net.sollazo.compassminimap.client.map.canvas;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.gl.OffscreenTarget;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.client.map.block.BlockQuads;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.color.Atmosphere;
import net.sollazo.compassminimap.client.map.color.BiomeTints;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.sollazo.compassminimap.client.map.color.HeightColors;
import net.sollazo.compassminimap.client.map.color.TerrainLight;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;

/**
 * One terrain view that follows the player: a dynamic texture of per-column colours for
 * the whole area shown, plus a full-block detail layer on top once the blocks are large
 * enough to see.
 *
 * <p>Work is spread over frames within a time budget: base slots in view are filled first,
 * then detail slots, then base slots in the margin.</p>
 */
@Environment(EnvType.CLIENT)
public final class TerrainCanvas implements AutoCloseable {

	private static final int MIN_SIZE = 64;
	private static final int MAX_BASE_SIZE = 4096;
	/**
	 * Slot edge in texels when step is 1, so one slot holds one chunk; with a coarser step a slot
	 * is COARSE_SLOT texels and covers COARSE_SLOT * step blocks, and COARSE_PAD texels are
	 * sampled around it only to feed the shading grid.
	 */
	private static final int CHUNK_SLOT = 16;
	private static final int COARSE_SLOT = 32;
	private static final int COARSE_PAD = 8;

	/** How far a changed chunk reaches onto its neighbours. */
	private static final int CHUNK_LIGHT_REACH = 16;

	/**
	 * Callback that draws the map's outline with a textured builder, a colour and a mapping; draw
	 * calls it once per layer and twice for the night overlay.
	 */
	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Shape {
		void draw(GuiShapes.Textured shapes, int rgb, Mapping mapping);
	}

	/**
	 * Spans are the world blocks covered by one repeat of a texture, and the textures use
	 * GL_REPEAT wrapping. For example, with spanX 256 and x -10, floor(-10/256) is -1, so u is
	 * (-10 + 256) / 256, about 0.961, the same texel as x 246.
	 */
	@Environment(EnvType.CLIENT)
	public record Mapping(double spanX, double spanZ) {
		/** World position to [0,1], wrapped, so a slot at any grid position samples its own texels. */
		public float u(double x) {
			return (float) ((x - Math.floor(x / spanX) * spanX) / spanX);
		}

		public float v(double z) {
			return (float) ((z - Math.floor(z / spanZ) * spanZ) / spanZ);
		}

		/**
		 * Texture units per world block, e.g. 1/256 when spanX is 256.
		 */
		public float uPerBlock() {
			return (float) (1.0 / spanX);
		}

		public float vPerBlock() {
			return (float) (1.0 / spanZ);
		}
	}

	private final String name;
	private final long budgetNanos;
	private final int maxDetailSize;
	private final BlockSprites sprites = BlockSprites.shared();
	private final TerrainLight.Grid grid = new TerrainLight.Grid();

	private int sizeX, sizeZ;
	/**
	 * World blocks per base texel; slot sizes, sampling offsets and light reach all scale with it.
	 */
	private int step = 1;
	private boolean textured;
	private MapFilter filter = MapFilter.NORMAL;

	private DynamicTexture base;
	private ResourceLocation baseId;
	private DynamicTexture glow;
	private ResourceLocation glowId;
	private CanvasSlots baseSlots;

	private OffscreenTarget detail;
	private int detailX, detailZ;
	/**
	 * Detail pixels per block; 0 whenever no detail target exists.
	 */
	private int density;
	/**
	 * Null until update picks a filter for the current detail target, which forces that choice on
	 * the first update after a rebuild.
	 */
	private Boolean crisp;
	private CanvasSlots detailSlots;

	/**
	 * Starts at -1 so the first update always asks the cache for changes.
	 */
	private int processedVersion = -1;
	private int tintGeneration;
	private boolean pendingWork;
	/**
	 * Running estimate of nanoseconds per detail slot, used to decide how many detail slots fit in
	 * the remaining budget.
	 */
	private double nanosPerDetail = 150_000.0;

	/**
	 * Reused list of waiting slot keys packed as ChunkPos longs; drawDetail reads its first
	 * entries, so it must be filled by detailSlots.waiting just before.
	 */
	private final LongArrayList waiting = new LongArrayList();
	/**
	 * Slot indices that layOut reassigned, consumed right after by clearBase or clearDetail.
	 */
	private final IntArrayList cleared = new IntArrayList();
	/**
	 * Scratch for one coarse slot (32 x 32 texels), reused by every fillCoarse call.
	 */
	private final int[] coarseColours = new int[COARSE_SLOT * COARSE_SLOT];
	private final int[] coarseGlows = new int[COARSE_SLOT * COARSE_SLOT];
	private final byte[] coarseShadows = new byte[COARSE_SLOT * COARSE_SLOT];
	private final byte[] coarseHighlights = new byte[COARSE_SLOT * COARSE_SLOT];
	private final byte[] coarseClarities = new byte[COARSE_SLOT * COARSE_SLOT];

	/**
	 * The name is prefixed and used to register both base textures; budgetNanos bounds slot
	 * filling per update, and maxDetailSize caps the detail target edge in pixels.
	 */
	public TerrainCanvas(String name, long budgetNanos, int maxDetailSize) {
		this.name = "compassminimap/" + name;
		this.budgetNanos = budgetNanos;
		this.maxDetailSize = maxDetailSize;
	}

	public boolean ready() {
		return base != null;
	}

	public int step() {
		return step;
	}

	/**
	 * 1 for the plain map, 2 for the textured palette without a detail target, otherwise the
	 * detail density.
	 */
	public int shownDensity() {
		return detail != null ? density : (textured ? 2 : 1);
	}

	public boolean pending() {
		return pendingWork;
	}

	public Mapping baseMapping() {
		return new Mapping((double) sizeX * step, (double) sizeZ * step);
	}

	/** Block bounds {minX, minZ, maxX, maxZ} the canvas covers this frame. */
	public int[] area() {
		// Slot bounds are scaled to blocks; the max values use maxX + 1, so they lie one past the
		// last block covered.
		int size = baseSlots.slotBlocks;
		return new int[] {baseSlots.minX * size, baseSlots.minZ * size, (baseSlots.maxX + 1) * size, (baseSlots.maxZ + 1) * size};
	}

	/** True if the cached canvas can serve this shape with nothing to rebuild. */
	public boolean matches(double halfW, double halfH, double margin, int step, int pixelsPerBlock) {
		// Uses the same size, step and palette tests as update, but not the filter or the detail
		// layer.
		return base != null && step == this.step && (pixelsPerBlock > 1) == textured
			&& baseSize(halfW, margin, step) == sizeX && baseSize(halfH, margin, step) == sizeZ;
	}

	/**
	 * The 4 * slot term leaves two spare slots per side. Example: half 100, margin 50, step 1
	 * gives want = pow2(300 + 64) = 512 and floor = pow2(200 + 64) = 512, so 512. The 4096 cap
	 * trims only the margin, since floor can exceed it.
	 */
	private static int baseSize(double half, double margin, int step) {
		int slot = step == 1 ? CHUNK_SLOT : COARSE_SLOT;
		int want = Mth.smallestEncompassingPowerOfTwo(Mth.ceil(2 * (half + margin) / step) + 4 * slot);
		int floor = Mth.smallestEncompassingPowerOfTwo(Mth.ceil(2 * half / step) + 4 * slot);
		return Math.max(MIN_SIZE, Math.max(floor, Math.min(want, MAX_BASE_SIZE)));
	}

	/**
	 * Size in blocks; e.g. half 100 gives pow2(200 + 64) = 512.
	 */
	private static int detailSize(double half) {
		return Math.max(MIN_SIZE, Mth.smallestEncompassingPowerOfTwo(Mth.ceil(2 * half) + 4 * CHUNK_SLOT));
	}

	public void update(GuiGraphics graphics, MapCache cache, double cx, double cz, double halfW, double halfH,
		double margin, int step, int pixelsPerBlock, boolean shaderSafe, double screenPixelsPerBlock, MapFilter filter) {
		int wantedX = baseSize(halfW, margin, step);
		int wantedZ = baseSize(halfH, margin, step);
		boolean wantedTextured = pixelsPerBlock > 1;
		// Any change of size, step, palette or filter rebuilds the base, and the detail target is
		// closed so it is rebuilt below against the new base.
		if (base == null || wantedX != sizeX || wantedZ != sizeZ || step != this.step
			|| wantedTextured != textured || filter != this.filter) {
			this.filter = filter;
			// The detail layer is redrawn from scratch along with the base.
			closeDetail();
			rebuildBase(graphics, wantedX, wantedZ, step, wantedTextured);
		}

		int wantedDetailX = detailSize(halfW);
		int wantedDetailZ = detailSize(halfH);
		// Largest power-of-two density that keeps the larger detail edge within maxDetailSize;
		// e.g. 4096 / 512 gives 8.
		int fit = Integer.highestOneBit(Math.max(1, maxDetailSize / Math.max(wantedDetailX, wantedDetailZ)));
		// No detail for a coarse step, shaderSafe, one pixel per block or the height filter.
		// Otherwise use pixelsPerBlock if it fits, else half of it when that is at least 2 and
		// fits, else 1. With fit 8: 6 stays 6, 12 becomes 6, and 3 with fit 2 becomes 1.
		int wantDensity = step != 1 || shaderSafe || pixelsPerBlock <= 1 || filter == MapFilter.HEIGHT ? 1
			: (pixelsPerBlock <= fit ? pixelsPerBlock
				: (pixelsPerBlock >= 4 && pixelsPerBlock / 2 <= fit ? pixelsPerBlock / 2 : 1));
		if (wantDensity < 2) {
			closeDetail();
		} else if (detail == null || wantedDetailX != detailX || wantedDetailZ != detailZ || wantDensity != this.density) {
			rebuildDetail(graphics, wantedDetailX, wantedDetailZ, wantDensity);
		}

		// Nearest sampling is chosen once each block takes at least density screen pixels;
		// rebuildDetail has just reset crisp, so a new target always gets a filter here.
		boolean wantCrisp = screenPixelsPerBlock > 0 && screenPixelsPerBlock >= density;
		if (detail != null && (crisp == null || crisp != wantCrisp)) {
			crisp = wantCrisp;
			if (!wantCrisp) {
				// Mip levels are generated before switching to the mipmapped minification filter
				// so it has data to sample.
				detail.generateMipmaps();
			}
			filter(detail.colorTextureId(), wantCrisp ? GL11C.GL_NEAREST : GL11C.GL_LINEAR_MIPMAP_LINEAR,
				wantCrisp ? GL11C.GL_NEAREST : GL11C.GL_LINEAR);
		}

		// A new tint generation can change any colour, so every slot in both layers is redrawn.
		if (tintGeneration != BiomeTints.generation()) {
			tintGeneration = BiomeTints.generation();
			baseSlots.markAll();
			if (detailSlots != null) {
				detailSlots.markAll();
			}
			pendingWork = true;
		}

		// Base texels this many blocks beyond a changed chunk are redrawn too: 16 at step 1, 9 *
		// step when coarse.
		final int baseReach = step == 1 ? CHUNK_LIGHT_REACH : 9 * step;
		if (processedVersion != cache.version()) {
			boolean known = cache.changesSince(processedVersion, (mnX, mnZ, mxX, mxZ) -> {
				// Chunk bounds become inclusive block bounds; e.g. chunks 2..3 give blocks 32..63.
				int minX = mnX << 4, minZ = mnZ << 4, maxX = (mxX << 4) + 15, maxZ = (mxZ << 4) + 15;
				baseSlots.markBlocks(minX - baseReach, minZ - baseReach, maxX + baseReach, maxZ + baseReach);
				if (detailSlots != null) {
					detailSlots.markBlocks(minX - CHUNK_LIGHT_REACH, minZ - CHUNK_LIGHT_REACH,
						maxX + CHUNK_LIGHT_REACH, maxZ + CHUNK_LIGHT_REACH);
				}
			});
			// When the cache cannot list the changes since processedVersion, every slot is marked
			// instead.
			if (!known) {
				baseSlots.markAll();
				if (detailSlots != null) {
					detailSlots.markAll();
				}
			}
			processedVersion = cache.version();
			pendingWork = true;
		}

		// Keep the laid-out window inside the texture, with two slots to spare on each side.
		double reachX = Math.min(halfW + margin, sizeX * step / 2.0 - 2 * baseSlots.slotBlocks);
		double reachZ = Math.min(halfH + margin, sizeZ * step / 2.0 - 2 * baseSlots.slotBlocks);
		if (!baseSlots.sameWindow(cx - reachX, cz - reachZ, cx + reachX, cz + reachZ)) {
			cleared.clear();
			baseSlots.layOut(cx - reachX, cz - reachZ, cx + reachX, cz + reachZ, cleared, cx, cz, halfW, halfH);
			clearBase();
			pendingWork = true;
		}
		// The detail window spans only the visible half extents, with no margin.
		if (detailSlots != null && !detailSlots.sameWindow(cx - halfW, cz - halfH, cx + halfW, cz + halfH)) {
			cleared.clear();
			detailSlots.layOut(cx - halfW, cz - halfH, cx + halfW, cz + halfH, cleared, cx, cz, halfW, halfH);
			clearDetail(graphics);
			pendingWork = true;
		}

		if (pendingWork) {
			drawWaiting(graphics, cache, cx, cz, halfW, halfH);
		}
	}

	/**
	 * The base layer is drawn first, then the detail layer, whose mapping spans detailX blocks.
	 * When the sky is visible and its night colour has non-zero alpha, the glow texture is drawn
	 * twice: once with the night colour, then through addWhereTransparent with the glow colour.
	 */
	public void draw(GuiGraphics graphics, float partialTick, Shape shape, boolean detail) {
		if (base == null) {
			return;
		}
		Atmosphere sky = Atmosphere.now(partialTick);
		// -1 is 0xFFFFFFFF, used as the tint when the sky is not visible.
		int tint = sky.visible() ? sky.tint() : -1;
		Mapping mapping = baseMapping();
		drawLayer(graphics, shape, CompatGl.textureId(base), mapping, tint);
		if (detail && this.detail != null) {
			drawLayer(graphics, shape, this.detail.colorTextureId(), new Mapping(detailX, detailZ), tint);
		}
		if (sky.visible() && sky.night() >>> 24 > 0) {
			int glowTexture = CompatGl.textureId(glow);
			shape.draw(GuiShapes.beginTextured(graphics, glowTexture), sky.night(), mapping);
			shape.draw(GuiShapes.beginTextured(graphics, glowTexture).addWhereTransparent(), sky.glow(), mapping);
		}
	}

	private static void drawLayer(GuiGraphics graphics, Shape shape, int texture, Mapping mapping, int tint) {
		shape.draw(GuiShapes.beginTextured(graphics, texture), tint, mapping);
	}

	/** Blanks the newly laid-out slots in both base textures. */
	private void clearBase() {
		if (cleared.isEmpty()) {
			return;
		}
		// Texels per slot edge; slot index i sits at column i % slotsX and row i / slotsX, e.g.
		// index 70 with 32 slots across and 16 texels gives (96, 32).
		int slot = baseSlots.slotBlocks / step;
		NativeImage image = base.getPixels();
		NativeImage glowImage = glow.getPixels();
		for (int i = 0; i < cleared.size(); i++) {
			int index = cleared.getInt(i);
			int tx = index % baseSlots.slotsX * slot;
			int tz = index / baseSlots.slotsX * slot;
			image.fillRect(tx, tz, slot, slot, 0);
			glowImage.fillRect(tx, tz, slot, slot, 0);
			CompatGl.bindTexture(CompatGl.textureId(base));
			Compat.uploadRegion(image, tx, tz, slot, slot);
			CompatGl.bindTexture(CompatGl.textureId(glow));
			Compat.uploadRegion(glowImage, tx, tz, slot, slot);
		}
		filter(CompatGl.textureId(glow), GL11C.GL_LINEAR, GL11C.GL_LINEAR);
	}

	private void clearDetail(GuiGraphics graphics) {
		if (cleared.isEmpty()) {
			return;
		}
		// Queued GUI drawing is flushed before the offscreen target is bound for writing, and the
		// main target is bound again afterwards.
		CompatGui.flush(graphics);
		detail.bindWrite();
		int pixels = CHUNK_SLOT * density;
		for (int i = 0; i < cleared.size(); i++) {
			int index = cleared.getInt(i);
			detail.clearRect(index % detailSlots.slotsX * pixels, index / detailSlots.slotsX * pixels, pixels, pixels);
		}
		CompatGl.bindMainTarget();
	}

	/**
	 * Three phases run in priority order: base slots in view, then detail slots, then base slots
	 * in the margin. Each phase still does at least one piece of work while nothing has been
	 * drawn, so progress never stalls when the budget is already spent.
	 */
	private void drawWaiting(GuiGraphics graphics, MapCache cache, double cx, double cz, double halfW, double halfH) {
		long start = System.nanoTime();
		long deadline = start + budgetNanos;
		boolean drewAny = false;

		baseSlots.waiting(waiting);
		LongArrayList now = new LongArrayList();
		LongArrayList later = new LongArrayList();
		for (int i = 0; i < waiting.size(); i++) {
			long slot = waiting.getLong(i);
			(baseSlots.inView(slot, cx, cz, halfW, halfH) ? now : later).add(slot);
		}

		boolean baseDrawn = false;
		for (int i = 0; i < now.size() && (!drewAny || System.nanoTime() < deadline); i++) {
			drawBaseSlot(cache, now.getLong(i));
			drewAny = true;
			baseDrawn = true;
		}

		if (detailSlots != null && (System.nanoTime() < deadline || !drewAny)) {
			detailSlots.waiting(waiting);
			// Remaining time divided by the per-slot estimate; negative past the deadline, so
			// affordable falls back to 1 only if nothing was drawn yet.
			int fit = (int) ((deadline - System.nanoTime()) / nanosPerDetail);
			int affordable = Math.max(drewAny ? 0 : 1, fit);
			int count = Math.min(waiting.size(), affordable);
			if (count > 0) {
				long t = System.nanoTime();
				drawDetail(graphics, cache, count);
				// Moving average weighted 0.2 toward the new batch: 150000 with 5 slots taking 1
				// ms (200000 each) becomes 160000.
				nanosPerDetail = nanosPerDetail * 0.8 + (System.nanoTime() - t) / (double) count * 0.2;
				drewAny = true;
			}
		}

		for (int i = 0; i < later.size() && (!drewAny || System.nanoTime() < deadline); i++) {
			drawBaseSlot(cache, later.getLong(i));
			drewAny = true;
			baseDrawn = true;
		}

		if (baseDrawn) {
			filter(CompatGl.textureId(glow), GL11C.GL_LINEAR, GL11C.GL_LINEAR);
		}
		// Stays true while any slot in either layer is still dirty, so the next update resumes the
		// work.
		pendingWork = baseSlots.anyWaiting() || (detailSlots != null && detailSlots.anyWaiting());
	}

	private void drawBaseSlot(MapCache cache, long slot) {
		int sx = ChunkPos.getX(slot);
		int sz = ChunkPos.getZ(slot);
		int slotSize = baseSlots.slotBlocks / step;
		// Slot coordinates wrap into the texture; e.g. slotsX 32, sx -1 becomes column 31, ox 496
		// at 16 texels per slot.
		int ox = Math.floorMod(sx, baseSlots.slotsX) * slotSize;
		int oz = Math.floorMod(sz, baseSlots.slotsZ) * slotSize;
		NativeImage image = base.getPixels();
		NativeImage glowImage = glow.getPixels();
		if (step == 1) {
			fillChunk(cache, sx, sz, ox, oz, image, glowImage);
		} else {
			fillCoarse(cache, sx, sz, ox, oz, image, glowImage);
		}
		CompatGl.bindTexture(CompatGl.textureId(base));
		Compat.uploadRegion(image, ox, oz, slotSize, slotSize);
		CompatGl.bindTexture(CompatGl.textureId(glow));
		Compat.uploadRegion(glowImage, ox, oz, slotSize, slotSize);
		// Cleared only after both regions are uploaded.
		baseSlots.dirty[baseSlots.index(sx, sz)] = false;
	}

	private ColumnColors.Palette palette() {
		return textured ? ColumnColors.Palette.TEXTURED : ColumnColors.Palette.MAP;
	}

	private void fillChunk(MapCache cache, int cx, int cz, int ox, int oz, NativeImage image, NativeImage glow) {
		ChunkTile tile = cache.tileAt(cx, cz);
		boolean height = filter == MapFilter.HEIGHT;
		// Light stays null for a missing tile; the height filter uses ground light and
		// HeightColors, other filters lit column colours.
		TerrainLight.Light light = tile == null ? null : (height ? cache.groundLightAt(cx, cz) : cache.lightAt(cx, cz));
		ColumnColors.Palette palette = palette();
		int seaLevel = cache.seaLevel();
		for (int lz = 0; lz < 16; lz++) {
			int z = (cz << 4) + lz;
			for (int lx = 0; lx < 16; lx++) {
				int x = (cx << 4) + lx;
				int abgr = height ? HeightColors.column(cache, tile, light, x, z, seaLevel)
					: ColumnColors.lit(tile, light, x, z, palette, sprites);
				if (filter == MapFilter.MONOCHROME) {
					abgr = ColumnColors.grey(abgr);
				}
				Compat.setPixelABGR(image, ox + lx, oz + lz, abgr);
				Compat.setPixelABGR(glow, ox + lx, oz + lz, Atmosphere.glowTexel(tile, x, z));
			}
		}
	}

	/**
	 * Four samples a texel, at a quarter and three quarters of the step, averaged; the
	 * padded border only feeds the shading grid.
	 */
	private void fillCoarse(MapCache cache, int sx, int sz, int ox, int oz, NativeImage image, NativeImage glow) {
		ColumnColors.Palette palette = palette();
		// 48 texels per side: the 32 visible ones plus 8 of padding on each side.
		int span = COARSE_SLOT + 2 * COARSE_PAD;
		grid.reset(span, span, COARSE_PAD, step);
		// e.g. step 8 samples at offsets 2 and 6 within the texel's block square.
		int near = step / 4, far = step * 3 / 4;
		for (int zi = 0; zi < span; zi++) {
			// World z of the texel's block square; e.g. sz 1, zi 0, step 8 gives (32 - 8) * 8 =
			// 192.
			int z = (sz * COARSE_SLOT + zi - COARSE_PAD) * step;
			boolean visibleRow = zi >= COARSE_PAD && zi < COARSE_PAD + COARSE_SLOT;
			for (int xi = 0; xi < span; xi++) {
				int x = (sx * COARSE_SLOT + xi - COARSE_PAD) * step;
				boolean visible = visibleRow && xi >= COARSE_PAD && xi < COARSE_PAD + COARSE_SLOT;
				float surface = 0, floor = 0, waters = 0;
				int known = 0, floored = 0;
				int red = 0, green = 0, blue = 0, colored = 0;
				int glowTotal = 0, glowKnown = 0;
				for (int sample = 0; sample < 4; sample++) {
					// Bit 0 of sample picks the x offset and sample < 2 picks the z offset, giving
					// the four combinations.
					int ax = x + ((sample & 1) == 0 ? near : far);
					int az = z + (sample < 2 ? near : far);
					ChunkTile tile = cache.tileAt(ax >> 4, az >> 4);
					if (tile == null) {
						continue;
					}
					int index = ChunkTile.index(ax, az);
					int top = tile.surface[index];
					// Samples with no surface or colour id 0 add nothing to the averages, the
					// known count or the colour sum.
					if (top == Integer.MIN_VALUE || tile.colorIds[index] == 0) {
						continue;
					}
					int water = tile.waterDepth[index] & 0xFF;
					boolean hasFloor = tile.floorStates[index] != null;
					known++;
					surface += top / 16f;
					floor += water > 0 ? tile.heights[index] - water + 1 : top / 16f;
					waters += water;
					if (hasFloor) {
						floored++;
					}
					if (visible) {
						// Unlit, so light can be applied once below.
						int unlit = ColumnColors.unlit(tile, ax, az, palette, sprites,
							Math.round(TerrainLight.clarity(water, hasFloor) * 255));
						if (unlit != 0) {
							red += unlit & 0xFF;
							green += unlit >> 8 & 0xFF;
							blue += unlit >> 16 & 0xFF;
							colored++;
						}
						int glowColor = Atmosphere.glowTexel(tile, ax, az);
						if (glowColor != 0) {
							glowTotal += glowColor >>> 24;
							glowKnown++;
						}
					}
				}
				if (known > 0) {
					// Grid cells are only set where at least one sample was known; the floored
					// flag holds when at least half of them have a floor state, e.g. 1 of 2.
					grid.set(zi * span + xi, surface / known, floor / known, waters / known, floored * 2 >= known);
				}
				if (visible) {
					int index = (zi - COARSE_PAD) * COARSE_SLOT + xi - COARSE_PAD;
					// Channel averages are packed with red in the low byte and alpha forced
					// opaque; with no coloured sample the texel stays 0.
					coarseColours[index] = colored == 0 ? 0
						: 0xFF000000 | (blue / colored << 16) | (green / colored << 8) | (red / colored);
					// Keeps the mean glow alpha with white colour bits.
					coarseGlows[index] = glowKnown == 0 ? 0 : ((glowTotal / glowKnown) << 24) | 0xFFFFFF;
				}
			}
		}
		// Shading is computed over the padded grid, so edge texels can use neighbours from outside
		// the slot.
		grid.compute(COARSE_PAD, coarseShadows, coarseHighlights, coarseClarities);
		for (int index = 0; index < coarseColours.length; index++) {
			int abgr = coarseColours[index];
			// Texels with no colour are written as 0 without shading or greying.
			if (abgr != 0) {
				abgr = ColumnColors.shade(abgr, coarseShadows[index] & 0xFF, coarseHighlights[index] & 0xFF);
				if (filter == MapFilter.MONOCHROME) {
					abgr = ColumnColors.grey(abgr);
				}
			}
			int x = ox + index % COARSE_SLOT, z = oz + index / COARSE_SLOT;
			Compat.setPixelABGR(image, x, z, abgr);
			Compat.setPixelABGR(glow, x, z, coarseGlows[index]);
		}
	}

	/**
	 * Draws the first count waiting detail slots into the offscreen target under an ortho
	 * projection of its pixel size. Each slot rectangle is cleared, then three passes run in
	 * order: flat ground rects, sprite-textured block quads from the atlas, then block lighting.
	 * Every pass shares one pose and begins with accumulateAlpha.
	 */
	private void drawDetail(GuiGraphics graphics, MapCache cache, int count) {
		ChunkTile[] tiles = new ChunkTile[count];
		TerrainLight.Light[] lights = new TerrainLight.Light[count];
		for (int i = 0; i < count; i++) {
			long slot = waiting.getLong(i);
			tiles[i] = cache.tileAt(ChunkPos.getX(slot), ChunkPos.getZ(slot));
			lights[i] = tiles[i] == null ? null : cache.lightAt(ChunkPos.getX(slot), ChunkPos.getZ(slot));
		}
		for (ChunkTile tile : tiles) {
			// Sprites for every tile are prepared before the atlas id is read and any drawing
			// starts.
			sprites.prepare(tile);
		}
		int atlas = sprites.textureId(filter == MapFilter.MONOCHROME);

		CompatGui.flush(graphics);
		detail.bindWrite();
		Compat.beginOrtho(new Matrix4f().setOrtho(0, detail.width, 0, detail.height, -1000, 1000));
		int pixels = CHUNK_SLOT * density;
		for (int i = 0; i < count; i++) {
			long slot = waiting.getLong(i);
			detail.clearRect(pixelX(slot), pixelZ(slot), pixels, pixels);
		}

		Matrix4f pose = new Matrix4f();
		GuiShapes under = GuiShapes.begin(pose);
		accumulateAlpha();
		for (int i = 0; i < count; i++) {
			if (tiles[i] != null) {
				long slot = waiting.getLong(i);
				drawUnder(under, tiles[i], ChunkPos.getX(slot), ChunkPos.getZ(slot), pixelX(slot), pixelZ(slot));
			}
		}
		under.end();

		boolean gray = filter == MapFilter.MONOCHROME;
		GuiShapes.Textured textured = GuiShapes.beginTextured(pose, atlas);
		accumulateAlpha();
		for (int i = 0; i < count; i++) {
			if (lights[i] != null) {
				long slot = waiting.getLong(i);
				BlockQuads.drawChunk(textured, tiles[i], lights[i], sprites, ChunkPos.getX(slot),
					ChunkPos.getZ(slot), pixelX(slot), pixelZ(slot), density, gray);
			}
		}
		textured.end();

		GuiShapes lightingShapes = GuiShapes.begin(pose);
		accumulateAlpha();
		for (int i = 0; i < count; i++) {
			if (lights[i] != null) {
				long slot = waiting.getLong(i);
				BlockQuads.drawChunkLighting(lightingShapes, lights[i], ChunkPos.getX(slot),
					ChunkPos.getZ(slot), pixelX(slot), pixelZ(slot), density, gray);
			}
		}
		lightingShapes.end();

		CompatGl.defaultBlendFunc();
		Compat.endOrtho();
		CompatGl.bindMainTarget();
		// Mip levels are rebuilt unless nearest sampling is in effect; a null crisp counts as not
		// crisp.
		if (crisp == null || !crisp) {
			detail.generateMipmaps();
		}
		// Dirty flags are cleared only after all passes finish.
		for (int i = 0; i < count; i++) {
			long slot = waiting.getLong(i);
			detailSlots.dirty[detailSlots.index(ChunkPos.getX(slot), ChunkPos.getZ(slot))] = false;
		}
	}

	/**
	 * Draws a flat ground colour rect, density pixels square, for each column except those whose
	 * top state exists, has no floor state and has an opaque sprite. Columns whose ground colour
	 * is 0 are also skipped.
	 */
	private void drawUnder(GuiShapes shapes, ChunkTile tile, int cx, int cz, float ox, float oz) {
		for (int lz = 0; lz < 16; lz++) {
			for (int lx = 0; lx < 16; lx++) {
				int column = lz << 4 | lx;
				if (tile.states[column] != null && tile.floorStates[column] == null
					&& sprites.get(tile.states[column]).opaque()) {
					continue;
				}
				int color = ColumnColors.ground(tile, (cx << 4) + lx, (cz << 4) + lz,
					ColumnColors.Palette.TEXTURED, sprites, 0);
				if (filter == MapFilter.MONOCHROME) {
					color = ColumnColors.grey(color);
				}
				if (color == 0) {
					continue;
				}
				float x = ox + lx * density;
				float y = oz + lz * density;
				shapes.rect(x, y, x + density, y + density, Compat.swapRedBlue(color));
			}
		}
	}

	/**
	 * Slot column wrapped into the target, in pixels; e.g. slotsX 32, chunk x -3 and density 4
	 * give 29 * 16 * 4 = 1856.
	 */
	private int pixelX(long slot) {
		return Math.floorMod(ChunkPos.getX(slot), detailSlots.slotsX) * CHUNK_SLOT * density;
	}

	private int pixelZ(long slot) {
		return Math.floorMod(ChunkPos.getZ(slot), detailSlots.slotsZ) * CHUNK_SLOT * density;
	}

	/**
	 * Both textures share the same size, use repeat wrapping for Mapping, and get nearest
	 * filtering for the base and linear for the glow. Slots hold slot * step blocks each.
	 * Resetting processedVersion makes the same update ask the cache for all changes from -1.
	 */
	private void rebuildBase(GuiGraphics graphics, int sizeX, int sizeZ, int step, boolean textured) {
		CompatGui.flush(graphics);
		closeBase();
		this.sizeX = sizeX;
		this.sizeZ = sizeZ;
		this.step = step;
		this.textured = textured;
		base = Compat.dynamicTexture(name, sizeX, sizeZ);
		baseId = Compat.registerTexture(name, base);
		base.upload();
		repeat(CompatGl.textureId(base));
		filter(CompatGl.textureId(base), GL11C.GL_NEAREST, GL11C.GL_NEAREST);
		glow = Compat.dynamicTexture(name + "_glow", sizeX, sizeZ);
		glowId = Compat.registerTexture(name + "_glow", glow);
		glow.upload();
		repeat(CompatGl.textureId(glow));
		filter(CompatGl.textureId(glow), GL11C.GL_LINEAR, GL11C.GL_LINEAR);
		int slot = step == 1 ? CHUNK_SLOT : COARSE_SLOT;
		baseSlots = new CanvasSlots(sizeX / slot, sizeZ / slot, slot * step);
		processedVersion = -1;
		pendingWork = true;
	}

	/**
	 * The target is sizeX * density pixels wide, and each slot is one 16-block chunk. crisp is
	 * reset so update picks a filter right after this call.
	 */
	private void rebuildDetail(GuiGraphics graphics, int sizeX, int sizeZ, int density) {
		CompatGui.flush(graphics);
		closeDetail();
		detailX = sizeX;
		detailZ = sizeZ;
		this.density = density;
		detail = OffscreenTarget.create(sizeX * density, sizeZ * density);
		detail.clear();
		CompatGl.bindMainTarget();
		repeat(detail.colorTextureId());
		detail.generateMipmaps();
		crisp = null;
		detailSlots = new CanvasSlots(sizeX / CHUNK_SLOT, sizeZ / CHUNK_SLOT, CHUNK_SLOT);
		pendingWork = true;
	}

	private static void repeat(int textureId) {
		CompatGl.bindTexture(textureId);
		CompatGl.texParameter(GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
		CompatGl.texParameter(GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
		CompatGl.bindTexture(0);
	}

	private static void filter(int textureId, int min, int mag) {
		CompatGl.bindTexture(textureId);
		CompatGl.texParameter(GL11C.GL_TEXTURE_MIN_FILTER, min);
		CompatGl.texParameter(GL11C.GL_TEXTURE_MAG_FILTER, mag);
		CompatGl.bindTexture(0);
	}

	private static void accumulateAlpha() {
		// Colour is blended by source alpha while destination alpha accumulates as src + dst * (1
		// - src), so coverage builds up across the passes.
		CompatGl.blendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE,
			GL11C.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Forgets each texture's view and releases it from the texture manager, then drops the slot
	 * grid and zeroes the size.
	 */
	private void closeBase() {
		if (base != null) {
			CompatGl.forgetView(CompatGl.textureId(base));
			Minecraft.getInstance().getTextureManager().release(baseId);
			base = null;
			baseId = null;
		}
		if (glow != null) {
			CompatGl.forgetView(CompatGl.textureId(glow));
			Minecraft.getInstance().getTextureManager().release(glowId);
			glow = null;
			glowId = null;
		}
		baseSlots = null;
		sizeX = sizeZ = 0;
	}

	private void closeDetail() {
		if (detail != null) {
			detail.close();
			detail = null;
		}
		detailSlots = null;
		density = 0;
	}

	@Override
	public void close() {
		closeBase();
		closeDetail();
	}
}
