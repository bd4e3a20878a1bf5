package net.sollazo.compassminimap.client.helpers;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.DoubleToIntFunction;

import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.gl.DrawState;
import net.sollazo.compassminimap.client.compat.gl.GlTextures;
import net.sollazo.compassminimap.client.compat.gl.GuiElements;
import net.sollazo.compassminimap.client.compat.gl.VertexBatch;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Low-level immediate-mode drawing for shapes that can't be expressed as stretched textures --
 * filled discs, rings, gradient-shaded shapes.
 *
 * <p>Shapes are recorded into a {@link VertexBatch} and rendered when the scope ends:
 *
 * <pre>{@code
 * GuiShapes.begin(graphics)
 *     .triangle(x1, y1, c1, x2, y2, c2, x3, y3, c3)
 *     .end();
 *
 * GuiShapes.beginTextured(graphics, texture)
 *     .disc(cx, cy, r, u0, v0, uPerPixel, vPerPixel, spin)
 *     .end();
 * }</pre>
 *
 * <p>Everything here is built from triangles: discs are fans, rings are strips, quads are two
 * triangles.
 */
@Environment(EnvType.CLIENT)
public final class GuiShapes
{
	/** Begin drawing solid-colour triangles inside a GUI graphics scope. */
	public static GuiShapes begin(GuiGraphics graphics)
	{
		// Flush the GUI first, before setUp() changes blend, cull and depth state.
		CompatGui.flush(graphics);
		setUp();
		return new GuiShapes(CompatGui.pose(graphics), VertexBatch.color(), graphics);
	}

	/**
	 * Begin drawing solid-colour triangles outside a GUI scope, with the given pose; the batch
	 * is drawn with {@link DrawState#projection()}.
	 */
	public static GuiShapes begin(Matrix4f pose)
	{
		// No graphics scope here, so there is nothing to flush.
		setUp();
		return new GuiShapes(pose, VertexBatch.color(), null);
	}

	/** Begin drawing textured triangles from a texture location inside a GUI graphics scope. */
	public static Textured beginTextured(GuiGraphics graphics, ResourceLocation texture)
	{
		CompatGui.flush(graphics);
		return startTextured(CompatGui.pose(graphics), Texture.of(texture), graphics);
	}

	/** Begin drawing textured triangles from a texture location outside a GUI scope. */
	public static Textured beginTextured(Matrix4f pose, ResourceLocation texture)
	{
		return startTextured(pose, Texture.of(texture), null);
	}

	/**
	 * Begin drawing textured triangles from a raw GL texture id outside a GUI scope.
	 */
	public static Textured beginTextured(Matrix4f pose, int glTexture)
	{
		return startTextured(pose, Texture.of(glTexture), null);
	}

	/** Begin drawing textured triangles from a raw GL texture id inside a GUI graphics scope. */
	public static Textured beginTextured(GuiGraphics graphics, int glTexture)
	{
		CompatGui.flush(graphics);
		return startTextured(CompatGui.pose(graphics), Texture.of(glTexture), graphics);
	}

	private static Textured startTextured(Matrix4f pose, Texture texture, GuiGraphics graphics)
	{
		setUp();
		return new Textured(pose, VertexBatch.textured(), texture, graphics);
	}

	/**
	 * draw() re-enables culling and disables blending at the end of every scope.
	 */
	private static void setUp()
	{
		CompatGl.enableBlend();
		CompatGl.defaultBlendFunc();
		CompatGl.disableCull(); // fan orientation is whatever falls out of the math

		// Flat overlays: no depth testing.
		DrawState.setDepthTest(false);
	}

	private final Matrix4f pose;
	private final VertexBatch buffer;
	private final GuiGraphics graphics;

	private GuiShapes(Matrix4f pose, VertexBatch buffer, GuiGraphics graphics)
	{
		this.pose = pose;
		this.buffer = buffer;
		this.graphics = graphics;
	}

