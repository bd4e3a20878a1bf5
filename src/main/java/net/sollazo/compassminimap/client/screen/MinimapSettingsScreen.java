/*
 * Builds a settings screen whose buttons and sliders each edit one field of a minimap config held
 * in `pending`. Every widget callback builds a new config from `pending` and hands it to
 * `preview`, which stores it, makes it the live setting and writes it to the config file. Cycle
 * buttons are also recorded in `cycles` so that `mouseClicked` can step them backwards on a
 * right-click. `init` lays out nine rows in two columns around the screen centre, and `render`
 * draws a panel sized to match behind them.
 */
package net.sollazo.compassminimap.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.config.ConfigFile;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.config.MinimapConfig;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.config.MinimapStyle;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The minimap settings screen: two buttons per row, cycle buttons that also
 * step back on right-click, and sliders for the numbers. Every change is
 * applied and saved at once rather than only on {@code Done}.
 */
public final class MinimapSettingsScreen extends CompatScreen {

    /**
     * Value list for the on/off cycle buttons, used only by `Cycle.back`; with two entries,
     * stepping back from either value lands on the other.
     */
    private static final List<Boolean> ON_OFF = List.of(true, false);

    private final Screen parent;
    /**
     * `init` clears this before rebuilding the widgets, so a right-click only checks the buttons
     * from the latest layout.
     */
    private final List<Cycle<?>> cycles = new ArrayList<>();

    private static final float SCALE_STEP = 0.05F;
    private static final float ZOOM_STEP = 0.25F;

    private static final int COLUMN_WIDTH = 150;

    /**
     * The lambdas read this field when a widget fires, not when they are created, so each change
     * is built on top of every earlier change.
     */
    private MinimapConfig pending;

    public MinimapSettingsScreen(Screen parent) {
        super(Component.translatable("compassminimap.settings.title"));
        this.parent = parent;
        // Only a starting snapshot; `init` refreshes the position fields from the live settings
        // before any widget is built.
        this.pending = MinimapSettings.get();
    }

