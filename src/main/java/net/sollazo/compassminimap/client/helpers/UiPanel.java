package net.sollazo.compassminimap.client.helpers;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Bevelled panels, insets, separators and labels, all painted from filled rectangles.
 */
@Environment(EnvType.CLIENT)
public final class UiPanel
{
	/** Light grey body text. */
	public static final int TEXT = 0xffe0e0e0;

	/** Dimmer grey for secondary text. */
	public static final int TEXT_DIM = 0xffa0a0a0;

	/** Green accent text. */
	public static final int TEXT_ACCENT = 0xff55ff55;

	/** Dark grey window body, nearly opaque. */
	public static final int BODY = 0xf2313131;

	/** The same grey, more translucent. */
	public static final int BODY_SEE_THROUGH = 0xb0313131;

	// Outline, bevel and inset colours shared across the theme.
	private static final int OUTLINE = 0xff0a0a0a;
	private static final int BEVEL_LIGHT = 0xffa8a8a8;
	private static final int BEVEL_SHADE = 0xff585858;
	private static final int INSET_BODY = 0xff242424;
	private static final int INSET_EDGE = 0xff4c4c4c;
	private static final int SEPARATOR = 0xff4a4a4a;

	/** How far a title tab rises above the window's top edge. */
	public static final int TAB_HEIGHT = 16;

	/** Horizontal space between the title text and each side of the tab. */
	private static final int TAB_PADDING = 12;

	/** Half-transparent black plate behind labels. */
	private static final int LABEL_BACKGROUND = 0x80000000;

	/** White label text. */
	private static final int TEXT_LABEL = 0xffffffff;

	private UiPanel()
	{
	}

