package net.sollazo.compassminimap.client.compat.gl;

import net.sollazo.compassminimap.client.compat.CompatGl;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * An offscreen gl framebuffer with a color and optional depth texture, either raw or backed by a vanilla render
 * target. It must be closed when it is no longer needed
 */
@Environment(EnvType.CLIENT)
public final class OffscreenTarget {
	public final int width;
	public final int height;
	private final TextureTarget vanilla;
	private final boolean depth;
	/**
	 * The color texture is owned by vanilla when vanilla is non-null, otherwise by this object.
	 */
	private final int color;
	private final int depthTexture;
	private final int fbo;

	private OffscreenTarget(int width, int height, boolean depth, boolean forVanilla) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		if (forVanilla) {
			// Create the color and (if requested) depth textures via vanilla's factory
			this.vanilla = new TextureTarget("compassminimap", width, height, depth);
			// Vanilla owns the depth texture here, so depthTexture stays 0 and close never deletes
			// it.
			this.color = GlTextures.glId(vanilla.getColorTexture());
			this.depthTexture = 0;
			this.fbo = GlTextures.framebuffer(color, depth ? GlTextures.glId(vanilla.getDepthTexture()) : 0);
			// Allow the full mip chain. Mips only materialize if they are also generated
			CompatGl.bindTexture(color);
			// 1000 leaves MAX_LEVEL uncapped in practice. GuiElements.view limits levels to what
			// the size allows.
			CompatGl.texParameter(GL12.GL_TEXTURE_MAX_LEVEL, 1000);
			CompatGl.bindTexture(0);
		} else {
			this.vanilla = null;
			this.color = GlTextures.create(0, width, height);
			// Like the vanilla branch, these parameters act on the bound texture. Here that is the
			// one just created.
			CompatGl.texParameter(GL12.GL_TEXTURE_MAX_LEVEL, 1000);
			CompatGl.texParameter(GL12.GL_TEXTURE_MAX_LOD, 1000);
			CompatGl.bindTexture(0);
			this.depthTexture = depth ? GlTextures.createDepth(width, height) : 0;
			this.fbo = GlTextures.framebuffer(color, depthTexture);
		}
		// Clear the new target once so it starts out empty
		DrawState.bindTarget(fbo, width, height);
		// Afterwards the main target is bound, even if another target was bound before
		// construction.
		DrawState.clear(GL11.GL_COLOR_BUFFER_BIT | (depth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
		DrawState.bindMainTarget();
	}

	public static OffscreenTarget create(int width, int height) {
		return new OffscreenTarget(width, height, false, false);
	}

	public static OffscreenTarget create(int width, int height, boolean depth) {
		return new OffscreenTarget(width, height, depth, false);
	}

	/**
	 * Creates a target around vanilla's managed color and depth textures.
	 */
	public static OffscreenTarget forVanilla(int width, int height, boolean depth) {
		return new OffscreenTarget(width, height, depth, true);
	}

	public int colorTextureId() {
		return color;
	}

	/**
	 * Null for targets made with create.
	 */
	public RenderTarget vanillaTarget() {
		return vanilla;
	}

	/**
	 * Binds the offscreen target for drawing
	 */
	public void bindWrite() {
		DrawState.bindTarget(fbo, width, height);
	}

	public void clear() {
		bindWrite();
		DrawState.clear(GL11.GL_COLOR_BUFFER_BIT | (depth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
	}

	/**
	 * Clears only the given rectangle
	 */
	public void clearRect(int x, int y, int w, int h) {
		// Unlike clear, this does not bind the target, so call bindWrite first.
		DrawState.clearRect(x, y, w, h, depth);
	}

	public void generateMipmaps() {
		CompatGl.generateMipmaps(color);
	}

	public void close() {
		// The target is dropped from DrawState before its fbo id is deleted and can be reused.
		DrawState.forgetTarget(fbo);
		GL30.glDeleteFramebuffers(fbo);
		if (vanilla != null) {
			// Vanilla's color id may be reused after release, so its cached GuiElements view is
			// dropped first.
			CompatGl.forgetView(color);
			vanilla.destroyBuffers();
		} else {
			GlTextures.delete(color);
			if (depthTexture != 0) GlTextures.delete(depthTexture);
		}
	}
}
