package net.sollazo.compassminimap.client.screen.worldmap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.sollazo.compassminimap.client.drawing.Drawing;
import net.sollazo.compassminimap.client.drawing.DrawingGeometry;
import net.sollazo.compassminimap.client.drawing.DrawingPainter;
import net.sollazo.compassminimap.client.drawing.DrawingStore;
import net.sollazo.compassminimap.client.drawing.DrawingTool;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.screen.waypoint.WaypointShareScreen;
import net.sollazo.compassminimap.client.screen.widget.ConfirmOverlay;
import net.sollazo.compassminimap.client.waypoint.WaypointShare;
import net.sollazo.compassminimap.net.Protocol;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The world map's drawing overlay: render every drawing in the current view, preview
 * the drawing under the pointer, and turn mouse and key input into drawing edits.
 */
public final class DrawingMode {

    /** A pen point is taken this far (screen pixels) after the previous one. */
    private static final float PEN_SPACING = 1.5f;
    /** Smallest eraser radius, so a tiny brush still has something to hit. */
    private static final float MIN_ERASER = 3f;
    /** Eraser stamp spacing, as a share of its radius. */
    private static final float ERASER_SPACING = 0.5f;

    private static final int CURSOR_LIGHT = 0xE0FFFFFF;
    private static final int CURSOR_DARK = 0x90000000;
    /** The text box's width in screen pixels. */
    private static final int TEXT_BOX_WIDTH = 120;

    // Chosen styles are static, so they outlive the open map.
    static DrawingTool tool = DrawingTool.PEN;
    static int color = 0xFFE53935;
    static float size = 4f;
    /** Whether the next shape is filled — remembered like {@link #size}, not per shape. */
    static boolean filled;
    static final float MIN_SIZE = 1f;
    static final float MAX_SIZE = 32f;

    private final DrawingToolbar toolbar = new DrawingToolbar(this);
    private Host host;

    private boolean active;

    /** View geometry, mirrored from the map each frame. */
    private double minX;
    private double minZ;
    private float zoom = 1f;
    private String dimension;
    private int layer;

    /** {@link DrawingStore#place} of the view — where drawings are read and written. */
    private String place;

    /** The view's size in screen pixels. */
    private int width;
    private int height;

    /** The store edit of the gesture in hand. */
    private DrawingStore.Edit edit;
    /** The gesture's points, as block x and z pairs. */
    private final List<Double> points = new ArrayList<>();
    /** The last screen position a pen point or erase stamp was taken at. */
    private double lastX;
    private double lastY;

    /** Text entry: the box being typed in, until Enter or a click places it. */
    private EditBox textBox;
    /** Its anchor, in block coordinates: the drawing's center once placed. */
    private double textX;
    private double textZ;

    /** How the overlay adds, removes and focuses widgets on the map screen. */
    public record Host(Consumer<AbstractWidget> add, Consumer<AbstractWidget> remove, Consumer<GuiEventListener> focus) {}

    public void init(Host host, int width, int height) {
        this.host = host;
        this.width = width;
        this.height = height;
        // A box still open from before is committed, then the toolbar is rebuilt for the new size.
        placeText();
        this.toolbar.init(host, width);
        this.toolbar.show(active);
    }

    /**
     * The view, re-stated by the map every frame — including its scrolling — so draw
     * coordinates always match the pixels on screen. Switching to another place first
     * finishes the gesture and text in hand, in the place they were started in.
     */
    public void view(double minX, double minZ, float zoom, String dimension, Integer layer) {
        // With no dimension or layer there is no place, and nothing can be read or drawn. Any
        // change of place first commits the gesture and typed text, before this.place is
        // overwritten, so they land in the place they were started in.
        String place = dimension == null || layer == null ? null : DrawingStore.place(dimension, layer);
        if (place == null || !place.equals(this.place)) {
            endGesture();
            placeText();
        }
        this.minX = minX;
        this.minZ = minZ;
        this.zoom = zoom;
        this.dimension = dimension;
        // A missing layer is kept as 0 so drawings built here always have a layer.
        this.layer = layer == null ? 0 : layer;
        this.place = place;
    }

    public boolean active() {
        return active;
    }

