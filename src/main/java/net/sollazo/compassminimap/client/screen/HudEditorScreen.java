package net.sollazo.compassminimap.client.screen;

import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.config.ConfigFile;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.hud.MinimapHud;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

/**
 * Drag the minimap anywhere on the game screen. The frame snaps to a grid; holding
 * shift places it freely. The position is saved on release.
 *
 * <p>Gridlines that the frame's borders or centre lie on are highlighted, and the
 * middle line of each axis is drawn brighter than the rest.
 */
@Environment(EnvType.CLIENT)
public final class HudEditorScreen extends CompatScreen {
    private static final float GRID_SPACING = 16;
    private static final int GRID = 0x30FFFFFF;
    /** The middle line of the grid. */
    private static final int GRID_MIDDLE = 0x60FFFFFF;
    /** A line the frame is lined up with. */
    private static final int GRID_ALIGNED = 0xC0F2C14E;
    private static final int FRAME = 0xA0FFFFFF;
    private static final int FRAME_ACTIVE = 0xFFF2C14E;
    /** How close, in pixels, a line has to be to count as aligned. */
    private static final float ON_LINE = 0.01f;
    private static final int HELP_WIDTH = 220;

    private final class_437 parent;
    private class_4185 done;

    private boolean dragging;
    /** Where the grab point sits relative to the frame centre when the drag began. */
    private float grabX;
    private float grabY;

