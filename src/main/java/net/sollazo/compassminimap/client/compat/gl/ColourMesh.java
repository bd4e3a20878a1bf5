/*
 * Collects coloured quads into a growable native buffer, splitting each quad into two triangles at
 * 16 bytes per vertex. build() uploads that buffer once into a new vertex array and buffer object,
 * frees the native memory and returns null if nothing was added. draw() binds the colour program
 * and vertex array for one triangle draw, and close() deletes both GL objects.
 */
package net.sollazo.compassminimap.client.compat.gl;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Pose-matrix draw of per-vertex coloured triangles under the colour shader. */
@Environment(EnvType.CLIENT)
public final class ColourMesh {
	private final int vao;
	private final int vbo;
	private final int vertices;

	private ColourMesh(int vao, int vbo, int vertices) {
		this.vao = vao;
		this.vbo = vbo;
		this.vertices = vertices;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Draws the mesh under the given model-view and projection matrices. */
	public void draw(Matrix4f modelView, Matrix4f projection) {
		DrawState.apply(false);
		GlPrograms.color().use(projection, modelView, DrawState.MODULATOR);
		GlStateManager._glBindVertexArray(vao);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
		GlStateManager._glBindVertexArray(0);
		GlStateManager._glUseProgram(0);
	}

	public void close() {
		GL30.glDeleteVertexArrays(vao);
		GL15.glDeleteBuffers(vbo);
	}

	@Environment(EnvType.CLIENT)
	public static final class Builder {
		/**
		 * Twelve bytes of position (three floats) plus four colour bytes.
		 */
		private static final int STRIDE = 16;
		private ByteBuffer data = MemoryUtil.memAlloc(16384);
		private final float[] quad = new float[12];
		private final int[] quadColours = new int[4];
		private int corner;
		private int vertices;

		private Builder() {
		}

		/** One vertex of a quad; every fourth emits the quad as two triangles. */
		public void vertex(float x, float y, float z, int argb) {
			quad[corner * 3] = x;
			quad[corner * 3 + 1] = y;
			quad[corner * 3 + 2] = z;
			quadColours[corner] = argb;
			// Corners 0-1-2 and 2-3-0 make the two triangles; corners of an unfinished quad are
			// never written.
			if (++corner == 4) {
				put(0);
				put(1);
				put(2);
				put(2);
				put(3);
				put(0);
				corner = 0;
			}
		}

		private void put(int vertex) {
			// Capacity doubles, e.g. 16384 to 32768, then the limit is widened and the write
			// position kept so writing continues where it stopped.
			if (data.remaining() < STRIDE) {
				int position = data.position();
				data = MemoryUtil.memRealloc(data, data.capacity() * 2);
				data.limit(data.capacity()).position(position);
			}
			int argb = quadColours[vertex];
			data.putFloat(quad[vertex * 3]).putFloat(quad[vertex * 3 + 1]).putFloat(quad[vertex * 3 + 2]);
			// Reorders ARGB into R,G,B,A bytes: 0x80FF0000 becomes FF,00,00,80.
			data.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
			vertices++;
		}

		public ColourMesh build() {
			try {
				// The finally block still frees the buffer on this early return.
				if (vertices == 0) {
					return null;
				}
				int vao = GL30.glGenVertexArrays();
				int vbo = GL15.glGenBuffers();
				GlStateManager._glBindVertexArray(vao);
				GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
				// Flip limits the upload to the bytes actually written.
				data.flip();
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
				VertexBatch.describe(false);
				GlStateManager._glBindVertexArray(0);
				return new ColourMesh(vao, vbo, vertices);
			} finally {
				// The builder is single-use; its native buffer is released here.
				MemoryUtil.memFree(data);
				data = null;
			}
		}
	}
}
