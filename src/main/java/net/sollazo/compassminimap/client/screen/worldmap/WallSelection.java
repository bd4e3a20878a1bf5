/*
 * Lets the player place a rectangular grid of map frames over the world map screen, drag it in
 * whole snap steps, and ask MapWallClient to create it or cancel the job in progress. The host
 * screen passes its current view through view(), and the click, drag and draw code all convert
 * between screen pixels and world blocks with block = min + pixel / zoom. init builds the bottom
 * panel's buttons and hands them to the host, while start and setActive switch the tool and those
 * buttons on or off. drawWall paints the region on the map. drawPanel raises the panel above it
 * and, on every call, refreshes button states and text from the layout, limits and status that
 * MapWallClient holds.
 */
package net.sollazo.compassminimap.client.screen.worldmap;

import java.util.ArrayList;
import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.mapwall.MapWallClient;
import net.sollazo.compassminimap.net.WallProtocol;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.util.Mth;
import net.minecraft.client.gui.components.Button;
import org.lwjgl.glfw.GLFW;

/**
 * Lays the map wall rectangle over the world map and owns the panel that
 * creates it.
 *
 * <p>The panel is pinned to the bottom centre of the screen.</p> */
@Environment(EnvType.CLIENT)
public final class WallSelection {

    /**
     * onPanel and the button positions in init both use these bounds, so a size change moves the
     * click area and the buttons together.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 74;
    /** How far the panel is raised above the map when drawn. */
    private static final float DEPTH = 300f;

    /**
     * ARGB colours: the fills use a 0x50 alpha so the map shows through them, and the edges are
     * opaque.
     */
    private static final int FRAME_FILL = 0x50E8D9A8;
    private static final int FRAME_EDGE = 0xFFE8D9A8;
    private static final int OPEN_EDGE = 0x90FFFFFF;
    private static final int OUTLINE = 0xC0000000;
    private static final int PROBLEM = 0xFFFF7A6E;
    private static final int PROBLEM_FILL = 0x50FF7A6E;
    private static final int GOOD = 0xFF8AE07A;

    /** Frames at least this many pixels wide get their row,column label. */
    private static final float LABEL_CELL = 28f;

    /**
     * Gates input handling, both draw methods and the visibility of the panel's widgets.
     */
    private boolean active;
    /** The region's top-left corner, world blocks. */
    private int originX;
    private int originZ;

    /**
     * The view latched by view(): screen pixel mx maps to block minX + mx / zoom, so minX 100 with
     * zoom 2 puts pixel 50 on block 125.
     */
    private double minX;
    private double minZ;
    private float zoom = 1f;
    /**
     * Stays null until view() is called, and createOrStop sends no request while it is null.
     */
    private String dimension;
    private boolean ownDimension;

    /** Offset in blocks from the region's corner to where a drag grabbed it, or null. */
    private double[] grab;

    /**
     * Cleared at the start of init so that a repeated init replaces the buttons rather than adding
     * a second set.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Button create;
    private Button scaleLess;
    private Button scaleMore;
    private int panelX;
    private int panelY;

    /**
     * A no-op until init supplies the real callback, so the layout button always has something to
     * run.
     */
    private Runnable openLayout = () -> {};

