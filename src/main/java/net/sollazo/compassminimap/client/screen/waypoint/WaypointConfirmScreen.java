/*
 * Shows the shared waypoint's name, coordinates and dimension in a wrapped message inside a framed
 * window, with Yes and No buttons under it. init builds the label, sizes the window from the
 * label's line count and stores its top and bottom edges. render draws the frame from those
 * fields, so it depends on init having run. Yes creates a new draft at the shared coordinates
 * through the store, names it after the shared name, keeps the shared color when one was sent,
 * stores it and closes. No only closes.
 */
package net.sollazo.compassminimap.client.screen.waypoint;

import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointShare;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A small modal that asks whether to add one shared waypoint. Both Yes and No dismiss the prompt;
 * only Yes puts a copy of the waypoint into the local store.
 */
public final class WaypointConfirmScreen extends CompatScreen {
    /** Confirmation dialog half-width and button width in GUI pixels. */
    private static final int HALF_WIDTH = 120;
    private static final int BUTTON_WIDTH = 80;

    private final WaypointShare.Shared shared;
    private MultiLineLabel message = MultiLineLabel.EMPTY;
    private int windowTop;
    private int windowBottom;

    public WaypointConfirmScreen(WaypointShare.Shared shared) {
        super(Component.translatable("compassminimap.share.prompt_title"));
        this.shared = shared;
    }

    @Override
    protected void init() {
        // The wrap width leaves 12 pixels on each side of the window: 120 * 2 - 24 = 216 pixels.
        message = MultiLineLabel.create(font, Component.translatable("compassminimap.share.prompt",
                        shared.name(), shared.x(), shared.y(), shared.z(), WaypointShare.dimensionName(shared.dimension())),
                HALF_WIDTH * 2 - 24);

        // The extra 50 pixels hold the title area, the gaps and the 20-pixel button row. For
        // example, three lines at a 9-pixel line height give 27 + 50 = 77.
        int contentHeight = message.getLineCount() * font.lineHeight + 50;
        // Centers the window vertically. Both edges are kept in fields because render draws the
        // frame from them.
        windowTop = height / 2 - contentHeight / 2;
        windowBottom = windowTop + contentHeight;
        // The buttons sit 30 pixels above the window bottom, so 10 pixels stay free below the
        // 20-pixel row.
        int buttonTop = windowBottom - 30;

        // Yes ends 4 pixels left of center and No starts 4 pixels right of it, which leaves an
        // 8-pixel gap.
        addRenderableWidget(Button.builder(CommonComponents.GUI_YES, button -> {
                    Waypoint copy = WaypointStore.get().draft(shared.x(), shared.y(), shared.z(), shared.dimension())
                            .withName(shared.name());
                    // A color of -1 means the sender kept the default color.
                    WaypointStore.get().put(shared.color() == WaypointShare.NO_COLOR ? copy : copy.withColor(shared.color()));
                    onClose();
                })
                .bounds(width / 2 - BUTTON_WIDTH - 4, buttonTop, BUTTON_WIDTH, 20).build());
        // No adds nothing to the store and only dismisses the prompt.
        addRenderableWidget(Button.builder(CommonComponents.GUI_NO, button -> onClose())
                .bounds(width / 2 + 4, buttonTop, BUTTON_WIDTH, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBackdrop(graphics, mouseX, mouseY, partialTick);

        UiPanel.titledWindow(graphics, font, title, width / 2 - HALF_WIDTH, windowTop,
                width / 2 + HALF_WIDTH, windowBottom, UiPanel.BODY);
        // The message starts 12 pixels below the window top, under the title bar.
        message.renderCentered(graphics, width / 2, windowTop + 12);

        super.render(graphics, mouseX, mouseY, partialTick); // buttons
    }

    /** Never pause. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
