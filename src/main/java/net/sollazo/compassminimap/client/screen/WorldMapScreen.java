package net.sollazo.compassminimap.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.config.ConfigFile;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.config.MinimapConfig;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.drawing.DrawingIcons;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.Icons;
import net.sollazo.compassminimap.client.helpers.SafeRendering;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.hud.PlayerMarker;
import net.sollazo.compassminimap.client.hud.SneakFade;
import net.sollazo.compassminimap.client.hud.entity.EntityIcons;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.color.Atmosphere;
import net.sollazo.compassminimap.client.map.terrain3d.Terrain3D;
import net.sollazo.compassminimap.client.map.tiles.MapTiles;
import net.sollazo.compassminimap.client.mapwall.WallIcons;
import net.sollazo.compassminimap.client.party.PartyIcons;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.platform.Platform;
import net.sollazo.compassminimap.client.screen.waypoint.WaypointEditScreen;
import net.sollazo.compassminimap.client.screen.waypoint.WaypointListScreen;
import net.sollazo.compassminimap.client.screen.widget.ContextMenu;
import net.sollazo.compassminimap.client.screen.widget.IconButton;
import net.sollazo.compassminimap.client.screen.worldmap.DimensionView;
import net.sollazo.compassminimap.client.screen.worldmap.DrawingMode;
import net.sollazo.compassminimap.client.screen.worldmap.EdgePointer;
import net.sollazo.compassminimap.client.screen.worldmap.MeasureLine;
import net.sollazo.compassminimap.client.screen.worldmap.OrbitCamera;
import net.sollazo.compassminimap.client.screen.worldmap.SkyBackdrop;
import net.sollazo.compassminimap.client.screen.worldmap.WallSelection;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointIcon;
import net.sollazo.compassminimap.client.waypoint.WaypointShare;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.network.chat.Component;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.util.Mth;
import net.minecraft.client.gui.components.events.GuiEventListener;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;

/**
 * Full-screen world map: flat tiles or 3D terrain, waypoints, entities, measuring, drawing
 * and map-wall selection.
 */
@Environment(EnvType.CLIENT)
public final class WorldMapScreen extends CompatScreen {

    // ── View parameters ─────────────────────────────────────────────────────
    private static final float MIN_ZOOM = 0.125F;  // 8 blocks per pixel
    private static final float MAX_ZOOM = 32F;     // 32 pixels per block
    private static final float DEFAULT_ZOOM = 2F;
    private static final float ZOOM_STEP = 1.25F;  // zoom factor per scroll step
    /** Player marker scale limits. */
    private static final float MARKER_MIN_SIZE = 0.6F;
    private static final float MARKER_MAX_SIZE = 2.5F;

    /** Per-frame build budget for the terrain tiles and the 3D terrain. */
    private static final long TERRAIN_BUDGET_NANOS = 6_000_000L;
    private static final MapTiles TILES = new MapTiles(TERRAIN_BUDGET_NANOS);
    /** 3D terrain, drawn instead of the flat tiles when the 3D view is on. */
    private static final Terrain3D TERRAIN_3D = new Terrain3D(TERRAIN_BUDGET_NANOS);
    private static final OrbitCamera CAMERA = new OrbitCamera();
    /** Below this travel the right drag is a stray nudge, not a turn or a right-click. */
    private static final double CLICK_SLOP = 3.0;

    /** Context menus sit above the waypoint/player overlay (z=200) and its labels. */
    private static final float MENU_DEPTH = 400F;
    /** Permission level needed for the teleport entries. */
    private static final int TELEPORT_PERMISSION = 2;
    private static final float WAYPOINT_SIZE = 1.2F;
    /** Width of the top-right button row, kept clear by edge pointers. */
    private static final float BUTTONS_WIDTH = 158.0F;
    /** Right edge of the top-left buttons. */
    private static final int LEFT_BUTTONS_RIGHT = 70;
    /** Left edge of the dimension label. */
    private static final int PLACE_X = 76;
    private static final float DRAFT_RING_GAP = 2.5F;
    private static final float DRAFT_RING_PULSE = 3.0F;
    private static final float ENTITY_ICON_PER_ZOOM = 1.5F;
    private static final float ENTITY_ICON_MIN = 6.0F;
    private static final float ENTITY_ICON_MAX = 16.0F;
    private static final float ABOVE_ENTITIES = 200.0F;
    /** Gap between the player marker and its name, per marker size. */
    private static final float MARKER_REACH = 8.0F;
    private static final float NAME_SCALE = 0.75F;
    private static final float NAME_DEPTH = 150.0F;
    private static final float WAYPOINT_LABEL_SCALE = 0.75F;

    // ── Keys & state ────────────────────────────────────────────────────────
    private static KeyMapping openKey;
    /** Key toggling between the 3D and the flat map. */
    private static KeyMapping view3dKey;

    private final MapCache cache;
    /** Which dimension and layer is shown. */
    private final DimensionView view;
    private double centerX;
    private double centerZ;
    private boolean following = true;
    /** Edge pointers for off-screen waypoints, rebuilt each frame. */
    private final List<EdgePointer> pointers = new ArrayList<>();
    private float zoom = DEFAULT_ZOOM;
    private boolean panning;
    /** Entity icons drawn this frame, used for right-click hit tests. */
    private final List<EntityTarget> entityTargets = new ArrayList<>();
    private ContextMenu menu;
    /** Cycles the map filter; right-click cycles backwards. */
    private IconButton filterButton;
    /** 3D / flat toggle; its label follows the current mode. */
    private IconButton view3dButton;
    /** Drawing mode toggle ({@link net.sollazo.compassminimap.client.screen.worldmap.DrawingMode}). */
    private IconButton drawButton;
    private final DrawingMode drawing = new DrawingMode();
    private final MeasureLine measure = new MeasureLine();
    private final WallSelection wall = new WallSelection();
    /** Whether the 3D terrain is drawn this frame (off in safe rendering). */
    private boolean shows3d;

    // ── Right/middle drag (3D: turn the camera; drawing: pan) ───────────────
    /** Right or middle button is held; a short press still opens the context menu. */
    private boolean rightDown;
    private double pressX;
    private double pressY;
    private boolean turned;
    /** Waypoint being edited, highlighted on the map. */
    private Waypoint draft;
    // ── Layer buttons ───────────────────────────────────────────────────────
    private IconButton layerUp;
    private IconButton layerDown;
    private static final int DRAFT_RING_SHADOW = 0x90000000;
    /** Right edge of the dimension label, kept clear by edge pointers. */
    private float placeRight = LEFT_BUTTONS_RIGHT;