    /**
     * Must run before drawPanel, because it creates the buttons that drawPanel updates;
     * show(active) at the end keeps re-created buttons matching the current state.
     */
    public void init(DrawingMode.Host host, int screenWidth, int screenHeight, Runnable openLayout) {
        this.openLayout = openLayout;
        widgets.clear();

        panelX = screenWidth / 2 - PANEL_WIDTH / 2;
        // The panel's bottom sits 34 px above the screen's bottom edge and the button row 24 px
        // above the panel's bottom, so a height of 240 gives panelY 132 and btnY 182.
        panelY = screenHeight - 34 - PANEL_HEIGHT;
        int btnY = panelY + PANEL_HEIGHT - 24;
        int x = panelX + 6;

        create = Button.builder(Component.translatable("compassminimap.mapwall.create"), b -> createOrStop())
                .bounds(x, btnY, 80, 20).build();
        Button layout = Button.builder(Component.translatable("compassminimap.mapwall.layout"), b -> this.openLayout.run())
                .bounds(x + 84, btnY, 70, 20).build();
        // "-" starts at x+158 and "+" at x+216, which leaves a 38 px gap centred on x+197, where
        // drawPanel draws the scale label.
        scaleLess = Button.builder(Component.literal("-"), b -> rescale(-1))
                .bounds(x + 86 + 72, btnY, 20, 20).build();
        scaleMore = Button.builder(Component.literal("+"), b -> rescale(1))
                .bounds(x + 86 + 72 + 58, btnY, 20, 20).build();
        // Right-aligned: it starts at panelX+246 and ends at panelX+294, which leaves the same 6
        // px margin as the left side.
        Button close = Button.builder(Component.translatable("compassminimap.mapwall.close"), b -> setActive(false))
                .bounds(x + PANEL_WIDTH - 12 - 48, btnY, 48, 20).build();

        widgets.add(create);
        widgets.add(layout);
        widgets.add(scaleLess);
        widgets.add(scaleMore);
        widgets.add(close);
        for (AbstractWidget w : widgets) host.add().accept(w);
        show(active);
    }

    private void show(boolean visible) {
        for (AbstractWidget w : widgets) w.visible = visible;
    }

    public boolean active() {
        return active;
    }

    /** Turn the task on, centring the region on the given block unless it is
     *  already showing. */
    public void start(double centreX, double centreZ) {
        // Centres only when inactive, so reopening a tool that is already showing keeps the region
        // where the player placed it.
        if (!active) center(centreX, centreZ);
        active = true;
        // drawPanel shows the no-server line for as long as client.limits() returns null.
        MapWallClient.get().askLimits();
        show(true);
    }

    public void setActive(boolean active) {
        this.active = active;
        // Dropping the grab ends any drag, so later mouseDragged calls no longer move the region.
        grab = null;
        show(active);
    }

    /** Put the region's centre on the given block, snapped to the frame grid. */
    private void center(double centreX, double centreZ) {
        MapWallClient client = MapWallClient.get();
        WallProtocol.Layout layout = client.layout();
        double blocks = client.cellBlocks();
        // The origin is the centre minus half the region's size, then snapped: centre 301 with 4
        // columns of 128 blocks gives 45, and at scale 2 (step 4) that becomes 44.
        originX = snap(centreX - layout.cols() * blocks / 2.0);
        originZ = snap(centreZ - layout.rows() * blocks / 2.0);
    }

    private static int snap(double coord) {
        int step = 1 << MapWallClient.get().scale();
        // floorDiv rounds negative coordinates down as well: -5 with step 4 gives -8, where plain
        // integer division would give -4.
        return Math.floorDiv(Mth.floor(coord), step) * step;
    }

    private void rescale(int delta) {
        MapWallClient client = MapWallClient.get();
        WallProtocol.Layout layout = client.layout();
        // The centre is taken with the old cellBlocks before setScale changes it, so the region
        // grows or shrinks about its own centre.
        double centreX = originX + layout.cols() * client.cellBlocks() / 2.0;
        double centreZ = originZ + layout.rows() * client.cellBlocks() / 2.0;
        client.setScale(client.scale() + delta);
        center(centreX, centreZ);
    }

    private void createOrStop() {
        MapWallClient client = MapWallClient.get();
        WallProtocol.Status status = client.status();
        // 0 = queued, 1 = rendering
        if (status != null && (status.state() == WallProtocol.STATE_QUEUED || status.state() == WallProtocol.STATE_RENDERING)) {
            // Pressing the button while a job is queued or rendering cancels it; otherwise it
            // requests a wall at the current origin.
            client.cancel();
        } else if (dimension != null) {
            client.request(dimension, originX, originZ);
        }
    }

