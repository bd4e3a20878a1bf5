package net.sollazo.compassminimap.client.compat.gl;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A growable stream of interleaved vertices rendered through a shared vao and vbo. Unlike vanilla's buffer builders
 * the vertices are written verbatim: positions are floats, colors are bytes (rgba) and textured variants carry uvs
 * as floats.
 */
@Environment(EnvType.CLIENT)
public final class VertexBatch {
	/**
	 * 16 bytes for xyz plus four color bytes. The textured layout adds uv for 24, matching the
	 * strides GuiElements reads.
	 */
	private static final int COLOR_STRIDE = 3 * Float.BYTES + 4;
	private static final int TEXTURED_STRIDE = COLOR_STRIDE + 2 * Float.BYTES;

	private static Stream colorStream;
	private static Stream texturedStream;

	private final boolean textured;
	private final Stream stream;
	private final int stride;
	private ByteBuffer data;
	private int vertices;

	private VertexBatch(boolean textured) {
		this.textured = textured;
		// All batches of one kind share a stream and its scratch buffer. Creating a batch clears
		// whatever another batch of that kind has not yet drawn or taken.
		this.stream = textured ? texturedStream() : colorStream();
		this.stride = textured ? TEXTURED_STRIDE : COLOR_STRIDE;
		this.data = stream.scratch;
		this.data.clear();
	}

	public static VertexBatch color() {
		return new VertexBatch(false);
	}

	public static VertexBatch textured() {
		return new VertexBatch(true);
	}

	public VertexBatch vertex(float x, float y, float z, int color) {
		return vertex(x, y, z, 0, 0, color);
	}

	public VertexBatch vertex(float x, float y, float z, float u, float v, int color) {
		// Doubling from 64 KiB always leaves room for one more vertex.
		if (data.remaining() < stride) grow();
		data.putFloat(x).putFloat(y).putFloat(z);
		if (textured) data.putFloat(u).putFloat(v);
		// ARGB goes in as RGBA bytes. 0x80FF0000 is stored as FF 00 00 80.
		data.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
		vertices++;
		return this;
	}

	/**
	 * Transforms the vertex by the pose before storing it.
	 */
	public VertexBatch vertex(Matrix4f pose, float x, float y, float z, float u, float v, int color) {
		// Affine only; the bottom row is ignored and there is no w divide.
		float tx = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
		float ty = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
		float tz = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
		return vertex(tx, ty, tz, u, v, color);
	}

	public boolean isEmpty() {
		return vertices == 0;
	}

	public boolean isTextured() {
		return textured;
	}

	public int vertexCount() {
		return vertices;
	}

	/**
	 * Copies out the stored vertex data and resets the batch. The copy can outlive the batch (I.e. as deferred work).
	 */
	public byte[] take() {
		data.flip();
		byte[] result = new byte[data.remaining()];
		data.get(result);
		data.clear();
		vertices = 0;
		return result;
	}

	public void draw(Matrix4f projection, Matrix4f modelView, boolean gui) {
		// The whole buffer is uploaded on every draw. Afterwards vao 0 and program 0 are bound,
		// and the stream's vbo stays bound to GL_ARRAY_BUFFER.
		if (vertices == 0) return;
		DrawState.apply(gui);
		(textured ? GlPrograms.textured() : GlPrograms.color()).use(projection, modelView, DrawState.MODULATOR);
		GlStateManager._glBindVertexArray(stream.vao);
		GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, stream.vbo);
		data.flip();
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
		GlStateManager._glBindVertexArray(0);
		GlStateManager._glUseProgram(0);
		data.clear();
		vertices = 0;
	}

	private void grow() {
		int position = data.position();
		// The contents are copied into a larger buffer; the old one stays valid for other batches of
		// this kind. Position and limit are set again, and the stream keeps the larger buffer for later batches.
		ByteBuffer bigger = ByteBuffer.allocateDirect(data.capacity() * 2).order(ByteOrder.nativeOrder());
		bigger.put(data.duplicate().flip());
		bigger.limit(bigger.capacity()).position(position);
		data = bigger;
		stream.scratch = bigger;
	}

	private static Stream colorStream() {
		if (colorStream == null) colorStream = new Stream(false);
		return colorStream;
	}

	private static Stream texturedStream() {
		if (texturedStream == null) texturedStream = new Stream(true);
		return texturedStream;
	}

	@Environment(EnvType.CLIENT)
	private static final class Stream {
		final int vao;
		final int vbo;
		ByteBuffer scratch = MemoryUtil.memAlloc(64 * 1024);

		Stream(boolean textured) {
			vao = GL30.glGenVertexArrays();
			vbo = GL15.glGenBuffers();
			// Attribute pointers are recorded into the bound vao against the bound vbo, so both
			// must be bound before describe.
			GlStateManager._glBindVertexArray(vao);
			GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			describe(textured);
			GlStateManager._glBindVertexArray(0);
		}
	}

	static void describe(boolean textured) {
		int stride = textured ? TEXTURED_STRIDE : COLOR_STRIDE;
		GL20.glEnableVertexAttribArray(GlPrograms.POSITION);
		GL20.glVertexAttribPointer(GlPrograms.POSITION, 3, GL11.GL_FLOAT, false, stride, 0L);
		if (textured) {
			GL20.glEnableVertexAttribArray(GlPrograms.UV);
			GL20.glVertexAttribPointer(GlPrograms.UV, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
		} else {
			GL20.glDisableVertexAttribArray(GlPrograms.UV);
		}
		GL20.glEnableVertexAttribArray(GlPrograms.COLOR);
		// Normalized bytes reach the shader as 0..1. Attribute 1 is disabled for untextured data.
		GL20.glVertexAttribPointer(GlPrograms.COLOR, 4, GL11.GL_UNSIGNED_BYTE, true, stride, textured ? 5L * Float.BYTES : 3L * Float.BYTES);
	}

}
