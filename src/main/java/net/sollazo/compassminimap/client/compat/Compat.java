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
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.ProjectionType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.PerspectiveProjectionMatrixBuffer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.level.block.state.BlockState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelHeightAccessor;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.core.HolderLookup;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.levelgen.WorldDimensions;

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
	public static ResourceLocation id(final String namespace, final String path) {
		return ResourceLocation.fromNamespaceAndPath(namespace, path);
	}

	/// Parses a `namespace:path` resource location.
	public static ResourceLocation parseId(final String id) {
		return ResourceLocation.parse(id);
	}

	/// The skin texture of a player.
	public static ResourceLocation skin(final AbstractClientPlayer player) {
		return player.getSkin().texture();
	}

	public static ResourceLocation skin(final PlayerInfo player) {
		return player.getSkin().texture();
	}

	/// Whether the game's debug overlay is shown.
	public static boolean debugScreenShown(final Minecraft mc) {
		return mc.gui.getDebugOverlay().showDebugScreen();
	}

	/// Not supported here: the GUI previews entities in pictures of their own.
	public static void renderEntity(
			final GuiGraphics graphics, final int scale, final Quaternionf pose, final LivingEntity marker) {
		// Always throws; callers must not reach this.
		throw new UnsupportedOperationException("the GUI previews entities in pictures of their own from 1.21.6");
	}

	/// Reads a compressed NBT file without a size limit.
	public static CompoundTag readCompressed(final Path file) throws IOException {
		return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
	}

	/// Writes a compressed NBT file.
	public static void writeCompressed(final CompoundTag tag, final Path file) throws IOException {
		NbtIo.writeCompressed(tag, file);
	}

	/// Shows or updates a system toast.
	public static void errorToast(final Minecraft mc, final Component title, final Component description) {
		SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PACK_COPY_FAILURE, title, description);
	}

	public static void noticeToast(final Minecraft mc, final Component title, final Component description) {
		SystemToast.add(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, description);
	}

	/**
	 * The registry state {@link #createWorld} hands to its dimensions function.
	 */
	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Registries extends Supplier<HolderLookup.Provider> {

		/** Resolves a world preset by key. */
		default WorldPreset preset(final ResourceKey<WorldPreset> key) {
			return get().lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET).getOrThrow(key).value();
		}

	}

	/// A fresh set of game rules.
	public static GameRules gameRules() {
		return new GameRules(FeatureFlags.DEFAULT_FLAGS);
	}

	/**
	 * The client's create-world action, seeded with a prepared dimension generator.
	 */
	public static void createWorld(
			final Minecraft mc,
			final String name,
			final LevelSettings settings,
			final WorldOptions generatorOptions,
			final Function<Registries, WorldDimensions> dimensions
	) {
		// Wraps the registry state it is handed as a Registries supplier, so preset() resolves
		// keys against that same state.
		mc.createWorldOpenFlows().createFreshLevel(
				name, settings, generatorOptions,
				registries -> dimensions.apply(() -> registries),
				mc.screen);
	}

	/// Switches to the given projection with an identity model-view; undone by {@link #endOrtho}.
	public static void beginOrtho(final Matrix4f projection) {
		// Must be paired with exactly one endOrtho. That call unwinds these steps in reverse
		// order: model-view pop, projection restore, then the DrawState restore.
		DrawState.pushProjection(projection);
		RenderSystem.backupProjectionMatrix();
		// Created once on first use and reused for every later call.
		if (orthoBuffer == null) {
			orthoBuffer = new PerspectiveProjectionMatrixBuffer("compassminimap");
		}
		RenderSystem.setProjectionMatrix(orthoBuffer.getBuffer(projection),
				ProjectionType.ORTHOGRAPHIC);
		final Matrix4fStack modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		modelView.identity();
	}

	/**
	 * Static and never released; set only by beginOrtho.
	 */
	private static PerspectiveProjectionMatrixBuffer orthoBuffer;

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

	public static int pixelABGR(final NativeImage image, final int x, final int y) {
		// The image side holds ARGB and callers work in ABGR, so each read and write swaps red and
		// blue.
		return swapRedBlue(image.getPixel(x, y));
	}

	public static void setPixelABGR(final NativeImage image, final int x, final int y, final int abgr) {
		image.setPixel(x, y, swapRedBlue(abgr));
	}

	/// A map colour at the given shade, in ABGR order.
	public static int mapColorABGR(final MapColor color, final MapColor.Brightness shade) {
		return swapRedBlue(color.calculateARGBColor(shade));
	}

	/// Swaps the red and blue bytes, converting between ARGB and ABGR.
	public static int swapRedBlue(final int argb) {
		// The swap is its own inverse, so one function converts in both directions. Example:
		// 0x80112233 becomes 0x80332211. The & 0xFF after the shift drops the sign bits an
		// arithmetic shift would copy in.
		return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
	}

	/// The lowest buildable Y.
	public static int minBuildHeight(final LevelHeightAccessor world) {
		return world.getMinY();
	}

	/// The exclusive upper build limit: one above the highest buildable Y.
	public static int maxBuildHeight(final LevelHeightAccessor world) {
		// For example, a getMaxY value of 319 gives 320, so loops of the form y <
		// maxBuildHeight still include the top layer.
		return world.getMaxY() + 1;
	}

	/// Draws a player's face.
	public static void drawFace(final GuiGraphics graphics, final AbstractClientPlayer player, final int x, final int y, final int size) {
		PlayerFaceRenderer.draw(graphics, player.getSkin(), x, y, size);
	}

	public static void drawFace(final GuiGraphics graphics, final PlayerInfo info, final int x, final int y, final int size) {
		PlayerFaceRenderer.draw(graphics, info.getSkin(), x, y, size);
	}

	/// A new offscreen render target.
	public static TextureTarget newTarget(final int width, final int height, final boolean depth) {
		return new TextureTarget("compassminimap", width, height, depth);
	}

	/// Not supported here: offscreen targets clear themselves.
	public static void clear(final RenderTarget target) {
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
	public static ResourceLocation registerTexture(final String base, final DynamicTexture texture) {
		final ResourceLocation registered =
				id(CompassMinimapClient.MOD_ID, "dynamic/" + base.replace('/', '_') + '_' + ++dynamicTextures);
		Minecraft.getInstance().getTextureManager().register(registered, texture);
		return registered;
	}

	/**
	 * Takes a screenshot of the main target and writes it to {@code file}.
	 */
	public static void saveScreenshot(final Path file) throws IOException {
		// try-with-resources closes the image whether or not the write succeeds. A write failure
		// in the callback is only logged and never reaches this method's caller.
		Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget(), image -> {
			try (image) {
				image.writeToFile(file);
			} catch (final IOException e) {
				LoggerFactory.getLogger(CompassMinimapClient.MOD_ID).warn("Could not write {}", file, e);
			}
		});
	}

	public static void placeEntity(
			final Entity entity, final double x, final double y, final double z, final float yaw, final float pitch) {
		entity.snapTo(x, y, z, yaw, pitch);
	}

	/// A new dynamic texture of the given size.
	public static DynamicTexture dynamicTexture(final String label, final int width, final int height) {
		return new DynamicTexture("compassminimap/" + label, width, height, true);
	}

	/**
	 * Downloads the bound texture's image into {@code image}.
	 */
	public static void downloadBound(final NativeImage image) {
		GlTextures.download(image);
	}

	/**
	 * Uploads a part of {@code image} into the bound texture at {@code (dstX, dstY)}.
	 */
	public static void uploadPart(
			final NativeImage image, final int srcX, final int srcY,
			final int dstX, final int dstY, final int w, final int h) {
		GlTextures.upload(image, srcX, srcY, dstX, dstY, w, h);
	}

	/** Uploads a region of {@code image} to the same place in the bound texture. */
	public static void uploadRegion(final NativeImage image, final int x, final int y, final int width, final int height) {
		// Same as uploadPart with source and destination at one position.
		GlTextures.upload(image, x, y, x, y, width, height);
	}

	/// Makes {@code target} the main render target, returning the previous one to restore.
	public static RenderTarget redirectMainTarget(final RenderTarget target) {
		// The returned target must go back to restoreMainTarget. Each call returns the target it
		// replaced, so nested redirects unwind like a stack.
		final Minecraft mc = Minecraft.getInstance();
		final RenderTarget main = mc.getMainRenderTarget();
		mc.mainRenderTarget = target;
		return main;
	}

	/** The peer of {@link #redirectMainTarget} — restores the target it returned. */
	public static void restoreMainTarget(final RenderTarget main) {
		Minecraft.getInstance().mainRenderTarget = main;
	}

	/**
	 * Whether the sea level can be read here.
	 */
	public static boolean knowsSeaLevel() {
		return true;
	}

	/**
	 * A click event that runs {@code command}.
	 */
	public static ClickEvent runCommand(final String command) {
		return new ClickEvent.RunCommand(command);
	}

	/** The command of a run-command click, or null if this click is not one. */
	public static String commandOf(final ClickEvent click) {
		// Any other click kind, including other click event types, yields null.
		return click instanceof ClickEvent.RunCommand run ? run.command() : null;
	}

	/** A hover event that shows {@code text}. */
	public static HoverEvent showText(final Component text) {
		return new HoverEvent.ShowText(text);
	}

	/// The sky colour at a position as packed RGB, without alpha.
	public static int skyColour(final ClientLevel level, final Vec3 position, final float partial) {
		// Keeps only the low 24 bits. For example, 0xFF87CEEB becomes 0x87CEEB.
		return level.getSkyColor(position, partial) & 0xFFFFFF;
	}

	/**
	 * Whether {@code state} renders in the translucent layer.
	 */
	public static boolean translucent(final BlockState state) {
		// Identity comparison with a single layer constant; any other layer counts as not
		// translucent.
		return ItemBlockRenderTypes.getChunkRenderType(state) == ChunkSectionLayer.TRANSLUCENT;
	}

	private static int channel(final double value) {
		return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
	}

}