	/** Draw everything and close the scope. */
	public void end()
	{
		// Solid-colour scope, so no texture.
		draw(buffer, graphics, null);
	}

	/** One solid-colour triangle, one colour per vertex. */
	public GuiShapes triangle(float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3)
	{
		vertex(x1, y1, c1);
		vertex(x2, y2, c2);
		vertex(x3, y3, c3);
		return this;
	}

	/** One flat-shaded solid-colour triangle. */
	public GuiShapes triangle(float x1, float y1, float x2, float y2, float x3, float y3, int color)
	{
		return triangle(x1, y1, color, x2, y2, color, x3, y3, color);
	}

	/** A filled disc centred at {@code (cx, cy)}. */
	public GuiShapes disc(float cx, float cy, float radius, int color)
	{
		return disc(cx, cy, radius, color, bearing -> color);
	}

	/**
	 * A filled disc whose rim colour follows the bearing -- a gradient wrapped around the dot.
	 *
	 * @param rimColor bearing from north (0 = N, pi/2 = E) to rim colour
	 */
	public GuiShapes disc(float cx, float cy, float radius, int centerColor, DoubleToIntFunction rimColor)
	{
		int segments = segments(radius);
		for (int i = 0; i < segments; i++)
		{
			// The last a1 is 2 * pi, which closes the fan on the first rim point. With 16 segments
			// each step is pi / 8.
			double a0 = i * Math.PI * 2 / segments;
			double a1 = (i + 1) * Math.PI * 2 / segments;
			triangle(cx, cy, centerColor,
					x(cx, a0, radius), y(cy, a0, radius), rimColor.applyAsInt(a0),
					x(cx, a1, radius), y(cy, a1, radius), rimColor.applyAsInt(a1));
		}
		return this;
	}

	/** A thick ring (an annulus). */
	public GuiShapes ring(float cx, float cy, float innerRadius, float outerRadius, int color)
	{
		return ring(cx, cy, innerRadius, outerRadius, bearing -> color);
	}

	/** A thick ring whose colour follows the bearing. */
	public GuiShapes ring(float cx, float cy, float innerRadius, float outerRadius, DoubleToIntFunction color)
	{
		int segments = segments(outerRadius);
		for (int i = 0; i < segments; i++)
		{
			double a0 = i * Math.PI * 2 / segments;
			double a1 = (i + 1) * Math.PI * 2 / segments;
			int c0 = color.applyAsInt(a0);
			int c1 = color.applyAsInt(a1);

			float ix0 = x(cx, a0, innerRadius), iy0 = y(cy, a0, innerRadius);
			float ox0 = x(cx, a0, outerRadius), oy0 = y(cy, a0, outerRadius);
			float ix1 = x(cx, a1, innerRadius), iy1 = y(cy, a1, innerRadius);
			float ox1 = x(cx, a1, outerRadius), oy1 = y(cy, a1, outerRadius);

			// Strip between inner and outer radius; colours crossfade along the arc.
			triangle(ix0, iy0, c0, ox0, oy0, c0, ox1, oy1, c1);
			// Second half of the quad for this segment, sharing the ix0-ox1 diagonal.
			triangle(ix0, iy0, c0, ox1, oy1, c1, ix1, iy1, c1);
		}
		return this;
	}

	/** A flat quad with its own colour at each corner (given in winding order). */
	public GuiShapes rect(float x0, float y0, float x1, float y1, int topLeft, int topRight, int bottomRight, int bottomLeft)
	{
		// Both triangles share the diagonal from (x0, y0) to (x1, y1). The four corner colours are
		// interpolated per triangle, not bilinearly.
		triangle(x0, y0, topLeft, x1, y0, topRight, x1, y1, bottomRight);
		triangle(x0, y0, topLeft, x1, y1, bottomRight, x0, y1, bottomLeft);
		return this;
	}

