package net.sollazo.compassminimap.client.hud.entity;

import java.util.List;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Where an entity icon paints.
 *
 * <p>
 * Abstracts the receiver of the icon's transforms, so the icon code can say
 * "translate, draw, restore" without caring whether it draws through a
 * {@link PoseStack} pose stack into a map cell's buffers or through the GUI's
 * {@link GuiGraphics} transform.
 */
@Environment(EnvType.CLIENT)
public final class IconCanvas
{
	private final GuiGraphics g;
	private final PoseStack pose;
	/**
	 * Flushed after parts, item and entity draws on the cell side.
	 */
	private final MultiBufferSource.BufferSource buffers;

	/**
	 * Only the two factories call this: gui() sets just g, cell() sets just pose and buffers.
	 * Every method below picks its side by testing pose for null.
	 */
	private IconCanvas(GuiGraphics g, PoseStack pose, MultiBufferSource.BufferSource buffers)
	{
		this.g = g;
		this.pose = pose;
		this.buffers = buffers;
	}

	/**
	 * Draws into a screen through the GUI context.
	 */
	public static IconCanvas gui(GuiGraphics g)
	{
		return new IconCanvas(g, null, null);
	}

	/**
	 * Draws into one map cell, with a fresh pose stack and the cell's buffer
	 * source.
	 */
	static IconCanvas cell(MultiBufferSource.BufferSource buffers)
	{
		return new IconCanvas(null, new PoseStack(), buffers);
	}

	/**
	 * The GUI context; null on the cell side.
	 */
	GuiGraphics graphics()
	{
		return g;
	}

	/**
	 * Each push must be matched by a pop on the same canvas, or later icons inherit this icon's
	 * transform.
	 */
	void push()
	{
		if (pose != null)
			pose.pushPose();
		else
			g.pose().pushMatrix();
	}

	void pop()
	{
		if (pose != null)
			pose.popPose();
		else
			g.pose().popMatrix();
	}

	/**
	 * The GUI transform is 2D, so {@code z} only applies on the cell side.
	 */
	void translate(float x, float y, float z)
	{
		if (pose != null)
			pose.translate(x, y, z);
		else
			g.pose().translate(x, y);
	}

	/**
	 * As with translate, z is dropped on the GUI side.
	 */
	void scale(float x, float y, float z)
	{
		if (pose != null)
			pose.scale(x, y, z);
		else
			g.pose().scale(x, y);
	}

	/**
	 * Rotates the cell's pose; ignored on the GUI side.
	 */
	void rotate(Quaternionf q)
	{
		if (pose != null)
			pose.mulPose(q);
	}

	/**
	 * The current transform: a copy of the pose stack's top on the cell side,
	 * the GUI's pose otherwise.
	 */
	Matrix4f pose()
	{
		// On the cell side this is a copy, so a caller that changes the returned matrix does not
		// move the stack.
		return pose != null ? new Matrix4f(pose.last().pose()) : CompatGui.pose(g);
	}

	/**
	 * Scissors to a {@code size} square around {@code (x, y)}. Returns whether
	 * it pushed a scissor, so a caller calls {@link #unclip} only when this
	 * said it did.
	 *
	 * <p>
	 * A no-op while a cell is being painted or on the cell side.
	 */
	boolean clipToIcon(float x, float y, float size)
	{
		// Nothing is pushed when this returns false, so the caller must skip unclip.
		if (EntityIcons.paintingCell || g == null)
			return false;

		Matrix4f pose = pose();
		// Corners go through the current transform so the scissor is in screen space. Min and max
		// are taken afterwards because a negative scale swaps the corners.
		Vector4f min = pose.transform(new Vector4f(x - size / 2, y - size / 2, 0, 1));
		Vector4f max = pose.transform(new Vector4f(x + size / 2, y + size / 2, 0, 1));
		// Floor the low edge and ceil the high edge so partly covered pixels stay inside. Example:
		// size 16 at (0, 0) under translate (10.5, 4) gives corners (2.5, -4) and (18.5, 12), so
		// the scissor is 2, -4, 19, 12.
		g.enableScissor(Mth.floor(Math.min(min.x, max.x)),
				Mth.floor(Math.min(min.y, max.y)),
				Mth.ceil(Math.max(min.x, max.x)),
				Mth.ceil(Math.max(min.y, max.y)));
		return true;
	}