    /** Latch the view the host screen is drawing with. */
    public void view(double screenMinX, double screenMinZ, float screenZoom,
                     String currentDimension, boolean viewingOwn) {
        minX = screenMinX;
        minZ = screenMinZ;
        zoom = screenZoom;
        dimension = currentDimension;
        ownDimension = viewingOwn;
    }

    public boolean onPanel(double mx, double my) {
        // Half-open ranges: the pixel at panelX + PANEL_WIDTH already lies outside the panel.
        return active && mx >= panelX && mx < panelX + PANEL_WIDTH
                && my >= panelY && my < panelY + PANEL_HEIGHT;
    }

    // ---- input --------------------------------------------------------------

    public boolean mouseClicked(double mx, double my, int button) {
        if (!active) return false;
        if (onPanel(mx, my)) return true;     // the buttons own that area
        // Only the left button starts a drag; other clicks outside the panel are left to the host.
        if (button != 0) return false;
        double blockX = minX + mx / zoom;
        double blockZ = minZ + my / zoom;
        MapWallClient client = MapWallClient.get();
        WallProtocol.Layout layout = client.layout();
        // The region spans cols × cellBlocks by rows × cellBlocks blocks from its origin, with the
        // right and bottom edges excluded.
        if (blockX < originX || blockZ < originZ
                || blockX >= originX + (double) layout.cols() * client.cellBlocks()
                || blockZ >= originZ + (double) layout.rows() * client.cellBlocks()) {
            return false;     // off the region
        }
        // Storing where inside the region the cursor grabbed keeps that point under the cursor, so
        // the corner does not jump to the cursor.
        grab = new double[] { blockX - originX, blockZ - originZ };
        return true;
    }

    public boolean mouseDragged(double mx, double my) {
        if (grab == null) return false;
        // The new origin is the block under the cursor minus the grab offset, snapped, so the
        // region moves in steps of 1 << scale blocks.
        originX = snap(minX + mx / zoom - grab[0]);
        originZ = snap(minZ + my / zoom - grab[1]);
        return true;
    }