	/** A rectangle filled with one flat colour. */
	public GuiShapes rect(float x0, float y0, float x1, float y1, int color)
	{
		return rect(x0, y0, x1, y1, color, color, color, color);
	}

	/**
	 * A line along {@code bearing} from {@code innerRadius} to {@code outerRadius} around
	 * {@code (cx, cy)}, centred on its axis and {@code width} pixels across.
	 */
	public GuiShapes radialLine(float cx, float cy, double bearing, float innerRadius, float outerRadius, float width, int color)
	{
		// Bearings from north (0 = N, pi/2 = E); the line runs from cx + sin, cy - cos.
		float sin = (float)Math.sin(bearing);
		float cos = (float)Math.cos(bearing);

		// Half of `width`, measured sideways from the axis.
		float px = cos * width / 2;
		float py = sin * width / 2;

		float ix = cx + sin * innerRadius;
		float iy = cy - cos * innerRadius;
		float ox = cx + sin * outerRadius;
		float oy = cy - cos * outerRadius;

		triangle(ix - px, iy - py, ox - px, oy - py, ox + px, oy + py, color);
		triangle(ix - px, iy - py, ox + px, oy + py, ix + px, iy + py, color);
		return this;
	}

	/** One widened line segment; {@code width} is in pixels. */
	public GuiShapes line(float x0, float y0, float x1, float y1, float width, int color)
	{
		float dx = x1 - x0;
		float dy = y1 - y0;
		float length = (float)Math.hypot(dx, dy);
		// A zero-length segment has no direction. Dividing by zero here would give NaN or infinite
		// vertices, so nothing is drawn.
		if (length == 0)
		{
			return this;
		}

		// Unit perpendicular, times half of `width`.
		float px = -dy / length * width / 2;
		// A horizontal segment with dx = 10, dy = 0 and width 2 gives px = 0 and py = 1, one pixel
		// above and below.
		float py = dx / length * width / 2;

		triangle(x0 - px, y0 - py, x1 - px, y1 - py, x1 + px, y1 + py, color);
		triangle(x0 - px, y0 - py, x1 + px, y1 + py, x0 + px, y0 + py, color);
		return this;
	}

	/**
	 * Point on an arc: {@code bearing} measured clockwise from north, like a compass rose --
	 * straight up is 0, straight right is pi/2.
	 */
	public static float x(float cx, double bearing, float radius)
	{
		// Bearing pi/2 with radius 10 gives cx + 10, to the right of the centre.
		return cx + (float)Math.sin(bearing) * radius;
	}

	public static float y(float cy, double bearing, float radius)
	{
		// Screen y grows downward, hence the minus: bearing 0 with radius 10 lands at (cx, cy -
		// 10).
		return cy - (float)Math.cos(bearing) * radius;
	}

	/** Linear blend between two ARGB colours, {@code t} clamped to [0, 1]. */
	public static int lerpColor(int from, int to, double t)
	{
		// The clamp keeps every channel between its two endpoints, so none leaves 0..255.
		t = Math.min(1, Math.max(0, t));
		// Alpha uses >>> so a set sign bit doesn't carry into the result. The other channels are
		// masked to 0..255.
		int a = lerpChannel(from >>> 24, to >>> 24, t);
		int r = lerpChannel(from >> 16 & 0xff, to >> 16 & 0xff, t);
		int g = lerpChannel(from >> 8 & 0xff, to >> 8 & 0xff, t);
		int b = lerpChannel(from & 0xff, to & 0xff, t);
		// Blending 0xff000000 to 0xffffffff at t = 0.5 rounds each colour channel from 127.5 to
		// 128, giving 0xff808080.
		return a << 24 | r << 16 | g << 8 | b;
	}

	private static int lerpChannel(int from, int to, double t)
	{
		return (int)Math.round(from + (to - from) * t);
	}

	private void vertex(float x, float y, int argb)
	{
		// Colour-only batch: z 0 and both texture coordinates 0.
		buffer.vertex(pose, x, y, 0, 0, 0, argb);
	}

