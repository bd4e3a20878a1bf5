/*
 * Shows a windowed editor for the map-wall layout: column and row steppers, one button per layout
 * preset, a paintable grid of cells, scale steppers, status lines and an action row. Layout,
 * scale, limits and availability all live in the shared MapWallClient instance, which this screen
 * reads every frame and writes on each button press or paint stroke. init fixes the widget
 * positions and must set gridTop and infoY before placeGrid, which sizes and centres the grid
 * between them. Mouse clicks and drags paint or erase cells through a tri-state mode, and resize
 * keeps existing cells that still fit.
 */
package net.sollazo.compassminimap.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.mapwall.LayoutPresets;
import net.sollazo.compassminimap.client.mapwall.MapWallClient;
import net.sollazo.compassminimap.net.WallProtocol;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;

/**
 * Map-wall configuration: grid rows/columns, layout preset, detail scale, and
 * a button that closes the menu and starts area selection.
 */
@Environment(EnvType.CLIENT)
public final class MapWallScreen extends CompatScreen {

    /**
     * The window is 320 pixels wide around the screen centre, and content is inset 10 pixels per
     * side, leaving 300 pixels usable.
     */
    private static final int HALF_WIDTH = 160;
    /**
     * Bounds for the pixel size of one grid cell. A very large layout shrinks to 1-pixel cells
     * rather than vanishing.
     */
    private static final int MAX_CELL = 24;
    private static final int MIN_CELL = 1;

    private static final int FRAME = -1517144;
    private static final int FRAME_EDGE = -9741778;
    private static final int EMPTY = -14277082;
    private static final int EMPTY_EDGE = -11908534;
    private static final int HOVER = 0x60FFFFFF;
    private static final int PROBLEM = -34194;

    /**
     * Stepper buttons are SMALL-pixel squares, and VALUE_WIDTH is the gap between "-" and "+"
     * where the current number is centred.
     */
    private static final int SMALL = 20;
    private static final int VALUE_WIDTH = 24;
    private static final int LABEL_GAP = 6;
    private static final int GROUP_GAP = 16;

    private final Screen parent;
    private final Runnable selectArea;

    private int windowTop;
    private int windowBottom;
    private int gridX, gridY;
    private int cell;
    /**
     * Null means no stroke is in progress, true means the stroke paints cells and false means it
     * erases them.
     */
    private Boolean painting;

    // Per-group label/value anchors, computed once in init.
    private int colsLabelX, colsValueX, rowsLabelX, rowsValueX;

    private Button colsLess, colsMore;
    private Button rowsLess, rowsMore;
    private Button scaleLess, scaleMore;
    private Button select;
    private int infoY;
    private int gridTop;

    public MapWallScreen(Screen parent, Runnable selectArea) {
        super(Component.translatable("compassminimap.mapwall.title"));
        this.parent = parent;
        this.selectArea = selectArea;
    }

