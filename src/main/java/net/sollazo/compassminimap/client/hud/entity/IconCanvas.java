package net.sollazo.compassminimap.client.hud.entity;

import java.util.List;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;
import net.minecraft.class_1309;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_811;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Where an entity icon paints.
 *
 * <p>
 * Abstracts the receiver of the icon's transforms, so the icon code can say
 * "translate, draw, restore" without caring whether it draws through a
 * {@link class_4587} pose stack into a map cell's buffers or through the GUI's
 * {@link class_332} transform.
 */
@Environment(EnvType.CLIENT)
public final class IconCanvas
{
	private final class_332 g;
	private final class_4587 pose;
	/**
	 * Flushed after parts, item and entity draws on the cell side.
	 */
	private final class_4597.class_4598 buffers;

	/**
	 * Only the two factories call this: gui() sets just g, cell() sets just pose and buffers.
	 * Every method below picks its side by testing pose for null.
	 */
	private IconCanvas(class_332 g, class_4587 pose, class_4597.class_4598 buffers)
	{
		this.g = g;
		this.pose = pose;
		this.buffers = buffers;
	}

	/**
	 * Draws into a screen through the GUI context.
	 */
	public static IconCanvas gui(class_332 g)
	{
		return new IconCanvas(g, null, null);
	}

	/**
	 * Draws into one map cell, with a fresh pose stack and the cell's buffer
	 * source.
	 */
	static IconCanvas cell(class_4597.class_4598 buffers)
	{
		return new IconCanvas(null, new class_4587(), buffers);
	}

	/**
	 * The GUI context; null on the cell side.
	 */
	class_332 graphics()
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
			pose.method_22903();
		else
			g.method_51448().pushMatrix();
	}

	void pop()
	{
		if (pose != null)
			pose.method_22909();
		else
			g.method_51448().popMatrix();
	}

	/**
	 * The GUI transform is 2D, so {@code z} only applies on the cell side.
	 */
	void translate(float x, float y, float z)
	{
		if (pose != null)
			pose.method_46416(x, y, z);
		else
			g.method_51448().translate(x, y);
	}

	/**
	 * As with translate, z is dropped on the GUI side.
	 */
	void scale(float x, float y, float z)
	{
		if (pose != null)
			pose.method_22905(x, y, z);
		else
			g.method_51448().scale(x, y);
	}

	/**
	 * Rotates the cell's pose; ignored on the GUI side.
	 */
	void rotate(Quaternionf q)
	{
		if (pose != null)
			pose.method_22907(q);
	}

	/**
	 * The current transform: a copy of the pose stack's top on the cell side,
	 * the GUI's pose otherwise.
	 */
	Matrix4f pose()
	{
		// On the cell side this is a copy, so a caller that changes the returned matrix does not
		// move the stack.
		return pose != null ? new Matrix4f(pose.method_23760().method_23761()) : CompatGui.pose(g);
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
		g.method_44379(class_3532.method_15375(Math.min(min.x, max.x)),
				class_3532.method_15375(Math.min(min.y, max.y)),
				class_3532.method_15386(Math.max(min.x, max.x)),
				class_3532.method_15386(Math.max(min.y, max.y)));
		return true;
	}

	/**
	 * Pops the scissor {@link #clipToIcon} pushed.
	 */
	void unclip()
	{
		// Call this only after clipToIcon returned true; on the cell side g is null.
		g.method_44380();
	}

	/**
	 * Renders model parts with the given texture into the cell's buffer source
	 * and flushes it.
	 *
	 * @return whether the parts were drawn; false on the GUI side, leaving the
	 *         drawing to the caller
	 */
	boolean drawParts(List<class_630> parts, class_2960 skin)
	{
		if (pose == null)
			return false;
		class_310.method_1551().field_1773.method_71114().method_71034(class_308.class_11274.field_60026);
		// The lighting is switched before the vertices are queued. The flush comes before it is
		// put back, so the parts are drawn while it is set.
		class_4588 consumer = buffers.getBuffer(class_1921.method_23578(skin));
		for (class_630 part : parts)
			part.method_22698(pose, consumer, 15728880, class_4608.field_21444);
		buffers.method_22993();
		class_310.method_1551().field_1773.method_71114().method_71034(class_308.class_11274.field_60027);
		return true;
	}

	/**
	 * Restores the default lighting on the cell side.
	 */
	void endParts()
	{
		// Does nothing on the GUI side, where drawParts drew nothing.
		if (pose != null)
			class_310.method_1551().field_1773.method_71114().method_71034(class_308.class_11274.field_60027);
	}

	/**
	 * Renders an item centred on the origin: through the GUI on a screen, as a
	 * 16x16 item model into the cell's buffers otherwise.
	 */
	void drawItem(class_1799 stack)
	{
		if (pose == null)
		{
			// A 16-pixel item drawn at -8, -8 is centred on the origin.
			g.method_51427(stack, -8, -8);
			return;
		}

		class_310 mc = class_310.method_1551();
		class_10444 renderState = new class_10444();
		mc.method_65386().method_65598(renderState, stack, class_811.field_4317, mc.field_1687, mc.field_1724, 0);
		// A separate push keeps the depth offset and the 16, -16 scale from leaking into the
		// caller's transform.
		pose.method_22903();
		pose.method_46416(0, 0, 150);
		pose.method_22905(16, -16, 16);
		// The lighting depends on a flag of the render state. It is set back to field_60027 only
		// after the flush.
		mc.field_1773.method_71114().method_71034(
				renderState.method_65608() ? class_308.class_11274.field_60027 : class_308.class_11274.field_60026);
		renderState.method_65604(pose, buffers, 15728880, class_4608.field_21444);
		buffers.method_22993();
		mc.field_1773.method_71114().method_71034(class_308.class_11274.field_60027);
		pose.method_22909();
	}

	/**
	 * Renders a living entity into the cell with its shadow turned off.
	 *
	 * @return whether it was drawn; false on the GUI side
	 */
	boolean drawEntity(int scale, Quaternionf rotation, class_1309 entity)
	{
		if (pose == null)
			return false;

		class_310 mc = class_310.method_1551();
		class_898 dispatcher = mc.method_1561();
		pose.method_22903();
		// The finally block restores the shadow flag, the lighting and the pose even when
		// rendering throws. Otherwise the dispatcher would keep shadows off for everything drawn
		// afterwards.
		try
		{
			pose.method_46416(0, 0, 50);
			pose.method_22905(scale, scale, -scale);
			pose.method_22907(rotation);
			mc.field_1773.method_71114().method_71034(class_308.class_11274.field_60028);
			dispatcher.method_3948(false);
			dispatcher.method_62424(entity, 0, 0, 0, 1.0F, pose, buffers, 15728880);
			buffers.method_22993();
		}
		finally
		{
			dispatcher.method_3948(true);
			mc.field_1773.method_71114().method_71034(class_308.class_11274.field_60027);
			pose.method_22909();
		}
		return true;
	}

	/**
	 * Draws a player's face, with the hat layer when the player shows it.
	 */
	void drawPlayerFace(class_742 player, int x, int y, int size)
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
		if (player.method_7348(class_1664.field_7563))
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
