package net.sollazo.compassminimap.client.screen.worldmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.drawing.DrawingIcons;
import net.sollazo.compassminimap.client.drawing.DrawingStore;
import net.sollazo.compassminimap.client.drawing.DrawingTool;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.Icons;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.screen.widget.ColorPicker;
import net.sollazo.compassminimap.client.screen.widget.IconButton;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.util.Mth;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.components.Tooltip;

/**
 * The right-side drawing toolbar and the floating colour picker, rendered at a fixed GUI
 * depth so they stay above anything drawn on the map. Owns the pixel-coordinate widgets;
 * {@link DrawingMode} owns their state and actions.
 */
@Environment(EnvType.CLIENT)
final class DrawingToolbar {

    private static final int PANEL_WIDTH = 50;
    private static final int PANEL_TOP = 32;
    /**
     * contains() hit-tests the same rectangle render() draws from these sizes, so both follow any
     * change here.
     */
    private static final int PANEL_HEIGHT = 193;
    /** Inset to the panel's inner edge on each side. */
    private static final int PAD = 4;
    /** A colour cell's side length, in pixels. */
    private static final int SWATCH = 9;
    /** The fixed palette. A separate swatch below it shows and opens the custom colour. */
    private static final int[] PALETTE = {
        0xFFFFFFFF, 0xFF1A1A1A, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835,
        0xFF43A047, 0xFF1E88E5, 0xFF8E24AA
    };
    private static final int PICKER_WIDTH = 100;
    private static final int PICKER_HEIGHT = 64;

    /** Every drawing widget renders this far above the world map, so it never hides under it. */
    private static final float DEPTH = 300;

    private static final int OUTLINE = 0xFF101010;
    private static final int SELECTED = 0xFFF2C14E;
    private static final int TRACK = 0xFF707070;

    /** The custom colour survives closing the tool, so the next pick starts from it. */
    private static int custom = 0xFF00BCD4;

    private final DrawingMode mode;
    /**
     * Every toolbar widget except the picker. show() toggles exactly these, and the picker opens
     * only through the custom swatch.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Kept in DrawingTool.values() order, which render() relies on to pair each button with its
     * tool.
     */
    private final List<IconButton> toolButtons = new ArrayList<>();

    private IconButton fill;
    private IconButton undo;
    private IconButton redo;
    private IconButton clear;
    private IconButton share;
    private ColorPicker picker;
    private int x0;
    private boolean shown;

    DrawingToolbar(DrawingMode mode) {
        this.mode = mode;
    }

    /**
     * Can run again: both lists are cleared first, and the last show() state is reapplied at the
     * end, so a rebuilt toolbar stays hidden or shown as before.
     */
    void init(DrawingMode.Host host, int width) {
        widgets.clear();
        toolButtons.clear();

        // The panel sits 6 pixels off the right edge. A width of 400 gives x0 = 344, left = 348
        // and right = 370: two columns 22 pixels apart.
        x0 = width - 6 - PANEL_WIDTH;
        int left = x0 + PAD;
        int right = left + 20 + 2;

        // Tool tabs go in pairs, two per row.
        var tools = DrawingTool.values();
        for (int i = 0; i < tools.length; i++) {
            DrawingTool tool = tools[i];
            // Tool i sits in column i % 2 and row i / 2, so i = 3 lands at right, PANEL_TOP + 26.
            var button = new IconButton(tool.label(), tool.icon(), b -> mode.selectTool(tool))
                .at(i % 2 == 0 ? left : right, PANEL_TOP + 4 + i / 2 * 22);
            toolButtons.add(button);
            widgets.add(button);
        }
        fill = new IconButton(Component.translatable("compassminimap.drawing.fill"),
                DrawingIcons::stroked, b -> DrawingMode.filled = !DrawingMode.filled)
            .at(right, PANEL_TOP + 70);
        widgets.add(fill);

        // Brush size fills the panel from edge to edge.
        widgets.add(new SizeSlider(left, PANEL_TOP + 94, PANEL_WIDTH - 2 * PAD, 12));

        // The fixed palette: two rows of four, then the custom colour's swatch below them.
        for (int i = 0; i < PALETTE.length; i++) {
            // Cells step 11 pixels, a 9-pixel swatch plus a 2-pixel gap, so i = 5 sits at left +
            // 11, PANEL_TOP + 121.
            widgets.add(new Swatch(left + i % 4 * 11, PANEL_TOP + 110 + i / 4 * 11, SWATCH, SWATCH, PALETTE[i], false));
        }
        // The colour 0 here is never drawn, because a custom swatch always shows the static custom
        // colour. It spans the full inner width of 42 pixels.
        widgets.add(new Swatch(left, PANEL_TOP + 133, PANEL_WIDTH - 2 * PAD, 10, 0, true));

        // History and board, mirroring the tool tabs above.
        undo = new IconButton(Component.translatable("compassminimap.drawing.undo"), DrawingIcons::undo,
            b -> mode.undo()).at(left, PANEL_TOP + 147);
        redo = new IconButton(Component.translatable("compassminimap.drawing.redo"), DrawingIcons::redo,
            b -> mode.redo()).at(right, PANEL_TOP + 147);
        widgets.add(undo);
        widgets.add(redo);
        clear = new IconButton(Component.translatable("compassminimap.drawing.clear"), Icons::delete,
            b -> mode.clear()).at(left, PANEL_TOP + 169);
        widgets.add(clear);
        share = new IconButton(Component.translatable("compassminimap.drawing.share"), Icons::share,
            b -> mode.share()).at(right, PANEL_TOP + 169);
        widgets.add(share);

        // The picker starts from the saved custom colour; a rebuilt picker keeps the previous
        // one's hue, saturation and value.
        ColorPicker previous = picker;
        // The picker sits left of the panel, and its 6-pixel frame leaves a 4-pixel gap to x0. A
        // pick both stores the custom colour and makes it the brush colour.
        picker = new ColorPicker(x0 - PICKER_WIDTH - 10, PANEL_TOP + 101,
            PICKER_WIDTH, PICKER_HEIGHT, custom, color -> {
                custom = color;
                DrawingMode.color = color;
            });
        if (previous != null) {
            picker.setHsv(previous.hsv());
        }
        // A new picker always starts closed, even if the previous one was open.
        picker.visible = false;

        for (var widget : widgets) {
            host.add().accept(widget);
        }
        // Added apart from the widgets list, so show() never opens it.
        host.add().accept(picker);

        // Reapplies the remembered visibility to the new widgets, which also closes the picker
        // while hidden.
        show(shown);
    }

