package net.sollazo.compassminimap.client.screen.waypoint;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;
import java.util.UUID;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.platform.Platform;
import net.sollazo.compassminimap.client.screen.WorldMapScreen;
import net.sollazo.compassminimap.client.screen.widget.ColorPicker;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.sollazo.compassminimap.net.Protocol;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Form for adding or editing a waypoint: name, color, icon, and delete/cancel/done.
 * Saving writes to the {@link WaypointStore}; deleting removes.
 *
 * <p>With a parent screen the form is drawn over that screen (unpaused); without one it opens over
 * a dimmed game.
 */
public final class WaypointEditScreen extends CompatScreen {
    /** Border color around the color swatch. */
    private static final int SWATCH_BORDER = 0xFF101010;
    /** Height of the hue/brightness picker in GUI pixels. */
    private static final int PICKER_HEIGHT = 64;
    /** Left edge of the live color swatch, measured as pixels from the screen center. */
    private static final int SWATCH_OFFSET = 80;
    /** Width and height of the opaque preview square in GUI pixels. */
    private static final int SWATCH_SIZE = 20;
    /** Extra space added to the panel half-width beyond the hex label in GUI pixels. */
    private static final int PANEL_MARGIN = 8;
    /** Z offset that lifts the form above the parent screen drawn behind it. */
    private static final float OVERLAY_DEPTH = 400f;
    /** Footer button width in GUI pixels. */
    private static final int BUTTON_WIDTH = 64;
    private static final int BUTTON_GAP = 4;
    private final Screen parent; // null when opened over the in-game HUD
    private final boolean existing;        // true = editing, false = adding
    private final Waypoint original;       // the waypoint as it was when the form opened (for diff)
    private Waypoint pending;              // live edits made by the form widgets below

    private String nameText;      // typed name (defaults to the waypoint's current name)
    /** Hue + brightness picker, kept across re-inits of this screen. */
    private net.sollazo.compassminimap.client.screen.widget.ColorPicker picker;
    private int iconButtonX, iconButtonY;

    /** Label for the icon picker button: the chosen item's name, or "default". */
    private Component iconLabel() {
        Component name = pending.iconItem()
                .map(item -> item.getName())
                .orElse(Component.translatable("compassminimap.icons.default"));
        return Component.translatable("compassminimap.waypoint.icon", name);
    }

    /** Registers the "new waypoint at current position" keybind (client-side). */
    public static void register() {
        KeyMapping key = new KeyMapping("key.compassminimap.new_waypoint", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_U, "key.categories.compassminimap");
        Platform.registerKey(key);
        // While any screen is open, clicks are consumed and dropped rather than queued. After the
        // first press opens the form, later presses in the same tick are dropped too.
        Events.TICK.add(mc -> {
            while (key.consumeClick()) {
                LocalPlayer player = mc.player;
                if (mc.screen != null || player == null) {
                    continue; // don't fight other screens; needs a loaded world
                }
                Waypoint draft = WaypointStore.get().draft(player.getBlockX(), player.getBlockY(),
                        player.getBlockZ(), player.level().dimension().location().toString());
                mc.setScreen(new WaypointEditScreen(null, draft, false));
            }
        });
    }

    /**
     * Original and pending start equal. Original stays fixed so that edited() can tell which
     * fields this form changed.
     */
    public WaypointEditScreen(Screen parent, Waypoint waypoint, boolean existing) {
        super(Component.translatable(existing ? "compassminimap.waypoint.edit" : "compassminimap.waypoint.new"));
        this.parent = parent;
        this.existing = existing;
        this.original = waypoint;
        this.pending = waypoint;
    }