    private WorldMapScreen(MapCache cache) {
        super(Component.translatable("compassminimap.map.title"));
        this.cache = cache;
        this.view = new DimensionView(Minecraft.getInstance());
    }

    /** Creates the screen at the given zoom without opening it. */
    public static WorldMapScreen openForDump(float zoom) {
        WorldMapScreen screen = new WorldMapScreen(MapCache.get());
        // The zoom is set directly, without the MIN_ZOOM and MAX_ZOOM limits that scrolling
        // applies.
        screen.zoom = zoom;
        return screen;
    }

    public DimensionView dimensionView() {
        return view;
    }

    public ContextMenu contextMenu() {
        return menu;
    }

    public MeasureLine measure() {
        return measure;
    }

    public static void register() {
        openKey = new KeyMapping("key.compassminimap.world_map", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_M, "key.categories.compassminimap");
        Platform.registerKey(openKey);
        view3dKey = new KeyMapping("key.compassminimap.map_3d", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_B, "key.categories.compassminimap");
        Platform.registerKey(view3dKey);
        // Opens only when no other screen is open and a player exists.
        Events.TICK.add(mc -> {
            // The loop drains every queued press in one tick. A map opens only when no screen is
            // up and a player exists.
            while (openKey.consumeClick()) {
                if (mc.screen == null && mc.player != null) {
                    mc.setScreen(new WorldMapScreen(MapCache.get()));
                }
            }
        });
        // Release the GPU resources on disconnect.
        Events.DISCONNECT.add(mc -> mc.execute(() -> {
            TILES.close();
            TERRAIN_3D.close();
        }));
    }