    @Override
    protected void init() {
        // Refresh the server's limits each time this screen opens.
        MapWallClient.get().askLimits();

        windowTop = 28;
        windowBottom = this.height - 10;
        int left = this.width / 2 - HALF_WIDTH + 10;
        int right = this.width / 2 + HALF_WIDTH - 10;
        int y = windowTop + 8;

        int x = left;
        colsLabelX = x;
        // Each group lays out left to right as label, gap, "-", value slot, "+". For example, with
        // a 40-pixel label, "-" sits at left+46, the value centre at left+78, "+" at left+90, and
        // the rows group starts at left+126.
        x += this.font.width(Component.translatable("compassminimap.mapwall.columns")) + LABEL_GAP;
        colsLess = addRenderableWidget(small("-", () -> resize(-1, 0), x, y));
        x += SMALL;
        colsValueX = x + VALUE_WIDTH / 2;
        x += VALUE_WIDTH;
        colsMore = addRenderableWidget(small("+", () -> resize(1, 0), x, y));
        x += SMALL + GROUP_GAP;

        rowsLabelX = x;
        x += this.font.width(Component.translatable("compassminimap.mapwall.rows")) + LABEL_GAP;
        rowsLess = addRenderableWidget(small("-", () -> resize(0, -1), x, y));
        x += SMALL;
        rowsValueX = x + VALUE_WIDTH / 2;
        x += VALUE_WIDTH;
        rowsMore = addRenderableWidget(small("+", () -> resize(0, 1), x, y));

        // Layout presets: one button each, spread across the window width.
        y += 24;
        LayoutPresets[] presets = LayoutPresets.values();
        // Preset buttons split the usable width with 2-pixel gaps. For example, four presets get
        // (300 - 6) / 4 = 73 pixels each, because integer division drops the remainder.
        int each = (right - left - (presets.length - 1) * 2) / presets.length;
        for (int i = 0; i < presets.length; i++) {
            LayoutPresets preset = presets[i];
            // Each preset transforms the current layout rather than replacing it with a fixed one.
            addRenderableWidget(Button.builder(preset.label(),
                            b -> MapWallClient.get().setLayout(preset.apply(MapWallClient.get().layout())))
                    .bounds(left + i * (each + 2), y, each, 16).build());
        }

        int buttonsY = windowBottom - 28;
        int scaleY = buttonsY - 24;
        infoY = scaleY - 22;
        scaleLess = addRenderableWidget(small("-", () -> MapWallClient.get().setScale(MapWallClient.get().scale() - 1),
                right - 44, scaleY));
        scaleMore = addRenderableWidget(small("+", () -> MapWallClient.get().setScale(MapWallClient.get().scale() + 1),
                right - 20, scaleY));

        // Action row: the buttons share the window width equally.
        List<Button> actions = new ArrayList<>();
        this.select = Button.builder(Component.translatable("compassminimap.mapwall.select_area"), b -> {
            // The screen returns to the parent first, so area selection starts with this menu
            // already closed.
            this.minecraft.setScreen(parent);
            selectArea.run();
        }).build();
        actions.add(select);
        actions.add(Button.builder(Component.translatable("compassminimap.mapwall.gallery"),
                b -> this.minecraft.setScreen(new MapWallGalleryScreen(this))).build());
        actions.add(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).build());

        int gap = 4;
        // With three actions and a 4-pixel gap, each button is (300 - 8) / 3 = 97 pixels wide.
        int buttonWidth = (right - left - gap * (actions.size() - 1)) / actions.size();
        int ax = left;
        for (Button button : actions) {
            button.setX(ax);
            button.setY(buttonsY);
            button.setWidth(buttonWidth);
            addRenderableWidget(button);
            ax += buttonWidth + gap;
        }