	private static int segments(float radius)
	{
		// Enough that the rim never reads as a polygon, capped for very large circles.
		return Math.max(16, Math.min(128, (int)(radius * 1.6f)));
	}

	private static void draw(VertexBatch buffer, GuiGraphics graphics, Texture texture)
	{
		// Inside a GUI scope the batch goes to the GUI layer. Otherwise the texture is bound here
		// and the batch is drawn directly.
		if (graphics != null)
		{
			drawGui(buffer, graphics, texture);
		}
		else
		{
			if (texture != null)
			{
				texture.bind();
			}
			// The pose is already applied per vertex in vertex(), so the batch draws with an
			// identity model-view matrix.
			buffer.draw(DrawState.projection(), new Matrix4f(), false);
		}

		// Runs on both paths, undoing the cull and blend changes from setUp().
		CompatGl.enableCull();
		CompatGl.disableBlend();
	}

	private static void drawGui(VertexBatch buffer, GuiGraphics graphics, Texture texture)
	{
		// Submitted to the GUI layer, with the texture's view if there is one.
		GuiElements.submit(graphics, buffer, texture == null ? null : texture.view());
	}

	/** A texture given either by location or by raw GL id. */
	@Environment(EnvType.CLIENT)
	private record Texture(int id, ResourceLocation location)
	{
		/**
		 * Texture with id 0. view() and bind() branch on the location alone.
		 */
		static Texture of(int glTexture)
		{
			return new Texture(glTexture, null);
		}

		static Texture of(ResourceLocation texture)
		{
			return new Texture(0, texture);
		}

		GpuTextureView view()
		{
			// The location is resolved each call. A raw id goes through GuiElements.
			return this.location != null
					? Minecraft.getInstance().getTextureManager().getTexture(this.location).getTextureView()
					: GuiElements.view(this.id);
		}

		void bind()
		{
			if (this.location != null)
			{
				GlTextures.bindForSampling(Minecraft.getInstance().getTextureManager().getTexture(this.location).getTexture());
			}
			else
			{
				GlTextures.bindForSampling(this.id);
			}
		}
	}

	/**
	 * Scope for textured shapes: every {@link #disc}, {@link #square} and {@link #quad} samples
	 * the texture.
	 */
	@Environment(EnvType.CLIENT)
	public static final class Textured
	{
		private final Matrix4f pose;
		private final VertexBatch buffer;
		private final Texture texture;
		private final GuiGraphics graphics;
		/**
		 * Opaque white, the neutral tint, until color() changes it.
		 */
		private int color = 0xffffffff;

		/** True if {@link #addWhereTransparent()} swapped the blend function; end() restores it. */
		private boolean blendChanged;

		private Textured(Matrix4f pose, VertexBatch buffer, Texture texture, GuiGraphics graphics)
		{
			this.pose = pose;
			this.buffer = buffer;
			this.texture = texture;
			this.graphics = graphics;
		}

		/** Draw everything and close the scope. */
		public void end()
		{
			// The swapped blend function must stay active until the batch is drawn. Only then is
			// the default put back.
			draw(this.buffer, this.graphics, this.texture);

			// Put the blend function back.
			if (this.blendChanged)
			{
				CompatGl.defaultBlendFunc();
			}
		}

		/** The ARGB tint used by the {@link #disc} and {@link #square} calls that follow. */
		public Textured color(int argb)
		{
			this.color = argb;
			return this;
		}

		/**
		 * Switch the blend function so the source is added where it is transparent:
		 * {@code src * (1 - srcAlpha) + dst}. The default blend function is restored when the
		 * scope ends.
		 */
		public Textured addWhereTransparent()
		{
			CompatGl.blendFunc(GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE);
			this.blendChanged = true;
			return this;
		}