    /** The map closed under us: finish what is in hand rather than lose it. */
    public void leave() {
        endGesture();
        placeText();
    }

    public void setActive(boolean active) {
        if (!active) {
            endGesture();
            placeText();
        }
        this.active = active;
        this.toolbar.show(active);
    }

    /** Whether a text box is open for typing. */
    public boolean typing() {
        return textBox != null;
    }

    /** The place the map is showing. */
    String place() {
        return place;
    }

    // --- Toolbar callbacks, also driven straight from the keys -----------

    void selectTool(DrawingTool tool) {
        placeText();
        DrawingMode.tool = tool;
    }

    // Typed text is placed first; undo and redo wait while a gesture is in hand.
    void undo() {
        placeText();
        // Blocked while a gesture's edit is open so the store is not changed under it.
        if (place != null && edit == null) {
            DrawingStore.get().undo(place);
        }
    }

    void redo() {
        placeText();
        if (place != null && edit == null) {
            DrawingStore.get().redo(place);
        }
    }

    void clear() {
        placeText();
        // Captured so the confirm dialog clears the place it asked about, even if the view moves
        // on. mayErase is applied again when confirmed.
        String place = this.place;
        int count = erasable();
        // No dialog is shown when there is nothing this player may erase.
        if (place == null || edit != null || count == 0) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmOverlay(
                client.screen,
                Component.translatable("compassminimap.drawing.clear_title"),
                question(count, placeName()),
                Component.translatable("compassminimap.drawing.clear_confirm"),
                () -> DrawingStore.get().clear(place, DrawingMode::mayErase)));
    }

    /** What {@link #clear} would remove here: the number the confirm dialog counts out. */
    int erasable() {
        return place == null ? 0
                : (int) DrawingStore.get().inPlace(place).stream().filter(DrawingMode::mayErase).count();
    }

    /** Whether the party lets us erase this drawing's owner's work. */
    private static boolean mayErase(Drawing drawing) {
        return PartyClient.get().may(drawing.owner(), Protocol.PERM_ERASE_DRAWINGS);
    }

    /** The place, named by its dimension and layer. */
    private String placeName() {
        return WaypointShare.dimensionName(dimension) + " \u00b7 " + DimensionView.layerName(layer).getString();
    }

    boolean canShare() {
        return place != null && PartyClient.get().enabled() && !DrawingStore.get().inPlace(place).isEmpty();
    }

    /**
     * Ask who to send this place's drawings to — the waypoint share flow, pointed at drawings. The drawings
     * are read when the recipients are chosen.
     */
    void share() {
        placeText();
        if (!canShare()) {
            return; // nothing here to send, or no group to send it to
        }
        // Captured now; the drawings themselves are read only when a group is chosen.
        String place = this.place;
        String name = placeName();

        Minecraft client = Minecraft.getInstance();
        client.setScreen(new WaypointShareScreen(
                client.screen,
                Component.translatable("compassminimap.drawing.share_title"),
                Component.translatable("compassminimap.drawing.share_everyone"),
                (groupName, groupId) -> PartyClient.get().shareDrawings(
                        groupId, name, DrawingStore.get().inPlace(place))));
    }

    private static Component question(int count, String place) {
        // A count of one uses the singular wording, without the number.
        return count == 1
                ? Component.translatable("compassminimap.drawing.clear_question_one", place)
                : Component.translatable("compassminimap.drawing.clear_question", count, place);
    }

    // --- Mapping ----------------------------------------------------------

    private float screenX(double x) {
        return (float) ((x - minX) * zoom);
    }

    private float screenY(double z) {
        return (float) ((z - minZ) * zoom);
    }

    /** The map's view geometry, adapted to the shared painter's seam. */
    private final DrawingPainter.Projection projection = new DrawingPainter.Projection() {
        @Override
        public float x(double blockX, double blockZ) {
            // The map is axis aligned, so x depends only on blockX and y only on blockZ.
            return screenX(blockX);
        }

        @Override
        public float y(double blockX, double blockZ) {
            return screenY(blockZ);
        }
    };

    // --- Drawing the picture ------------------------------------------------

    /**
     * Everything in the current view, including the shape under the pointer, other
     * players' previews and the text being typed.
     */
    public void drawDrawings(GuiGraphics graphics, Font font) {
        if (place == null) {
            return;
        }

        // Skip drawings outside the view before the painter builds vertices; text is always kept.
        List<Drawing> shown = new ArrayList<>();
        // The view's far edges in block units. For example, minX 100, width 400 and zoom 2 give
        // right = 300.
        double right = minX + width / zoom;
        double bottom = minZ + height / zoom;
        for (Drawing drawing : DrawingStore.get().inPlace(place)) {
            boolean text = drawing.tool() == DrawingTool.TEXT;
            // A stroke's body can stick out past its point bounds, so the cull box is widened by
            // the painter's reach at this zoom.
            double reach = DrawingPainter.reach(drawing, zoom);
            boolean outside = !text && (
                    drawing.maxX() < minX - reach
                            || drawing.minX() > right + reach
                            || drawing.maxZ() < minZ - reach
                            || drawing.minZ() > bottom + reach);
            if (!outside) {
                shown.add(drawing);
            }
        }

        // Other players' shapes in progress.
        shown.addAll(PartyClient.get().previews(place));

        Drawing preview = preview();
        // Sent every frame, even as null, so other players' copies of the preview stop once the
        // gesture ends.
        PartyClient.get().preview(preview); // sent even when empty, so the group clears too
        if (preview != null) {
            shown.add(preview);
        }

        Drawing typed = typedText();
        if (typed != null) {
            shown.add(typed);
        }

        // Nothing to paint, so no shape batch is begun.
        if (shown.isEmpty()) {
            return;
        }

        GuiShapes shapes = GuiShapes.begin(graphics);
        // All shapes are painted first and texts after, so text sits above any shape.
        DrawingPainter.shapes(shown, projection, zoom, shapes::triangle);
        shapes.end();

        // Texts are skipped only when their screen box lies wholly outside the view.
        DrawingPainter.texts(graphics, font, shown, projection, zoom,
                (left, top, right2, bottom2) -> right2 >= 0 && left <= width && bottom2 >= 0 && top <= height);
    }

    /** The cursor's size preview, the chrome, then the live text box on top. */
    public void drawOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!active) {
            return;
        }

        // Outlined so it reads on any terrain; the eraser shows what it will actually hit.
        if (mouseX >= 0 && mouseY >= 0 && !this.toolbar.contains(mouseX, mouseY)
                && this.textBox == null && tool != DrawingTool.TEXT) {
            float radius = tool == DrawingTool.ERASER ? eraserRadius() : size / 2f;
            GuiShapes shapes = GuiShapes.begin(graphics);
            // A dark ring from radius to radius + 1.2, with a thin light ring inside it from +0.3
            // to +0.9.
            shapes.ring(mouseX, mouseY, radius, radius + 1.2f, CURSOR_DARK)
                    .ring(mouseX, mouseY, radius + 0.3f, radius + 0.9f, CURSOR_LIGHT);
            shapes.end();
        }

        this.toolbar.render(graphics, mouseX, mouseY, partialTick);

        if (this.textBox != null) {
            // The box is focused again every frame in case another click or widget took focus
            // while typing.
            if (!this.textBox.isFocused()) {
                this.host.focus().accept(this.textBox);
            }
            // Re-placed every frame because the map scrolls under the anchor.
            placeTextBox();
            this.textBox.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private Drawing preview() {
        // The eraser leaves no shape of its own to preview.
        if (this.edit == null || this.points.isEmpty() || tool == DrawingTool.ERASER) {
            return null;
        }
        double[] shape = shape();
        return shape == null ? null
                : new Drawing(Long.MAX_VALUE, this.dimension, this.layer, tool, color,
                        size / this.zoom, filled, shape, "");
    }

    /** The shape the gesture sketches: the whole polyline for pen, end-to-end otherwise. */
    private double[] shape() {
        if (tool == DrawingTool.PEN) {
            // A pen stroke may be a single point (two values) when the mouse never moved far
            // enough.
            double[] pen = new double[this.points.size()];
            for (int i = 0; i < pen.length; i++) {
                pen[i] = this.points.get(i);
            }
            return pen;
        }
        if (this.points.size() < 4) {
            return null; // only the anchor exists before the first move
        }

        double x0 = this.points.get(0);
        double z0 = this.points.get(1);
        double x1 = this.points.get(this.points.size() - 2);
        double z1 = this.points.get(this.points.size() - 1);
        // Shift constrains by what the drawn shape is: a line or arrow's direction snaps to
        // the nearest 45°, while any other shape's box is squared off.
        if (Screen.hasShiftDown()) {
            double dx = x1 - x0;
            double dz = z1 - z0;
            if (tool == DrawingTool.LINE || tool == DrawingTool.ARROW) {
                double step = Math.PI / 4;
                // Snaps to the nearest multiple of 45° and keeps the drag length. dx 10, dz 3 is
                // about 17°, which rounds to 0°, giving x1 = x0 + 10.44 and z1 = z0.
                double angle = Math.round(Math.atan2(dz, dx) / step) * step;
                double length = Math.hypot(dx, dz);
                x1 = x0 + Math.cos(angle) * length;
                z1 = z0 + Math.sin(angle) * length;
            } else {
                // The side follows the longer drag, signed toward where the pointer actually is.
                double side = Math.max(Math.abs(dx), Math.abs(dz));
                // dx 5, dz -8 gives side 8, so x1 = x0 + 8 and z1 = z0 - 8.
                x1 = x0 + Math.copySign(side, dx);
                z1 = z0 + Math.copySign(side, dz);
            }
        }

        return new double[]{x0, z0, x1, z1};
    }

    // --- Input --------------------------------------------------------------

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active) {
            return false;
        }

        if (this.toolbar.mouseClicked(mouseX, mouseY)) {
            return true;
        }

        // With a text box open, any click places the text. A left click is consumed; other buttons
        // fall through and return false below.
        if (this.textBox != null) {
            placeText(); // a left click only places the text being typed; it draws nothing itself
            if (button == 0) {
                return true;
            }
        }

        if (button != 0 || this.place == null) {
            return false;
        }

        // The inverse of screenX and screenY: screen pixels back to block coordinates.
        double x = this.minX + mouseX / this.zoom;
        double z = this.minZ + mouseY / this.zoom;

        if (tool == DrawingTool.TEXT) {
            startText(mouseX, mouseY, x, z);
            return true;
        }

        endGesture(); // never a second gesture against a stale anchor
        // The anchor is stored as the first x, z pair; shaped tools keep it as points 0 and 1.
        this.edit = DrawingStore.get().edit(this.place);
        this.points.clear();
        this.points.add(x);
        this.points.add(z);
        this.lastX = mouseX;
        this.lastY = mouseY;

        if (tool == DrawingTool.ERASER) {
            erase(x, z); // erasing acts on the press itself, not only on movement
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (this.edit == null || button != 0) {
            return false;
        }

        double x = this.minX + mouseX / this.zoom;
        double z = this.minZ + mouseY / this.zoom;

        if (tool == DrawingTool.ERASER) {
            double distance = Math.hypot(mouseX - this.lastX, mouseY - this.lastY);
            // Stamps at most half the brush radius apart, or a fast drag leaves un-erased gaps.
            int steps = Math.max(1, (int) Math.ceil(distance / (eraserRadius() * ERASER_SPACING)));
            double originX = this.minX + this.lastX / this.zoom;
            double originZ = this.minZ + this.lastY / this.zoom;
            // Starts at 1: the previous position was already stamped by the press or the last
            // drag.
            for (int i = 1; i <= steps; i++) {
                erase(originX + (x - originX) * i / steps,
                        originZ + (z - originZ) * i / steps);
            }
            this.lastX = mouseX;
            this.lastY = mouseY;
            return true;
        }

        if (tool == DrawingTool.PEN) {
            if (Math.hypot(mouseX - this.lastX, mouseY - this.lastY) >= PEN_SPACING
                    && this.points.size() / 2 < Protocol.MAX_POINTS) {
                this.points.add(x);
                this.points.add(z);
                this.lastX = mouseX;
                this.lastY = mouseY;
            }
        } else {
            // Shaped tools keep only the anchor and the latest corner.
            if (this.points.size() > 2) {
                // Drops the previous corner, leaving only the anchor before the new corner is
                // added.
                this.points.subList(2, this.points.size()).clear();
            }
            this.points.add(x);
            this.points.add(z);
        }
        return true;
    }

    public boolean mouseReleased(int button) {
        if (this.edit == null || button != 0) {
            return false;
        }
        endGesture();
        return true;
    }

    /** Commit whatever gesture is in hand — the action is already underway, so it may neither vanish nor linger. */
    private void endGesture() {
        if (this.edit == null) {
            return;
        }

        // The eraser's changes are already in the edit, so it adds no shape of its own.
        if (tool != DrawingTool.ERASER) {
            double[] shape = shape();
            // A zero-length shape is a misclick, not a shape; pen strokes are always kept.
            if (shape != null && (tool == DrawingTool.PEN
                    || shape[0] != shape[2] || shape[1] != shape[3])) {
                this.edit.add(new Drawing(DrawingStore.get().nextOrder(), this.dimension, this.layer,
                        tool, color, size / this.zoom, filled, shape, ""));
            }
        }

        // The edit is committed even when nothing was added. Clearing edit afterwards is what lets
        // undo, redo and clear run again.
        DrawingStore.get().commit(this.edit);
        this.edit = null;
        this.points.clear();
    }

    /** {@code true} while typing, so menu keys never leak into the map underneath. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The open box takes every key, even when the overlay is inactive, so typed letters never
        // reach the map.
        if (this.textBox != null) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                placeText();
            } else if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Escape discards the typed text; Enter keeps it.
                dropText();
            } else {
                this.textBox.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }

        if (!active) {
            return false;
        }

        if (this.toolbar.pickerOpen() && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.toolbar.closePicker();
            return true;
        }

        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_Z) {
            if (Screen.hasShiftDown()) {
                redo();
            } else {
                undo();
            }
            return true;
        }
        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }

        // [ and ] resize the brush.
        if (keyCode == GLFW.GLFW_KEY_LEFT_BRACKET || keyCode == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            // The step grows with the size: max(1, round(size / 4)). Size 4 moves by 1 and size 20
            // moves by 5, then setSize clamps the result.
            setSize(size + (keyCode == GLFW.GLFW_KEY_RIGHT_BRACKET ? 1 : -1) * Math.max(1, Math.round(size / 4)));
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            setActive(false);
            return true;
        }

        return false;
    }

    static void setSize(float value) {
        // Rounded to a whole size and held within MIN_SIZE to MAX_SIZE.
        DrawingMode.size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, Math.round(value)));
    }

    private float eraserRadius() {
        return Math.max(MIN_ERASER, size / 2f);
    }

    // --- Eraser -------------------------------------------------------------

    private void erase(double x, double z) {
        // The screen-pixel radius in block units at this zoom.
        double reach = eraserRadius() / this.zoom;
        // A copy: replacing mutates the store's list across this same loop.
        for (Drawing drawing : List.copyOf(DrawingStore.get().inPlace(this.place))) {
            if (!mayErase(drawing)) {
                continue;
            }
            double half = drawing.width() / 2.0;
            // A hit counts once the brush edge meets the edge of the line's width, not only its
            // centre line.
            double effective = reach + half; // the brush and the line each have a body

            if (drawing.tool() == DrawingTool.TEXT) {
                // Text is hit by its whole box and removed whole.
                if (textTouches(drawing, x, z, reach)) {
                    this.edit.remove(drawing);
                }
                continue;
            }

            // The broad phase keeps a big picture from paying the distance maths per shape.
            if (drawing.maxX() < x - effective || drawing.minX() > x + effective
                    || drawing.maxZ() < z - effective || drawing.minZ() > z + effective) {
                continue;
            }

            if (drawing.tool() == DrawingTool.PEN) {
                List<double[]> pieces = DrawingGeometry.cut(drawing.points(), x, z, effective);
                // Each remaining piece becomes its own drawing with the original's style,
                // replacing the original in one step.
                if (pieces != null) { // null when the stroke was not cut
                    List<Drawing> kept = new ArrayList<>(pieces.size());
                    for (double[] piece : pieces) {
                        kept.add(drawing.withPoints(piece));
                    }
                    this.edit.replace(drawing, kept);
                }
            } else if (DrawingGeometry.touches(drawing, x, z, reach, half)) {
                this.edit.remove(drawing);
            }
        }
    }

    /**
     * Whether the eraser reaches the text's box: its scaled width and line height,
     * centered on the drawing's anchor.
     */
    private boolean textTouches(Drawing drawing, double x, double z, double reach) {
        Font font = Minecraft.getInstance().font;
        float scale = drawing.textScale();
        double halfWidth = font.width(drawing.text()) * scale / 2f;
        double left = drawing.x(0) - halfWidth;
        double right = drawing.x(0) + halfWidth;
        double top = drawing.z(0) - font.lineHeight * scale / 2f;
        double bottom = top + font.lineHeight * scale;
        // The distance from the point to the box along each axis, 0 when inside on that axis. Left
        // 10, right 20 and x 25 give dx = 5.
        double dx = Math.max(Math.max(left - x, 0), x - right);
        double dz = Math.max(Math.max(top - z, 0), z - bottom);
        // A point inside the box is always a hit.
        return Math.hypot(dx, dz) <= reach;
    }

    // --- Text ---------------------------------------------------------------

    /** A box where the click was, opened on the spot rather than in a dialog. */
    private void startText(double mouseX, double mouseY, double x, double z) {
        Font font = Minecraft.getInstance().font;
        this.textBox = new EditBox(font, 0, 0, TEXT_BOX_WIDTH, 16,
                Component.translatable("compassminimap.drawing.tool.text"));
        // A cap rather than the box width: longer text scrolls in the box.
        this.textBox.setMaxLength(Drawing.MAX_TEXT);
        this.textX = x;
        this.textZ = z;
        placeTextBox();
        this.host.add().accept(this.textBox);
        this.host.focus().accept(this.textBox);
    }

    /**
     * The box sits just below where the text will be drawn, clamped to the view so it
     * always stays visible.
     */
    private void placeTextBox() {
        float scale = textFontScale();
        // Top of the box is 3 pixels below the text's lower half line, since the text is centered
        // on the anchor.
        int top = (int) Math.ceil(screenY(this.textZ) + Minecraft.getInstance().font.lineHeight * scale / 2f + 3);
        // Held at least 2 pixels from the left edge and TEXT_BOX_WIDTH + 2 from the right. The max
        // wins when the view is narrower than that.
        this.textBox.setX((int) Math.max(2f, Math.min(screenX(this.textX) - TEXT_BOX_WIDTH / 2f,
                this.width - TEXT_BOX_WIDTH - 2)));
        this.textBox.setY(Math.max(2, Math.min(top, this.height - 18)));
    }

    /** The font scale a text drawn with {@link #size} gets: 1 at size 1, a tenth more per size step. */
    private static float textFontScale() {
        // Size 4 gives 1.3 and the largest size, 32, gives 4.1.
        return 1f + (size - 1f) / 10f;
    }

    /** What is being typed as a shape: shown but unbroadcast. */
    private Drawing typedText() {
        if (this.textBox == null || this.textBox.getValue().isBlank() || this.place == null) {
            return null;
        }
        // Long.MAX_VALUE is never taken from nextOrder, and this drawing is not stored.
        return textDrawing(Long.MAX_VALUE, this.textBox.getValue().strip());
    }

    private Drawing textDrawing(long order, String text) {
        return new Drawing(order, this.dimension, this.layer, DrawingTool.TEXT, color,
                4f * textFontScale() / this.zoom, filled, new double[]{this.textX, this.textZ}, text);
    }

    /** Turn the typed line into a drawing; an empty box just retires. */
    private void placeText() {
        if (this.textBox == null) {
            return;
        }

        String text = this.textBox.getValue().strip();
        // Text gets its own edit, committed apart from any gesture edit. Blank text, or text with
        // no place, is dropped without a drawing.
        if (!text.isEmpty() && this.place != null) {
            DrawingStore.Edit edit = DrawingStore.get().edit(this.place);
            edit.add(textDrawing(DrawingStore.get().nextOrder(), text));
            DrawingStore.get().commit(edit);
        }
        dropText();
    }

    private void dropText() {
        if (this.textBox != null) {
            this.host.remove().accept(this.textBox);
            // Focus is cleared along with the box so keys stop going to a removed widget.
            this.host.focus().accept(null);
            this.textBox = null;
        }
    }
}
