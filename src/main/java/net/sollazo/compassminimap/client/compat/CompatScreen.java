package net.sollazo.compassminimap.client.compat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A screen base with the backdrop and scroll callbacks named once.
 */
public abstract class CompatScreen extends net.minecraft.client.gui.screens.Screen {

	protected CompatScreen(Component title) {
		super(title);
	}

	/** Draws the default screen background. */
	protected void drawBackdrop(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.renderBackground(graphics, mouseX, mouseY, partialTick);
	}

	/** Scroll hook for subclasses; returning true consumes the event. */
	protected boolean onScroll(double mouseX, double mouseY, double amount) {
		// By default the event is not consumed, so vanilla scrolling goes ahead.
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double amount) {
		// onScroll runs first. When it returns true, the short-circuit skips vanilla scroll
		// handling entirely.
		return this.onScroll(mouseX, mouseY, amount) || super.mouseScrolled(mouseX, mouseY, scrollX, amount);
	}
}