    /**
     * Hiding also closes the picker. Showing leaves it closed until the custom swatch opens it.
     */
    void show(boolean shown) {
        this.shown = shown;
        for (var widget : widgets) {
            widget.visible = shown;
        }
        if (!shown) {
            closePicker();
        }
    }

    /**
     * Whether the floating picker is open.
     */
    boolean pickerOpen() {
        return picker != null && picker.visible;
    }

    void closePicker() {
        if (picker != null) {
            picker.visible = false;
        }
    }

    /**
     * Whether the cursor is over the toolbar or the open picker, i.e. over the UI rather
     * than the map.
     */
    boolean contains(double x, double y) {
        if (!shown) {
            return false;
        }
        // Half-open bounds, so the pixel column at x0 + PANEL_WIDTH is already outside.
        if (x >= x0 && x < x0 + PANEL_WIDTH && y >= PANEL_TOP && y < PANEL_TOP + PANEL_HEIGHT) {
            return true;
        }
        // The 6-pixel margin matches the frame render() draws around the picker, so a click on
        // that frame counts as UI.
        return pickerOpen()
            && x >= picker.getX() - 6 && x < picker.getX() + PICKER_WIDTH + 6
            && y >= picker.getY() - 6 && y < picker.getY() + PICKER_HEIGHT + 6;
    }

    /**
     * Checks a click, closing the picker when it lands elsewhere.
     *
     * @return whether the click landed on the toolbar or the open picker.
     */
    boolean mouseClicked(double x, double y) {
        boolean inside = contains(x, y);
        if (!inside) {
            closePicker();
        }
        return inside;
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Returning before the push keeps CompatGui's push and pop paired.
        if (!shown) {
            return;
        }

        String place = mode.place();
        // States are refreshed every frame from DrawingMode and DrawingStore, so changes made
        // elsewhere show without a callback.
        for (int i = 0; i < toolButtons.size(); i++) {
            toolButtons.get(i).select(DrawingTool.values()[i] == DrawingMode.tool);
        }
        fill.icon(DrawingMode.filled ? DrawingIcons::filled : DrawingIcons::stroked);
        // Without a place there is no history to step through.
        undo.active = place != null && DrawingStore.get().canUndo(place);
        redo.active = place != null && DrawingStore.get().canRedo(place);
        clear.active = mode.erasable() > 0;
        // Without the party mod, the share button's label says so.
        share.active = mode.canShare();
        share.relabel(Component.translatable(PartyClient.get().enabled()
            ? "compassminimap.drawing.share" : "compassminimap.drawing.share_no_mod"));

        // Everything up to the pop is drawn DEPTH above the map, and every path after the push
        // reaches the pop.
        CompatGui.push(graphics);
        CompatGui.raise(graphics, DEPTH);

        UiPanel.window(graphics, x0, PANEL_TOP, x0 + PANEL_WIDTH, PANEL_TOP + PANEL_HEIGHT, UiPanel.BODY_SEE_THROUGH);
        // The separators fall between the fill button (70) and the slider (94), and between the
        // slider and the palette (110).
        UiPanel.separator(graphics, x0 + PAD, x0 + PANEL_WIDTH - PAD, PANEL_TOP + 90);
        UiPanel.separator(graphics, x0 + PAD, x0 + PANEL_WIDTH - PAD, PANEL_TOP + 107);

        for (var widget : widgets) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        // The picker draws last so it sits above the rest of the toolbar.
        if (pickerOpen()) {
            UiPanel.window(graphics, picker.getX() - 6, picker.getY() - 6,
                picker.getX() + PICKER_WIDTH + 6, picker.getY() + PICKER_HEIGHT + 6,
                UiPanel.BODY);
            picker.render(graphics, mouseX, mouseY, partialTick);
        }

        CompatGui.pop(graphics);
    }

