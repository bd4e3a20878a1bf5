package net.sollazo.compassminimap.client.screen;

import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.config.ConfigFile;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.hud.MinimapHud;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;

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

    private final Screen parent;
    private Button done;

    private boolean dragging;
    /** Where the grab point sits relative to the frame centre when the drag began. */
    private float grabX;
    private float grabY;

    public HudEditorScreen(Screen parent) {
        super(Component.translatable("compassminimap.hud_editor.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        done = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 50, 0, 100, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        MinimapHud.Placement placement = placement();
        drawGrid(graphics, placement);
        // The frame is highlighted while hovered or held, so it is clear it can be grabbed.
        boolean active = dragging || over(placement, mouseX, mouseY);
        drawFrame(graphics, placement, active ? FRAME_ACTIVE : FRAME);

        if (!dragging) {
            // Placed on the half of the screen away from the minimap.
            int top = placement.centerY() < height / 2f
                ? height * 3 / 4 - 36
                : height / 4 - 36;
            // The Done button is moved every frame because the panel's side follows the frame; the
            // y of 0 given in init is never used.
            done.setY(top + 42);
            UiPanel.window(graphics, width / 2 - HELP_WIDTH / 2, top - 6,
                width / 2 + HELP_WIDTH / 2, top + 68, UiPanel.BODY_SEE_THROUGH);
            graphics.drawCenteredString(font, title, width / 2, top, UiPanel.TEXT);
            graphics.drawCenteredString(font,
                Component.translatable("compassminimap.hud_editor.drag"),
                width / 2, top + 14, UiPanel.TEXT_DIM);
            graphics.drawCenteredString(font,
                Component.translatable("compassminimap.hud_editor.free"),
                width / 2, top + 26, UiPanel.TEXT_DIM);
            // Widgets are drawn only here, so the Done button is hidden while dragging.
            super.render(graphics, mouseX, mouseY, delta);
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

    private void drawGrid(GuiGraphics graphics, MinimapHud.Placement placement) {
        var shapes = GuiShapes.begin(graphics);
        Grid columns = Grid.over(width);
        Grid rows = Grid.over(height);
        float extent = placement.extent();

        // Lines the frame's borders or centre lie on are highlighted; the middle
        // line is brighter than the others.
        for (int i = 0; i <= columns.cells(); i++) {
            float x = columns.line(i);
            int color = aligned(x, placement.centerX(), extent) ? GRID_ALIGNED
                : (i * 2 == columns.cells()) ? GRID_MIDDLE : GRID;
            // A 1px strip centred on the line.
            shapes.rect(x - 0.5F, 0, x + 0.5F, height, color);
        }
        for (int i = 0; i <= rows.cells(); i++) {
            float y = rows.line(i);
            int color = aligned(y, placement.centerY(), extent) ? GRID_ALIGNED
                : (i * 2 == rows.cells()) ? GRID_MIDDLE : GRID;
            shapes.rect(0, y - 0.5F, width, y + 0.5F, color);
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

    private static void drawFrame(GuiGraphics graphics, MinimapHud.Placement placement, int color) {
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
        return MinimapHud.placement(MinimapSettings.get(), width, height);
    }

    private static boolean over(MinimapHud.Placement placement, double mouseX, double mouseY) {
        // The hit area is the frame's full square and includes its border.
        return Math.abs(mouseX - placement.centerX()) <= placement.extent()
            && Math.abs(mouseY - placement.centerY()) <= placement.extent();
    }

    // ------------------------------------------------------------------ drag

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        MinimapHud.Placement placement = placement();
        if (button == 0 && over(placement, mouseX, mouseY)) {
            dragging = true;
            // The grab offset keeps the frame from jumping to centre itself under the cursor.
            grabX = (float) mouseX - placement.centerX();
            grabY = (float) mouseY - placement.centerY();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        if (!dragging) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        float extent = placement().extent();
        float centerX = (float) mouseX - grabX;
        float centerY = (float) mouseY - grabY;

        // Holding shift skips the snap.
        if (!Screen.hasShiftDown()) {
            // Each axis snaps separately against a grid rebuilt from the current screen size, the
            // same one drawGrid uses.
            centerX = Grid.over(width).snap(centerX, extent);
            centerY = Grid.over(height).snap(centerY, extent);
        }

        // The position only changes in memory on each drag event; it is written to disk on release
        // or on close.
        MinimapSettings.set(MinimapSettings.get().withPosition(
            MinimapHud.position(centerX, width, extent),
            MinimapHud.position(centerY, height, extent)));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only a left-button release ends the drag. Other buttons fall through while dragging
        // continues.
        if (dragging && button == 0) {
            dragging = false;
            ConfigFile.save(MinimapSettings.get());
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Closing mid-drag still saves, so a moved frame is never lost.
        if (dragging) {
            dragging = false;
            ConfigFile.save(MinimapSettings.get());
        }
        minecraft.setScreen(parent);
    }

    /** The game keeps running while the editor is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
