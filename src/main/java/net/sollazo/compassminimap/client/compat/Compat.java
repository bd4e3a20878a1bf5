package net.sollazo.compassminimap.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.function.Supplier;

import net.sollazo.compassminimap.client.CompassMinimapClient;
import net.sollazo.compassminimap.client.compat.gl.DrawState;
import net.sollazo.compassminimap.client.compat.gl.GlTextures;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10366;
import net.minecraft.class_1043;
import net.minecraft.class_11286;
import net.minecraft.class_11515;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1928;
import net.minecraft.class_1940;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2680;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_3620;
import net.minecraft.class_370;
import net.minecraft.class_4696;
import net.minecraft.class_5285;
import net.minecraft.class_5321;
import net.minecraft.class_5539;
import net.minecraft.class_6367;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_7145;
import net.minecraft.class_7225;
import net.minecraft.class_742;
import net.minecraft.class_7532;
import net.minecraft.class_7701;
import net.minecraft.class_7723;
import net.minecraft.class_7924;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.slf4j.LoggerFactory;

/**
 * The one place that touches Minecraft client classes by signature, so callers
 * stay independent of the game's own spellings.
 */
@Environment(EnvType.CLIENT)
public final class Compat {

	private Compat() {
	}

	/// Builds a resource location from a namespace and a path.
	public static class_2960 id(final String namespace, final String path) {
		return class_2960.method_60655(namespace, path);
	}

	/// Parses a `namespace:path` resource location.
	public static class_2960 parseId(final String id) {
		return class_2960.method_60654(id);
	}

	/// The skin texture of a player.
	public static class_2960 skin(final class_742 player) {
		return player.method_52814().comp_1626();
	}

	public static class_2960 skin(final class_640 player) {
		return player.method_52810().comp_1626();
	}

	/// Whether the game's debug overlay is shown.
	public static boolean debugScreenShown(final class_310 mc) {
		return mc.field_1705.method_53531().method_53536();
	}

	/// Not supported here: the GUI previews entities in pictures of their own.
	public static void renderEntity(
			final class_332 graphics, final int scale, final Quaternionf pose, final class_1309 marker) {
		// Always throws; callers must not reach this.
		throw new UnsupportedOperationException("the GUI previews entities in pictures of their own from 1.21.6");
	}

	/// Reads a compressed NBT file without a size limit.
	public static class_2487 readCompressed(final Path file) throws IOException {
		return class_2507.method_30613(file, class_2505.method_53898());
	}

	/// Writes a compressed NBT file.
	public static void writeCompressed(final class_2487 tag, final Path file) throws IOException {
		class_2507.method_30614(tag, file);
	}

	/// Shows or updates a system toast.
	public static void errorToast(final class_310 mc, final class_2561 title, final class_2561 description) {
		class_370.method_27024(mc.method_1566(), class_370.class_9037.field_47587, title, description);
	}

	public static void noticeToast(final class_310 mc, final class_2561 title, final class_2561 description) {
		class_370.method_27024(mc.method_1566(), class_370.class_9037.field_47588, title, description);
	}

	/**
	 * The registry state {@link #createWorld} hands to its dimensions function.
	 */
	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Registries extends Supplier<class_7225.class_7874> {

		/** Resolves a world preset by key. */
		default class_7145 preset(final class_5321<class_7145> key) {
			return get().method_46762(class_7924.field_41250).method_46747(key).comp_349();
		}

	}

	/// A fresh set of game rules.
	public static class_1928 gameRules() {
		return new class_1928(class_7701.field_40183);
	}

	/**
	 * The client's create-world action, seeded with a prepared dimension generator.
	 */
	public static void createWorld(
			final class_310 mc,
			final String name,
			final class_1940 settings,
			final class_5285 generatorOptions,
			final Function<Registries, class_7723> dimensions
	) {
		// Wraps the registry state it is handed as a Registries supplier, so preset() resolves
		// keys against that same state.
		mc.method_41735().method_41895(
				name, settings, generatorOptions,
				registries -> dimensions.apply(() -> registries),
				mc.field_1755);
	}