    public boolean mouseReleased(int button) {
        // Only a left-button release ends a drag and is reported as handled.
        if (grab != null && button == 0) {
            grab = null;
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode) {
        // Escape closes only this tool, and returning true reports the key as handled.
        if (active && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            setActive(false);
            return true;
        }
        return false;
    }

    /** Why the region cannot be worked on where it is, {@link MapWallClient#OK}
     *  when it can. */
    private int[] problem() {
        Minecraft mc = Minecraft.getInstance();
        // With no player present, the check is given position 0,0.
        double px = mc.player == null ? 0 : mc.player.getX();
        double pz = mc.player == null ? 0 : mc.player.getZ();
        // Callers compare the result with MapWallClient.OK using ==, so check must return that
        // very array when nothing is wrong.
        return MapWallClient.get().check(ownDimension, px, pz, originX, originZ);
    }

    public void drawWall(GuiGraphics g, Font font) {
        if (!active) return;
        MapWallClient client = MapWallClient.get();
        WallProtocol.Layout layout = client.layout();
        // The problem tint is suppressed while the client reports that it is busy.
        boolean bad = problem() != MapWallClient.OK && !client.busy();

        // The on-screen size of one frame in pixels: 128 blocks at zoom 0.25 gives 32 px, which is
        // large enough for labels (28 or more).
        float cell = client.cellBlocks() * zoom;
        float left = (float) ((originX - minX) * zoom);
        float top = (float) ((originZ - minZ) * zoom);
        float right = left + cell * layout.cols();
        float bottom = top + cell * layout.rows();

        // Interior first so the outline lands on top of it.
        GuiShapes s = GuiShapes.begin(g);
        // Below 3 px per cell the per-frame grid is skipped and the region is drawn as a single
        // fill.
        if (cell >= 3f) {
            for (int fz = 0; fz < layout.rows(); fz++) {
                for (int fx = 0; fx < layout.cols(); fx++) {
                    float x0 = left + fx * cell;
                    float y0 = top + fz * cell;
                    // Frames the layout contains are filled and edged; the empty positions get
                    // only a thin white outline, inset by half a pixel.
                    if (layout.has(fx, fz)) {
                        s.rect(x0, y0, x0 + cell, y0 + cell, bad ? PROBLEM_FILL : FRAME_FILL);
                        edge(s, x0, y0, x0 + cell, y0 + cell, 1f, bad ? PROBLEM : FRAME_EDGE);
                    } else {
                        edge(s, x0 + 0.5f, y0 + 0.5f, x0 + cell - 0.5f, y0 + cell - 0.5f, 0.5f, OPEN_EDGE);
                    }
                }
            }
        } else {
            s.rect(left, top, right, bottom, bad ? PROBLEM_FILL : FRAME_FILL);
        }
        // A dark 1.5 px border outside a 1 px coloured border keeps the region's edge visible on
        // both light and dark terrain.
        edge(s, left - 1.5f, top - 1.5f, right + 1.5f, bottom + 1.5f, 1.5f, OUTLINE);
        edge(s, left - 0.5f, top - 0.5f, right + 0.5f, bottom + 0.5f, 1f, bad ? PROBLEM : FRAME_EDGE);
        s.end();

        // Text after the tiles, so it is not under them.
        if (cell >= LABEL_CELL) {
            for (int fz = 0; fz < layout.rows(); fz++) {
                for (int fx = 0; fx < layout.cols(); fx++) {
                    if (!layout.has(fx, fz)) continue;
                    // The label is row,column, counted from 1 and centred in the frame.
                    UiPanel.label(g, font, Component.literal((fz + 1) + "," + (fx + 1)),
                            left + (fx + 0.5f) * cell, top + (fz + 0.5f) * cell - 3f, 0.75f);
                }
            }
        }
    }

    private static void edge(GuiShapes s, float x0, float y0, float x1, float y1, float t, int color) {
        // Top and bottom span the full width, while the sides fill only the space between them, so
        // no corner is drawn twice and translucent colours do not darken there.
        s.rect(x0, y0, x1, y0 + t, color).rect(x0, y1 - t, x1, y1, color)
                .rect(x0, y0 + t, x0 + t, y1 - t, color).rect(x1 - t, y0 + t, x1, y1 - t, color);
    }

    // ---- the panel ----------------------------------------------------------

    public void drawPanel(GuiGraphics g, Font font, int mx, int my, float pt) {
        if (!active) return;
        MapWallClient client = MapWallClient.get();
        WallProtocol.Layout layout = client.layout();
        WallProtocol.Limits limits = client.limits();
        WallProtocol.Status status = client.status();
        int[] problem = problem();
        // 0 = queued, 1 = rendering
        boolean working = status != null && (status.state() == WallProtocol.STATE_QUEUED || status.state() == WallProtocol.STATE_RENDERING);

        create.setMessage(Component.translatable(working
                ? "compassminimap.mapwall.stop" : "compassminimap.mapwall.create"));
        // While a job is working the button stays enabled so it can stop the job; otherwise it
        // needs the client to be available and the spot to have no problem.
        create.active = working || (client.available() && problem == MapWallClient.OK);
        // With no limits known, or with bypass set, the cap is the protocol's maximum scale.
        int maxScale = limits == null || limits.bypass() ? WallProtocol.MAX_SCALE : limits.maxScale();
        scaleLess.active = !working && client.scale() > 0;
        scaleMore.active = !working && client.scale() < maxScale;

        // The panel is drawn raised by DEPTH so it covers the map; the matching pop comes after
        // the widgets are rendered.
        CompatGui.push(g);
        CompatGui.raise(g, DEPTH);
        UiPanel.window(g, panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT,
                UiPanel.BODY_SEE_THROUGH);

        int tx = panelX + 6;
        int perCommand = layout.count();
        g.drawString(font, Component.translatable("compassminimap.mapwall.panel_frames",
                perCommand, layout.cols(), layout.rows(), MapWallClient.scaleLabel(client.scale()),
                client.cellBlocks()), tx, panelY + 5, UiPanel.TEXT, false);

        Component cost;
        if (limits == null) {
            cost = Component.translatable("compassminimap.mapwall.no_server");
        } else if (limits.quotaLeft() == -1 || limits.bypass()) {
            cost = Component.translatable("compassminimap.mapwall.panel_cost_unlimited",
                    MapWallClient.duration(client.waitSeconds(perCommand, client.scale())));
        } else {
            cost = Component.translatable("compassminimap.mapwall.panel_cost", perCommand,
                    limits.quotaLeft(), MapWallClient.duration(client.waitSeconds(perCommand, client.scale())));
        }
        if (limits != null && limits.emptyMapCost()) {
            cost = cost.copy().append(", ").append(Component.translatable(
                    "compassminimap.mapwall.panel_empty_maps", perCommand, MapWallClient.emptyMaps()));
        }
        g.drawString(font, cost, tx, panelY + 16, UiPanel.TEXT_DIM, false);

        Component spot = Component.translatable("compassminimap.mapwall.panel_place", originX, originZ);
        int line = panelY + 27;
        // A status line takes the first text row and pushes the place or problem line down 11 px.
        if (status != null) {
            // 3 = refused, 2 = done
            boolean refused = status.state() == WallProtocol.STATE_REFUSED;
            line(g, font, refused ? MapWallClient.reason(status.reason(), status.arg1(), status.arg2()) : statusLine(status),
                    tx, line, refused ? PROBLEM : status.state() == WallProtocol.STATE_DONE ? GOOD : UiPanel.TEXT);
            line = panelY + 38;
        }
        // While no job is working, a placement problem replaces the coordinates line and is shown
        // in the problem colour.
        boolean blocked = problem != MapWallClient.OK && !working;
        line(g, font, blocked ? MapWallClient.reason(problem[0], problem[1], problem[2]) : spot,
                tx, line, blocked ? PROBLEM : UiPanel.TEXT_DIM);

        // The scale between its two buttons.
        g.drawCenteredString(font, MapWallClient.scaleLabel(client.scale()),
                panelX + 6 + 158 + 20 + 19, panelY + PANEL_HEIGHT - 18, UiPanel.TEXT);

        for (AbstractWidget w : widgets) w.render(g, mx, my, pt);
        CompatGui.pop(g);
    }

    private static void line(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        // Cuts text to the panel's inner width (300 - 12 = 288 px), and getString drops its
        // styling.
        g.drawString(font, font.substrByWidth(text, PANEL_WIDTH - 12).getString(), x, y, color, false);
    }

    private static Component statusLine(WallProtocol.Status status) {
        return switch (status.state()) {
            case WallProtocol.STATE_QUEUED -> Component.translatable("compassminimap.mapwall.status.queued");
            case WallProtocol.STATE_RENDERING -> Component.translatable(
                    "compassminimap.mapwall.status.rendering", status.done(), status.total());
            case WallProtocol.STATE_DONE -> status.waiting() > 0
                    ? Component.translatable("compassminimap.mapwall.status.done_waiting", status.made(),
                    status.blank(), status.waiting())
                    : Component.translatable("compassminimap.mapwall.status.done", status.made(), status.blank());
            case WallProtocol.STATE_CANCELLED -> Component.translatable(
                    "compassminimap.mapwall.status.cancelled", status.made());
            // Refused and any other states give empty text; drawPanel shows a reason for a refusal
            // instead of calling this.
            default -> Component.empty();
        };
    }
}
