package net.sollazo.compassminimap.client.waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.hud.entity.EntityIcons;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;

/** Draws waypoint markers: a coloured dot, a death cross, or the item they were given as icon. */
public final class WaypointIcon {
	/** The dark outer ring around every marker. */
	private static final int OUTLINE = -15461356;
	private static final int CENTER = -1;

	private static final int DEATH_CROSS = -2079430;

	private static final int DEATH_RING = -7697782;

	private static final int BADGE_FACE = -14277078;

	/**
	 * ITEM_SIZE is the side of a square inscribed in a circle of radius RING_INNER: 4.95 × √2 ≈
	 * 7.0.
	 */
	private static final float OUTLINE_RADIUS = 6.6f, RING_OUTER = 6f, RING_INNER = 4.95f, ITEM_SIZE = RING_INNER * (float) Math.sqrt(2);

	/** Radii of the default dot and its white centre. */
	private static final float DOT = 4.15f, DOT_CENTER = 1.4f;

	/** Extra scale applied to default dot markers. */
	private static final float DEFAULT_SCALE = 1f;

	private static final float DEATH_ARM = 2.3f, DEATH_LINE = 1.2f;

	/**
	 * Shared queue filled by draw and emptied only by drawItems; icons queued without a later
	 * drawItems carry over to the next call.
	 */
	private static final List<EntityIcons.ItemIcon> ITEMS = new ArrayList<>();

	/** The largest radius of any marker at scale 1. */
	public static final float RADIUS = OUTLINE_RADIUS;

	private WaypointIcon() {}

	public static float radius(Waypoint waypoint) {
		return isDefault(waypoint) ? OUTLINE_RADIUS * DEFAULT_SCALE : OUTLINE_RADIUS;
	}

	private static boolean isDefault(Waypoint waypoint) {
		return !waypoint.death() && waypoint.iconItem().isEmpty();
	}

	/** Draws the marker fully opaque. */
	public static void draw(GuiShapes shapes, float cx, float cy, Waypoint waypoint, float zoomScale) {
		draw(shapes, cx, cy, waypoint, zoomScale, 1);
	}

	/** {@code opacity} in {@code [0, 1]} fades every part of the marker;
	 *  item icons are queued and drawn later by {@link #drawItems}. */
	public static void draw(GuiShapes shapes, float cx, float cy, Waypoint waypoint, float zoomScale, float opacity) {
		if (isDefault(waypoint)) zoomScale *= DEFAULT_SCALE;
		int ring = waypoint.death() ? DEATH_RING : waypoint.color();
		// The outline comes first, then the colour ring from 4.95 to 6 inside it; death points use
		// DEATH_RING instead of their own colour.
		shapes.ring(cx, cy, RING_OUTER * zoomScale, OUTLINE_RADIUS * zoomScale, faded(OUTLINE, opacity))
				.ring(cx, cy, RING_INNER * zoomScale, RING_OUTER * zoomScale, faded(ring, opacity));

		Optional<Item> item = waypoint.iconItem();
		// An icon replaces the dot. iconItem is always empty on death points, so they never take
		// this branch.
		if (item.isPresent()) {
			shapes.disc(cx, cy, RING_INNER * zoomScale, faded(BADGE_FACE, opacity));
			// Only the disc is drawn now; the item goes on top of it when drawItems runs.
			ITEMS.add(new EntityIcons.ItemIcon(item.get(), cx, cy, ITEM_SIZE * zoomScale, opacity));
		} else if (waypoint.death()) {
			shapes.disc(cx, cy, RING_INNER * zoomScale, faded(BADGE_FACE, opacity));

			float arm = DEATH_ARM * zoomScale;
			shapes.line(cx - arm, cy - arm, cx + arm, cy + arm, DEATH_LINE * zoomScale, faded(DEATH_CROSS, opacity))
					.line(cx - arm, cy + arm, cx + arm, cy - arm, DEATH_LINE * zoomScale, faded(DEATH_CROSS, opacity));
		} else {
			shapes.ring(cx, cy, DOT * zoomScale, RING_INNER * zoomScale, faded(BADGE_FACE, opacity))
					.ring(cx, cy, DOT_CENTER * zoomScale, DOT * zoomScale, faded(waypoint.color(), opacity))
					.disc(cx, cy, DOT_CENTER * zoomScale, faded(CENTER, opacity));
		}
	}

	/** Draws and clears the item icons queued by {@link #draw}. */
	public static void drawItems(GuiGraphics g) {
		if (ITEMS.isEmpty()) return;

		// The queue is copied and cleared before drawing, so it is already empty even if drawing
		// fails.
		List<EntityIcons.ItemIcon> items = List.copyOf(ITEMS);
		ITEMS.clear();

		EntityIcons.drawItems(g, items);
	}

	private static int faded(int argb, float opacity) {
		// Only the alpha byte is scaled: 0xFF at opacity 0.5 gives round(127.5) = 128 = 0x80. The
		// unsigned shift keeps an opaque, negative int from sign-extending.
		return Math.round((argb >>> 24) * opacity) << 24 | argb & 0xFFFFFF;
	}
}