	/// Switches to the given projection with an identity model-view; undone by {@link #endOrtho}.
	public static void beginOrtho(final Matrix4f projection) {
		// Must be paired with exactly one endOrtho. That call unwinds these steps in reverse
		// order: model-view pop, projection restore, then the DrawState restore.
		DrawState.pushProjection(projection);
		RenderSystem.backupProjectionMatrix();
		// Created once on first use and reused for every later call.
		if (orthoBuffer == null) {
			orthoBuffer = new class_11286("compassminimap");
		}
		RenderSystem.setProjectionMatrix(orthoBuffer.method_71123(projection),
				class_10366.field_54954);
		final Matrix4fStack modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		modelView.identity();
	}

	/**
	 * Static and never released; set only by beginOrtho.
	 */
	private static class_11286 orthoBuffer;

	/// Limits render-type draws to the given rectangle.
	public static void enableRenderScissor(final int x, final int y, final int width, final int height) {
		RenderSystem.enableScissorForRenderTypeDraws(x, y, width, height);
	}

	/// See {@link #enableRenderScissor}.
	public static void disableRenderScissor() {
		RenderSystem.disableScissorForRenderTypeDraws();
	}

	/// Unwinds {@link #beginOrtho}.
	public static void endOrtho() {
		RenderSystem.getModelViewStack().popMatrix();
		RenderSystem.restoreProjectionMatrix();
		DrawState.restoreProjection();
	}

	public static int pixelABGR(final class_1011 image, final int x, final int y) {
		// The image side holds ARGB and callers work in ABGR, so each read and write swaps red and
		// blue.
		return swapRedBlue(image.method_61940(x, y));
	}

	public static void setPixelABGR(final class_1011 image, final int x, final int y, final int abgr) {
		image.method_61941(x, y, swapRedBlue(abgr));
	}

	/// A map colour at the given shade, in ABGR order.
	public static int mapColorABGR(final class_3620 color, final class_3620.class_6594 shade) {
		return swapRedBlue(color.method_15820(shade));
	}

	/// Swaps the red and blue bytes, converting between ARGB and ABGR.
	public static int swapRedBlue(final int argb) {
		// The swap is its own inverse, so one function converts in both directions. Example:
		// 0x80112233 becomes 0x80332211. The & 0xFF after the shift drops the sign bits an
		// arithmetic shift would copy in.
		return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
	}

	/// The lowest buildable Y.
	public static int minBuildHeight(final class_5539 world) {
		return world.method_31607();
	}

	/// The exclusive upper build limit: one above the highest buildable Y.
	public static int maxBuildHeight(final class_5539 world) {
		// For example, a method_31600 value of 319 gives 320, so loops of the form y <
		// maxBuildHeight still include the top layer.
		return world.method_31600() + 1;
	}

	/// Draws a player's face.
	public static void drawFace(final class_332 graphics, final class_742 skin, final int x, final int y, final int size) {
		class_7532.method_52722(graphics, skin.method_52814(), x, y, size);
	}

	public static void drawFace(final class_332 graphics, final class_640 info, final int x, final int y, final int size) {
		class_7532.method_52722(graphics, info.method_52810(), x, y, size);
	}

	/// A new offscreen render target.
	public static class_6367 newTarget(final int width, final int height, final boolean depth) {
		return new class_6367("compassminimap", width, height, depth);
	}

	/// Not supported here: offscreen targets clear themselves.
	public static void clear(final class_276 target) {
		// Always throws; only clear(int) is usable.
		throw new UnsupportedOperationException("cleared by OffscreenTarget from 1.21.5");
	}

	/// Clears exactly {@code mask}.
	public static void clear(final int mask) {
		DrawState.clear(mask);
	}

	/**
	 * Shared counter for registerTexture. It is not synchronised and restarts at zero with each
	 * run.
	 */
	private static int dynamicTextures;

