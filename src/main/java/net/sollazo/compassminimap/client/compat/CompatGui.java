package net.sollazo.compassminimap.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * Adapter that drives the immediate-mode GUI primitives the mod needs: the pose stack, tooltips,
 * detached graphics contexts and the GUI pose as a 4x4 matrix. It puts one maintenance point in
 * front of the whole GUI/HUD layer.
 */
@Environment(EnvType.CLIENT)
public final class CompatGui {
	private CompatGui() {
	}

	/**
	 * Each push needs a matching pop on the same graphics context.
	 */
	public static void push(GuiGraphics graphics) {
		graphics.pose().pushMatrix();
	}

	public static void pop(GuiGraphics graphics) {
		graphics.pose().popMatrix();
	}

	public static void translate(GuiGraphics graphics, float dx, float dy) {
		graphics.pose().translate(dx, dy);
	}

	public static void scale(GuiGraphics graphics, float sx, float sy) {
		graphics.pose().scale(sx, sy);
	}

	public static void rotate(GuiGraphics graphics, float degrees) {
		// The pose stack rotates in radians, so callers pass degrees.
		graphics.pose().rotate((float) Math.toRadians(degrees));
	}

	/** Depth nudge; a no-op with the 2D pose matrix. */
	public static void raise(GuiGraphics graphics, float depth) {
	}

	/** Flushes queued GUI commands; nothing to do here. */
	public static void flush(GuiGraphics graphics) {
	}

	public static void tooltip(GuiGraphics graphics, Font font, Component text, int x, int y) {
		graphics.setTooltipForNextFrame(font, text, x, y);
	}

	/** A graphics context with its own {@code GuiRenderState} render state, detached from the live GUI. */
	public static GuiGraphics detached(Minecraft client) {
		return new GuiGraphics(client, new GuiRenderState());
	}

	/** Expands the 2D GUI pose into a 4x4 matrix with z left unchanged. */
	public static Matrix4f pose(GuiGraphics graphics) {
		Matrix3x2f m = graphics.pose();
		// JOML takes these values column by column, so m20 and m21 land in the translation column
		// and the z row stays identity; a pose translated by (5, 7) maps (x, y, z) to (x + 5, y +
		// 7, z).
		return new Matrix4f(
				m.m00(), m.m01(), 0.0f, 0.0f,
				m.m10(), m.m11(), 0.0f, 0.0f,
				0.0f, 0.0f, 1.0f, 0.0f,
				m.m20(), m.m21(), 0.0f, 1.0f);
	}
}