		/**
		 * A screen-space quad sampling {@code (u0,v0)-(u1,v1)}, tinted by {@code argb}.
		 *
		 * @param u0 left texture coordinate
		 * @param v0 top texture coordinate
		 * @param u1 right texture coordinate
		 * @param v1 bottom texture coordinate
		 */
		public Textured quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int argb)
		{
			// Uses argb, not the scope's color().
			vertex(x0, y0, u0, v0, argb);
			vertex(x0, y1, u0, v1, argb);
			vertex(x1, y1, u1, v1, argb);

			vertex(x0, y0, u0, v0, argb);
			vertex(x1, y1, u1, v1, argb);
			vertex(x1, y0, u1, v0, argb);
			return this;
		}

		/**
		 * A filled, texture-mapped disc centred at {@code (cx, cy)}.
		 *
		 * <p>{@code (u0, v0)} is the texture coordinate at the centre, the two per-pixel factors
		 * say how UV units grow with distance, and {@code rotation} is added to the bearing when
		 * sampling the texture.
		 */
		public Textured disc(float cx, float cy, float radius, float u0, float v0, float uPerPixel, float vPerPixel, double rotation)
		{
			int segments = GuiShapes.segments(radius);
			for (int i = 0; i < segments; i++)
			{
				double a0 = i * Math.PI * 2 / segments;
				double a1 = (i + 1) * Math.PI * 2 / segments;

				// The centre vertex samples (u0, v0) exactly.
				vertex(cx, cy, u0, v0, this.color);
				rimVertex(cx, cy, radius, a0, rotation, u0, v0, uPerPixel, vPerPixel);
				rimVertex(cx, cy, radius, a1, rotation, u0, v0, uPerPixel, vPerPixel);
			}
			return this;
		}

		/**
		 * A filled, texture-mapped square centred at {@code (cx, cy)} with sides of
		 * {@code 2 * half}; the texture coordinates are rotated by {@code rotation}.
		 */
		public Textured square(float cx, float cy, float half, float u0, float v0, float uPerPixel, float vPerPixel, double rotation)
		{
			float sin = (float)Math.sin(rotation);
			float cos = (float)Math.cos(rotation);

			// Corners clockwise from top-left, rotated and converted to texture coordinates.
			float[][] corners = {{-half, -half}, {half, -half}, {half, half}, {-half, half}};
			float[][] uv = new float[4][];
			for (int i = 0; i < 4; i++)
			{
				float x = corners[i][0], y = corners[i][1];
				// Standard 2D rotation of the corner offset. With rotation pi/2 (sin 1, cos 0),
				// corner (half, -half) maps to (half, half).
				float rx = x * cos - y * sin;
				float ry = x * sin + y * cos;
				uv[i] = new float[] {u0 + rx * uPerPixel, v0 + ry * vPerPixel};
			}

			// Two triangles sharing the diagonal from corner 0 to corner 2.
			int[][] triangles = {{0, 1, 2}, {0, 2, 3}};
			for (int[] tri : triangles)
			{
				for (int corner : tri)
				{
					vertex(cx + corners[corner][0], cy + corners[corner][1], uv[corner][0], uv[corner][1], this.color);
				}
			}
			return this;
		}

		private void rimVertex(float cx, float cy, float radius, double bearing, double rotation, float u0, float v0, float uPerPixel, float vPerPixel)
		{
			// Same sin / -cos convention as x() and y(), with rotation added to the bearing. With
			// rotation 0 the rim point straight up samples v0 - radius * vPerPixel. Changing
			// rotation changes which texel lands on each rim point, not the geometry.
			float u = u0 + (float)Math.sin(bearing + rotation) * radius * uPerPixel;
			float v = v0 - (float)Math.cos(bearing + rotation) * radius * vPerPixel;
			vertex(x(cx, bearing, radius), y(cy, bearing, radius), u, v, this.color);
		}

		private void vertex(float x, float y, float u, float v, int argb)
		{
			this.buffer.vertex(this.pose, x, y, 0, u, v, argb);
		}
	}
}