    @Environment(EnvType.CLIENT)
    private final class Swatch extends AbstractWidget {
        private final int color;
        private final boolean isCustom;

        Swatch(int x, int y, int width, int height, int color, boolean isCustom) {
            super(x, y, width, height,
                Component.translatable(isCustom ? "compassminimap.drawing.custom_color" : "compassminimap.drawing.color"));
            this.color = color;
            this.isCustom = isCustom;
            // Only the custom swatch gets a tooltip.
            if (isCustom) {
                setTooltip(Tooltip.create(getMessage()));
            }
        }

        private int shownColor() {
            return isCustom ? custom : color;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Either kind sets the brush colour first. The custom swatch then flips the picker
            // open or closed.
            DrawingMode.color = shownColor();
            // The custom swatch toggles the picker to change it; a palette colour closes it.
            if (isCustom) {
                picker.visible = !picker.visible;
            } else {
                closePicker();
            }
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Exact ARGB match: if the custom colour equals a palette colour, both swatches show
            // as selected.
            boolean selected = DrawingMode.color == shownColor();
            // The selection outline wins over the isHoveredOrFocused one.
            int outline = selected ? SELECTED : isHoveredOrFocused() ? 0xFFD8D8D8 : OUTLINE;

            // The frame is drawn one pixel larger, then the colour over it.
            GuiShapes shapes = GuiShapes.begin(graphics);
            shapes.rect(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, outline)
                .rect(getX(), getY(), getX() + width, getY() + height, shownColor());
            shapes.end();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * The brush size slider. The knob grows with the brush, and the tooltip gives the exact size.
     */
    @Environment(EnvType.CLIENT)
    private static final class SizeSlider extends AbstractWidget {

        /**
         * Size the current tooltip was built for, so it is rebuilt only on change. -1 lies below
         * the slider's 1 to 32 range.
         */
        private float tooltipSize = -1;

        SizeSlider(int x, int y, int width, int height) {
            // The message carries no number; the tooltip shows the size instead.
            super(x, y, width, height, Component.translatable("compassminimap.drawing.size", ""));
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            pick(mouseX);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            pick(mouseX);
        }

        private void pick(double mouseX) {
            // Clamped, so a drag past either end stops at a limit: share 0 gives size 1, share 1
            // gives 32, and halfway gives 16.5.
            float share = Mth.clamp((float) (mouseX - getX()) / width, 0, 1);
            DrawingMode.setSize(1 + share * 31);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (tooltipSize != DrawingMode.size) {
                tooltipSize = DrawingMode.size;
                // %.0f rounds half up, so 16.5 shows as 17.
                setTooltip(Tooltip.create(
                    Component.translatable("compassminimap.drawing.size", String.format(Locale.ROOT, "%.0f", DrawingMode.size))));
            }

            // The inverse of pick(): size 16.5 puts the knob halfway along.
            float share = (DrawingMode.size - 1) / 31;
            float thumbX = getX() + share * width;
            float middle = getY() + height / 2f;
            // The knob's radius follows the brush, kept between 1.5 pixels and half the height.
            float radius = Math.max(1.5f, Math.min(height / 2f, DrawingMode.size / 2f));

            GuiShapes shapes = GuiShapes.begin(graphics);
            shapes.rect(getX(), middle - 0.75f, getX() + width, middle + 0.75f, TRACK)
                .disc(thumbX, middle, radius + 1f, OUTLINE)
                .disc(thumbX, middle, radius, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFD8D8D8);
            shapes.end();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