	/** A bevelled window frame filled with {@code body}, without a title tab. */
	public static void window(GuiGraphics graphics, int x0, int y0, int x1, int y1, int body)
	{
		// Passing x0 for both gap ends leaves the gap empty. The left-of-gap strips come out empty
		// and are skipped, and the right-of-gap strips span the whole rim.
		frame(graphics, x0, y0, x1, y1, x0, x0); // No tab, so no gap in the top rim.
		// The body starts two pixels in, inside the outline and the bevel.
		graphics.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, body);
	}

	/**
	 * A bevelled window frame filled with {@code body}, with the title on a centred tab rising
	 * above the top edge.
	 */
	public static void titledWindow(GuiGraphics graphics, Font font, Component title, int x0, int y0, int x1, int y1, int body)
	{
		int centerX = (x0 + x1) / 2;
		// A title 40 pixels wide gives half = 32, a tab 64 pixels across.
		int half = font.width(title) / 2 + TAB_PADDING;
		int tabX0 = centerX - half;
		int tabX1 = centerX + half;
		int tabY0 = y0 - TAB_HEIGHT;

		// The top rim is left open where the tab joins the window.
		frame(graphics, x0, y0, x1, y1, tabX0 + 2, tabX1 - 2);

		graphics.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, body);

		// The tab: outline, bevel and body, open at the bottom so it merges with the window.
		strip(graphics, tabX0, tabY0, tabX1, tabY0 + 1, OUTLINE);
		// Side outlines run down to y0 + 2, through the window's top outline and bevel rows.
		strip(graphics, tabX0, tabY0 + 1, tabX0 + 1, y0 + 2, OUTLINE);
		strip(graphics, tabX1 - 1, tabY0 + 1, tabX1, y0 + 2, OUTLINE);
		strip(graphics, tabX0 + 1, tabY0 + 1, tabX1 - 1, tabY0 + 2, BEVEL_LIGHT);
		strip(graphics, tabX0 + 1, tabY0 + 2, tabX0 + 2, y0 + 2, BEVEL_LIGHT);
		strip(graphics, tabX1 - 2, tabY0 + 2, tabX1 - 1, y0 + 2, BEVEL_SHADE);
		// This body extends down to y0 + 2, covering the open stretch of the window's top rim.
		// That joins tab and window without a seam.
		strip(graphics, tabX0 + 2, tabY0 + 2, tabX1 - 2, y0 + 2, body);

		// The title, formatted and centred on the tab.
		Component label = title.copy().withStyle(ChatFormatting.UNDERLINE);
		// Centred on the width of the formatted label, while the tab width uses the plain title.
		// The text sits 5 pixels below the tab's top edge.
		graphics.drawString(font, label, centerX - font.width(label) / 2, tabY0 + 5, TEXT, false);
	}

	/**
	 * Outline and bevel of a window. {@code gapX0 < gapX1} leaves the top rim open between
	 * them, for a tab.
	 */
	private static void frame(GuiGraphics graphics, int x0, int y0, int x1, int y1, int gapX0, int gapX1)
	{
		strip(graphics, x0, y0, gapX0, y0 + 1, OUTLINE);
		// Math.max keeps the rim from starting left of x0 when the tab is wider than the window.
		strip(graphics, Math.max(gapX1, x0), y0, x1, y0 + 1, OUTLINE);
		strip(graphics, x0, y1 - 1, x1, y1, OUTLINE);
		strip(graphics, x0, y0 + 1, x0 + 1, y1 - 1, OUTLINE);
		strip(graphics, x1 - 1, y0 + 1, x1, y1 - 1, OUTLINE);

		strip(graphics, x0 + 1, y0 + 1, gapX0, y0 + 2, BEVEL_LIGHT);
		// Same clamp, one pixel in, so the bevel never starts on the outline column.
		strip(graphics, Math.max(gapX1, x0 + 1), y0 + 1, x1 - 1, y0 + 2, BEVEL_LIGHT);
		strip(graphics, x0 + 1, y0 + 2, x0 + 2, y1 - 1, BEVEL_LIGHT);

		// Lit from the upper left, so the right and bottom rims fall in shadow.
		strip(graphics, x0 + 2, y1 - 2, x1 - 1, y1 - 1, BEVEL_SHADE);
		strip(graphics, x1 - 2, y0 + 2, x1 - 1, y1 - 2, BEVEL_SHADE);
	}

	/** A filled rectangle, skipped when it is empty. */
	private static void strip(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color)
	{
		// Inverted or zero-size rectangles are dropped. This lets frame() pass gap bounds that
		// collapse to nothing.
		if (x1 > x0 && y1 > y0)
		{
			graphics.fill(x0, y0, x1, y1, color);
		}
	}

	/** A recessed field with a one-pixel edge. */
	public static void inset(GuiGraphics graphics, int x0, int y0, int x1, int y1)
	{
		// The edge colour fills the whole field, then the body covers all but a one-pixel border.
		graphics.fill(x0, y0, x1, y1, INSET_EDGE);
		graphics.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, INSET_BODY);
	}

	/** A one-pixel horizontal section divider. */
	public static void separator(GuiGraphics graphics, int x0, int x1, int y)
	{
		graphics.fill(x0, y, x1, y + 1, SEPARATOR);
	}

	/** A label on a dark plate, centred on {@code centerX} at the given scale. */
	public static void label(GuiGraphics graphics, Font font, Component text, float centerX, float topY, float scale)
	{
		label(graphics, font, text, centerX, topY, scale, 1);
	}

	/** {@link #label} with both the plate and the text faded to {@code opacity}. */
	public static void label(GuiGraphics graphics, Font font, Component text, float centerX, float topY, float scale, float opacity)
	{
		int width = font.width(text);
		CompatGui.push(graphics);
		// Translate before scale, so the scale pivots about (centerX, topY). The plate and text
		// coordinates below are unscaled.
		CompatGui.translate(graphics, centerX, topY);
		CompatGui.scale(graphics, scale, scale);

		// Java rounds -width / 2 toward zero. Width 9 puts the text at -4..5 and the plate at
		// -6..6: two pixels of margin on the left, one on the right. Vertically the plate runs
		// from -1 to font.lineHeight - 1.
		graphics.fill(-width / 2 - 2, -1, width - width / 2 + 1, font.lineHeight - 1, faded(LABEL_BACKGROUND, opacity));
		graphics.drawString(font, text, -width / 2, 0, faded(TEXT_LABEL, opacity), false);
		CompatGui.pop(graphics);
	}

	/** {@code argb} with its alpha scaled by {@code opacity}, clamped to [0, 1]. */
	private static int faded(int argb, float opacity)
	{
		// An alpha of 0x80 at opacity 0.5 becomes 64. Opacity outside [0, 1] is clamped, so alpha
		// stays within 0..255.
		int alpha = Math.round((argb >>> 24) * Math.max(0, Math.min(1, opacity)));
		return alpha << 24 | argb & 0xFFFFFF;
	}

	/** A translucent window framing a block of text of the given size, with a margin around it. */
	public static void textBox(GuiGraphics graphics, int x, int y, int textWidth, int textHeight)
	{
		// Margin of 5 on the left, top and right, and 4 at the bottom. The window frame takes 2 of
		// those pixels.
		window(graphics,
				x - 5,
				y - 5,
				x + textWidth + 5,
				y + textHeight + 4,
				BODY_SEE_THROUGH);
	}
}