    @Override
    protected void init() {
        // Re-read, because the HUD editor may have moved the minimap in the
        // meantime and we must not undo it when we write config back.
        pending = pending.withPosition(MinimapSettings.get().positionX(), MinimapSettings.get().positionY());
        cycles.clear();

        // The columns sit 5 px either side of the centre, 10 px apart. For a width of 400: left =
        // 200 - 150 - 5 = 45 and right = 205, so the columns span 45–195 and 205–355.
        int left = this.width / 2 - COLUMN_WIDTH - 5;
        int right = this.width / 2 + 5;
        // Rows are placed at `y + rowHeight * k` for k from 0 to 7, so the last row starts 168 px
        // below the top.
        int y = top();
        final int rowHeight = 24;
        // Spans both columns and the 10 px gap (310 px), used by the single filter button in row
        // 5.
        int fullWidth = COLUMN_WIDTH * 2 + 10;

        // Row 1: style and visibility.
        cycle(CycleButton.builder(MinimapStyle::label)
                        .withValues(MinimapStyle.values())
                        .withInitialValue(pending.style())
                        .create(left, y, COLUMN_WIDTH, 20, Component.translatable("compassminimap.settings.style"),
                                (b, v) -> preview(pending.withStyle(v))),
                List.of(MinimapStyle.values()), v -> preview(pending.withStyle(v)));
        // Each cycle gets its change callback twice: once inside the button for forward clicks,
        // and once as the consumer `Cycle.back` calls after a right-click.
        cycle(CycleButton.onOffBuilder(pending.visible())
                        .create(right, y, COLUMN_WIDTH, 20, Component.translatable("compassminimap.settings.visibility"),
                                (b, v) -> preview(pending.withVisible(v))),
                ON_OFF, v -> preview(pending.withVisible(v)));

        // Row 2: scale and zoom.
        addRenderableWidget(new ValueSlider(left, y + rowHeight, COLUMN_WIDTH,
                MinimapConfig.MIN_SCALE, MinimapConfig.MAX_SCALE, SCALE_STEP, pending.scale(),
                "compassminimap.settings.scale", v -> String.format(Locale.ROOT, "%.0f%%", v * 100f),
                v -> pending.withScale(v)));
        // The slider callbacks only return the new config; `ValueSlider.applyValue` passes it to
        // `preview`. The zoom label shows two decimals, for example 1.5 becomes "1.50x".
        addRenderableWidget(new ValueSlider(right, y + rowHeight, COLUMN_WIDTH,
                MinimapConfig.MIN_ZOOM, MinimapConfig.MAX_ZOOM, ZOOM_STEP, pending.zoom(),
                "compassminimap.settings.zoom", v -> String.format(Locale.ROOT, "%.2fx", v),
                v -> pending.withZoom(v)));

        // Row 3: rotation and the chunk grid.
        cycle(CycleButton.onOffBuilder(pending.rotate())
                        .create(left, y + rowHeight * 2, COLUMN_WIDTH, 20, Component.translatable("compassminimap.settings.rotation"),
                                (b, v) -> preview(pending.withRotate(v))),
                ON_OFF, v -> preview(pending.withRotate(v)));
        cycle(CycleButton.onOffBuilder(pending.chunkGrid())
                        .create(right, y + rowHeight * 2, COLUMN_WIDTH, 20, Component.translatable("compassminimap.settings.chunk_grid"),
                                (b, v) -> preview(pending.withChunkGrid(v))),
                ON_OFF, v -> preview(pending.withChunkGrid(v)));

        // Row 4: the two rendering-detail ladders.
        addRenderableWidget(new ValueSlider(left, y + rowHeight * 3, COLUMN_WIDTH,
                MinimapConfig.MIN_DETAIL, MinimapConfig.MAX_DETAIL, 1, pending.minimapDetail(),
                "compassminimap.settings.minimap_detail", MinimapSettingsScreen::detailName,
                v -> pending.withMinimapDetail(Math.round(v))));
        // Step 1 keeps the slider on whole numbers, and `Math.round` turns the float into the int
        // detail level.
        addRenderableWidget(new ValueSlider(right, y + rowHeight * 3, COLUMN_WIDTH,
                MinimapConfig.MIN_DETAIL, MinimapConfig.MAX_DETAIL, 1, pending.mapDetail(),
                "compassminimap.settings.map_detail", MinimapSettingsScreen::detailName,
                v -> pending.withMapDetail(Math.round(v))));

        // Row 5: filtering.
        cycle(CycleButton.builder(MapFilter::label)
                        .withValues(MapFilter.values())
                        .withInitialValue(pending.filter())
                        .create(left, y + rowHeight * 4, fullWidth, 20,
                                Component.translatable("compassminimap.settings.filter"),
                                (b, v) -> preview(pending.withFilter(v))),
                List.of(MapFilter.values()), v -> preview(pending.withFilter(v)));

        // Row 6: entities.
        cycle(CycleButton.onOffBuilder(pending.showEntities())
                        .create(left, y + rowHeight * 5, COLUMN_WIDTH, 20, Component.translatable("compassminimap.settings.entities"),
                                (b, v) -> preview(pending.withShowEntities(v))),
                ON_OFF, v -> preview(pending.withShowEntities(v)));
        // The label switches to the translated "all" text at the top of the range and otherwise
        // shows a signed distance.
        addRenderableWidget(new ValueSlider(right, y + rowHeight * 5, COLUMN_WIDTH,
                MinimapConfig.MIN_ENTITY_RANGE, MinimapConfig.MAX_ENTITY_RANGE, 1, pending.entityRange(),
                "compassminimap.settings.entity_range",
                v -> {
                    // Rounds the same way as the apply function, so the label matches the stored
                    // value; for example 12.4 shows "±12".
                    int range = Math.round(v);
                    if (range >= MinimapConfig.MAX_ENTITY_RANGE) {
                        return Component.translatable("compassminimap.settings.entity_range.all").getString();
                    }
                    return "±" + range;
                }, v -> pending.withEntityRange(Math.round(v))));

        // Row 7: marker sizes.
        addRenderableWidget(new ValueSlider(left, y + rowHeight * 6, COLUMN_WIDTH,
                MinimapConfig.MIN_ENTITY_SCALE, MinimapConfig.MAX_ENTITY_SCALE, 0.05F,
                pending.entityScale(), "compassminimap.settings.entity_scale",
                v -> String.format(Locale.ROOT, "%.2fx", v),
                v -> pending.withEntityScale(v)));
        // Both marker sliders use a 0.05 step and a two-decimal label, so 0.75 reads "0.75x".
        addRenderableWidget(new ValueSlider(right, y + rowHeight * 6, COLUMN_WIDTH,
                MinimapConfig.MIN_WAYPOINT_SCALE, MinimapConfig.MAX_WAYPOINT_SCALE, 0.05F,
                pending.waypointScale(), "compassminimap.settings.waypoint_scale",
                v -> String.format(Locale.ROOT, "%.2fx", v),
                v -> pending.withWaypointScale(v)));

        // Row 8: death waypoints and whether drawings show on the minimap.
        cycle(CycleButton.onOffBuilder(pending.deathWaypoints())
                        .create(left, y + rowHeight * 7, COLUMN_WIDTH, 20, Component.translatable("compassminimap.settings.death_waypoints"),
                                (b, v) -> preview(pending.withDeathWaypoints(v))),
                ON_OFF, v -> preview(pending.withDeathWaypoints(v)));
        // Row 8 is the last row on the 24 px grid; the buttons below it are placed at a fixed
        // offset of 200.
        cycle(CycleButton.onOffBuilder(pending.drawingsOnMinimap())
                        .create(right, y + rowHeight * 7, COLUMN_WIDTH, 20, Component.translatable("compassminimap.settings.drawings"),
                                (b, v) -> preview(pending.withDrawingsOnMinimap(v))),
                ON_OFF, v -> preview(pending.withDrawingsOnMinimap(v)));

        // Row 9: the HUD editor, and done.
        addRenderableWidget(Button.builder(Component.translatable("compassminimap.settings.hud_editor"),
                        b -> this.minecraft.setScreen(new HudEditorScreen(this)))
                .bounds(left, y + 200, COLUMN_WIDTH, 20).build());
        // Nothing is saved here because `preview` has already written every change.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
                .bounds(right, y + 200, COLUMN_WIDTH, 20).build());
    }

    private static String detailName(float value) {
        // Builds a translation key from the rounded level; a value of 2.0 looks up
        // `compassminimap.detail.2`.
        return Component.translatable("compassminimap.detail." + Math.round(value)).getString();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The panel adds a 10 px margin around both columns and runs from 10 px above `top()` to
        // 230 px below it. It is drawn before `super.render`, so the widgets appear on top of it.
        UiPanel.titledWindow(g, this.font, this.title,
                this.width / 2 - COLUMN_WIDTH - 5 - 10, top() - 10, this.width / 2 + COLUMN_WIDTH + 5 + 10,
                top() + 220 + 10, UiPanel.BODY);
        super.render(g, mouseX, mouseY, partialTick);
    }

    private int top() {
        // Puts the 220 px block of rows and buttons in the vertical centre of the screen.
        return this.height / 2 - 110;
    }

    private <T> void cycle(CycleButton<T> button, List<T> values, Consumer<T> apply) {
        addRenderableWidget(button);
        // Only buttons registered through this method can be stepped backwards by a right-click.
        cycles.add(new Cycle<>(button, values, apply));
    }

    /** Right-click steps a cycle button backwards; left-click moves forward. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        if (mouseButton == 1) {
            for (Cycle<?> cycle : cycles) {
                // Only an active, visible button under the pointer reacts, and the first match in
                // `cycles` wins.
                if (cycle.button().active && cycle.button().visible && cycle.button().isMouseOver(mouseX, mouseY)) {
                    cycle.button().playDownSound(this.minecraft.getSoundManager());
                    cycle.back();
                    // Returning true consumes the click, so it does not also reach the normal
                    // widget handling.
                    return true;
                }
            }
        }
        // Left-clicks, and right-clicks that miss every cycle button, go to the default handling,
        // where a cycle button moves forward and fires its own callback.
        return super.mouseClicked(mouseX, mouseY, mouseButton);
    }

    /**
     * `pending` is assigned first so the next widget callback builds on this config. A dragged
     * slider calls this each time its value changes, so the file is written once per change.
     */
    private void preview(MinimapConfig next) {
        pending = next;
        MinimapSettings.set(next);
        ConfigFile.save(next);
    }

    @Override
    public void onClose() {
        // Goes back to `parent`. When the HUD editor closes and returns here, `init` runs again
        // and picks up the moved position.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means the game does not pause while this screen is open.
        return false;
    }

    /** A cycle button together with its value list, so it can step backwards. */
    private record Cycle<T>(CycleButton<T> button, List<T> values, Consumer<T> apply) {
        void back() {
            int index = values.indexOf(button.getValue());
            // `floorMod` wraps the index, so for three values, stepping back from index 0 gives
            // index 2. If the value is not in the list, `indexOf` returns -1 and the result is
            // `size - 2` (0 for a list of one or two).
            T next = values.get(Math.floorMod(index - 1, values.size()));
            button.setValue(next);
            // Called directly so the config follows the button's new value.
            apply.accept(next);
        }
    }

    /** A slider over an arbitrary range, labelled with a formatted value. */
    private final class ValueSlider extends AbstractSliderButton {
        private final float min;
        private final float max;
        private final float step;
        private final String labelKey;
        private final Function<Float, String> format;
        private final Function<Float, MinimapConfig> apply;
        private final float initial;
        /**
         * Stays false until the first `applyValue`. Until then the label shows the exact stored
         * value instead of the value snapped to the step.
         */
        private boolean moved;

        ValueSlider(int x, int y, int width, float min, float max, float step, float value,
                String labelKey, Function<Float, String> format,
                Function<Float, MinimapConfig> apply) {
            // Converts the value to the 0–1 slider position; for min 0.5, max 2 and value 1, that
            // is 0.5 / 1.5 ≈ 0.333.
            super(x, y, width, 20, Component.empty(), (value - min) / (max - min));
            this.min = min;
            this.max = max;
            this.step = step;
            this.labelKey = labelKey;
            this.format = format;
            this.apply = apply;
            this.initial = value;
            // `format` is assigned before this call, so the label is filled in from the start.
            updateMessage();
        }

        private float current() {
            // Snap to the step so a dragged slider lands on round numbers.
            float raw = (float) (min + value * (max - min));
            // Snaps to multiples of `step` counted from zero. For example, with min 0.5, max 2,
            // step 0.05 and a position of 0.41: raw = 1.115, 1.115 / 0.05 = 22.3, which rounds to
            // 22, giving 1.1.
            return Math.round(raw / step) * step;
        }

        @Override
        protected void updateMessage() {
            // `format` is null only if this runs before the constructor assigns it, so such a call
            // is skipped.
            if (format != null) {
                setMessage(Component.translatable(labelKey, format.apply(moved ? current() : initial)));
            }
        }

        @Override
        protected void applyValue() {
            moved = true;
            // The apply function derives the new config from the current `pending`, and `preview`
            // stores it, makes it live and saves it.
            preview(apply.apply(current()));
        }
    }
}
