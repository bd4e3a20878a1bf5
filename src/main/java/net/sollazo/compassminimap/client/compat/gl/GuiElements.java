/*
 * Turns the vertex batches recorded by VertexBatch into deferred vanilla gui elements, and wraps
 * raw gl texture ids so vanilla can sample them. submit reads the bounds from the vertex bytes and
 * clips them to the scissor. It picks a pipeline from the blend state in DrawState and hands a
 * Shapes record to the gui render state. That record later rebuilds the vertices, applying the
 * color modulator snapshotted at submit time. view caches one WrappedView per gl id until forget
 * removes it.
 */
package net.sollazo.compassminimap.client.compat.gl;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.sollazo.compassminimap.client.compat.Compat;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.RenderPipelines;
import com.mojang.blaze3d.opengl.GlTexture;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.state.GuiElementRenderState;
import com.mojang.blaze3d.opengl.GlTextureView;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Submits raw vertex batches into the vanilla gui render state and wraps raw gl textures as gpu texture views.
 */
@Environment(EnvType.CLIENT)
public final class GuiElements {
	private GuiElements() {
	}

	/**
	 * Keyed by raw gl texture id; an entry stays until forget is called, so a deleted and later
	 * reused id would otherwise get a view with the old size.
	 */
	private static final Int2ObjectMap<GpuTextureView> VIEWS = new Int2ObjectOpenHashMap<>();

	/**
	 * Submits the contents of the given raw vertex batch. The vertices must be in gui pixel space
	 */
	public static void submit(GuiGraphics graphics, VertexBatch batch, GpuTextureView texture) {
		if (batch.isEmpty()) return;
		boolean textured = batch.isTextured();
		int vertices = batch.vertexCount();
		// take copies the bytes and resets the batch, so the Shapes record owns data that stays
		// valid until the deferred render.
		byte[] data = batch.take();
		ByteBuffer vertexData = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		// Work out the screen bounds of the vertices. The vertices themselves are taken verbatim
		int stride = textured ? 24 : 16;
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < vertices; i++) {
			float x = vertexData.getFloat(i * stride);
			float y = vertexData.getFloat(i * stride + 4);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		// Floor and ceil widen fractional extents outward, e.g. x from 10.5 to 10.7 gives left 10
		// and width 11 - 10 = 1.
		int left = (int) Math.floor(minX);
		int top = (int) Math.floor(minY);
		// A batch whose vertices all share one x or y would give a zero size, so each side is kept
		// at least 1.
		ScreenRectangle bounds = new ScreenRectangle(left, top, Math.max(1, (int) Math.ceil(maxX) - left),
				Math.max(1, (int) Math.ceil(maxY) - top));

		// Clip the bounds to the active scissor; nothing is submitted if they don't overlap
		ScreenRectangle scissor = graphics.scissorStack.peek();
		if (scissor != null) {
			// intersection returns null for disjoint rectangles, and the element is then dropped
			// entirely.
			bounds = scissor.intersection(bounds);
			if (bounds == null) return;
		}
		// Snapshot the modulator since submit only defers rendering
		float[] modulator = DrawState.MODULATOR.clone();
		graphics.guiRenderState.submitGuiElement(new Shapes(
				textured ? texturedPipeline() : colorPipeline(),
				textured ? TextureSetup.singleTexture(texture) : TextureSetup.noTexture(),
				data, vertices, textured, modulator, scissor, bounds
		));
	}

	/**
	 * Built lazily on first use and reused afterwards; colorPipeline ignores the DrawState blend
	 * flags.
	 */
	private static RenderPipeline color;
	private static RenderPipeline textured;
	// Same shaders, with different blends set, for gui shapes
	private static RenderPipeline premultiplied;
	private static RenderPipeline addWhereTransparent;

	private static RenderPipeline colorPipeline() {
		if (color == null) color = RenderPipeline.builder(RenderPipelines.GUI_SNIPPET)
				.withLocation(Compat.id("compassminimap", "pipeline/gui_shapes"))
				.withCull(false)
				.build();
		return color;
	}