    @Override
    protected void init() {
        // The parent is drawn behind this form, so lay it out at the same size.
        if (parent != null) {
            // This runs on every init, including after a resize and after returning from the icon
            // picker.
            parent.init(minecraft, width, height);
        }

        int left = width / 2 - 100;
        int top = height / 2 - 52;

        EditBox nameField = new EditBox(font, left, top, 176, 20,
                Component.translatable("compassminimap.waypoint.name"));
        nameField.setMaxLength(Waypoint.MAX_NAME_LENGTH);
        // This prefers nameText over pending.name() so a blank box stays blank after a re-init,
        // since pending then holds the original name.
        nameField.setValue(nameText != null ? nameText : pending.name());
        // A blank box falls back to the original name.
        nameField.setResponder(value -> {
            nameText = value;
            pending = pending.withName(value.isBlank() ? original.name() : value);
        });
        addRenderableWidget(nameField);
        setInitialFocus(nameField);

        int y = top + 28;
        if (!pending.death()) {
            // Color picker and icon button are hidden for death waypoints.
            // Carry the picker's HSV state over when the screen is re-initialized.
            ColorPicker oldPicker = picker;
            // A new picker is built on every init from pending's color. The old picker's HSV state
            // is then copied over instead of being re-derived from that color.
            picker = addRenderableWidget(new ColorPicker(left, y, 200, PICKER_HEIGHT,
                    pending.color(), color -> pending = pending.withColor(color)));
            if (oldPicker != null) {
                picker.setHsv(oldPicker.hsv());
            }
            y += PICKER_HEIGHT + 8;

            // Icon picker: opens a searchable grid of items; clicking one sets the icon.
            iconButtonX = left;
            iconButtonY = y;
            // Returning from WaypointIconScreen sets this screen again and re-runs init, so the
            // label is rebuilt from the updated pending icon.
            addRenderableWidget(Button.builder(iconLabel(),
                            button -> minecraft.setScreen(new WaypointIconScreen(this, pending.icon(),
                                    icon -> pending = pending.withIcon(icon))))
                    .bounds(left, y, 200, 20).build());
            y += 24;
        }

        // Footer buttons — an edit gets Delete | Cancel | Done, an add gets Cancel | Done.
        int count = existing ? 3 : 2;
        // This centers the footer row. With 3 buttons it is 3 * 64 + 2 * 4 = 200 px wide, starting
        // at width / 2 - 100. With 2 buttons it is 132 px wide, starting at width / 2 - 66.
        int x = width / 2 - (count * BUTTON_WIDTH + (count - 1) * BUTTON_GAP) / 2;

        // Gate the buttons on the party permission for the waypoint's owner (1 to edit, 2 to delete).
        UUID owner = WaypointStore.get().ownerOf(pending.id());

        if (existing) {
            Button del = addRenderableWidget(Button.builder(
                            Component.translatable("compassminimap.waypoint.delete"), b -> {
                                WaypointStore.get().remove(pending.id());
                                onClose();
                            })
                    .bounds(x, y, BUTTON_WIDTH, 20).build());
            // Delete needs permission level 2, while Done needs level 1.
            del.active = PartyClient.get().may(owner, Protocol.PERM_DELETE_WAYPOINTS);
            x += BUTTON_WIDTH + BUTTON_GAP;
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(x, y, BUTTON_WIDTH, 20).build());
        x += BUTTON_WIDTH + BUTTON_GAP;
        // An add stores the draft as is; an edit applies only the changed fields onto the latest stored copy.
        Button save = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> {
                    if (!existing) {
                        WaypointStore.get().put(pending);
                    } else {
                        // The id is looked up again at save time. If the waypoint no longer
                        // exists, nothing is stored but the form still closes.
                        Waypoint cur = WaypointStore.get().find(pending.id());
                        if (cur != null) {
                            WaypointStore.get().put(edited(cur));
                        }
                    }
                    onClose();
                })
                .bounds(x, y, BUTTON_WIDTH, 20).build());
        save.active = PartyClient.get().may(owner, Protocol.PERM_EDIT_WAYPOINTS);
    }

    /** Fold this form's edits onto the freshest stored {@code current}, leaving untouched fields as-is. */
    private Waypoint edited(Waypoint current) {
        // Each field is compared against the value at open time, not against current. Changes made
        // elsewhere since then survive unless this form changed the same field. Position is never
        // changed here.
        Waypoint w = current;
        if (!pending.name().equals(original.name())) {
            w = w.withName(pending.name());
        }
        if (pending.color() != original.color()) {
            w = w.withColor(pending.color());
        }
        if (!pending.icon().equals(original.icon())) {
            w = w.withIcon(pending.icon());
        }
        return w;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Preview the pending waypoint on the map behind the form.
        if (parent instanceof WorldMapScreen map) {
            // The preview is re-sent every frame so the map pin follows live edits.
            map.showDraft(pending);
        }
        if (parent != null) {
            // Draw the parent behind the form with the mouse out of bounds so it shows no hover
            // highlight/tooltip, then lift the form above it.
            parent.render(graphics, -1, -1, partialTick);
            // The parent is flushed and the pose pushed and raised so the form draws above it. The
            // push must be matched by the pop at the end of render, and both happen only when
            // there is a parent.
            CompatGui.flush(graphics);
            CompatGui.push(graphics);
            CompatGui.raise(graphics, OVERLAY_DEPTH);
        } else {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);
        }

        int panelTop = height / 2 - 80;
        // Death waypoints have no picker or icon button, so the panel ends at +10 instead of +106.
        int panelBottom = height / 2 + (pending.death() ? 10 : 106);

        // 104 = SWATCH_OFFSET 80 + SWATCH_SIZE 20 + 4 px gap, which is where the hex label starts.
        // The panel then fits that label plus the margin.
        int panelHalfWidth = 104 + font.width("#FFFFFF") + PANEL_MARGIN;

        UiPanel.titledWindow(graphics, font, title,
                width / 2 - panelHalfWidth, panelTop, width / 2 + panelHalfWidth, panelBottom,
                UiPanel.BODY_SEE_THROUGH);

        // Read-only position line.
        graphics.drawCenteredString(font, Component.translatable("compassminimap.waypoint.position",
                pending.x(), pending.y(), pending.z()), width / 2, height / 2 - 69, UiPanel.TEXT_DIM);

        // Widgets.
        super.render(graphics, mouseX, mouseY, partialTick);

        int swatchX = width / 2 + SWATCH_OFFSET;
        int swatchY = height / 2 - 52;          // top-aligned with the name row
        GuiShapes.begin(graphics)
                .rect(swatchX - 1, swatchY - 1, swatchX + SWATCH_SIZE + 1, swatchY + SWATCH_SIZE + 1,
                        SWATCH_BORDER)
                .rect(swatchX, swatchY, swatchX + SWATCH_SIZE, swatchY + SWATCH_SIZE, pending.color())
                .end();
        if (!pending.death()) {   // hex + icon preview only show for editable colors/icons
            // Show the color as RGB hex beside the swatch.
            String hex = String.format(Locale.ROOT, "#%06X", pending.color() & 0x00FFFFFF);
            graphics.drawString(font, hex, swatchX + SWATCH_SIZE + 4, swatchY + 6, UiPanel.TEXT_DIM, false);
            // Draw the chosen icon on the icon button.
            pending.iconItem().ifPresent(item ->
                    graphics.renderItem(new ItemStack(item), iconButtonX + 2, iconButtonY + 2));
        }
        if (parent != null) {
            CompatGui.pop(graphics);
        }
    }

    /** Forward teardown to the parent screen. */
    @Override
    public void removed() {
        // The parent was initialized to be drawn behind this form, so its teardown runs here.
        if (parent != null) {
            parent.removed();
        }
    }

    /** Drop the map preview pin and return to the parent. */
    @Override
    public void onClose() {
        if (parent instanceof WorldMapScreen map) {
            map.showDraft(null);
        }
        // A null parent returns to the game with no screen.
        minecraft.setScreen(parent);
    }

    /** Never pause the game behind the form. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
