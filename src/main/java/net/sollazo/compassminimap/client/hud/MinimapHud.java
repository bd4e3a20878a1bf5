package net.sollazo.compassminimap.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.config.MinimapConfig;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.config.MinimapStyle;
import net.sollazo.compassminimap.client.drawing.ConvexClip;
import net.sollazo.compassminimap.client.drawing.Drawing;
import net.sollazo.compassminimap.client.drawing.DrawingPainter;
import net.sollazo.compassminimap.client.drawing.DrawingStore;
import net.sollazo.compassminimap.client.drawing.DrawingTool;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.Perf;
import net.sollazo.compassminimap.client.helpers.SafeRendering;
import net.sollazo.compassminimap.client.hud.entity.EntityIcons;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.client.map.canvas.TerrainCanvas;
import net.sollazo.compassminimap.client.map.color.Atmosphere;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.screen.HudEditorScreen;
import net.sollazo.compassminimap.client.screen.WorldMapScreen;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointIcon;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws the HUD minimap: the terrain, the chunk grid, drawings, entities and
 * waypoints, framed by one of several dial styles. Each non-compass dial is
 * described by one immutable {@link Dial} record.
 *
 * <p>Everything is drawn in map-pixel units around the widget centre; the
 * pose is scaled so the map reads at the configured scale.</p>
 */
@Environment(EnvType.CLIENT)
public final class MinimapHud {

	/** Gap from the screen edge to the widget's box. */
	public static final int MARGIN = 6;

	/** The map's body radius in map pixels; the dial geometry is built around it. */
	private static final float MAP_RADIUS = 50f;

	/** The ring and compass band, in map pixels. */
	private static final float RING_INNER = 49.6f;
	private static final float BRONZE_INNER = 50.5f;
	private static final float BRONZE_OUTER = 52f;
	private static final float RING_OUTER = 52.6f;

	/** Compass ticks: short on most bearings, long on the diagonals. */
	private static final float TICK_INNER = 53.6f;
	private static final float TICK_OUTER = 55.2f;
	private static final float TICK_LONG_OUTER = 56.4f;

	/** Radius of the degree numbers and the intercardinal letters. */
	private static final float LABEL_RADIUS = 60f;

	/** Cardinal plaques: centre, half-width, and the depth out and in along their axis. */
	private static final float PLAQUE_CENTER = 51.3f;
	private static final float PLAQUE_HALF_WIDTH = 5f;
	private static final float PLAQUE_OUT = 7f;
	private static final float PLAQUE_IN = 6f;

	/** The heading arrow: tip on the ring, base further out. */
	private static final float HEADING_TIP = 53.2f;
	private static final float HEADING_BASE = 58f;

	/** Label text scales. */
	private static final float CARDINAL_SCALE = 0.7f;
	private static final float INTERCARDINAL_SCALE = 0.55f;
	private static final float DEGREE_SCALE = 0.45f;

	private static final float DEFAULT_ZOOM = 2f;

	/** Clamp for the player marker so it neither vanishes nor swamps the map. */
	private static final float MARKER_MIN_SIZE = 0.6f;
	private static final float MARKER_MAX_SIZE = 1.5f;

	/** Chunk-grid lines closer together than this many map pixels are skipped. */
	private static final float MIN_GRID_SPACING = 6f;

	/** Waypoint icon scale on the map and when pinned to the rim, and the rim inset. */
	private static final float WAYPOINT_SIZE = 0.7225f;
	private static final float WAYPOINT_EDGE_SIZE = 0.595f;
	/** Opacity of a waypoint pinned to the rim for lying beyond the map. */
	private static final float PINNED_OPACITY = 0.4f;
	private static final float WAYPOINT_EDGE_GAP = 1.4f;

	/** Diameter of an entity icon, in map pixels. */
	private static final float ENTITY_ICON_SIZE = 5.1f;

	/** Below this smallest text height a label is too small to read, so it is skipped. */
	private static final float MIN_TEXT_HEIGHT = 6f;

	/** Screen scale of the widget before the configured scale is applied. */
	private static final float BASE_SCALE = 1.5f;

	/** Depth raise that puts waypoints and the dial above the terrain and entities. */
	private static final float ABOVE_ENTITIES = 20f;

	private static final float SQRT2 = (float) Math.sqrt(2.0);

	/** Where the light comes from: top-left, 45° anticlockwise of north. */
	private static final double LIGHT_BEARING = Math.toRadians(315.0);

	private static final int MAP_BACKGROUND = 0xF00B0B0C;
	private static final int RING_DARK = 0xFF1E140B;
	private static final int BRONZE_DARK = 0xFF6B4524;
	private static final int BRONZE_LIGHT = 0xFFE0AE68;
	private static final int PLAQUE_FACE = 0xFF2B1D12;
	private static final int TICK = 0xD0D9B27A;
	private static final int LABEL = 0xE0E6D3B0;
	private static final int CARDINAL = 0xFFF0D9A8;
	private static final int NORTH = 0xFFFF6A50;
	private static final int HEADING = 0xFFF2C14E;
	/** Chunk-border lines: faint white. */
	private static final int GRID = 0x16FFFFFF;

	private static final int STEEL_DARK = 0xFF5E636A;
	private static final int STEEL_LIGHT = 0xFFE4E7EB;
	private static final int OUTLINE = 0xFF0A0A0A;
	private static final int SOFT_EDGE = 0xB0000000;
	private static final int SOFT_EDGE_OUTER = 0x40000000;

	/** Panel bevel. */
	private static final int PANEL_BEVEL_LIGHT = 0xFFA8A8A8;
	private static final int PANEL_BEVEL_SHADE = 0xFF585858;