    @Override
    protected void init() {
        // Dropped because a resize re-runs this method and menu positions were based on the old
        // size.
        menu = null;
        // Top-right tools sit following the viewport size (resize lands on init too).
        this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.map.settings"), Icons::gear,
                        b -> minecraft.setScreen(new MinimapSettingsScreen(this)))
                .at(width - 26, 6));
        this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.waypoints.title"), Icons::list,
                        b -> minecraft.setScreen(new WaypointListScreen(this)))
                .at(width - 48, 6));
        this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.party.title"), PartyIcons::party,
                        b -> minecraft.setScreen(new PartyScreen(this)))
                .at(width - 70, 6));
        filterButton = this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.settings.filter"),
                        Icons::layers, b -> cycleFilter(+1))
                .at(width - 92, 6));
        filterButton.relabel(filterLabel());
        view3dButton = this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.map.view_3d"),
                        Icons::cube, b -> toggle3d())
                .at(width - 114, 6));
        drawButton = this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.drawing.mode"),
                        DrawingIcons::palette, b -> toggleDrawing())
                .at(width - 136, 6));
        // Drawing and the wall selection get the current screen size, and both are re-initialised
        // on each resize.
        drawing.init(new DrawingMode.Host(
                widget -> this.addWidget(widget),
                widget -> this.removeWidget(widget),
                focus -> this.setFocused(focus)), width, height);
        this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.mapwall.title"), WallIcons::wall,
                        b -> openWallCreator())
                .at(width - 158, 6));
        wall.init(new DrawingMode.Host(
                widget -> this.addWidget(widget),
                widget -> this.removeWidget(widget),
                focus -> this.setFocused(focus)), width, height,
                this::openWallCreator);
        update3dButton();
        // Top-left: dimension picker and layer stepping.
        this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.map.dimension"), Icons::globe,
                        b -> openDimensionMenu())
                .at(6, 6));
        layerUp = this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.map.layer_up"), Icons::up,
                        b -> stepLayer(-1))
                .at(28, 6));
        layerDown = this.addRenderableWidget(new IconButton(Component.translatable("compassminimap.map.layer_down"),
                        Icons::down, b -> stepLayer(+1))
                .at(50, 6));
        updateLayerButtons();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        LocalPlayer player = minecraft.player;
        boolean own = view.ownDimension();
        double playerX = 0;
        double playerZ = 0;
        if (player != null) {
            playerX = Mth.lerp(partialTick, player.xo, player.getX());
            playerZ = Mth.lerp(partialTick, player.zo, player.getZ());
            // Follow the player only in their own dimension.
            if (following && own) {
                centerX = playerX;
                centerZ = playerZ;
            }
        }

        MapSource source = view.source();
        shows3d = MinimapSettings.get().map3d() && !SafeRendering.active();
        boolean ground = MinimapSettings.get().filter() == MapFilter.HEIGHT;
        // Visible world bounds; in 3D, the camera's reach around the centre.
        double minX = minX();
        double minZ = minZ();
        // In the flat view the bounds are the screen size divided by zoom. For example, 960 pixels
        // at zoom 2 spans 480 blocks, 240 on each side of the centre.
        double maxX = centerX + width / 2.0 / zoom;
        double maxZ = centerZ + height / 2.0 / zoom;

        if (shows3d) {
            // Focus on the player's height while following, otherwise on the terrain at the centre.
            double focusY = player != null && following && own
                    ? Mth.lerp(partialTick, player.yo, player.getY())
                    : source == null ? Double.NaN
                            : source.topAt(Mth.floor(centerX),
                                    Mth.floor(centerZ), ground);
            CAMERA.update(source, centerX, focusY, centerZ, zoom, width, height,
                    minecraft.getWindow().getHeight(), ground);
            // In 3D the bounds become a square of the camera's reach around the centre, replacing
            // the flat-screen rectangle.
            minX = centerX - CAMERA.reach();
            minZ = centerZ - CAMERA.reach();
            maxX = centerX + CAMERA.reach();
            maxZ = centerZ + CAMERA.reach();
        }

        SkyBackdrop.draw(g, width, height, shows3d, CAMERA, source, partialTick);

        // Live views feed the cache; other maps are loaded through the view.
        if (view.live()) {
            cache.setView(MapCache.View.WORLD_MAP, minX, minZ, maxX, maxZ);
        } else {
            cache.clearView(MapCache.View.WORLD_MAP);
            view.setView(minX, minZ, maxX, maxZ);
        }
        int density = source == null ? 1 : drawTerrain(g, source, minX, minZ, maxX, maxZ, partialTick);

        // Drawings only show on the flat map.
        if (!shows3d) {
            drawing.view(minX, minZ, zoom, view.shown(), view.shownLayer());
            drawing.drawDrawings(g, font);
        }

        entityTargets.clear();
        if (own && MinimapSettings.get().showEntities()) {
            Atmosphere sky = source == null ? Atmosphere.now(partialTick)
                    : Atmosphere.now(source, partialTick);
            drawEntities(g, minX, minZ, maxX, maxZ, partialTick, mouseX, mouseY, sky);
        }

        // ── Map overlay: waypoints, measurement, wall ───────────────────────
        String dimensionName = WaypointShare.dimensionName(
                view.shown() == null ? "" : view.shown());
        Component place = Component.literal(dimensionName);
        Integer layer = view.shownLayer();
        if (layer != null) {
            place = place.copy().append(" \u00b7 ")
                    .append(DimensionView.layerName(layer));
        }
        // placeRight is read by the title check below and by the edge pointers in drawWaypoints,
        // so it must be set first.
        placeRight = PLACE_X + font.width(place);
        CompatGui.push(g);
        CompatGui.raise(g, ABOVE_ENTITIES);
        drawWaypoints(g, minX, minZ, mouseX, mouseY);
        drawDraft(g, minX, minZ);
        if (!shows3d) {
            measure.view(minX, minZ, zoom);
            measure.draw(g, font, width, height, mouseX, mouseY);
            // The wall draws after the measurement so it sits on top.
            wall.view(minX, minZ, zoom, view.shown(), view.ownDimension());
            wall.drawWall(g, font);
        }

        // The marker shows only in the player's own dimension. In 3D, toScreen can return null,
        // which also hides it.
        float[] marker = player == null || !own ? null
                : toScreen(playerX,
                        Mth.lerp(partialTick, player.yo,
                                player.getY()),
                        playerZ, minX, minZ);
        if (marker != null) {
            GuiShapes shapes = GuiShapes.begin(g);
            // Marker size is zoom relative to DEFAULT_ZOOM, so zoom 2 gives 1 and zoom 4 gives 2,
            // within MARKER_MIN_SIZE and MARKER_MAX_SIZE.
            float size = Mth.clamp(zoom / DEFAULT_ZOOM, MARKER_MIN_SIZE,
                    MARKER_MAX_SIZE);
            PlayerMarker.draw(shapes, marker[0], marker[1],
                    player.getViewYRot(partialTick) - (shows3d ? CAMERA.yaw() : 0), size);
            shapes.end();
            nameLabel(g, player.getName(), marker[0], marker[1] - MARKER_REACH * size, 1f);
        }

        // ── Text: title, dimension, cursor, detail, hint ────────────────────
        double[] cursorAt = cursorBlock(mouseX, mouseY);
        Component cursor = cursorAt == null
                // 3D: the cursor points at the sky.
                ? Component.literal("-")
                : Component.translatable("compassminimap.map.cursor",
                        Mth.floor(cursorAt[0]),
                        Mth.floor(cursorAt[1]));
        Component level = Component.translatable("compassminimap.map.detail",
                Component.translatable("compassminimap.detail."
                        + (Mth.log2(density) + 1)));
        // When several modes apply, 3D wins, then measuring, the wall, and drawing.
        Component hint = Component.translatable(shows3d ? "compassminimap.map.hint_3d"
                : measure.picking() ? "compassminimap.map.hint_measure"
                : wall.active() ? "compassminimap.map.hint_wall"
                : drawing.active() ? "compassminimap.map.hint_draw"
                : "compassminimap.map.hint");
        // Only draw the centred title when it doesn't overlap the dimension label.
        boolean titleFits = placeRight + 8
                < width / 2 - font.width(title) / 2;
        if (titleFits) {
            UiPanel.textBox(g, width / 2 - font.width(title) / 2,
                    12, font.width(title), 9);
        }
        UiPanel.textBox(g, PLACE_X, 12, font.width(place), 9);
        UiPanel.textBox(g, 8, height - 28,
                Math.max(font.width(cursor), font.width(level)), 21);
        UiPanel.textBox(g, width - 8 - font.width(hint),
                height - 16, font.width(hint), 9);
        if (titleFits) {
            g.drawString(font, title,
                    width / 2 - font.width(title) / 2,
                    12, 0xFFFFFFFF, false);
        }
        g.drawString(font, place, PLACE_X, 12, 0xFFFFFFFF, false);
        // Say so when the shown map has nothing to draw.
        if (view.empty()) {
            Component empty = Component.translatable(
                    "compassminimap.map.empty", dimensionName);
            int emptyX = width / 2 - font.width(empty) / 2;
            UiPanel.textBox(g, emptyX, height / 2 - 4,
                    font.width(empty), 9);
            g.drawString(font, empty, emptyX, height / 2 - 4,
                    0xFFFFFFFF, false);
        }
        g.drawString(font, level, 8, height - 28, 0xFFFFFFFF, false);
        g.drawString(font, cursor, 8, height - 16, 0xFFFFFFFF, false);
        g.drawString(font, hint, width - 8 - font.width(hint),
                height - 16, 0xFFFFFFFF, false);
        CompatGui.pop(g);

        // Refreshed every frame, because the view can change its layers without any input on this
        // screen.
        updateLayerButtons();
        drawButton.select(drawing.active());
        drawing.drawOverlay(g, mouseX, mouseY, partialTick);
        // Wall panel sits above the drawing panel.
        wall.drawPanel(g, font, mouseX, mouseY, partialTick);
        // Widgets draw after the map and panels, and the menu draws after the widgets at
        // MENU_DEPTH, so it covers everything.
        super.render(g, mouseX, mouseY, partialTick);
        if (menu != null) {
            CompatGui.push(g);
            CompatGui.raise(g, MENU_DEPTH);
            menu.draw(g, mouseX, mouseY);
            CompatGui.pop(g);
        }
    }

    /** Menu of the known dimensions, opened by the globe button. */
    private void openDimensionMenu() {
        List<ContextMenu.Entry> entries = new ArrayList<>();
        String own = view.own();
        for (String dimension : view.dimensions()) {
            String name = WaypointShare.dimensionName(dimension);
            // Marks the player's own dimension.
            Component label = dimension.equals(own)
                    ? Component.translatable("compassminimap.map.dimension_here", name)
                    : Component.literal(name);
            entries.add(new ContextMenu.Entry(label, true, () -> showDimension(dimension)));
        }
        menu = new ContextMenu(font, width, height,
                Component.translatable("compassminimap.map.dimension"),
                -2, 42, entries);
    }

    /** Shows another dimension, scaling the centre between dimension coordinates. */
    private void showDimension(String dimensionId) {
        String fromDimension = view.shown();
        view.show(dimensionId);
        if (fromDimension != null && !fromDimension.equals(view.shown())) {
            // Scales the centre only when the dimension actually changed, since show may leave the
            // shown dimension as it was.
            double scale = DimensionView.scale(fromDimension, view.shown());
            centerX *= scale;
            centerZ *= scale;
        }
        // Following resumes only in the player's own dimension. The measurement is dropped because
        // it was in the old dimension's coordinates.
        following = view.ownDimension();
        measure.clear();
        updateLayerButtons();
    }

    private void stepLayer(int delta) {
        view.step(delta);
        // Following follows the view: only a live layer keeps tracking the player.
        following = view.live();
        updateLayerButtons();
    }

    private void updateLayerButtons() {
        layerUp.active = view.canStep(-1);
        layerDown.active = view.canStep(+1);
    }

    /** Moves to the next or previous map filter and saves it. */
    private void cycleFilter(int direction) {
        MinimapConfig config = MinimapSettings.get();
        MapFilter[] values = MapFilter.values();
        MinimapConfig changed = config.withFilter(values[
                Math.floorMod(config.filter().ordinal() + direction, values.length)]);
        MinimapSettings.set(changed);
        ConfigFile.save(changed);
        filterButton.relabel(filterLabel());
    }

    /** "Filter: name" label of the filter button. */
    private static Component filterLabel() {
        return Component.translatable("compassminimap.settings.filter").append(": ")
                .append(MinimapSettings.get().filter().label());
    }

    private double minX() {
        return centerX - width / 2.0 / zoom;
    }

    private double minZ() {
        return centerZ - height / 2.0 / zoom;
    }

    /**
     * Draws the 3D terrain or the flat tiles.
     * @return the density level shown in the detail line.
     */
    private int drawTerrain(GuiGraphics g, MapSource source,
                            double minX, double minZ, double maxX, double maxZ, float partialTick) {
        // Blocks per sample when zoomed out, as a power of two.
        int step = zoom >= 1 ? 1 : Integer.highestOneBit(Mth.ceil(1 / zoom) * 2 - 1);
        // The step computed above is the smallest power of two not below its integer argument n,
        // because highestOneBit(2n - 1) rounds n up: n = 3 gives 4, n = 4 gives 4, n = 5 gives 8.
        // The margin is half the larger visible span; a 960 by 540 pixel screen at zoom 2 spans
        // 480 by 270 blocks, so the margin is 240.
        double margin = Math.max(maxX - minX, maxZ - minZ) / 2.0;
        if (shows3d) {
            TERRAIN_3D.update(source, CAMERA.frame(), MinimapSettings.get().mapPixelsPerBlock(),
                    MinimapSettings.get().filter());
            TERRAIN_3D.drawOnScreen(g, partialTick);
            // In 3D the detail level depends only on the pixels-per-block setting: above 1 gives
            // 2, otherwise 1.
            return MinimapSettings.get().mapPixelsPerBlock() > 1 ? 2 : 1;
        }
        TILES.update(g, source,
                minX, minZ, maxX, maxZ, zoom, margin, step,
                MinimapSettings.get().mapPixelsPerBlock(), SafeRendering.active(),
                MinimapSettings.get().filter());
        TILES.draw(g, partialTick);
        return TILES.shownDensity();
    }

    /** World position to screen position; null when the 3D camera can't show it. */
    private float[] toScreen(double worldX, double worldY, double worldZ, double minX, double minZ) {
        // Flat projection is the offset from the top-left corner times zoom. In 3D the camera may
        // return null.
        return shows3d ? CAMERA.project(worldX, worldY, worldZ)
                : new float[] {(float) ((worldX - minX) * zoom), (float) ((worldZ - minZ) * zoom)};
    }

    /** World X/Z under the cursor; null in 3D when nothing is hit. */
    private double[] cursorBlock(double mouseX, double mouseY) {
        if (!shows3d) {
            // At zoom 2, a cursor 100 pixels from the left edge is 50 blocks past minX.
            return new double[] {minX() + mouseX / zoom, minZ() + mouseY / zoom};
        }
        double[] hit = CAMERA.pick(view.source(), mouseX, mouseY,
                MinimapSettings.get().filter() == MapFilter.HEIGHT);
        // The pick returns X, Y and Z, and only X and Z are kept.
        return hit == null ? null : new double[] {hit[0], hit[2]};
    }

    /** Toggles drawing mode, ending a measurement being picked and the wall selection. */
    private void toggleDrawing() {
        if (!drawing.active() && measure.picking()) {
            measure.clear();
        }
        if (!drawing.active()) {
            wall.setActive(false);
        }
        drawing.setActive(!drawing.active());
    }

    /** Opens the map-wall screen; picking a region comes back to {@link #startWallSelection}. */
    private void openWallCreator() {
        minecraft.setScreen(
                new MapWallScreen(this, this::startWallSelection));
    }

    /**
     * Switches to the flat map, drops the drawing and measuring gestures and starts the wall
     * selection at the map centre.
     */
    private void startWallSelection() {
        // Same condition as shows3d, so the 3D view is turned off only when it is really shown.
        if (MinimapSettings.get().map3d() && !SafeRendering.active()) {
            toggle3d();
        }
        drawing.setActive(false);
        measure.clear();
        wall.start(centerX, centerZ);
    }

    /** Switches between the 3D and the flat map and saves the choice. */
    private void toggle3d() {
        // In safe rendering the 3D view is never shown, so the setting is left untouched.
        if (SafeRendering.active()) {
            return;
        }
        MinimapConfig changed = MinimapSettings.get().withMap3d(!MinimapSettings.get().map3d());
        MinimapSettings.set(changed);
        ConfigFile.save(changed);
        // Menus, measurements, drawing and wall selection live in screen space of the old mode.
        menu = null;
        measure.clear();
        drawing.setActive(false);
        wall.setActive(false);
        update3dButton();
    }

    private void update3dButton() {
        boolean available = !SafeRendering.active();
        view3dButton.active = available;
        // Drawing is offered on the flat map, and also when 3D is set but unavailable, since the
        // flat map is drawn then.
        drawButton.active = !MinimapSettings.get().map3d() || !available;
        drawButton.relabel(Component.translatable(drawButton.active
                ? "compassminimap.drawing.mode" : "compassminimap.drawing.mode_3d"));
        view3dButton.relabel(Component.translatable(!available
                ? "compassminimap.map.view_3d_unavailable"
                : MinimapSettings.get().map3d() ? "compassminimap.map.view_flat"
                : "compassminimap.map.view_3d"));
    }

    /** Draws players and other entities; players are named, others only when hovered. */
    private void drawEntities(GuiGraphics g, double minX, double minZ, double maxX, double maxZ,
                              float partialTick, int mouseX, int mouseY, Atmosphere sky) {
        LocalPlayer self = minecraft.player;
        if (self == null || minecraft.level == null) {
            return;
        }
        // Icon size is zoom times ENTITY_ICON_PER_ZOOM, so zoom 2 gives 3 before the
        // ENTITY_ICON_MIN and ENTITY_ICON_MAX limits and the user's scale apply.
        float size = Mth.clamp(zoom * ENTITY_ICON_PER_ZOOM,
                ENTITY_ICON_MIN, ENTITY_ICON_MAX)
                * MinimapSettings.get().entityScale();
        List<Entity> entities = new ArrayList<>();
        List<float[]> positions = new ArrayList<>();
        List<Player> players = new ArrayList<>();
        List<float[]> playerPositions = new ArrayList<>();
        // Only the hovered non-player entity closest to the cursor gets a name.
        Entity hovered = null;
        float[] hoveredAt = null;
        float hoveredDistance = Float.MAX_VALUE;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == self || entity.isInvisible() || !EntityIcons.shown(entity)) {
                continue;
            }
            // Players are always shown; other entities follow the height range.
            if (entity instanceof Player
                    || MinimapSettings.get().entityInRange(entity.getY() - self.getY())) {
                double entityX = Mth.lerp(partialTick, entity.xo, entity.getX());
                double entityZ = Mth.lerp(partialTick, entity.zo, entity.getZ());
                // Culled against the world bounds first. The screen test below keeps icons that
                // hang up to one icon size past the edge.
                if (entityX < minX || entityX > maxX || entityZ < minZ || entityZ > maxZ) {
                    continue;
                }
                float[] position = toScreen(entityX,
                        Mth.lerp(partialTick, entity.yo, entity.getY()),
                        entityZ, minX, minZ);
                // A null position means the 3D camera cannot show the entity.
                if (position == null
                        || position[0] < -size || position[0] > width + size
                        || position[1] < -size || position[1] > height + size) {
                    continue;
                }
                float screenX = position[0];
                float screenY = position[1];
                entities.add(entity);
                positions.add(new float[] {screenX, screenY});
                entityTargets.add(new EntityTarget(entity, screenX, screenY, size));
                if (entity instanceof Player player) {
                    players.add(player);
                    // Player name labels sit at the top of the icon, half a size above its centre.
                    playerPositions.add(new float[] {screenX, screenY - size / 2});
                } else if (Math.abs(mouseX - screenX) <= size / 2 && Math.abs(mouseY - screenY) <= size / 2) {
                    float distance = (float) Math.hypot(mouseX - screenX, mouseY - screenY);
                    if (distance < hoveredDistance) {
                        hovered = entity;
                        hoveredAt = new float[] {screenX, screenY - size / 2};
                        hoveredDistance = distance;
                    }
                }
            }
        }
        // Draw all icons in one batch.
        EntityIcons.drawAll(g, entities, positions, size, sky);
        // Players are always named, faded while sneaking.
        for (int i = 0; i < players.size(); i++) {
            nameLabel(g, players.get(i).getName(),
                    playerPositions.get(i)[0], playerPositions.get(i)[1],
                    SneakFade.opacity(players.get(i)));
        }
        if (hovered != null) {
            nameLabel(g, hovered.getName(), hoveredAt[0], hoveredAt[1], 1f);
        }
    }

    /** Small name label centred on x, ending just above bottom. */
    private void nameLabel(GuiGraphics g, Component name, float x, float bottom, float opacity) {
        CompatGui.push(g);
        CompatGui.raise(g, NAME_DEPTH);
        UiPanel.label(g, this.font, name, x,
                bottom - 3f - this.font.lineHeight * NAME_SCALE, NAME_SCALE, opacity);
        CompatGui.pop(g);
    }

    /** Waypoint icon scale, including the user setting. */
    private static float waypointSize() {
        return WAYPOINT_SIZE * MinimapSettings.get().waypointScale();
    }

    /**
     * Waypoints: icons on screen, edge pointers for those off screen. The hovered waypoint is
     * drawn last so it sits on top.
     */
    private void drawWaypoints(GuiGraphics g, double minX, double minZ, int mouseX, int mouseY) {
        pointers.clear();
        List<Waypoint> waypoints = waypointsHere();
        if (waypoints.isEmpty()) {
            return;
        }
        float size = waypointSize();
        List<Waypoint> visible = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            float radius = WaypointIcon.radius(waypoint) * size;
            float screenX = screenX(waypoint, minX);
            float screenY = screenY(waypoint, minZ);
            // An icon counts as on screen while any part of its radius overlaps. Otherwise it
            // becomes an edge pointer kept clear of the top buttons and the dimension label.
            if (screenX >= -radius && screenX <= width + radius
                    && screenY >= -radius && screenY <= height + radius) {
                visible.add(waypoint);
            } else {
                pointers.add(EdgePointer.place(waypoint, screenX, screenY,
                        width, height, BUTTONS_WIDTH, placeRight));
            }
        }
        Waypoint hovered = null;
        double hoveredDistance = Double.MAX_VALUE;
        for (Waypoint waypoint : visible) {
            double distance = Math.hypot(screenX(waypoint, minX) - mouseX,
                    screenY(waypoint, minZ) - mouseY);
            if (distance <= WaypointIcon.radius(waypoint) * size && distance < hoveredDistance) {
                hovered = waypoint;
                hoveredDistance = distance;
            }
        }
        for (EdgePointer pointer : pointers) {
            double distance = Math.hypot(pointer.x() - mouseX, pointer.y() - mouseY);
            if (distance <= pointer.hitRadius(waypointSize()) && distance < hoveredDistance) {
                hovered = pointer.waypoint();
                hoveredDistance = distance;
            }
        }
        // remove returns false when the hovered waypoint came from an edge pointer, so only an
        // on-screen icon is moved to the end and drawn last.
        if (hovered != null && visible.remove(hovered)) {
            visible.add(hovered);
        }
        GuiShapes shapes = GuiShapes.begin(g);
        for (Waypoint waypoint : visible) {
            WaypointIcon.draw(shapes, screenX(waypoint, minX), screenY(waypoint, minZ),
                    waypoint, size, 0.8f);
        }
        for (EdgePointer pointer : pointers) {
            pointer.draw(shapes, waypointSize());
        }
        shapes.end();
        WaypointIcon.drawItems(g);
        for (Waypoint waypoint : visible) {
            float radius = WaypointIcon.radius(waypoint) * size;
            label(g, waypoint, screenX(waypoint, minX),
                    screenY(waypoint, minZ) + radius + 2);
        }
        // Pointers at the bottom edge get their label above, the others below.
        for (EdgePointer pointer : pointers) {
            float radius = WaypointIcon.radius(pointer.waypoint()) * size;
            // dirY above 0.5 means the pointer points downward at the bottom edge, so its label
            // goes above it to stay on screen.
            float top = pointer.dirY() > 0.5f
                    ? -radius - 2 - this.font.lineHeight * WAYPOINT_LABEL_SCALE
                    : radius + 2;
            label(g, pointer.waypoint(), pointer.x(), pointer.y() + top);
        }
    }

    /** Waypoint name label, with the distance when in the player's dimension. */
    private void label(GuiGraphics g, Waypoint waypoint, float centerX, float y) {
        Component text = minecraft.player == null || !view.ownDimension()
                ? Component.literal(waypoint.name())
                : waypoint.label(minecraft.player.position());
        // Keep the name inside the screen.
        float half = this.font.width(text) * WAYPOINT_LABEL_SCALE / 2;
        // The label centre is kept 22 pixels plus half the label's width from each side.
        centerX = Mth.clamp(centerX, 22 + half, width - 22 - half);
        UiPanel.label(g, this.font, text, centerX, y + 1, WAYPOINT_LABEL_SCALE);
    }

    // ── Waypoint being edited ───────────────────────────────────────────────

    public void showDraft(Waypoint waypoint) {
        draft = waypoint;
    }

    /** Draws the edited waypoint larger, with a pulsing ring in its colour. */
    private void drawDraft(GuiGraphics g, double minX, double minZ) {
        // The draft is drawn only when it belongs to the shown dimension.
        if (draft == null || !draft.dimension().equals(view.shown())) {
            return;
        }
        float screenX = screenX(draft, minX);
        float screenY = screenY(draft, minZ);
        // pulse stays between 0 and 1, so the ring grows by at most DRAFT_RING_PULSE pixels beyond
        // the gap.
        float pulse = (float) (0.5 + 0.5 * Math.sin(Util.getMillis() / 250.0));
        float size = waypointSize() * 1.3F;
        float ring = WaypointIcon.radius(draft) * size + DRAFT_RING_GAP + pulse * DRAFT_RING_PULSE;
        GuiShapes shapes = GuiShapes.begin(g);
        shapes.ring(screenX, screenY, ring - 1.6f, ring + 1.6f, DRAFT_RING_SHADOW)
                .ring(screenX, screenY, ring - 0.7f, ring + 0.7f, 0xFF000000 | draft.color());
        WaypointIcon.draw(shapes, screenX, screenY, draft, size);
        shapes.end();
        WaypointIcon.drawItems(g);
    }

    /** Waypoints of the shown dimension. */
    private List<Waypoint> waypointsHere() {
        String dimension = view.shown();
        return dimension == null ? List.of() : WaypointStore.get().inDimension(dimension);
    }

    /** Screen X of a waypoint; in 3D, projected or pushed to the screen edge. */
    private float screenX(Waypoint waypoint, double minX) {
        // The + 0.5 centres the icon on its block. In 3D, a point the camera cannot show is pushed
        // to the screen edge rather than dropped.
        return shows3d ? CAMERA.projectOrEdge(waypoint.x() + 0.5, waypoint.y(), waypoint.z() + 0.5)[0]
                : (float) ((waypoint.x() + 0.5 - minX) * zoom);
    }

    private float screenY(Waypoint waypoint, double minZ) {
        return shows3d ? CAMERA.projectOrEdge(waypoint.x() + 0.5, waypoint.y(), waypoint.z() + 0.5)[1]
                : (float) ((waypoint.z() + 0.5 - minZ) * zoom);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open menu takes the click; a right click outside it falls through to the map.
        if (menu != null) {
            // Hit tests use the menu as it is now, before it is cleared.
            ContextMenu.Entry entry = menu.entryAt(mouseX, mouseY);
            boolean inside = menu.contains(mouseX, mouseY);
            // A click on a disabled entry is swallowed and leaves the menu open.
            if (entry != null && !entry.enabled()) {
                return true;
            }
            // The menu is cleared before the action runs, so an action that opens a new menu keeps
            // it.
            menu = null;
            if (entry != null) {
                entry.action().run();
            }
            // A right click outside the menu closes it and then goes on below, opening a new menu
            // at that spot. Any other click only closes it.
            if (inside || button != 1) {
                return true;
            }
        }
        // Right-click on the filter button cycles backwards.
        if (button == 1 && filterButton.isMouseOver(mouseX, mouseY)) {
            cycleFilter(-1);
            return true;
        }
        if (super.mouseClicked(mouseX, mouseY, button) || onWidget(mouseX, mouseY)
                || drawing.mouseClicked(mouseX, mouseY, button)
                || (!shows3d && wall.mouseClicked(mouseX, mouseY, button))) {
            return true;
        }
        // In 3D or drawing mode, right/middle drags; a short right press still opens the menu on release.
        if ((shows3d || drawing.active()) && (button == 1 || button == 2)) {
            rightDown = true;
            pressX = mouseX;
            pressY = mouseY;
            // A middle press counts as turned from the start, so releasing it never opens a menu.
            // A right press opens one on release only if it never moved past CLICK_SLOP.
            turned = button == 2;
            return true;
        }
        if (button == 0) {
            // Clicking an edge pointer centres its waypoint.
            for (EdgePointer pointer : pointers) {
                if (Math.hypot(pointer.x() - mouseX, pointer.y() - mouseY)
                        <= pointer.hitRadius(waypointSize())) {
                    centerX = pointer.waypoint().x() + 0.5;
                    centerZ = pointer.waypoint().z() + 0.5;
                    following = false;
                    return true;
                }
            }
            measure.mouseClicked(mouseX, mouseY, button);
            panning = true;
            return true;
        }
        if (button == 1) {
            if (!openMenuAt(mouseX, mouseY)) {
                openEmptyMenuAt(mouseX, mouseY);
            }
            return true;
        }
        return false;
    }

    /** Menu for an empty map spot: add a waypoint, measure. */
    private void openEmptyMenuAt(double mouseX, double mouseY) {
        double[] at = cursorBlock(mouseX, mouseY);
        if (at == null) {
            return;
        }
        double x = at[0];
        double z = at[1];
        List<ContextMenu.Entry> entries = new ArrayList<>();
        entries.add(new ContextMenu.Entry(
                Component.translatable("compassminimap.map.add_waypoint"), true,
                () -> openWaypointAt(x, z)));
        // Measuring only works on the flat map outside drawing mode.
        boolean canMeasure = !shows3d && !drawing.active();
        entries.add(new ContextMenu.Entry(Component.translatable(shows3d
                        ? "compassminimap.map.measure_flat_only" : "compassminimap.map.measure"),
                canMeasure, () -> measure.start(x, z)));
        if (measure.active()) {
            entries.add(new ContextMenu.Entry(
                    Component.translatable("compassminimap.map.measure_clear"), true,
                    measure::clear));
        }
        menu = new ContextMenu(font, width, height,
                Component.translatable("compassminimap.map.cursor",
                        Mth.floor(x), Mth.floor(z)),
                (float) mouseX, (float) mouseY, entries);
    }

    /**
     * Opens the menu for whatever is under the cursor:
     * <ul>
     *   <li>a waypoint or its edge pointer → teleport / edit</li>
     *   <li>an entity icon → teleport to it</li>
     * </ul>
     * @return whether a menu was opened.
     */
    private boolean openMenuAt(double mouseX, double mouseY) {
        LocalPlayer self = minecraft.player;
        if (self == null || minecraft.level == null) {
            return false;
        }
        boolean allowed = self.hasPermissions(TELEPORT_PERMISSION);
        Component teleport = Component.translatable(allowed
                ? "compassminimap.map.teleport" : "compassminimap.map.teleport_denied");
        double minX = minX();
        double minZ = minZ();
        Waypoint waypoint = null;
        float waypointX = 0;
        float waypointY = 0;
        double distance = Double.MAX_VALUE;
        for (Waypoint candidate : waypointsHere()) {
            float screenX = screenX(candidate, minX);
            float screenY = screenY(candidate, minZ);
            double d = Math.hypot(screenX - mouseX, screenY - mouseY);
            // The extra pixel gives a little slack around small icons.
            if (d <= WaypointIcon.radius(candidate) * waypointSize() + 1 && d < distance) {
                waypoint = candidate;
                waypointX = screenX;
                waypointY = screenY;
                distance = d;
            }
        }
        // Edge pointers come from the last frame, and the nearest hit overall wins.
        for (EdgePointer pointer : pointers) {
            double d = Math.hypot(pointer.x() - mouseX, pointer.y() - mouseY);
            if (d <= pointer.hitRadius(waypointSize()) && d < distance) {
                waypoint = pointer.waypoint();
                waypointX = pointer.x();
                waypointY = pointer.y();
                distance = d;
            }
        }
        // Waypoints and their pointers take precedence over entities. When one is hit, the entity
        // search never runs.
        if (waypoint != null) {
            Waypoint target = waypoint;
            float radius = WaypointIcon.radius(target) * waypointSize();
            menu = new ContextMenu(font, width, height,
                    Component.literal(target.name()),
                    waypointX + radius, waypointY, List.of(
                    new ContextMenu.Entry(teleport, allowed,
                            () -> teleport(String.format(Locale.ROOT, "%.1f %d %.1f",
                                    target.x() + 0.5, target.y(), target.z() + 0.5))),
                    new ContextMenu.Entry(
                            Component.translatable("compassminimap.map.edit"), true,
                            () -> minecraft.setScreen(
                                    new WaypointEditScreen(this, target, true)))));
            return true;
        }
        // The entity targets are the icons drawn last frame. A hit needs the cursor inside the
        // icon's square, and the nearest centre wins.
        EntityTarget entity = null;
        for (EntityTarget candidate : entityTargets) {
            double d = Math.hypot(candidate.x() - mouseX, candidate.y() - mouseY);
            if (Math.abs(candidate.x() - mouseX) <= candidate.size() / 2
                    && Math.abs(candidate.y() - mouseY) <= candidate.size() / 2 && d < distance) {
                entity = candidate;
                distance = d;
            }
        }
        if (entity != null) {
            Entity target = entity.entity();
            menu = new ContextMenu(font, width, height, target.getName(),
                    entity.x() + entity.size() / 2, entity.y(), List.of(
                    new ContextMenu.Entry(teleport, allowed,
                            () -> teleport(target.getStringUUID()))));
            return true;
        }
        return false;
    }

    /** Teleports via {@code tp @s}, wrapped in {@code execute in} for another dimension. */
    private void teleport(String destination) {
        if (minecraft.player == null) {
            return;
        }
        // Destinations are built with Locale.ROOT in openMenuAt, so decimals use a dot, as in
        // "12.5 64 -3.5". A comma from another locale would split the coordinate.
        String command = "tp @s " + destination;
        minecraft.player.connection.sendCommand(
                view.ownDimension() ? command : "execute in " + view.shown() + " run " + command);
        // After a teleport the view follows the player again.
        following = true;
    }

    /** Opens the waypoint editor for a new waypoint at the given spot. */
    private void openWaypointAt(double worldX, double worldZ) {
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // Y is one above the known surface, else the player's Y in a live view, else a fallback.
        int x = Mth.floor(worldX);
        int z = Mth.floor(worldZ);
        MapSource source = view.source();
        // Integer.MIN_VALUE stands for an unknown surface, both when there is no source and when
        // heightAt returns it.
        int surface = source == null ? Integer.MIN_VALUE : source.heightAt(x, z);
        // Surface 63 gives Y 64. A live view without a surface uses the player's Y.
        int y = surface != Integer.MIN_VALUE ? surface + 1
                : view.live() ? minecraft.player.getBlockY()
                : fallbackY(source);
        Waypoint waypoint = WaypointStore.get().draft(x, y, z, view.shown());
        minecraft.setScreen(new WaypointEditScreen(this, waypoint, false));
    }

    /** Y when the surface is unknown: the shown layer's base, else one above sea level. */
    private int fallbackY(MapSource source) {
        Integer layer = view.shownLayer();
        // Integer.MIN_VALUE is excluded as a layer value here. Otherwise the base is layer times
        // 16, so layer 4 gives Y 64.
        if (layer != null && layer != MapCache.SURFACE) {
            return layer * MapCache.LAYER_HEIGHT;
        }
        return (source == null ? cache.seaLevel() : source.seaLevel()) + 1;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The wall selection gets the release first, then measuring, drawing, and the right drag.
        if (wall.mouseReleased(button)) {
            return true;
        }
        if (button == 0) {
            // Runs before the drawing handler, so a left release always ends the measurement
            // gesture and the pan, even when drawing consumes it.
            measure.mouseReleased(mouseX, mouseY, button);
            panning = false;
        }
        if (drawing.mouseReleased(button)) {
            return true;
        }
        if (rightDown && (button == 1 || button == 2)) {
            rightDown = false;
            // Only an unmoved right press opens a menu. Something under the cursor takes
            // precedence over the empty-spot menu.
            if (!turned && button == 1 && !openMenuAt(mouseX, mouseY)) {
                openEmptyMenuAt(mouseX, mouseY);
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dX, double dY) {
        // Drags go to the wall selection, then drawing, then the pan, then the right drag. The
        // first one that takes the drag stops the rest.
        if (wall.mouseDragged(mouseX, mouseY)) {
            return true;
        }
        if (drawing.mouseDragged(mouseX, mouseY, button)) {
            return true;
        }
        if (panning && button == 0) {
            // A pan moves everything, so an open menu would point at the wrong spot.
            menu = null;
            if (shows3d) {
                double[] move = CAMERA.pan(dX, dY, zoom);
                centerX += move[0];
                centerZ += move[1];
            } else {
                // Dragging 10 pixels right at zoom 2 moves the centre 5 blocks left, so the ground
                // follows the pointer.
                centerX -= dX / zoom;
                centerZ -= dY / zoom;
            }
            following = false;
            return true;
        }
        if (rightDown && (button == 1 || button == 2)) {
            // Until the pointer has moved CLICK_SLOP pixels from the press, the drag is ignored so
            // a shaky right click still opens the menu. Once it has moved that far, turned stays
            // set until release.
            if (!turned && Math.hypot(mouseX - pressX, mouseY - pressY) < CLICK_SLOP) {
                return true;
            }
            turned = true;
            menu = null;
            if (shows3d) {
                CAMERA.rotate(dX, dY);
            } else {
                centerX -= dX / zoom;
                centerZ -= dY / zoom;
                following = false;
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dX, dY);
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double scrollY) {
        menu = null; // a zoom change re-projects everything; menus no longer point at anything
        // One scroll step multiplies the zoom by ZOOM_STEP, and a negative scroll divides it. For
        // example, 2 becomes 2.5 going in and 1.6 going out, held between MIN_ZOOM and MAX_ZOOM.
        float newZoom = Mth.clamp(zoom * (float) Math.pow(ZOOM_STEP, scrollY),
                MIN_ZOOM, MAX_ZOOM);
        if (!following && !shows3d) {
            // Keep the point under the cursor fixed while zooming.
            double offsetX = mouseX - width / 2.0;
            double offsetZ = mouseY - height / 2.0;
            // Moves the centre by the change in the cursor's world offset, so the block under the
            // cursor stays put. With the cursor 100 pixels right of centre and zoom going from 2
            // to 2.5, the centre shifts 100/2 - 100/2.5 = 10 blocks toward the cursor. This is
            // skipped while following, because the centre snaps back to the player on the next
            // frame anyway.
            centerX += offsetX / zoom - offsetX / newZoom;
            centerZ += offsetZ / zoom - offsetZ / newZoom;
        }
        zoom = newZoom;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes an open menu first, leaving the screen open.
        if (menu != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            menu = null;
            return true;
        }
        // Measuring, the wall, and drawing see keys before the open and 3D keys, so a key they
        // consume never closes the map or switches views.
        if (measure.keyPressed(keyCode)) {
            return true;
        }
        if (wall.keyPressed(keyCode)) {
            return true;
        }
        if (drawing.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The open key also closes the map.
        if (openKey.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        if (view3dKey.matches(keyCode, scanCode)) {
            toggle3d();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private boolean onWidget(double mouseX, double mouseY) {
        // Any widget rectangle counts, whether or not the widget took the click, so clicks over
        // buttons never pan or open menus.
        for (GuiEventListener child : this.children()) {
            if (child instanceof AbstractWidget widget
                    && widget.visible
                    && mouseX >= widget.getX() && mouseY >= widget.getY()
                    && mouseX < widget.getX() + widget.getWidth()
                    && mouseY < widget.getY() + widget.getHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removed() {
        // Stops world-map loading in the shared cache. The movement keys are released so none
        // stays held after the screen is gone.
        cache.clearView(MapCache.View.WORLD_MAP);
        drawing.leave();
        for (KeyMapping key : movementKeys()) {
            key.setDown(false);
        }
    }

    /**
     * Keeps the movement keys working while the map is open, except while typing into the
     * drawing panel.
     */
    @Override
    public void tick() {
        // When the view's tick reports true, following resumes.
        if (view.tick()) {
            following = true;
        }
        updateLayerButtons();
        long window = minecraft.getWindow().getWindow();
        for (KeyMapping key : movementKeys()) {
            // Movement key state is read straight from the device each tick. It is off while
            // typing in the drawing panel, and only keyboard and mouse bindings count.
            boolean down = !drawing.typing() && !key.isUnbound() && switch (key.key.getType()) {
                case KEYSYM -> InputConstants.isKeyDown(window, key.key.getValue());
                case MOUSE -> GLFW.glfwGetMouseButton(window, key.key.getValue())
                        == GLFW.GLFW_PRESS;
                default -> false;
            };
            key.setDown(down);
        }
    }

    private KeyMapping[] movementKeys() {
        return new KeyMapping[] {
                minecraft.options.keyUp,
                minecraft.options.keyDown,
                minecraft.options.keyLeft,
                minecraft.options.keyRight,
                minecraft.options.keyJump,
                minecraft.options.keyShift,
                minecraft.options.keySprint };
    }

    @Override
    public void onClose() {
        // The view is closed before the base close runs.
        view.close();
        super.onClose();
    }

    /** The map doesn't pause the game. */
    public boolean isPauseScreen() {
        // Returning false keeps the world running while the map is open.
        return false;
    }

    /** An entity icon drawn this frame, for right-click hit tests. */
    @Environment(EnvType.CLIENT)
    private record EntityTarget(Entity entity, float x, float y, float size) {
    }
}