    public HudEditorScreen(class_437 parent) {
        super(class_2561.method_43471("compassminimap.hud_editor.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        done = method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(field_22789 / 2 - 50, 0, 100, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        MinimapHud.Placement placement = placement();
        drawGrid(graphics, placement);
        // The frame is highlighted while hovered or held, so it is clear it can be grabbed.
        boolean active = dragging || over(placement, mouseX, mouseY);
        drawFrame(graphics, placement, active ? FRAME_ACTIVE : FRAME);

        if (!dragging) {
            // Placed on the half of the screen away from the minimap.
            int top = placement.centerY() < field_22790 / 2f
                ? field_22790 * 3 / 4 - 36
                : field_22790 / 4 - 36;
            // The Done button is moved every frame because the panel's side follows the frame; the
            // y of 0 given in init is never used.
            done.method_46419(top + 42);
            UiPanel.window(graphics, field_22789 / 2 - HELP_WIDTH / 2, top - 6,
                field_22789 / 2 + HELP_WIDTH / 2, top + 68, 0xB0313131);
            graphics.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xFFE0E0E0);
            graphics.method_27534(field_22793,
                class_2561.method_43471("compassminimap.hud_editor.drag"),
                field_22789 / 2, top + 14, 0xFFA0A0A0);
            graphics.method_27534(field_22793,
                class_2561.method_43471("compassminimap.hud_editor.free"),
                field_22789 / 2, top + 26, 0xFFA0A0A0);
            // Widgets are drawn only here, so the Done button is hidden while dragging.
            super.method_25394(graphics, mouseX, mouseY, delta);
        }
    }

    // -------------------------------------------------------------------- grid

    /**
     * An even number of cells between 6px margins, so there is always a middle line.
     */
    @Environment(EnvType.CLIENT)
    private record Grid(float start, float cell, int cells) {
        static Grid over(int side) {
            float span = side - 12.0F;
            // Rounding half the cell count and doubling keeps the count even, with at least 2. For
            // a width of 480: span 468, 468 / 32 = 14.625, rounds to 15, giving 30 cells of
            // 15.6px.
            int cells = Math.max(2, 2 * Math.round(span / (2 * GRID_SPACING)));
            return new Grid(6.0F, span / cells, cells);
        }

        float line(int index) {
            return start + cell * index;
        }

        /**
         * The nearest position at which the frame's centre or one of its borders lies on a line.
         */
        float snap(float center, float extent) {
            float best = center;
            float bestDistance = Float.MAX_VALUE;
            // There are always at least 3 lines, so the first candidate always replaces the
            // starting value.
            for (int i = 0; i <= cells; i++) {
                float line = line(i);
                // line + extent puts the left or top border on the line, line - extent puts the
                // right or bottom border on it. The strict comparison below keeps the earlier
                // candidate on a tie.
                for (float candidate : new float[] {line + extent, line, line - extent}) {
                    float distance = Math.abs(candidate - center);
                    if (distance < bestDistance) {
                        best = candidate;
                        bestDistance = distance;
                    }
                }
            }
            return best;
        }
    }

    private void drawGrid(class_332 graphics, MinimapHud.Placement placement) {
        var shapes = GuiShapes.begin(graphics);
        Grid columns = Grid.over(field_22789);
        Grid rows = Grid.over(field_22790);
        float extent = placement.extent();

        // Lines the frame's borders or centre lie on are highlighted; the middle
        // line is brighter than the others.
        for (int i = 0; i <= columns.cells(); i++) {
            float x = columns.line(i);
            int color = aligned(x, placement.centerX(), extent) ? GRID_ALIGNED
                : (i * 2 == columns.cells()) ? GRID_MIDDLE : GRID;
            // A 1px strip centred on the line.
            shapes.rect(x - 0.5F, 0, x + 0.5F, field_22790, color);
        }
        for (int i = 0; i <= rows.cells(); i++) {
            float y = rows.line(i);
            int color = aligned(y, placement.centerY(), extent) ? GRID_ALIGNED
                : (i * 2 == rows.cells()) ? GRID_MIDDLE : GRID;
            shapes.rect(0, y - 0.5F, field_22789, y + 0.5F, color);
        }
        shapes.end();
    }

    private static boolean aligned(float line, float center, float extent) {
        // Compared with a tolerance rather than exact equality, because the frame's position and
        // the grid lines are separate float sums.
        return Math.abs(line - (center - extent)) < ON_LINE
            || Math.abs(line - center) < ON_LINE
            || Math.abs(line - (center + extent)) < ON_LINE;
    }

    private static void drawFrame(class_332 graphics, MinimapHud.Placement placement, int color) {
        float x = placement.centerX();
        float y = placement.centerY();
        float e = placement.extent();
        var shapes = GuiShapes.begin(graphics);
        // Four 1px edges. The side edges stop 1px short at each end so the translucent corners are
        // not painted twice and drawn brighter.
        shapes.rect(x - e, y - e, x + e, y - e + 1, color);
        shapes.rect(x - e, y + e - 1, x + e, y + e, color);
        shapes.rect(x - e, y - e + 1, x - e + 1, y + e - 1, color);
        shapes.rect(x + e - 1, y - e + 1, x + e, y + e - 1, color);
        // A cross marking the centre.
        shapes.rect(x - 4, y - 0.5F, x + 4, y + 0.5F, color);
        shapes.rect(x - 0.5F, y - 4, x + 0.5F, y + 4, color);
        shapes.end();
    }

    private MinimapHud.Placement placement() {
        return MinimapHud.placement(MinimapSettings.get(), field_22789, field_22790);
    }

    private static boolean over(MinimapHud.Placement placement, double mouseX, double mouseY) {
        // The hit area is the frame's full square and includes its border.
        return Math.abs(mouseX - placement.centerX()) <= placement.extent()
            && Math.abs(mouseY - placement.centerY()) <= placement.extent();
    }

    // ------------------------------------------------------------------ drag

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        MinimapHud.Placement placement = placement();
        if (button == 0 && over(placement, mouseX, mouseY)) {
            dragging = true;
            // The grab offset keeps the frame from jumping to centre itself under the cursor.
            grabX = (float) mouseX - placement.centerX();
            grabY = (float) mouseY - placement.centerY();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        if (!dragging) {
            return super.method_25403(mouseX, mouseY, button, dragX, dragY);
        }
        float extent = placement().extent();
        float centerX = (float) mouseX - grabX;
        float centerY = (float) mouseY - grabY;

        // Holding shift skips the snap.
        if (!class_437.method_25442()) {
            // Each axis snaps separately against a grid rebuilt from the current screen size, the
            // same one drawGrid uses.
            centerX = Grid.over(field_22789).snap(centerX, extent);
            centerY = Grid.over(field_22790).snap(centerY, extent);
        }

        // The position only changes in memory on each drag event; it is written to disk on release
        // or on close.
        MinimapSettings.set(MinimapSettings.get().withPosition(
            MinimapHud.position(centerX, field_22789, extent),
            MinimapHud.position(centerY, field_22790, extent)));
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Only a left-button release ends the drag. Other buttons fall through while dragging
        // continues.
        if (dragging && button == 0) {
            dragging = false;
            ConfigFile.save(MinimapSettings.get());
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        // Closing mid-drag still saves, so a moved frame is never lost.
        if (dragging) {
            dragging = false;
            ConfigFile.save(MinimapSettings.get());
        }
        field_22787.method_1507(parent);
    }

    /** The game keeps running while the editor is open. */
    @Override
    public boolean method_25421() {
        return false;
    }
}