        // The grid area starts just below the preset row. placeGrid depends on this value and on
        // infoY, so it must run last.
        gridTop = y + 22;
        placeGrid();
    }

    /**
     * Sizes the cells to fit the current layout and centres the grid between
     * the presets and the info lines.
     */
    private void placeGrid() {
        int gridBottom = infoY - 6;
        // This matches the 300-pixel usable width of the window.
        int available = 300;
        WallProtocol.Layout layout = MapWallClient.get().layout();
        // The cell size is the smaller of the width fit and the height fit, clamped to 1..24. For
        // example, 10 columns with 150 pixels of height for 5 rows gives min(30, 30) = 30, which
        // clamps to 24.
        cell = Math.max(MIN_CELL, Math.min(MAX_CELL, Math.min(available / layout.cols(), (gridBottom - gridTop) / layout.rows())));
        gridX = this.width / 2 - (cell * layout.cols()) / 2;
        // If the grid is taller than the space, the offset is held at zero so the grid still
        // begins at gridTop.
        gridY = gridTop + Math.max(0, (gridBottom - gridTop - cell * layout.rows()) / 2);
    }

    private static Button small(String label, Runnable action, int x, int y) {
        return Button.builder(Component.literal(label), b -> action.run())
                .bounds(x, y, SMALL, SMALL).build();
    }

    private static int sideLimit() {
        WallProtocol.Limits limits = MapWallClient.get().limits();
        // Until the server reports limits, or when the player bypasses them, only the protocol
        // maximum applies. Otherwise the stricter of the server and protocol limits applies.
        return limits == null || limits.bypass() ? WallProtocol.MAX_SIDE : Math.min(limits.maxSide(), WallProtocol.MAX_SIDE);
    }

    private static int scaleLimit() {
        WallProtocol.Limits limits = MapWallClient.get().limits();
        // Unlike sideLimit, the server's scale cap is used as is, without capping it by the
        // protocol maximum.
        return limits == null || limits.bypass() ? WallProtocol.MAX_SCALE : limits.maxScale();
    }

    @Override
    public void tick() {
        super.tick();
        // Keep the scale inside what the server allows.
        MapWallClient wall = MapWallClient.get();
        // Limits requested in init can arrive later and turn out lower, so the scale is pulled
        // down on the next tick.
        if (wall.scale() > scaleLimit()) wall.setScale(scaleLimit());
    }

    private void resize(int dCols, int dRows) {
        WallProtocol.Layout old = MapWallClient.get().layout();
        // min is applied before max, so the result is at least 1 even if the side limit is
        // smaller.
        int cols = Math.max(1, Math.min(old.cols() + dCols, sideLimit()));
        int rows = Math.max(1, Math.min(old.rows() + dRows, sideLimit()));
        // Resizing keeps what is already painted for as long as it still fits.
        WallProtocol.Layout resized = WallProtocol.Layout.empty(cols, rows);
        // Only the region shared by the old and new sizes is copied, so cells in removed rows or
        // columns are dropped.
        for (int y = 0; y < Math.min(rows, old.rows()); y++) {
            for (int x = 0; x < Math.min(cols, old.cols()); x++) {
                if (old.has(x, y)) resized = resized.with(x, y, true);
            }
        }
        // Newly added rows and columns start filled.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // For example, growing 3×2 to 4×2 fills column 3 in both rows while columns 0 to 2
                // keep their old state.
                if (y >= old.rows() || x >= old.cols()) resized = resized.with(x, y, true);
            }
        }
        MapWallClient.get().setLayout(resized);
        // Cell size and position depend on the row and column counts, so the grid is placed again.
        placeGrid();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        MapWallClient wall = MapWallClient.get();
        WallProtocol.Layout layout = wall.layout();
        boolean available = wall.available();

        // Enabled states are refreshed every frame, since presets, painting, the gallery or a late
        // limits reply can change the values they depend on.
        colsLess.active = layout.cols() > 1;
        rowsLess.active = layout.rows() > 1;
        colsMore.active = layout.cols() < sideLimit();
        rowsMore.active = layout.rows() < sideLimit();
        scaleLess.active = wall.scale() > 0;
        scaleMore.active = wall.scale() < scaleLimit();

        int[] problem = wall.checkLayout();
        // Area selection needs the server feature available and a layout check result that is
        // exactly the OK instance.
        select.active = available && problem == MapWallClient.OK;

        drawBackdrop(graphics, mouseX, mouseY, partialTick);

        int left = this.width / 2 - HALF_WIDTH;
        int right = this.width / 2 + HALF_WIDTH;
        UiPanel.titledWindow(graphics, this.font, this.title,
                left, windowTop, right, windowBottom, UiPanel.BODY);

        int textY = windowTop + 14;
        graphics.drawString(this.font, Component.translatable("compassminimap.mapwall.columns"), colsLabelX, textY, UiPanel.TEXT, false);
        drawCentered(graphics, String.valueOf(layout.cols()), colsValueX, textY);
        graphics.drawString(this.font, Component.translatable("compassminimap.mapwall.rows"), rowsLabelX, textY, UiPanel.TEXT, false);
        drawCentered(graphics, String.valueOf(layout.rows()), rowsValueX, textY);

        drawGrid(graphics, layout, mouseX, mouseY);

        WallProtocol.Limits limits = wall.limits();
        int frames = layout.count();
        // A maxFrames of -1, missing limits or a bypass shows the count without a maximum.
        Component countText = limits == null || limits.bypass() || limits.maxFrames() == -1
                ? Component.translatable("compassminimap.mapwall.frames", frames)
                : Component.translatable("compassminimap.mapwall.frames_of", frames, limits.maxFrames());
        graphics.drawString(this.font, countText, left + 10, infoY, UiPanel.TEXT, false);

        Component line;
        int lineColor = UiPanel.TEXT_DIM;
        if (!available) {
            // Without limits, no server has answered yet, so the message reports a missing server.
            // If limits exist, the feature is refused as disabled.
            line = Component.translatable(limits == null
                    ? "compassminimap.mapwall.no_server" : "compassminimap.mapwall.refused.disabled");
            lineColor = PROBLEM;
        } else if (problem != MapWallClient.OK) {
            // The three entries of the problem array are passed to reason, which builds the
            // message.
            line = MapWallClient.reason(problem[0], problem[1], problem[2]);
            lineColor = PROBLEM;
        } else {
            // area = grid size × blocks per cell
            line = Component.translatable("compassminimap.mapwall.area",
                    layout.cols() * (long) wall.cellBlocks(), layout.rows() * (long) wall.cellBlocks());
        }
        graphics.drawString(this.font, line, left + 10, infoY + 11, lineColor, false);

        Component scale = Component.translatable("compassminimap.mapwall.scale",
                MapWallClient.scaleLabel(wall.scale()), wall.cellBlocks());
        // This repeats init's scaleY (windowBottom - 52) plus 6, so the text lines up with the
        // scale buttons.
        graphics.drawString(this.font, scale, left + 10, windowBottom - 28 - 24 + 6, UiPanel.TEXT, false);

        // Widgets last, on top of everything else.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawCentered(GuiGraphics graphics, String text, int centerX, int y) {
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, UiPanel.TEXT, false);
    }

    private void drawGrid(GuiGraphics graphics, WallProtocol.Layout layout, int mouseX, int mouseY) {
        int[] hovered = cellAt(mouseX, mouseY);
        GuiShapes shapes = GuiShapes.begin(graphics);
        for (int y = 0; y < layout.rows(); y++) {
            for (int x = 0; x < layout.cols(); x++) {
                float px = gridX + x * cell;
                float py = gridY + y * cell;
                boolean has = layout.has(x, y);
                // Cells of 8 pixels or more leave a 1-pixel gap around each cell. Smaller cells
                // are drawn edge to edge.
                float inset = cell >= 8 ? 1 : 0;
                shapes.rect(px + inset, py + inset, px + cell - inset, py + cell - inset,
                        has ? FRAME_EDGE : EMPTY_EDGE);
                // The fill is inset one more pixel, so the first rectangle shows only as a 1-pixel
                // border.
                shapes.rect(px + inset + 1, py + inset + 1, px + cell - inset - 1, py + cell - inset - 1,
                        has ? FRAME : EMPTY);
                if (hovered != null && hovered[0] == x && hovered[1] == y) {
                    // The hover tint is drawn after the fill so it shades the whole cell,
                    // including its edge.
                    shapes.rect(px + inset, py + inset, px + cell - inset, py + cell - inset, HOVER);
                }
            }
        }
        shapes.end();
    }

    private int[] cellAt(double mouseX, double mouseY) {
        WallProtocol.Layout layout = MapWallClient.get().layout();
        // Positions left of or above the grid have no cell. Otherwise the offsets are
        // non-negative, so the int cast rounds down. For example, with gridX 100, cell 24 and
        // mouseX 150, the column is 2.
        if (cell <= 0 || mouseX < gridX || mouseY < gridY) return null;
        int x = (int) ((mouseX - gridX) / cell);
        int y = (int) ((mouseY - gridY) / cell);
        if (x >= layout.cols() || y >= layout.rows()) return null;
        return new int[] {x, y};
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets take the click first, so pressing a button never paints a cell behind it.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int[] at = cellAt(mouseX, mouseY);
        // Only the left and right buttons start a stroke.
        if (at == null || (button != 0 && button != 1)) return false;
        painting = button == 0; // left paints, right erases; dragging keeps painting
        // The clicked cell itself is painted at once, before any drag.
        paint(at);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Without an active stroke, drags go to the normal widget handling.
        if (painting == null) return super.mouseDragged(mouseX, mouseY, button, dx, dy);
        int[] at = cellAt(mouseX, mouseY);
        if (at != null) paint(at);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends the stroke.
        painting = null;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** Sets the cell to the current paint mode if it differs. */
    private void paint(int[] at) {
        WallProtocol.Layout layout = MapWallClient.get().layout();
        // painting is unboxed here. It is non-null on both call paths, because mouseClicked sets
        // it just before and mouseDragged checks it first. The layout is written only when the
        // cell actually changes.
        if (layout.has(at[0], at[1]) != painting) {
            MapWallClient.get().setLayout(layout.with(at[0], at[1], painting));
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen instead of closing all screens.
        this.minecraft.setScreen(parent);
    }
}
