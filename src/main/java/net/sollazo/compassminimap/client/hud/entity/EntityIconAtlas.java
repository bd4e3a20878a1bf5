package net.sollazo.compassminimap.client.hud.entity;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.gl.OffscreenTarget;
import net.sollazo.compassminimap.client.helpers.Perf;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Shared cell store for entity icons. One offscreen color texture is divided
 * into fixed cells, reused least recently used first.
 */
@Environment(EnvType.CLIENT)
public final class EntityIconAtlas {
	public static final int CELL = 64;
	/** Empty border inside each cell so filtering doesn't sample neighbouring icons. */
	static final int MARGIN = 4;
	public static final int SIZE = 1024;
	/**
	 * 1024 / 64 gives 16 cells per row and 256 cells in all.
	 */
	private static final int PER_ROW = SIZE / CELL;
	/** Number of cells in the atlas. */
	private static final int CAPACITY = PER_ROW * PER_ROW;
	/** New cell renders allowed per request; beyond this {@link #cellFor} returns -1. */
	private static final int MAX_RENDERS_PER_REQUEST = 8;

	/**
	 * Access order means every get moves its key to the end, so the iterator's first entry is the
	 * least recently used cell.
	 */
	private final LinkedHashMap<Object, Integer> cells = new LinkedHashMap<>(64, 0.75f, true);
	private final ArrayDeque<Integer> free = new ArrayDeque<>();
	private OffscreenTarget target;
	private IconCanvas cellCanvas;
	private int rendersLeft;

	public void beginRequest() {
		rendersLeft = MAX_RENDERS_PER_REQUEST;
	}

	public int textureId() {
		return target.colorTextureId();
	}

	/**
	 * Return a key's cell or render it now. Returns -1 when the render budget
	 * for this request is spent, so the caller can draw a fallback instead.
	 */
	public int cellFor(GuiGraphics graphics, Object key, CellPainter painter) {
		Integer cell = cells.get(key);
		if (cell != null) {
			return cell;
		}
		// Cache hits ignore the budget; only misses spend it. Until beginRequest runs, rendersLeft
		// is 0 and every miss returns -1.
		if (rendersLeft <= 0) {
			return -1;
		}
		rendersLeft--;
		// On first use this fills the free list, so the eviction below only runs once all 256
		// cells are taken.
		ensureTarget();
		if (free.isEmpty()) {
			Iterator<Map.Entry<Object, Integer>> eldest = cells.entrySet().iterator();
			free.add(eldest.next().getValue());
			eldest.remove();
		}
		cell = free.poll();
		long renderStart = Perf.start();
		render(graphics, cell, painter);
		Perf.end("icons.newIcon", renderStart);
		cells.put(key, cell);
		return cell;
	}

	static float[] uv(int cell) {
		int column = cell % PER_ROW;
		int row = cell / PER_ROW;
		float u0 = (column * CELL) / (float) SIZE, u1 = ((column + 1) * CELL) / (float) SIZE;
		float vBottom = (row * CELL) / (float) SIZE;
		float vTop = ((row + 1) * CELL) / (float) SIZE;
		// V is returned top first. Cell 17 is column 1, row 1, giving u 0.0625..0.125 and v 0.125
		// down to 0.0625.
		return new float[]{u0, vTop, u1, vBottom};
	}

	public void close() {
		if (target != null) {
			target.close();
			target = null;
		}
	}

	void clear() {
		cells.clear();
		free.clear();
		for (int i = 0; i < CAPACITY; ++i) {
			free.add(i);
		}
	}

	private void ensureTarget() {
		if (target != null) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		target = OffscreenTarget.forVanilla(SIZE, SIZE, true);
		target.clear();
		CompatGl.bindTexture(target.colorTextureId());
		CompatGl.texParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
		CompatGl.texParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		CompatGl.bindTexture(0);
		cellCanvas = IconCanvas.cell(client.renderBuffers().bufferSource());
		CompatGl.bindMainTarget();
		clear();
	}

	private void render(GuiGraphics graphics, int cell, CellPainter painter) {
		CompatGui.flush(graphics);
		int x = (cell % PER_ROW) * CELL, y = (cell / PER_ROW) * CELL;
		// Ortho projection for one cell, then mapped onto the cell's place in the atlas.
		Matrix4f projection = new Matrix4f().setOrtho(0, CELL, CELL, 0, -1000.0f, 1000.0f);

		target.bindWrite();
		target.clearRect(x, y, CELL, CELL);
		// This shifts the cell's own ortho to its spot in normalized coordinates. For x = 64, (128
		// + 64) / 1024 - 1 = -0.8125 is the cell center, with a scale of 1/16.
		projection = new Matrix4f().translate(
				(2.0f * x + CELL) / SIZE - 1.0f, (2.0f * y + CELL) / SIZE - 1.0f, 0.0f)
				.scale(CELL / (float) SIZE, CELL / (float) SIZE, 1.0f)
				.mul(projection);
		Compat.beginOrtho(projection);
		Compat.enableRenderScissor(x + MARGIN, y + MARGIN, CELL - 2 * MARGIN, CELL - 2 * MARGIN);
		// Route rendering into this cell, and undo the redirects before returning.
		RenderTarget mainTarget = Compat.redirectMainTarget(target.vanillaTarget());
		try {
			EntityIcons.paintingCell = true;
			// The painter gets the cell center, 32, and a drawable size of 64 - 8 = 56.
			painter.paint(cellCanvas, CELL / 2f, CELL - 2 * MARGIN);
			if (cellCanvas.graphics() != null) {
				CompatGui.flush(cellCanvas.graphics());
			}
		} finally {
			// The main target and the paintingCell flag are restored even if the painter throws.
			Compat.restoreMainTarget(mainTarget);
			Compat.disableRenderScissor();
			EntityIcons.paintingCell = false;
			Compat.endOrtho();
			CompatGl.bindMainTarget();
		}
		// The min filter samples mipmaps, so they are rebuilt after every new cell.
		target.generateMipmaps();
	}

	@Environment(EnvType.CLIENT)
	public interface CellPainter {
		void paint(IconCanvas canvas, float centre, float size);
	}
}