	/**
	 * Pops the scissor {@link #clipToIcon} pushed.
	 */
	void unclip()
	{
		// Call this only after clipToIcon returned true; on the cell side g is null.
		g.disableScissor();
	}

	/**
	 * Renders model parts with the given texture into the cell's buffer source
	 * and flushes it.
	 *
	 * @return whether the parts were drawn; false on the GUI side, leaving the
	 *         drawing to the caller
	 */
	boolean drawParts(List<ModelPart> parts, ResourceLocation skin)
	{
		if (pose == null)
			return false;
		Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_FLAT);
		// The lighting is switched before the vertices are queued. The flush comes before it is
		// put back, so the parts are drawn while it is set.
		VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
		for (ModelPart part : parts)
			part.render(pose, consumer, 15728880, OverlayTexture.NO_OVERLAY);
		buffers.endBatch();
		Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);
		return true;
	}

	/**
	 * Restores the default lighting on the cell side.
	 */
	void endParts()
	{
		// Does nothing on the GUI side, where drawParts drew nothing.
		if (pose != null)
			Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);
	}

	/**
	 * Renders an item centred on the origin: through the GUI on a screen, as a
	 * 16x16 item model into the cell's buffers otherwise.
	 */
	void drawItem(ItemStack stack)
	{
		if (pose == null)
		{
			// A 16-pixel item drawn at -8, -8 is centred on the origin.
			g.renderItem(stack, -8, -8);
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		ItemStackRenderState renderState = new ItemStackRenderState();
		mc.getItemModelResolver().updateForTopItem(renderState, stack, ItemDisplayContext.GUI, mc.level, mc.player, 0);
		// A separate push keeps the depth offset and the 16, -16 scale from leaking into the
		// caller's transform.
		pose.pushPose();
		pose.translate(0, 0, 150);
		pose.scale(16, -16, 16);
		// The lighting depends on a flag of the render state. It is set back to ITEMS_3D only
		// after the flush.
		mc.gameRenderer.getLighting().setupFor(
				renderState.usesBlockLight() ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
		renderState.render(pose, buffers, 15728880, OverlayTexture.NO_OVERLAY);
		buffers.endBatch();
		mc.gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);
		pose.popPose();
	}

	/**
	 * Renders a living entity into the cell with its shadow turned off.
	 *
	 * @return whether it was drawn; false on the GUI side
	 */
	boolean drawEntity(int scale, Quaternionf rotation, LivingEntity entity)
	{
		if (pose == null)
			return false;

		Minecraft mc = Minecraft.getInstance();
		EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
		pose.pushPose();
		// The finally block restores the shadow flag, the lighting and the pose even when
		// rendering throws. Otherwise the dispatcher would keep shadows off for everything drawn
		// afterwards.
		try
		{
			pose.translate(0, 0, 50);
			pose.scale(scale, scale, -scale);
			pose.mulPose(rotation);
			mc.gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
			dispatcher.setRenderShadow(false);
			dispatcher.render(entity, 0, 0, 0, 1.0F, pose, buffers, 15728880);
			buffers.endBatch();
		}
		finally
		{
			dispatcher.setRenderShadow(true);
			mc.gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);
			pose.popPose();
		}
		return true;
	}

	/**
	 * Draws a player's face, with the hat layer when the player shows it.
	 */
	void drawPlayerFace(AbstractClientPlayer player, int x, int y, int size)
	{
		if (pose == null)
		{
			Compat.drawFace(g, player, x, y, size);
			return;
		}

		GuiShapes.Textured quads = GuiShapes.beginTextured(pose(), Compat.skin(player));
		// The UVs are eighths of the skin: the face is the 1/8..2/8 square, and the hat is the
		// same row at 5/8..6/8. A colour of -1 has every channel at 0xff.
		quads.quad(x, y, x + size, y + size, 1.0F / 8.0F, 1.0F / 8.0F, 2.0F / 8.0F, 2.0F / 8.0F, -1);
		if (player.isModelPartShown(PlayerModelPart.HAT))
			quads.quad(x, y, x + size, y + size, 5.0F / 8.0F, 1.0F / 8.0F, 6.0F / 8.0F, 2.0F / 8.0F, -1);
		quads.end();
	}

	/**
	 * A solid-colour shape emitter for the current transform.
	 */
	GuiShapes shapes()
	{
		// On the cell side the emitter starts from a copy of the pose.
		return pose != null
				? GuiShapes.begin(pose())
				: GuiShapes.begin(g);
	}
}
