package net.sollazo.compassminimap.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11246;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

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
	public static void push(class_332 graphics) {
		graphics.method_51448().pushMatrix();
	}

	public static void pop(class_332 graphics) {
		graphics.method_51448().popMatrix();
	}

	public static void translate(class_332 graphics, float dx, float dy) {
		graphics.method_51448().translate(dx, dy);
	}

	public static void scale(class_332 graphics, float sx, float sy) {
		graphics.method_51448().scale(sx, sy);
	}

	public static void rotate(class_332 graphics, float degrees) {
		// The pose stack rotates in radians, so callers pass degrees.
		graphics.method_51448().rotate((float) Math.toRadians(degrees));
	}

	/** Depth nudge; a no-op with the 2D pose matrix. */
	public static void raise(class_332 graphics, float depth) {
	}

	/** Flushes queued GUI commands; nothing to do here. */
	public static void flush(class_332 graphics) {
	}

	public static void tooltip(class_332 graphics, class_327 font, class_2561 text, int x, int y) {
		graphics.method_51438(font, text, x, y);
	}

	/** A graphics context with its own {@code class_11246} render state, detached from the live GUI. */
	public static class_332 detached(class_310 client) {
		return new class_332(client, new class_11246());
	}

	/** Expands the 2D GUI pose into a 4x4 matrix with z left unchanged. */
	public static Matrix4f pose(class_332 graphics) {
		Matrix3x2f m = graphics.method_51448();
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
