package net.sollazo.compassminimap.client.compat;

import com.mojang.blaze3d.opengl.GlStateManager;

import net.sollazo.compassminimap.client.compat.gl.DrawState;
import net.sollazo.compassminimap.client.compat.gl.GlTextures;
import net.sollazo.compassminimap.client.compat.gl.GuiElements;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.lwjgl.opengl.GL30;

/**
 * The GL state and texture calls, kept apart from {@link Compat} so no consumer
 * sees {@code com.mojang.blaze3d}.
 */
@Environment(EnvType.CLIENT)
public final class CompatGl {

	private CompatGl() {
	}

	/// Draw state, recorded in {@link DrawState}.
	public static void enableBlend() {
		// These setters only record state in DrawState; no GL call is made here.
		DrawState.setBlend(true);
	}

	public static void disableBlend() {
		DrawState.setBlend(false);
	}

	public static void defaultBlendFunc() {
		// Colour is blended by source alpha. With factors ONE and ZERO, the written alpha is the
		// source alpha alone.
		blendFuncSeparate(
				GL30.GL_SRC_ALPHA,
				GL30.GL_ONE_MINUS_SRC_ALPHA,
				GL30.GL_ONE,
				GL30.GL_ZERO);
	}

	public static void blendFunc(final int source, final int destination) {
		// Applies the same factors to colour and alpha.
		blendFuncSeparate(source, destination, source, destination);
	}

	public static void blendFuncSeparate(
			final int sourceColor, final int destinationColor,
			final int sourceAlpha, final int destinationAlpha) {
		DrawState.setBlendFunc(sourceColor, destinationColor, sourceAlpha, destinationAlpha);
	}

	public static void enableDepthTest() {
		DrawState.setDepthTest(true);
	}

	public static void disableDepthTest() {
		DrawState.setDepthTest(false);
	}

	public static void depthFunc(final int function) {
		DrawState.setDepthFunc(function);
	}

	public static void depthMask(final boolean enabled) {
		DrawState.setDepthMask(enabled);
	}

	public static void enableCull() {
		DrawState.setCull(true);
	}

	public static void disableCull() {
		DrawState.setCull(false);
	}

	public static void polygonOffset(final float factor, final float units) {
		DrawState.setPolygonOffset(factor, units);
	}

	public static void enablePolygonOffset() {
		DrawState.setPolygonOffset(true);
	}

	public static void disablePolygonOffset() {
		DrawState.setPolygonOffset(false);
	}

	/// The colour that modulates subsequently drawn quads.
	public static void shaderColor(final float red, final float green, final float blue, final float alpha) {
		DrawState.setModulator(red, green, blue, alpha);
	}

	/// Direct GL texture work.
	public static void bindTexture(final int textureId) {
		GlStateManager._bindTexture(textureId);
	}

	public static void texParameter(final int name, final int value) {
		// Always targets GL_TEXTURE_2D on whichever texture is bound, so bind first.
		GlStateManager._texParameter(GL30.GL_TEXTURE_2D, name, value);
	}

	public static void generateMipmaps(final int textureId) {
		// Leaves texture 0 bound afterwards; the binding held before the call is not restored.
		GlStateManager._bindTexture(textureId);
		GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D);
		GlStateManager._bindTexture(0);
	}

	/// A new texture with the given mip levels, deleting {@code releaseId} first if it is set;
	/// released with {@link #deleteTexture}.
	public static int newTexture(final int releaseId, final int mip, final int width, final int height) {
		// 0 means nothing to release. Deleting before creating keeps the caller from holding two
		// textures for one slot.
		if (releaseId != 0) {
			GlTextures.delete(releaseId);
		}
		return GlTextures.create(mip, width, height);
	}

	public static void deleteTexture(final int textureId) {
		GlTextures.delete(textureId);
	}

	/// The GL id of a texture.
	public static int textureId(final AbstractTexture texture) {
		return GlTextures.glId(texture.getTexture());
	}

	/// Drops the GUI element kept for a texture id.
	public static void forgetView(final int textureId) {
		GuiElements.forget(textureId);
	}

	/** Binds the main render target. */
	public static void bindMainTarget() {
		DrawState.bindMainTarget();
	}

}