	/** Minimal style: a light edge over a dark shadow. */
	private static final int MINIMAL_LINE = 0xC0FFFFFF;
	private static final int MINIMAL_SHADOW = 0xA0000000;

	private static final String[] CARDINALS = {"north", "east", "south", "west"};
	private static final String[] INTERCARDINALS = {"northeast", "southeast", "southwest", "northwest"};

	/** The minimap's terrain canvas. */
	private static final TerrainCanvas TERRAIN = new TerrainCanvas("minimap", 1_000_000L, 2048);

	private MinimapHud() {
	}

	public static void register() {
		Events.TICK.add(mc -> {
			if (Perf.MAP_OFF) return; // map data is not being computed
			long t = Perf.start();
			tick(mc);
			Perf.end("minimap.tick", t);
		});
		// Free the canvas on disconnect, deferred to the client thread.
		Events.DISCONNECT.add(mc -> mc.execute(TERRAIN::close));
		Events.HUD.add((graphics, tickDelta) -> {
			if (Perf.MAP_OFF) return; // minimap is not drawn
			long t = Perf.start();
			render(graphics, tickDelta);
			Perf.end("minimap.render", t);
		});
	}

	/**
	 * Where the minimap's centre sits on screen, and its drawn half-width.
	 *
	 * @param centerX pixel x of the centre
	 * @param centerY pixel y of the centre
	 * @param extent  the drawn half-width in screen pixels
	 */
	@Environment(EnvType.CLIENT)
	public record Placement(float centerX, float centerY, float extent) {
	}

	/**
	 * Places the minimap by the share of its free travel per axis
	 * ({@link #position}): the centre starts {@code MARGIN + extent} from the
	 * top-left corner and ends that far in from the bottom-right, so the whole
	 * box stays on screen. At (0,0) it sits in the top-left corner and at (1,1)
	 * in the bottom-right.
	 */
	public static Placement placement(MinimapConfig cfg, int screenWidth, int screenHeight) {
		// Converts the style's map-pixel extent to screen pixels. For example, COMPASS at scale 1
		// gives 64 × 1 × 1.5 = 96 screen pixels of half-width.
		float extent = extent(cfg.style()) * cfg.scale() * BASE_SCALE;
		return new Placement(
				MARGIN + extent + cfg.positionX() * room(screenWidth, extent),
				MARGIN + extent + cfg.positionY() * room(screenHeight, extent),
				extent);
	}

	/** Travel left to spend along one axis; zero once the map outgrows the screen. */
	public static float room(int screenSide, float extent) {
		// Example: a 480-pixel-wide screen with extent 96 leaves 480 − 12 − 192 = 276 pixels of
		// travel. When the box is wider than the screen this is 0, and the centre stays at MARGIN
		// + extent whatever the configured position.
		return Math.max(0f, screenSide - 2 * MARGIN - 2f * extent);
	}

	/**
	 * The free-travel share for one coordinate of a placed centre, the inverse
	 * of {@link #placement}: how far along its {@link #room} the centre sits,
	 * clamped to [0, 1], and 0 when there is no room.
	 */
	public static float position(float center, int screenSide, float extent) {
		float room = room(screenSide, extent);
		// The room check keeps the division from running with a zero divisor when the map has no
		// travel left.
		return room <= 0f ? 0f : Mth.clamp((center - MARGIN - extent) / room, 0f, 1f);
	}

	/**
	 * Half-width in map pixels from the centre to the outermost drawn part of each dial. It must
	 * cover that outermost mark, or placement lets the dial poke past the margin. Because this is
	 * an exhaustive switch expression, a new style fails to compile until it gets a case here.
	 */
	private static float extent(MinimapStyle style) {
		return switch (style) {
			case COMPASS -> 64f;
			case RING -> 61f;
			case CLEAN -> 59f;
			case PANEL -> 59f;
			case FRAMED -> 60f;
			case MINIMAL -> 58f;
		};
	}

	private static void tick(Minecraft mc) {
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) {
			return;
		}

