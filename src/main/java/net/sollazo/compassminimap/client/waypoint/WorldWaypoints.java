package net.sollazo.compassminimap.client.waypoint;

import java.util.ArrayList;
import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.HoverFade;
import net.sollazo.compassminimap.client.helpers.Perf;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.platform.Events;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws waypoint icons on the HUD at their projected world positions.
 *
 * The marker closest to the crosshair counts as hovered; labels are drawn as far as
 * the hover fade shows them.
 */
public final class WorldWaypoints {
	private static final float ICON_SIZE = 1.04F;
	private static final float HOVER_RADIUS = 7.0F;
	/** How far above the waypoint's block the icon sits. */
	private static final double HEIGHT_OFFSET = 0.9;
	private static final HoverFade FADE = new HoverFade();
	/** Depth offset the icon layer is drawn at. */
	private static final float BEHIND_CROSSHAIR = -1.0F;
	/** Labels at or below this opacity are not drawn. */
	private static final float LABEL_MIN_OPACITY = 0.05F;
	/**
	 * The pose matrices of the last rendered frame, captured in {@link Events#WORLD_LAST}
	 * so the projection matches what the camera rendered.
	 */
	private static final Matrix4f VIEW = new Matrix4f();
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static Vec3 cameraPosition;

	private WorldWaypoints() {
	}

	public static void register() {
		Events.WORLD_LAST.add((view, projection, camera) -> {
			VIEW.set(view);
			PROJECTION.set(projection);
			// Null until the first world frame renders, which render checks.
			cameraPosition = camera.getPosition();
		});
		Events.HUD.add((graphics, partialTick) -> {
			long start = Perf.start();
			render(graphics, partialTick);
			Perf.end("waypoints.world", start);
		});
	}

	private static void render(GuiGraphics graphics, float tickDelta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.player == null || mc.level == null || cameraPosition == null) {
			return;
		}
		List<Waypoint> waypoints = WaypointStore.get().inDimension(mc.level.dimension().location().toString());
		if (waypoints.isEmpty()) {
			return;
		}

		int width = mc.getWindow().getGuiScaledWidth();
		int height = mc.getWindow().getGuiScaledHeight();
		float cx = width / 2.0F;
		float cy = height / 2.0F;
		float iconSize = ICON_SIZE * MinimapSettings.get().waypointScale();
		List<Waypoint> drawn = new ArrayList<>();
		List<float[]> placed = new ArrayList<>();
		Waypoint focused = null;
		// Grows with the icon, so aiming anywhere at a large icon hovers it.
		float focusRadius = Math.max(HOVER_RADIUS, WaypointIcon.RADIUS * iconSize);
		Vector4f point = new Vector4f();

		for (Waypoint waypoint : waypoints) {
			// Camera-relative and centred in the block, so large coordinates keep float precision.
			point.set(
					(float) (waypoint.x() + 0.5 - cameraPosition.x),
					(float) (waypoint.y() + HEIGHT_OFFSET - cameraPosition.y),
					(float) (waypoint.z() + 0.5 - cameraPosition.z),
					1.0F);
			// View first, then projection; w = 1 marks a position.
			VIEW.transform(point);
			PROJECTION.transform(point);
			// Behind or right at the camera.
			if (point.w <= 0.05F) {
				continue;
			}
			float ndcX = point.x / point.w;
			float ndcY = point.y / point.w;
			// Only points inside the visible frustum edges are drawn.
			if (Math.abs(ndcX) > 1.0F || Math.abs(ndcY) > 1.0F) {
				continue;
			}
			// NDC to GUI pixels; y is flipped because NDC grows upward. For example, ndcY = 1
			// gives y = 0.
			float x = (ndcX + 1.0F) / 2.0F * width;
			float y = (1.0F - ndcY) / 2.0F * height;
			float distance = (float) Math.hypot(x - cx, y - cy);

			drawn.add(waypoint);
			placed.add(new float[]{x, y});
			// The radius shrinks to each closer hit, so the nearest marker wins; on a tie the
			// earlier one is kept.
			if (distance < focusRadius) {
				focused = waypoint;
				focusRadius = distance;
			}
		}

		CompatGui.push(graphics);
		CompatGui.raise(graphics, BEHIND_CROSSHAIR);
		// One batch for the shapes of every icon, then the item sprites.
		GuiShapes shapes = GuiShapes.begin(graphics);
		for (int i = 0; i < drawn.size(); i++) {
			Waypoint waypoint = drawn.get(i);
			// Called for every drawn marker each frame, so the fade moves even when nothing is
			// hovered.
			float opacity = FADE.opacity(waypoint.id(), waypoint == focused);
			WaypointIcon.draw(shapes, placed.get(i)[0], placed.get(i)[1], waypoint, iconSize, opacity);
		}
		shapes.end();
		WaypointIcon.drawItems(graphics);
		CompatGui.pop(graphics);

		// Labels after every icon is down, so they draw above the icons.
		for (int i = 0; i < drawn.size(); i++) {
			Waypoint waypoint = drawn.get(i);
			float shown = FADE.solidness(waypoint.id());
			if (shown <= LABEL_MIN_OPACITY) {
				continue;
			}
			UiPanel.label(graphics, mc.font, waypoint.label(mc.player.position()),
					placed.get(i)[0], placed.get(i)[1] - WaypointIcon.radius(waypoint) * iconSize - 12, 1.0F, shown);
		}
	}
}