	private static RenderPipeline texturedPipeline() {
		// Pick a pipeline matching the current gl blend state
		if (DrawState.blend && DrawState.srcColor == GL11.GL_ONE && DrawState.dstColor == GL11.GL_ONE_MINUS_SRC_ALPHA) {
			if (premultiplied == null)
				premultiplied = texturedBuilder("pipeline/gui_shapes_premultiplied").withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA).build();
			return premultiplied;
		}
		if (DrawState.blend && DrawState.srcColor == GL11.GL_ONE_MINUS_SRC_ALPHA && DrawState.dstColor == GL11.GL_ONE) {
			if (addWhereTransparent == null)
				addWhereTransparent = texturedBuilder("pipeline/gui_add_where_transparent")
						.withBlend(new BlendFunction(SourceFactor.ONE_MINUS_SRC_ALPHA, DestFactor.ONE)).build();
			return addWhereTransparent;
		}
		if (textured == null) textured = texturedBuilder("pipeline/gui_shapes_textured").build();
		return textured;
	}

	private static RenderPipeline.Builder texturedBuilder(String path) {
		return RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
				.withLocation(Compat.id("compassminimap", path)).withCull(false);
	}

	/**
	 * Returns a cached gpu texture view wrapping the given raw gl texture id.
	 */
	public static GpuTextureView view(int texture) {
		GpuTextureView view = VIEWS.get(texture);
		if (view == null) {
			// Binding is needed to query the level parameters; texture 0 is bound afterwards
			// rather than whatever was bound before.
			GlStateManager._bindTexture(texture);
			int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
			int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
			int allocatedMaxLevel = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
			GlStateManager._bindTexture(0);

			int levelsUsingDimensions = mipLevels(width, height);
			// Levels are capped by both the size and the texture's max level, e.g. 256x128 with
			// max level 1000 gives min(9, 1001) = 9, and max level 0 gives 1.
			int levels = Math.max(1, Math.min(levelsUsingDimensions, allocatedMaxLevel + 1));
			// Width and height are kept at least 1 so a texture reporting zero still yields a
			// valid size.
			WrappedTexture backing = new WrappedTexture(texture, Math.max(1, width), Math.max(1, height), levels);
			view = new WrappedView(backing);
			VIEWS.put(texture, view);
		}
		return view;
	}

	/**
	 * Drops the cached view for a texture that has been deleted.
	 */
	public static void forget(int texture) {
		VIEWS.remove(texture);
	}

	@Environment(EnvType.CLIENT)
	private record Shapes(
			RenderPipeline pipeline,
			TextureSetup textureSetup,
			byte[] data,
			int count,
			boolean textured,
			float[] modulator,
			ScreenRectangle scissorArea,
			ScreenRectangle bounds
	) implements GuiElementRenderState {
		@Override
		public void buildVertices(VertexConsumer consumer, float baseDepth) {
			// Vanilla draws quads, so each triangle is emitted with its last vertex repeated
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
			// Vertices come in triangles; a trailing partial group of one or two vertices is
			// skipped.
			for (int i = 0; i + 2 < count; i += 3) {
				vertex(consumer, buffer, i, baseDepth);
				vertex(consumer, buffer, i + 1, baseDepth);
				vertex(consumer, buffer, i + 2, baseDepth);
				vertex(consumer, buffer, i + 2, baseDepth);
			}
		}

		/**
		 * The stored z is ignored and baseDepth is used, so the gui render state controls
		 * layering.
		 */
		private void vertex(VertexConsumer consumer, ByteBuffer buffer, int vertex, float baseDepth) {
			// Copy the vertex with the color modulated by the snapshotted modulator
			int stride = this.textured ? 24 : 16;
			int index = vertex * stride;
			int c = index + (this.textured ? 20 : 12);
			// The & 0xff reads each signed byte as 0 to 255 before scaling, e.g. 200 with
			// modulator 0.5 rounds to 100.
			int r = Math.round((buffer.get(c) & 0xff) * modulator[0]);
			int g = Math.round((buffer.get(c + 1) & 0xff) * modulator[1]);
			int b = Math.round((buffer.get(c + 2) & 0xff) * modulator[2]);
			int a = Math.round((buffer.get(c + 3) & 0xff) * modulator[3]);
			VertexConsumer vc = consumer.addVertex(buffer.getFloat(index), buffer.getFloat(index + 4), baseDepth);
			// uv sits at byte 12 after the three position floats, and the color at 20, or at 12
			// untextured.
			if (this.textured) vc.setUv(buffer.getFloat(index + 12), buffer.getFloat(index + 16));
			vc.setColor(r, g, b, a);
		}

		public RenderPipeline pipeline() {
			return pipeline;
		}

		public TextureSetup textureSetup() {
			return textureSetup;
		}

		public ScreenRectangle scissorArea() {
			return scissorArea;
		}

		public ScreenRectangle bounds() {
			return bounds;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class WrappedTexture extends GlTexture {
		WrappedTexture(int id, int width, int height, int mipLevels) {
			// The gl id is passed in rather than allocated, so this object only describes an
			// existing texture.
			super(4, "compassminimap", TextureFormat.RGBA8, width, height, 1, mipLevels, id);
		}

		// No-op for the wrapped texture
		@Override
		public void flushModeChanges(int mipLevel) {
		}

		/**
		 * Closing does nothing, so the gl texture is not deleted through this wrapper and its
		 * owner must delete it.
		 */
		@Override
		public void close() {
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class WrappedView extends GlTextureView {
		WrappedView(WrappedTexture texture) {
			// The view spans every level from base level 0 to the count computed in view.
			super(texture, 0, texture.getMipLevels());
		}

		public GlTexture texture() {
			return super.texture();
		}
	}

	private static int mipLevels(int w, int h) {
		// Gives the full mip chain length for the larger side, e.g. 256 has 23 leading zeros, so
		// 32 - 23 = 9; a zero size gives 0.
		return 32 - Integer.numberOfLeadingZeros(Math.max(w, h));
	}
}