		MinimapConfig cfg = MinimapSettings.get();
		// Example: a round style at 2 pixels per block reaches 50 / 2 = 25 blocks, so the view
		// asked of the cache is a square of half-side 41 blocks.
		double reach = reach(cfg) + 16; // a chunk of slack around the visible area
		MapCache.get().setView(MapCache.View.MINIMAP,
				player.getX() - reach, player.getZ() - reach,
				player.getX() + reach, player.getZ() + reach);
	}

	/** Blocks from the centre to anywhere the minimap can show: the rim, or the corner when square. */
	private static double reach(MinimapConfig cfg) {
		// Square styles show out to their corners, which lie MAP_RADIUS × √2 ≈ 70.7 map pixels
		// from the centre. Dividing by pixels per block turns map pixels into blocks.
		float radius = cfg.style().round() ? MAP_RADIUS : MAP_RADIUS * SQRT2;
		return radius / cfg.pixelsPerBlock();
	}

	private static void render(GuiGraphics graphics, float tickDelta) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// Respect the vanilla F1 (hide-GUI) toggle and drop out when the debug
		// screen is open, like a normal HUD element.
		if (mc.options.hideGui || Compat.debugScreenShown(mc) || player == null) {
			return;
		}
		// The world map takes over the screen, so the minimap is not drawn behind it.
		if (mc.screen instanceof WorldMapScreen) {
			return;
		}

		MinimapConfig cfg = MinimapSettings.get();
		if (!cfg.visible() && !(mc.screen instanceof HudEditorScreen)) {
			return; // keep drawing in the editor so it stays editable while hidden
		}

		MinimapStyle style = cfg.style();
		float scale = cfg.scale() * BASE_SCALE;
		Placement at = placement(cfg, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
		float cx = at.centerX();
		float cy = at.centerY();

		float yaw = player.getViewYRot(tickDelta);
		// The dial arrow, the map rotation and the marker all derive from this one value, so they
		// stay in step within a frame.
		double heading = Math.toRadians(yaw + 180);
		double rotation = cfg.rotate() ? heading : 0; // map-space turn: north is up by default

		// One interpolated position per frame anchors the player, the map centre
		// and every entity.
		double camX = Mth.lerp(tickDelta, player.xo, player.getX());
		double camZ = Mth.lerp(tickDelta, player.zo, player.getZ());

		// Draw in map pixels around the widget centre.
		CompatGui.push(graphics);
		CompatGui.translate(graphics, cx, cy);
		CompatGui.scale(graphics, scale, scale);

		// Dark backing under the terrain.
		GuiShapes background = GuiShapes.begin(graphics);
		// The backing takes the body's shape, so square styles also get dark corners.
		if (style.round()) {
			background.disc(0, 0, MAP_RADIUS, MAP_BACKGROUND);
		} else {
			background.rect(-MAP_RADIUS, -MAP_RADIUS, MAP_RADIUS, MAP_RADIUS, MAP_BACKGROUND);
		}
		background.end();

		long tz = Perf.start();
		drawTerrain(graphics, cfg, camX, camZ, rotation, tickDelta);
		Perf.end("minimap.terrain", tz);
		// Draw order is the layer order: terrain, grid, drawings, then entities, each over the one
		// before.
		drawOverlays(graphics, cfg, camX, camZ, rotation);
		if (cfg.drawingsOnMinimap()) drawDrawings(graphics, mc.font, player, cfg, camX, camZ, rotation);
		if (cfg.showEntities()) {
			long te = Perf.start();
			drawEntities(graphics, mc, player, cfg, camX, camZ, rotation, tickDelta);
			Perf.end("minimap.entities", te);
		}
		// Raised in depth so waypoints and the dial draw over the terrain and entities.
		CompatGui.raise(graphics, ABOVE_ENTITIES);
		drawWaypoints(graphics, player, cfg, camX, camZ, rotation);

		switch (style) {
			case COMPASS -> drawCompass(graphics, mc.font, rotation, heading);
			case RING -> drawRing(graphics, mc.font, rotation, heading);
			case CLEAN -> drawClean(graphics, mc.font, rotation, heading);
			case PANEL -> drawPanel(graphics, mc.font, rotation, heading);
			case FRAMED -> drawFramed(graphics, mc.font, rotation, heading);
			case MINIMAL -> drawMinimal(graphics, mc.font, rotation, heading);
		}

		// The player's yaw, counter-rotated by the map rotation so the marker
		// points to the true facing.
		GuiShapes marker = GuiShapes.begin(graphics);
		// Example: with rotation on, a yaw of 90 gives a rotation of 270° and a marker angle of
		// −180°. With rotation off the marker angle is the yaw itself.
		PlayerMarker.draw(marker, 0, 0, yaw - (float) Math.toDegrees(rotation),
				Mth.clamp(cfg.pixelsPerBlock() / 2f, MARKER_MIN_SIZE, MARKER_MAX_SIZE));
		marker.end();

		CompatGui.pop(graphics);
	}

	private static void drawTerrain(GuiGraphics graphics, MinimapConfig cfg,
									double camX, double camZ, double rotation, float tickDelta) {
		double reach = reach(cfg);
		TERRAIN.update(graphics, MapCache.get(), camX, camZ, reach, reach, 0,
				1, cfg.minimapPixelsPerBlock(),
				SafeRendering.active(),
				0, cfg.filter());

		boolean round = cfg.style().round();
		float zoom = cfg.pixelsPerBlock();

		// The terrain fills the map body, turned by the map rotation.
		TERRAIN.draw(graphics, tickDelta, (batch, wrap, mapping) -> {
			batch.color(wrap);
			float u = mapping.u(camX);
			float v = mapping.v(camZ);
			if (round) {
				batch.disc(0, 0, MAP_RADIUS,
						u, v, mapping.uPerBlock() / zoom, mapping.vPerBlock() / zoom, rotation);
			} else {
				batch.square(0, 0, MAP_RADIUS, u, v,
						mapping.uPerBlock() / zoom, mapping.vPerBlock() / zoom, rotation);
			}
			batch.end();
		}, true);
	}

	/** The map-wide overlays: the chunk grid. */
	private static void drawOverlays(GuiGraphics graphics, MinimapConfig cfg,
									 double camX, double camZ, double rotation) {
		float zoom = cfg.pixelsPerBlock();

		// Chunk grid, skipped when its lines would sit too close together.
		if (cfg.chunkGrid() && 16f * zoom >= MIN_GRID_SPACING) {
			float sin = (float) Math.sin(rotation);
			float cos = (float) Math.cos(rotation);
			boolean round = cfg.style().round();
			// Chords of the circle that reaches the body's corners on square styles.
			float r = (round ? MAP_RADIUS : MAP_RADIUS * SQRT2) / zoom;
			// Square styles clip the lines to the body with a scissor.
			if (!round) clipToMap(graphics);
			GuiShapes shapes = GuiShapes.begin(graphics);
			// Walks the chunk boundaries, which are multiples of 16 blocks, across the reach on
			// each side of the camera. The camera is subtracted in double before the float cast,
			// so offsets keep their precision far from the origin.
			for (int cx = Mth.ceil((camX - r) / 16); cx * 16 <= camX + r; cx++) {
				worldChord(shapes, (float) (cx * 16 - camX), true, r, zoom, sin, cos, 0.5f, GRID);
			}
			for (int cz = Mth.ceil((camZ - r) / 16); cz * 16 <= camZ + r; cz++) {
				worldChord(shapes, (float) (cz * 16 - camZ), false, r, zoom, sin, cos, 0.5f, GRID);
			}
			shapes.end();
			// Closes the scissor opened by clipToMap. Only square styles opened one, so the same
			// condition guards both.
			if (!round) graphics.disableScissor();
		}
	}

	/**
	 * Draws the viewer's drawings and the party's shared previews for the
	 * current place, clipped to the map body so nothing paints over the rim.
	 *
	 * <p>Shapes go out as one batch and text afterwards. Triangles are clipped by
	 * {@link ConvexClip} against the circle on round styles and against the box
	 * on square ones; a text label is drawn only when it fits inside the body.</p>
	 */
	private static void drawDrawings(GuiGraphics graphics, Font font, LocalPlayer player,
									 MinimapConfig cfg, double camX, double camZ, double rotation) {
		Integer layer = MapCache.get().shownLayer();
		// With no shown layer there is no place key, so nothing is drawn.
		if (layer == null) return;
		String place = DrawingStore.place(player.level().dimension().location().toString(), layer);
		// The party's shared previews are added over the viewer's own drawings.
		List<Drawing> drawings = new ArrayList<>(DrawingStore.get().inPlace(place));
		drawings.addAll(PartyClient.get().previews(place));
		if (drawings.isEmpty()) return;

		float zoom = cfg.pixelsPerBlock();
		float sin = (float) Math.sin(rotation);
		float cos = (float) Math.cos(rotation);
		boolean round = cfg.style().round();

		// Only the drawings that can reach the body: the reach includes a text
		// label's run past its anchor.
		List<Drawing> shown = new ArrayList<>();
		for (Drawing d : drawings) {
			// Culling is a bounding-box overlap against a square of half-side reach around the
			// camera, which also admits drawings in a round map's corners. The text branch adds
			// the label's run past its anchor.
			double reach = reach(cfg) + (d.tool() == DrawingTool.TEXT
					? font.width(d.text()) * d.textScale() + d.width() : DrawingPainter.reach(d, zoom));
			boolean reached = d.maxX() >= camX - reach && d.minX() <= camX + reach
					&& d.maxZ() >= camZ - reach && d.minZ() <= camZ + reach;
			if (reached) shown.add(d);
		}
		if (shown.isEmpty()) return;

		// World to map pixels, the same space the rest of the minimap draws in.
		DrawingPainter.Projection project = new DrawingPainter.Projection() {
			@Override
			public float x(double wx, double wz) {
				// Same rotation as the entities, waypoints and chunk grid; all four must stay
				// identical or the layers drift apart. Example: at rotation 0 and 2 pixels per
				// block, a point 3 blocks east maps to (6, 0).
				return (float) (((wx - camX) * cos + (wz - camZ) * sin) * zoom);
			}

			@Override
			public float y(double wx, double wz) {
				return (float) ((-(wx - camX) * sin + (wz - camZ) * cos) * zoom);
			}
		};

		GuiShapes shapes = GuiShapes.begin(graphics);
		DrawingPainter.Sink sink = (x1, y1, x2, y2, x3, y3, color) ->
				shapes.triangle(x1, y1, x2, y2, x3, y3, color);
		// Triangles are cut to the body's shape here, before they reach the batch, so no shape
		// paints over the rim.
		DrawingPainter.Sink clipped = round
				? ConvexClip.circle(sink, MAP_RADIUS) : ConvexClip.square(sink, MAP_RADIUS);
		DrawingPainter.shapes(shown, project, zoom, clipped);
		// The shape batch is closed before any text is drawn.
		shapes.end();
		// A label is drawn only when all four corners of its box lie on the body.
		DrawingPainter.texts(graphics, font, shown, project, zoom,
				(x0, y0, x1, y1) -> inside(round, x0, y0, MAP_RADIUS) && inside(round, x1, y0, MAP_RADIUS)
						&& inside(round, x0, y1, MAP_RADIUS) && inside(round, x1, y1, MAP_RADIUS),
				MIN_TEXT_HEIGHT);
	}

	/** Scissors the next drawn geometry to the square body, in the current pose. */
	private static void clipToMap(GuiGraphics graphics) {
		// enableScissor takes the corners through the current pose itself, so they stay in map
		// pixels here. The min and max are taken because the pose may swap which corner is smaller.
		Matrix4f pose = new Matrix4f();
		Vector4f min = pose.transform(new Vector4f(-MAP_RADIUS, -MAP_RADIUS, 0, 1));
		Vector4f max = pose.transform(new Vector4f(MAP_RADIUS, MAP_RADIUS, 0, 1));
		graphics.enableScissor(Mth.floor(Math.min(min.x, max.x)),
				Mth.floor(Math.min(min.y, max.y)),
				Mth.ceil(Math.max(min.x, max.x)), Mth.ceil(Math.max(min.y, max.y)));
	}

	/** Whether a map-pixel point sits on the visible body of this style. */
	private static boolean inside(boolean round, float x, float y, float radius) {
		// The round test compares squared lengths and so needs no square root. The square test
		// bounds each axis on its own.
		return round ? x * x + y * y <= radius * radius
				: Math.abs(x) <= radius && Math.abs(y) <= radius;
	}

	private static void drawEntities(GuiGraphics graphics, Minecraft mc, LocalPlayer self,
									 MinimapConfig cfg, double camX, double camZ,
									 double rotation, float tickDelta) {
		float zoom = cfg.pixelsPerBlock();
		float sin = (float) Math.sin(rotation);
		float cos = (float) Math.cos(rotation);
		float size = ENTITY_ICON_SIZE * cfg.entityScale();
		// An icon is kept whole, never cropped at the rim, so it is culled once
		// any part of it would reach outside the body.
		float limit = MAP_RADIUS - size / 2f;
		boolean round = cfg.style().round();

		// Players show at any height; other entities only within the configured
		// vertical range.
		List<Entity> kept = new ArrayList<>();
		// Kept in step with kept: index i of each list belongs to the same entity.
		List<float[]> offsets = new ArrayList<>();
		for (Entity entity : mc.level.entitiesForRendering()) {
			if (entity == self || entity.isInvisible() || !EntityIcons.shown(entity)) continue;
			if (!(entity instanceof Player)
					&& !cfg.entityInRange(entity.getY() - self.getY())) continue;

			float offsetX = (float) (Mth.lerp(tickDelta, entity.xo, entity.getX()) - camX);
			float offsetZ = (float) (Mth.lerp(tickDelta, entity.zo, entity.getZ()) - camZ);
			float mapX = (offsetX * cos + offsetZ * sin) * zoom;
			float mapY = (-offsetX * sin + offsetZ * cos) * zoom;
			// Tested against the inset limit rather than MAP_RADIUS, so every icon that passes
			// fits whole on the body.
			if (!inside(round, mapX, mapY, limit)) continue;
			kept.add(entity);
			offsets.add(new float[]{mapX, mapY});
		}
		// An empty list skips the batched draw entirely.
		if (kept.isEmpty()) return;

		// One batched draw for every visible entity.
		EntityIcons.drawAll(graphics, kept, offsets, size, Atmosphere.now(tickDelta));
	}

	/**
	 * The viewer's waypoints in the current dimension. The ones inside the
	 * visible body draw where they stand; the rest are pinned to the rim along
	 * their bearing, faded, so an off-map waypoint still reads as a direction.
	 */
	private static void drawWaypoints(GuiGraphics graphics, LocalPlayer player, MinimapConfig cfg,
									  double camX, double camZ, double rotation) {
		List<Waypoint> waypoints = WaypointStore.get()
				.inDimension(player.level().dimension().location().toString());
		if (waypoints.isEmpty()) return;

		float zoom = cfg.pixelsPerBlock();
		float sin = (float) Math.sin(rotation);
		float cos = (float) Math.cos(rotation);
		boolean round = cfg.style().round();
		float size = WAYPOINT_SIZE * cfg.waypointScale();
		float edgeSize = WAYPOINT_EDGE_SIZE * cfg.waypointScale();
		GuiShapes shapes = GuiShapes.begin(graphics);
		for (Waypoint waypoint : waypoints) {
			// Inset by the icon's own radius so a pinned icon fits whole inside the rim.
			float radius = MAP_RADIUS - WaypointIcon.radius(waypoint) * edgeSize - WAYPOINT_EDGE_GAP;
			// Projected from the centre of the waypoint's block column.
			float offsetX = (float) (waypoint.x() + 0.5 - camX);
			float offsetZ = (float) (waypoint.z() + 0.5 - camZ);
			float mapX = (offsetX * cos + offsetZ * sin) * zoom;
			float mapY = (-offsetX * sin + offsetZ * cos) * zoom;
			// Round styles measure straight distance and square ones the larger axis. Dividing by
			// this measure and multiplying by radius therefore lands exactly on the circle or the
			// square's wall. Example: on a square style, (80, 40) with radius 45 is pinned to (45,
			// 22.5).
			float reach = round ? (float) Math.hypot(mapX, mapY) : Math.max(Math.abs(mapX), Math.abs(mapY));
			if (reach > radius) {
				// Off-map: pull it onto the rim along its bearing, faded.
				WaypointIcon.draw(shapes, mapX / reach * radius, mapY / reach * radius,
						waypoint, edgeSize, PINNED_OPACITY);
			} else {
				WaypointIcon.draw(shapes, mapX, mapY, waypoint, size, 0.8f);
			}
		}
		shapes.end();
		// The waypoints' item icons, over the shapes.
		WaypointIcon.drawItems(graphics);
	}

	/** One chord of a circle at {@code offset} from centre, turned to the rotation. */
	private static void worldChord(GuiShapes shapes, float offset, boolean alongX, float r,
								   float zoom, float sin, float cos, float pen, int color) {
		// At or beyond the radius there is no chord, which also keeps the square root below from
		// seeing a negative value.
		if (Math.abs(offset) >= r) return;
		// Example: r 25 and offset 15 give a half-chord of 20.
		float half = (float) Math.sqrt(r * r - offset * offset);
		float ax = alongX ? offset : -half;
		float az = alongX ? -half : offset;
		float bx = alongX ? offset : half;
		float bz = alongX ? half : offset;
		shapes.line((ax * cos + az * sin) * zoom, (-ax * sin + az * cos) * zoom,
				(bx * cos + bz * sin) * zoom, (-bx * sin + bz * cos) * zoom, pen, color);
	}

	// --- Compass ---

	/**
	 * A dark ring with a lit bronze band, a tick every 15° except on the four
	 * cardinal bearings (long ticks on the diagonals), bronze plaques with the
	 * cardinal letters, degree numbers and intercardinal letters outside the
	 * ring, and a heading arrow.
	 */
	private static void drawCompass(GuiGraphics graphics, Font font, double rotation, double heading) {
		GuiShapes shapes = GuiShapes.begin(graphics);
		shapes.ring(0, 0, RING_INNER, RING_OUTER, RING_DARK)
				.ring(0, 0, BRONZE_INNER, BRONZE_OUTER, bearing -> lit(BRONZE_DARK, BRONZE_LIGHT, bearing));

		// Steps of 15° with the four cardinals skipped give 20 ticks; the long ones fall on 45,
		// 135, 225 and 315.
		for (int degrees = 15; degrees < 360; degrees += 15) {
			if (degrees % 90 == 0) continue; // cardinal bearings carry the plaques
			// Subtracting the map rotation turns the dial with the map, so each mark keeps
			// pointing at its true bearing.
			double relative = Math.toRadians(degrees) - rotation;
			shapes.radialLine(0, 0, relative, TICK_INNER, degrees % 45 == 0 ? TICK_LONG_OUTER : TICK_OUTER,
					degrees % 45 == 0 ? 1.0f : 0.7f, TICK);
		}

		// The four cardinal plaques, each a kite lying on its axis.
		for (int i = 0; i < 4; i++) {
			double relative = Math.toRadians(i * 90) - rotation;
			plaque(shapes, relative, GuiShapes.x(0, relative, PLAQUE_CENTER), GuiShapes.y(0, relative, PLAQUE_CENTER));
		}

		// The heading arrow.
		double relative = heading - rotation;
		float tipRadius = HEADING_TIP;
		// The arrow's base spans 0.045 radians on each side of the heading.
		double spread = 0.045;
		shapes.triangle(GuiShapes.x(0, relative, tipRadius), GuiShapes.y(0, relative, tipRadius),
				GuiShapes.x(0, relative - spread, HEADING_BASE), GuiShapes.y(0, relative - spread, HEADING_BASE),
				GuiShapes.x(0, relative + spread, HEADING_BASE), GuiShapes.y(0, relative + spread, HEADING_BASE),
				HEADING);
		shapes.end();

		// Text is drawn after the shape batch ends, so each letter lies over its plaque.
		for (int i = 0; i < 4; i++) {
			double angle = Math.toRadians(i * 90) - rotation;
			label(graphics, font, Component.translatable("compassminimap.compass." + CARDINALS[i]),
					GuiShapes.x(0, angle, PLAQUE_CENTER), GuiShapes.y(0, angle, PLAQUE_CENTER),
					CARDINAL_SCALE, 0, i == 0 ? NORTH : CARDINAL);
		}

		for (int degrees = 15; degrees < 360; degrees += 15) {
			if (degrees % 90 == 0) continue;
			double angle = Math.toRadians(degrees) - rotation;
			boolean diagonal = degrees % 45 == 0;
			Component text = diagonal
					? Component.translatable("compassminimap.compass." + INTERCARDINALS[degrees / 90])
					: Component.literal(Integer.toString(degrees));
			label(graphics, font, text,
					GuiShapes.x(0, angle, LABEL_RADIUS), GuiShapes.y(0, angle, LABEL_RADIUS),
					diagonal ? INTERCARDINAL_SCALE : DEGREE_SCALE,
					(float) Math.toDegrees(angle), LABEL);
		}
		CompatGui.flush(graphics);
	}

	/** A dark outline around a lit steel ring, with the ring dial's plaques and marks. */
	private static void drawRing(GuiGraphics graphics, Font font, double rotation, double heading) {
		GuiShapes.begin(graphics)
				.ring(0, 0, RING_INNER, 53f, OUTLINE)
				.ring(0, 0, 50.6f, 52.4f, bearing -> lit(STEEL_DARK, STEEL_LIGHT, bearing))
				.end();
		drawDial(graphics, font, RING_DIAL, rotation, heading);
	}

	/** A soft dark edge fading outward, with bare letters and marks. */
	private static void drawClean(GuiGraphics graphics, Font font, double rotation, double heading) {
		GuiShapes.begin(graphics)
				.ring(0, 0, RING_INNER, 51.2f, SOFT_EDGE)
				.ring(0, 0, 51.2f, RING_OUTER, SOFT_EDGE_OUTER)
				.end();
		drawDial(graphics, font, CLEAN_DIAL, rotation, heading);
	}

	/** A square bevelled frame with boxed cardinal letters. */
	private static void drawPanel(GuiGraphics graphics, Font font, double rotation, double heading) {
		// Dark outline, a light/shade bevel, dark outline.
		GuiShapes shapes = GuiShapes.begin(graphics);
		band(shapes, 49.6f, 50.6f, OUTLINE, OUTLINE, OUTLINE, OUTLINE);
		band(shapes, 50.6f, 52f, PANEL_BEVEL_LIGHT, PANEL_BEVEL_SHADE, PANEL_BEVEL_SHADE, PANEL_BEVEL_LIGHT);
		band(shapes, 52f, 53f, OUTLINE, OUTLINE, OUTLINE, OUTLINE);
		shapes.end();
		drawDial(graphics, font, PANEL_DIAL, rotation, heading);
	}

	/** A square frame with a bronze band lit per side, and bronze plaques. */
	private static void drawFramed(GuiGraphics graphics, Font font, double rotation, double heading) {
		GuiShapes shapes = GuiShapes.begin(graphics);
		band(shapes, 49.6f, 50.6f, RING_DARK, RING_DARK, RING_DARK, RING_DARK);
		// Each side is lit at a fixed bearing, so this frame does not turn with the map. North and
		// west come out near 0.85 toward light, and east and south near 0.15.
		band(shapes, 50.6f, 52.6f, lit(BRONZE_DARK, BRONZE_LIGHT, 0),
				lit(BRONZE_DARK, BRONZE_LIGHT, Math.PI / 2),
				lit(BRONZE_DARK, BRONZE_LIGHT, Math.PI),
				lit(BRONZE_DARK, BRONZE_LIGHT, 3 * Math.PI / 2));
		band(shapes, RING_OUTER, 53.2f, RING_DARK, RING_DARK, RING_DARK, RING_DARK);
		shapes.end();
		drawDial(graphics, font, FRAMED_DIAL, rotation, heading);
	}

	/** A thin light square edge over a dark shadow, with bare letters and marks. */
	private static void drawMinimal(GuiGraphics graphics, Font font, double rotation, double heading) {
		GuiShapes shapes = GuiShapes.begin(graphics);
		band(shapes, RING_INNER, 50.6f, MINIMAL_LINE, MINIMAL_LINE, MINIMAL_LINE, MINIMAL_LINE);
		band(shapes, 50.6f, 52f, MINIMAL_SHADOW, MINIMAL_SHADOW, MINIMAL_SHADOW, MINIMAL_SHADOW);
		shapes.end();
		drawDial(graphics, font, MINIMAL_DIAL, rotation, heading);
	}

	/** What sits under each cardinal letter. */
	@Environment(EnvType.CLIENT)
	private enum Holder { PLAQUE, BOX, NONE }

	/**
	 * One dial: the geometry and palette of a style, as data.
	 *
	 * <p>On square styles every radius is scaled by {@link #edge} at its
	 * bearing, so the marks follow the square's walls.</p>
	 */
	@Environment(EnvType.CLIENT)
	private record Dial(
			boolean square,
			Holder holder,
			float markerRadius,
			float tickInner,
			float tickOuter,
			float headingTip,
			float headingBase,
			float letterScale,
			int dark,
			int light,
			int face,
			int tick,
			int letter,
			int north,
			int heading) {
	}

	/**
	 * CLEAN_DIAL and MINIMAL_DIAL use Holder.NONE, so their dark, light and face values of 0 are
	 * never read.
	 */
	private static final Dial RING_DIAL = new Dial(false, Holder.PLAQUE, 51.6f, 53.8f, 56f, 53.4f, 58f,
			0.62f, OUTLINE, STEEL_LIGHT, 0xFF1C1F24, 0xD0C8CDD4, 0xFFE8ECF0, NORTH, 0xFFF0F2F5);

	private static final Dial CLEAN_DIAL = new Dial(false, Holder.NONE, 55.5f, 51.2f, 53.4f, 51.6f, 56f,
			0.62f, 0, 0, 0, 0xB0FFFFFF, 0xFFF2F2F2, NORTH, 0xFFFFFFFF);

	private static final Dial PANEL_DIAL = new Dial(true, Holder.BOX, 51.5f, 53.6f, 55.6f, 53.4f, 57.6f,
			0.6f, OUTLINE, PANEL_BEVEL_LIGHT, 0xFF313131, 0xD0A8A8A8, 0xFFE0E0E0, NORTH, 0xFFE0E0E0);

	private static final Dial FRAMED_DIAL = new Dial(true, Holder.PLAQUE, 51.6f, 54f, 56.2f, 53.8f, 58.4f,
			0.62f, RING_DARK, BRONZE_LIGHT, PLAQUE_FACE, TICK, CARDINAL, NORTH, HEADING);

	private static final Dial MINIMAL_DIAL = new Dial(true, Holder.NONE, 55f, 51.4f, 53.2f, 51.6f, 55.4f,
			0.55f, 0, 0, 0, 0x90FFFFFF, 0xC0FFFFFF, NORTH, 0xE0FFFFFF);

	private static void drawDial(GuiGraphics graphics, Font font, Dial dial, double rotation, double heading) {
		// Ticks on the four diagonals.
		GuiShapes shapes = GuiShapes.begin(graphics);
		// The four diagonals: 45, 135, 225 and 315 degrees.
		for (int degrees = 45; degrees < 360; degrees += 90) {
			double relative = Math.toRadians(degrees) - rotation;
			float edge = edge(dial, relative);
			shapes.radialLine(0, 0, relative,
					dial.tickInner() * edge, dial.tickOuter() * edge, 1.0f, dial.tick());
		}
		// Holders first, so every letter draws over every holder.
		for (int i = 0; i < 4; i++) {
			double relative = Math.toRadians(i * 90) - rotation;
			// On square dials the letter rides out to the wall at its bearing; at the cardinals
			// that growth is exactly 1.
			float markerRadius = dial.markerRadius() * edge(dial, relative);
			float markerX = GuiShapes.x(0, relative, markerRadius);
			float markerY = GuiShapes.y(0, relative, markerRadius);
			switch (dial.holder()) {
				case PLAQUE -> plaque(shapes, relative, markerX, markerY, dial.dark(), dial.light(), dial.face());
				case BOX -> box(shapes, markerX, markerY, dial.dark(), dial.light(), dial.face());
				case NONE -> {
					// no holder
				}
			}
		}

		// The heading arrow.
		double relative = heading - rotation;
		float tipRadius = dial.headingTip() * edge(dial, relative);
		float baseRadius = dial.headingBase() * edge(dial, relative);
		double spread = 0.045;
		shapes.triangle(GuiShapes.x(0, relative, tipRadius), GuiShapes.y(0, relative, tipRadius),
				GuiShapes.x(0, relative - spread, baseRadius), GuiShapes.y(0, relative - spread, baseRadius),
				GuiShapes.x(0, relative + spread, baseRadius), GuiShapes.y(0, relative + spread, baseRadius),
				dial.heading());
		shapes.end();

		// The cardinal letters last, over every holder.
		for (int i = 0; i < 4; i++) {
			double angle = Math.toRadians(i * 90) - rotation;
			float labelRadius = dial.markerRadius() * edge(dial, angle);
			Component text = Component.translatable("compassminimap.compass." + CARDINALS[i]);
			int color = i == 0 ? dial.north() : dial.letter();
			float labelX = GuiShapes.x(0, angle, labelRadius);
			float labelY = GuiShapes.y(0, angle, labelRadius);
			// Bare letters get a dark offset shadow to read over any terrain.
			if (dial.holder() == Holder.NONE) {
				label(graphics, font, text, labelX + 0.5f, labelY + 0.5f, dial.letterScale(), 0,
						0xC0000000);
			}
			label(graphics, font, text, labelX, labelY, dial.letterScale(), 0, color);
		}
		CompatGui.flush(graphics);
	}

	/**
	 * Growth that carries a circle's radius out to its square's wall at a
	 * bearing: one on the cardinal bearings, √2 on the diagonals; always one on
	 * round dials.
	 */
	private static float edge(Dial dial, double relative) {
		if (!dial.square()) return 1f;
		// Example: at 45° this is 1 / 0.7071 ≈ 1.414, and at 0° it is 1. The larger of |sin| and
		// |cos| is never below √2 / 2, so the division is always defined.
		return (float) (1 / Math.max(Math.abs(Math.sin(relative)), Math.abs(Math.cos(relative))));
	}

	/** One square holder box: outline, shade, bevel, face. */
	private static void box(GuiShapes shapes, float x, float y, int dark, int light, int face) {
		float half = 4.6f;
		// The outline reaches 1 pixel past the 4.6 half-width. The light layer stops 0.8 short at
		// the bottom and right, leaving the shade showing there as a bevel.
		shapes.rect(x - half - 1f, y - half - 1f, x + half + 1f, y + half + 1f, dark)
				.rect(x - half, y - half, x + half, y + half, PANEL_BEVEL_SHADE)
				.rect(x - half, y - half, x + half - 0.8f, y + half - 0.8f, light)
				.rect(x - half + 0.8f, y - half + 0.8f, x + half - 0.8f, y + half - 0.8f, face);
	}

	/** A square ring between two half-widths, one colour per side. */
	private static void band(GuiShapes shapes, float inner, float outer, int north, int east, int south, int west) {
		// Top and bottom span the full width, while left and right fill only between them. Corners
		// are painted once, so translucent colours do not double up.
		shapes.rect(-outer, -outer, outer, -inner, north)
				.rect(-outer, inner, outer, outer, south)
				.rect(-outer, -inner, -inner, inner, west)
				.rect(inner, -inner, outer, inner, east);
	}

	/** The compass plaque: a dark outline, lit bronze, and a recessed face. */
	private static void plaque(GuiShapes shapes, double relative, float x, float y) {
		kite(shapes, relative, x, y, 1.0f, 0.9f, RING_DARK);
		kite(shapes, relative, x, y, 1.0f, 0, lit(BRONZE_DARK, BRONZE_LIGHT, relative));
		kite(shapes, relative, x, y, 0.68f, 0, PLAQUE_FACE);
	}

	/** A dial plaque: outline, metal lit from its own shadow tone, and a face. */
	private static void plaque(GuiShapes shapes, double relative, float x, float y, int outline, int light, int face) {
		// The shadow tone is the metal moved 55% toward black.
		int shadow = GuiShapes.lerpColor(light, 0xFF000000, 0.55);
		kite(shapes, relative, x, y, 0.8f, 0.8f, outline);
		kite(shapes, relative, x, y, 0.8f, 0, lit(shadow, light, relative));
		kite(shapes, relative, x, y, 0.55f, 0, face);
	}

	/** One kite of the given scale: two triangles along the bearing and across it. */
	private static void kite(GuiShapes shapes, double relative, float x, float y, float scale, float inset, int color) {
		// The axis points outward at the bearing, with bearing 0 pointing up (negative y). The
		// side vector is that axis turned a quarter turn.
		float ax = (float) Math.sin(relative);
		float ay = -(float) Math.cos(relative);
		float sx = -ay;
		float sy = ax;
		// The inset adds a fixed amount to every dimension. An outline kite drawn with inset 0.9
		// behind a same-scale kite shows a 0.9-pixel border; for example, the compass plaque's
		// depth is 7.9 against 7.
		float depth = PLAQUE_OUT * scale + inset;
		float notch = PLAQUE_IN * scale + inset;
		float width = PLAQUE_HALF_WIDTH * scale + inset;
		float px = x + ax * depth;
		float py = y + ay * depth;
		float cx = x - ax * notch;
		float cy = y - ay * notch;
		float lx = x - sx * width;
		float ly = y - sy * width;
		float rx = x + sx * width;
		float ry = y + sy * width;
		shapes.triangle(px, py, lx, ly, rx, ry, color);
		shapes.triangle(cx, cy, lx, ly, rx, ry, color);
	}

	/** One text label centred on a point, optionally rotated, at the given scale. */
	private static void label(GuiGraphics graphics, Font font, Component text,
							  float x, float y, float scale, float degrees, int color) {
		CompatGui.push(graphics);
		CompatGui.translate(graphics, x, y);
		if (degrees != 0) CompatGui.rotate(graphics, degrees);
		CompatGui.scale(graphics, scale, scale);
		// Centring happens after the scale, in text units, so the label stays centred on (x, y) at
		// any scale or rotation.
		CompatGui.translate(graphics, -(font.width(text) - 1) / 2f, -3.5f);
		graphics.drawString(font, text, 0, 0, color, false);
		CompatGui.pop(graphics);
	}

	/** Shades between dark and light by how far a bearing faces the top-left light. */
	private static int lit(int dark, int light, double relative) {
		// The result is full light when the bearing faces the light, full dark opposite it, and
		// halfway at right angles. For example, 315° gives light, 135° gives dark, and 45° gives
		// 0.5.
		return GuiShapes.lerpColor(dark, light, (Math.cos(relative - LIGHT_BEARING) + 1) / 2);
	}
}
