/*
 * Shows the server's map walls one page at a time as a scrolling list, with a quota line above it
 * and paging buttons below. The constructor requests the first page and the limits. Each init
 * builds its rows from whatever page MapWallClient holds at that moment. Later on, tick compares
 * that page object with the one the widgets were built from and rebuilds the whole screen when
 * they differ. So initial answers, paging and server refreshes all come back through init, and the
 * list's scroll position is carried over each time.
 */
package net.sollazo.compassminimap.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatList;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.Icons;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.mapwall.MapWallClient;
import net.sollazo.compassminimap.client.mapwall.WallIcons;
import net.sollazo.compassminimap.client.screen.widget.ConfirmOverlay;
import net.sollazo.compassminimap.client.screen.widget.IconButton;
import net.sollazo.compassminimap.client.waypoint.WaypointShare;
import net.sollazo.compassminimap.net.WallProtocol;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * The server's map walls, a page at a time, with buttons to delete a wall or claim
 * its waiting maps, and the player's quota at the top.
 */
@Environment(EnvType.CLIENT)
public final class MapWallGalleryScreen extends CompatScreen {
    /**
     * Passed to the list as the height of every entry, so both row kinds get the same height.
     */
    private static final int ROW_HEIGHT = 26;
    /**
     * Used both as the list's row width and as the total span shared by the buttons along the
     * bottom.
     */
    private static final int ROW_WIDTH = 340;
    /**
     * The window reaches this far on each side of the screen centre; the list's scrollbar is
     * placed from the same value.
     */
    private static final int WINDOW_HALF_WIDTH = 186;
    /** Side of a wall's shape thumbnail. */
    private static final int SHAPE_SIZE = 20;
    private static final int FRAME = 0xFFE8D9A8;
    private static final int EMPTY = 0xFF3A3A3A;

    private final Screen parent;

    /**
     * Gallery offset of the page last received or requested. page() moves it, and each init resets
     * it from the page that actually arrived.
     */
    private int offset;
    /**
     * The page the current widgets were built from. tick compares it to the client's page by
     * reference, not by contents.
     */
    private WallProtocol.GalleryPage shown;
    /**
     * Kept across rebuilds only so the next init can read its scroll amount before replacing it.
     */
    private RowList list;
    private int windowTop;
    private int windowBottom;

    public MapWallGalleryScreen(Screen parent) {
        super(Component.translatable("compassminimap.mapwall.gallery"));
        this.parent = parent;
        // Both answers arrive later; tick notices the new page and rebuilds the screen.
        MapWallClient.get().askGallery(0);
        MapWallClient.get().askLimits();
    }

    @Override
    protected void init() {
        shown = MapWallClient.get().gallery();
        // The offset follows the page the server sent rather than the one asked for.
        if (shown != null) offset = shown.offset();
        // Read before the list is replaced. On the first init there is no list yet, so the view
        // starts at the top.
        double scroll = list == null ? 0 : list.scrolled();

        windowTop = 28;
        windowBottom = height - 10;
        // The list area starts 22px below the window top, under the quota line. It ends 36px above
        // the bottom, leaving room for the button row.
        list = new RowList(minecraft, width, height,
            windowTop + 22, windowBottom - 36);

        // Order matters: with no server the loading and empty messages never show, even if an old
        // page is still held.
        if (!MapWallClient.get().available()) {
            list.add(new TextRow(Component.translatable("compassminimap.mapwall.no_server")));
        } else if (shown == null) {
            list.add(new TextRow(Component.translatable("compassminimap.mapwall.gallery_loading")));
        } else if (shown.walls().isEmpty()) {
            list.add(new TextRow(Component.translatable("compassminimap.mapwall.gallery_empty")));
        } else {
            for (var wall : shown.walls()) list.add(new WallRow(wall));
        }
        addRenderableWidget(list);
        // Restored only after the new rows are added, so the old amount is applied to the new
        // contents.
        list.setScrollAmount(scroll);

        List<Button> buttons = new ArrayList<>();
        Button newer = Button.builder(
                Component.translatable("compassminimap.mapwall.newer"),
                b -> page(-1)).build();
        Button older = Button.builder(
                Component.translatable("compassminimap.mapwall.older"),
                b -> page(1)).build();
        // Newer needs rows before this page. Older needs rows after it: at offset 20 with 10 walls
        // of 30 total, 30 < 30 fails and Older is disabled.
        newer.active = shown != null && shown.offset() > 0;
        older.active = shown != null
            && shown.offset() + shown.walls().size() < shown.total();
        buttons.add(newer);
        buttons.add(older);
        buttons.add(Button.builder(CommonComponents.GUI_DONE,
            b -> onClose()).build());

        // The buttons share ROW_WIDTH minus a 4px gap between each pair. With three buttons, (340
        // - 8) / 3 = 110, so the row spans 338px from the row's left edge.
        int buttonWidth = (ROW_WIDTH - 4 * (buttons.size() - 1)) / buttons.size();
        int x = width / 2 - ROW_WIDTH / 2;
        for (Button button : buttons) {
            button.setX(x);
            button.setY(windowBottom - 28);
            button.setWidth(buttonWidth);
            addRenderableWidget(button);
            x += buttonWidth + 4;
        }
    }

