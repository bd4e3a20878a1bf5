/*
 * On first open, builds one static list of item stacks from the item registry, skipping air and
 * any item outside the minecraft namespace. The screen then shows a filtered view of that list as
 * a scrollable 9 by 7 grid, with a search box and Default and Cancel buttons. Typing resets
 * scrollRow and calls filter, which rebuilds shown and clamps scrollRow. render and mouseClicked
 * map a cell to an index in shown with the same (scrollRow + row) * COLUMNS + column formula, so
 * the two must change together. A pick hands the item's registry id, or an empty string for
 * Default, to onPick and returns to the parent.
 */
package net.sollazo.compassminimap.client.screen.waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Searchable grid of vanilla items, for choosing a waypoint's icon. Searching matches the localized item
 * name and the registry id, so "diamond_sword" or "钻石" both find it. Scrolls with the mouse wheel.
 * Clicking an item returns it; "Default" clears the icon.
 */
public final class WaypointIconScreen extends CompatScreen {
    /** Item grid geometry in slots and GUI pixels. */
    private static final int COLUMNS = 9;
    /**
     * Seven visible rows of nine 18-pixel cells make a 162 by 126 pixel grid.
     */
    private static final int ROWS = 7;
    private static final int CELL = 18;
    private static final int PADDING = 8;
    private static final int SCROLLBAR_WIDTH = 4;
    /** Grid width: {@code 9 * 18}. */
    private static final int GRID_WIDTH = 162;
    /** Half width of this compact modal panel around the screen center. */
    private static final int WINDOW_HALF_WIDTH = 93;
    /** Footer button width in GUI pixels. */
    private static final int BUTTON_WIDTH = 80;
    /**
     * The hover fill is translucent and drawn one pixel inside the cell. The selection is an
     * opaque outline around the whole cell.
     */
    private static final int CELL_HOVER = 0x60FFFFFF;
    private static final int CELL_SELECTED = 0xFF55FF55;
    private static final int GRID_BACKGROUND = 0x60000000;
    private static final int SCROLLBAR = 0xFF8A8A8A;

    /** Every vanilla item, built once on first open and reused. */
    private static List<ItemStack> allItems;

    private final Screen parent;
    /**
     * Compared as a string against each item's registry id in render to outline the chosen cell.
     */
    private final String current;            // currently selected icon item id, or "" for default
    private final Consumer<String> onPick;

    /**
     * Starts empty so that geometry helpers work before init. With an empty query it refers to the
     * cached allItems list itself.
     */
    private List<ItemStack> shown = List.of();   // filtered view
    private String search = "";
    /**
     * filter and onScroll keep this between 0 and maxScroll().
     */
    private int scrollRow;                   // first visible row of the grid