	/**
	 * Registers a dynamic texture with the texture manager under a fresh, unique id.
	 */
	public static class_2960 registerTexture(final String base, final class_1043 texture) {
		final class_2960 registered =
				id(CompassMinimapClient.MOD_ID, "dynamic/" + base.replace('/', '_') + '_' + ++dynamicTextures);
		class_310.method_1551().method_1531().method_4616(registered, texture);
		return registered;
	}

	/**
	 * Takes a screenshot of the main target and writes it to {@code file}.
	 */
	public static void saveScreenshot(final Path file) throws IOException {
		// try-with-resources closes the image whether or not the write succeeds. A write failure
		// in the callback is only logged and never reaches this method's caller.
		class_318.method_1663(class_310.method_1551().method_1522(), image -> {
			try (image) {
				image.method_4314(file);
			} catch (final IOException e) {
				LoggerFactory.getLogger(CompassMinimapClient.MOD_ID).warn("Could not write {}", file, e);
			}
		});
	}

	public static void placeEntity(
			final class_1297 entity, final double x, final double y, final double z, final float yaw, final float pitch) {
		entity.method_5808(x, y, z, yaw, pitch);
	}

	/// A new dynamic texture of the given size.
	public static class_1043 dynamicTexture(final String label, final int width, final int height) {
		return new class_1043("compassminimap/" + label, width, height, true);
	}

	/**
	 * Downloads the bound texture's image into {@code image}.
	 */
	public static void downloadBound(final class_1011 image) {
		GlTextures.download(image);
	}

	/**
	 * Uploads a part of {@code image} into the bound texture at {@code (dstX, dstY)}.
	 */
	public static void uploadPart(
			final class_1011 image, final int srcX, final int srcY,
			final int dstX, final int dstY, final int w, final int h) {
		GlTextures.upload(image, srcX, srcY, dstX, dstY, w, h);
	}

	/** Uploads a region of {@code image} to the same place in the bound texture. */
	public static void uploadRegion(final class_1011 image, final int x, final int y, final int width, final int height) {
		// Same as uploadPart with source and destination at one position.
		GlTextures.upload(image, x, y, x, y, width, height);
	}

	/// Makes {@code target} the main render target, returning the previous one to restore.
	public static class_276 redirectMainTarget(final class_276 target) {
		// The returned target must go back to restoreMainTarget. Each call returns the target it
		// replaced, so nested redirects unwind like a stack.
		final class_310 mc = class_310.method_1551();
		final class_276 main = mc.method_1522();
		mc.field_1689 = target;
		return main;
	}

	/** The peer of {@link #redirectMainTarget} — restores the target it returned. */
	public static void restoreMainTarget(final class_276 main) {
		class_310.method_1551().field_1689 = main;
	}

	/**
	 * Whether the sea level can be read here.
	 */
	public static boolean knowsSeaLevel() {
		boolean known = false;
		known = true;
		return known;
	}

	/**
	 * A click event that runs {@code command}.
	 */
	public static class_2558 runCommand(final String command) {
		return new class_2558.class_10609(command);
	}

	/** The command of a run-command click, or null if this click is not one. */
	public static String commandOf(final class_2558 click) {
		// Any other click kind, including other click event types, yields null.
		return click instanceof class_2558.class_10609 run ? run.comp_3506() : null;
	}

	/** A hover event that shows {@code text}. */
	public static class_2568 showText(final class_2561 text) {
		return new class_2568.class_10613(text);
	}

	/// The sky colour at a position as packed RGB, without alpha.
	public static int skyColour(final class_638 level, final class_243 plain, final float partial) {
		// Keeps only the low 24 bits. For example, 0xFF87CEEB becomes 0x87CEEB.
		return level.method_23777(plain, partial) & 0xFFFFFF;
	}

	/**
	 * Whether {@code state} renders in the translucent layer.
	 */
	public static boolean translucent(final class_2680 state) {
		// Identity comparison with a single layer constant; any other layer counts as not
		// translucent.
		return class_4696.method_23679(state) == class_11515.field_60926;
	}

	private static int channel(final double value) {
		return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
	}

}