    private void page(int direction) {
        // Clamped so paging back from the first page asks for offset 0 again instead of a negative
        // one. The widgets stay as they are until the answer arrives and tick rebuilds.
        offset = Math.max(0, offset + direction * WallProtocol.GALLERY_PAGE);
        MapWallClient.get().askGallery(offset);
    }

    @Override
    public void tick() {
        super.tick();
        // Any new page object triggers a full rebuild, even one with the same walls.
        if (MapWallClient.get().gallery() != shown) rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        drawBackdrop(graphics, mouseX, mouseY, delta);
        int left = width / 2 - WINDOW_HALF_WIDTH;
        int right = width / 2 + WINDOW_HALF_WIDTH;
        UiPanel.titledWindow(graphics, font, title, left, windowTop, right, windowBottom,
            UiPanel.BODY);
        // Drawn every frame from the current limits, so a limits answer shows up without a
        // rebuild.
        graphics.drawString(font, quotaLine(), left + 10, windowTop + 8, UiPanel.TEXT, false);
        UiPanel.inset(graphics, left + 6, windowTop + 20, right - 6, windowBottom - 34);
        super.render(graphics, mouseX, mouseY, delta);
    }

    /** The player's used quota, with the limit unless there is none or it is bypassed. */
    private static Component quotaLine() {
        var limits = MapWallClient.get().limits();
        // Before the limits have arrived, the line is left blank.
        if (limits == null) return Component.empty();
        // A quota of -1 or an active bypass both show only the used amount.
        if (limits.quota() == -1 || limits.bypass()) {
            return Component.translatable("compassminimap.mapwall.quota_unlimited",
                limits.quotaUsed());
        }
        return Component.translatable("compassminimap.mapwall.quota",
            limits.quotaUsed(), limits.quota());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** Does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // -------------------------------------------------------------------- rows

    @Environment(EnvType.CLIENT)
    private static final class RowList extends CompatList<Row> {
        RowList(Minecraft client, int screenWidth, int screenHeight, int top, int bottom) {
            super(client, screenWidth, screenHeight, top, bottom, ROW_HEIGHT);
        }

        void add(Row row) {
            addEntry(row);
        }

        @Override
        public int getRowWidth() {
            return ROW_WIDTH;
        }

        @Override
        protected int scrollbarLeft() {
            // Places the scrollbar 12px inside the window's right edge rather than at the list's
            // default position.
            return width / 2 + WINDOW_HALF_WIDTH - 12;
        }
    }

    @Environment(EnvType.CLIENT)
    private abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {
        final List<IconButton> buttons = new ArrayList<>();

        void renderButtons(GuiGraphics graphics, int top, int left, int width, int height,
                           int mouseX, int mouseY, float delta) {
            // Buttons are laid out right to left in 22px steps, so the first one added is
            // rightmost. For a wall, that puts delete at the edge and claim to its left.
            int x = left + width - 20;
            // Centres the 20px button in the row, then raises it by one pixel.
            int y = top + (height - 20) / 2 - 1;
            for (IconButton button : buttons) {
                button.at(x, y).render(graphics, mouseX, mouseY, delta);
                x -= 22;
            }
        }

        /** The buttons are the row's children, so they receive its clicks. */
        @Override
        public java.util.List<? extends GuiEventListener> children() {
            // Returning the same list for narration means every button is also read out.
            return buttons;
        }

        @Override
        public java.util.List<? extends NarratableEntry> narratables() {
            return buttons;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TextRow extends Row {
        private final Component text;

        TextRow(Component text) {
            this.text = text;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovered, float delta) {
            Font font = Minecraft.getInstance().font;
            int y = top + 3;
            // The text wraps to the row width less a 4px margin. Only the first two lines are
            // drawn, 10px apart, so they fit in the 26px row.
            for (FormattedCharSequence line : font.split(text, width - 4).stream().limit(2).toList()) {
                graphics.drawString(font, line, left + 2, y, UiPanel.TEXT_DIM, false);
                y += 10;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private final class WallRow extends Row {
        private final WallProtocol.WallView wall;

        WallRow(WallProtocol.WallView wall) {
            this.wall = wall;
            buttons.add(new IconButton(
                Component.translatable("compassminimap.mapwall.delete"),
                Icons::delete, b -> confirmDelete()).danger());
            // The claim button exists only while the wall has maps waiting. Rows are rebuilt with
            // each page, so it disappears once a refreshed page reports none.
            if (wall.waiting() > 0) {
                buttons.add(new IconButton(
                    Component.translatable("compassminimap.mapwall.claim", wall.waiting()),
                    WallIcons::gallery,
                    b -> MapWallClient.get().claim(wall.id())));
            }
        }

        private void confirmDelete() {
            Minecraft client = Minecraft.getInstance();
            // The overlay gets the gallery as the screen behind it. The delete request is sent
            // only through its confirm action, never directly from the row button.
            client.setScreen(new ConfirmOverlay(client.screen,
                Component.translatable("compassminimap.mapwall.delete_title"),
                Component.translatable("compassminimap.mapwall.delete_question",
                    wall.id(), wall.maps()),
                Component.translatable("compassminimap.mapwall.delete"),
                () -> MapWallClient.get().delete(wall.id())));
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovered, float delta) {
            Font font = Minecraft.getInstance().font;

            // Thumbnail at 2px from the left, vertically centred and raised one pixel, like the
            // buttons.
            drawShape(graphics, wall.layout(), left + 2, top + (height - SHAPE_SIZE) / 2 - 1);

            // The thumbnail ends at left + 22, so the text starts after a 6px gap.
            int textX = left + SHAPE_SIZE + 8;
            graphics.drawString(font, Component.translatable("compassminimap.mapwall.wall_name",
                    wall.id(), wall.layout().cols(), wall.layout().rows(),
                    MapWallClient.scaleLabel(wall.scale())),
                textX, top + 3, UiPanel.TEXT, false);

            Component place = Component.translatable("compassminimap.mapwall.wall_place",
                WaypointShare.dimensionName(wall.dimension()), wall.originX(), wall.originZ(),
                wall.maps());
            if (wall.waiting() > 0) {
                // Copied into a mutable component so the waiting count can be appended.
                place = place.copy().append(", ")
                    .append(Component.translatable("compassminimap.mapwall.waiting",
                        wall.waiting()));
            }
            // The accent colour marks rows that have maps to claim.
            graphics.drawString(font, place, textX, top + 13,
                wall.waiting() > 0 ? UiPanel.TEXT_ACCENT : UiPanel.TEXT_DIM, false);

            renderButtons(graphics, top, left, width, height, mouseX, mouseY, delta);
        }
    }

    /**
     * Draws a wall's layout as a small grid: the cells the wall has in FRAME, the rest in EMPTY.
     */
    private static void drawShape(GuiGraphics graphics, WallProtocol.Layout layout, int x, int y) {
        // The cell size comes from the larger dimension so the whole layout fits the square. With
        // 4 columns and 2 rows, the cell is 5, x0 is x and y0 is y + 5, centring the 20x10 shape.
        float cell = (float) SHAPE_SIZE / Math.max(layout.cols(), layout.rows());
        // Cells of at least 4 pixels get a half-pixel gap between them.
        float gap = cell >= 4 ? 0.5F : 0;
        float x0 = x + (SHAPE_SIZE - cell * layout.cols()) / 2;
        float y0 = y + (SHAPE_SIZE - cell * layout.rows()) / 2;
        var shapes = GuiShapes.begin(graphics);
        for (int row = 0; row < layout.rows(); row++) {
            for (int col = 0; col < layout.cols(); col++) {
                // Each cell is inset by the gap on all sides; layout.has picks the colour of the
                // cell.
                shapes.rect(x0 + col * cell + gap, y0 + row * cell + gap,
                    x0 + (col + 1) * cell - gap, y0 + (row + 1) * cell - gap,
                    layout.has(col, row) ? FRAME : EMPTY);
            }
        }
        shapes.end();
    }
}