    public WaypointIconScreen(Screen parent, String current, Consumer<String> onPick) {
        super(Component.translatable("compassminimap.icons.title"));
        this.parent = parent;
        this.current = current;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        // The list is static, so reopening the screen reuses it instead of walking the registry
        // again.
        if (allItems == null) {
            allItems = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) {
                    continue;                              // skip the placeholder
                }
                if (!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("minecraft")) {
                    continue;                              // vanilla items only
                }
                allItems.add(new ItemStack(item));
            }
        }

        // Search box above the grid.
        EditBox searchBox = new EditBox(font, gridLeft(), top() + 4, GRID_WIDTH, 16,
                Component.translatable("compassminimap.icons.search"));
        searchBox.setHint(Component.translatable("compassminimap.icons.search"));
        searchBox.setMaxLength(64);
        // search lives in a field, so a re-init restores the typed query.
        searchBox.setValue(search);
        searchBox.setResponder(value -> {
            search = value;
            // A new query starts the results at the top row.
            scrollRow = 0;
            filter();
        });
        addRenderableWidget(searchBox);
        setInitialFocus(searchBox);

        // The footer sits 8 pixels below the grid: gridTop() + 126 + 8.
        int buttonY = gridTop() + ROWS * CELL + 8;
        addRenderableWidget(Button.builder(Component.translatable("compassminimap.icons.default"),
                        button -> pick(""))
                .bounds(width / 2 - BUTTON_WIDTH - 2, buttonY, BUTTON_WIDTH, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 2, buttonY, BUTTON_WIDTH, 20).build());

        // setValue runs before the responder is attached, so no callback fires for it. This
        // explicit call makes shown match the restored query.
        filter();
    }

    /** Rebuild {@link #shown} from the search query, keeping registry order. */
    private void filter() {
        // The localized name is lowercased to match the query. The registry id is compared as it
        // is.
        String query = search.strip().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            shown = allItems;
        } else {
            List<ItemStack> matches = new ArrayList<>();
            for (ItemStack stack : allItems) {
                if (stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
                        || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().contains(query)) {
                    matches.add(stack);
                }
            }
            shown = matches;
        }
        // For example, 100 items give 12 rows and a maxScroll of 5. Filtering down to 20 items
        // gives 3 rows, so scrollRow clamps to 0.
        scrollRow = Mth.clamp(scrollRow, 0, maxScroll());
    }

    /** Dialog geometry. */
    private int top() { return height / 2 - 101 + 16; }
    /**
     * The 28-pixel offset leaves room for the 16-pixel search box placed at top() + 4.
     */
    private int gridTop() { return top() + 28; }
    /**
     * Centers the grid and scrollbar together. At a width of 400 this gives 200 - 81 - 2 - 2 =
     * 115.
     */
    private int gridLeft() { return width / 2 - GRID_WIDTH / 2 - SCROLLBAR_WIDTH / 2 - 2; }
    /**
     * Rounds up: 19 items give (19 + 8) / 9 = 3 rows.
     */
    private int rowCount() { return (shown.size() + COLUMNS - 1) / COLUMNS; }
    private int maxScroll() { return Math.max(0, rowCount() - ROWS); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBackdrop(graphics, mouseX, mouseY, partialTick);

        // Framed panel for the whole dialog (title + search + grid + footer buttons).
        UiPanel.titledWindow(graphics, font, title,
                width / 2 - WINDOW_HALF_WIDTH, top() - 4,
                width / 2 + WINDOW_HALF_WIDTH, gridTop() + ROWS * CELL + 8 + 28,
                UiPanel.BODY);

        super.render(graphics, mouseX, mouseY, partialTick); // widgets

        // The item grid.
        int left = gridLeft();
        int top = gridTop();
        graphics.fill(left, top, left + GRID_WIDTH, top + ROWS * CELL, GRID_BACKGROUND);

        ItemStack hovered = null;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Cells fill row by row from the first visible row.
                int index = (scrollRow + row) * COLUMNS + column;
                if (index >= shown.size()) {
                    // This leaves only the current row. Each later row also breaks at its first
                    // cell once the list has ended.
                    break;
                }
                ItemStack stack = shown.get(index);
                int x = left + column * CELL;
                int y = top + row * CELL;
                if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(current)) {
                    graphics.renderOutline(x, y, CELL, CELL, CELL_SELECTED);
                }
                if (mouseX >= x && mouseX < x + CELL && mouseY >= y && mouseY < y + CELL) {
                    graphics.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, CELL_HOVER);
                    hovered = stack;
                }
                // Drawing at a one-pixel inset centers the 16-pixel item inside its 18-pixel cell.
                graphics.renderItem(stack, x + 1, y + 1);
            }
        }

        if (shown.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("compassminimap.icons.no_match"),
                    width / 2, top + ROWS * CELL / 2 - 4, UiPanel.TEXT_DIM);
        }

        // Slim scrollbar when there are more rows than fit.
        if (maxScroll() > 0) {
            // The bar's share of the 126-pixel track equals the visible share of the rows, with a
            // minimum of 8. For example, 12 rows give 126 * 7 / 12 = 73.
            int barHeight = Math.max(8, ROWS * CELL * ROWS / rowCount());
            // At scrollRow 5 of 5 the bar starts at top + (126 - 73) * 5 / 5 = top + 53 and ends
            // at the track bottom.
            int barTop = top + (ROWS * CELL - barHeight) * scrollRow / maxScroll();
            int barLeft = left + COLUMNS * CELL + 2;
            graphics.fill(barLeft, barTop, barLeft + SCROLLBAR_WIDTH, barTop + barHeight, SCROLLBAR);
        }

        if (hovered != null) {
            CompatGui.tooltip(graphics, font, hovered.getHoverName(), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Mth.floor turns clicks just left of or above the grid into -1 and rejects them. A
            // plain int cast would truncate them to 0.
            int column = Mth.floor((mouseX - gridLeft()) / CELL);
            int row = Mth.floor((mouseY - gridTop()) / CELL);
            if (column >= 0 && column < COLUMNS && row >= 0 && row < ROWS) {
                int index = (scrollRow + row) * COLUMNS + column;
                // Empty cells after the last item are not picks, so the click falls through to the
                // widgets.
                if (index < shown.size()) {
                    pick(BuiltInRegistries.ITEM.getKey(shown.get(index).getItem()).toString());
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double scrollY) {
        // Each wheel event moves exactly one row, whatever its magnitude. A positive scrollY
        // lowers scrollRow.
        scrollRow = Mth.clamp(scrollRow - (int) Math.signum(scrollY), 0, maxScroll());
        return true;
    }

    private void pick(String icon) {
        // The callback runs before the parent becomes the screen again, so the parent lays itself
        // out with the new choice.
        onPick.accept(icon);
        onClose();
    }

    @Override
    public void onClose() {
        // Returns without calling onPick, so Cancel and closing the screen leave the icon
        // unchanged.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
