/*
 * Builds a scrollable list of the local store's waypoints plus every party member's waypoints.
 * Entries in the player's current dimension come first, and within each group the nearest come
 * first. Each Row shows an icon, a name, and a position line with the dimension and, when an owner
 * is known, that member's name. Each Row also has share, edit and delete buttons, and party
 * permissions decide whether edit and delete are enabled. Share and edit open child screens whose
 * parent is this screen. Delete removes the waypoint and swaps in a fresh list screen that keeps
 * the same scroll offset.
 */
package net.sollazo.compassminimap.client.screen.waypoint;

import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatList;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.screen.widget.IconButton;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.net.Protocol;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Lists saved waypoints with share / edit / delete actions. */
public final class WaypointListScreen extends CompatScreen {

    /**
     * Passed to the list as each row's height, and Row.render centres its 20-pixel buttons within
     * the height it is given.
     */
    private static final int ROW_HEIGHT = 26;
    private static final int ROW_WIDTH = 300;
    /**
     * The window spans 332 pixels around the screen centre, and the list's scrollbar is placed 12
     * pixels inside its right edge.
     */
    private static final int WINDOW_HALF_WIDTH = 166;
    private static final int BUTTON_GAP = 2;

    private final Screen parent;
    private WaypointList list;
    /**
     * Scroll offset to restore when init builds the list. It comes from the old list on re-init,
     * or is set by the delete action on the replacement screen before it is shown.
     */
    private double scroll;
    private int windowTop;
    private int windowBottom;

    public WaypointListScreen(Screen parent) {
        super(Component.translatable("compassminimap.waypoints.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Window bounds are recomputed on every init, so a resize moves the list and the Done
        // button with the new height.
        windowTop = 28;
        windowBottom = height - 10;
        // On a re-init the old list still exists, so its offset is saved before it is replaced. On
        // the first init, scroll keeps whatever was assigned earlier.
        if (list != null) scroll = list.scrolled();
        // The list runs from 8 below the window top to 36 above the window bottom, which leaves
        // room for the Done button at windowBottom - 28.
        list = new WaypointList(minecraft, width, height, windowTop + 8, windowBottom - 36);
        String dimension = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
        // Without a player, distances are measured from the world origin.
        Vec3 from = minecraft.player == null ? Vec3.ZERO : minecraft.player.position();
        // Nearest first, with the current dimension's waypoints ahead of other dimensions'.
        List<Waypoint> waypoints = new java.util.ArrayList<>(
                net.sollazo.compassminimap.client.waypoint.WaypointStore.get().all());
        // Party waypoints are listed too.
        net.sollazo.compassminimap.client.waypoint.WaypointStore.get().partyWaypoints().values()
                .forEach(waypoints::addAll);
        // Boolean keys sort false before true, so !equals puts current-dimension entries first.
        // Distance is squared and taken to the block centre: from (0, 64, 0), a waypoint at (10,
        // 64, 0) scores 10.5² = 110.25. Squaring keeps the order without a square root.
        waypoints.sort(java.util.Comparator
                .comparing((Waypoint w) -> !w.dimension().equals(dimension))
                .thenComparingDouble(w -> from.distanceToSqr(w.x() + 0.5, w.y(), w.z() + 0.5)));
        for (Waypoint waypoint : waypoints) {
            // The here flag lets render use the distance-aware label only for waypoints in the
            // player's dimension.
            list.add(new Row(waypoint, waypoint.dimension().equals(dimension), from));
        }
        addRenderableWidget(list);
        // The saved offset is applied only after every row is added, so it is measured against the
        // full content.
        list.setScrollAmount(scroll);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, windowBottom - 28, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBackdrop(graphics, mouseX, mouseY, partialTick);
        int left = width / 2 - WINDOW_HALF_WIDTH, right = width / 2 + WINDOW_HALF_WIDTH;
        net.sollazo.compassminimap.client.helpers.UiPanel.titledWindow(graphics, font, title, left, windowTop, right,
                windowBottom, net.sollazo.compassminimap.client.helpers.UiPanel.BODY);
        net.sollazo.compassminimap.client.helpers.UiPanel.inset(graphics, left + 6, windowTop + 6, right - 6,
                windowBottom - 34);
        // Widgets are drawn after the window and inset, so they appear on top of the panels.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The empty message is centred vertically between the window top and the inset's bottom
        // edge.
        if (list.children().isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("compassminimap.waypoints.empty"),
                    width / 2, (windowTop + windowBottom - 34) / 2 - 4, 0xFFA0A0A0);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Exposes addEntry to the screen and keeps the rows at a fixed width, with the scrollbar
     * placed inside the window.
     */
    private static final class WaypointList extends CompatList<Row> {
        WaypointList(net.minecraft.client.Minecraft mc, int width, int height, int top, int bottom) {
            super(mc, width, height, top, bottom, ROW_HEIGHT);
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
            // Scrollbar x is centre + 166 - 12, which is just inside the window's right border.
            return width / 2 + WINDOW_HALF_WIDTH - 12;
        }
    }

    private final class Row extends net.minecraft.client.gui.components.ContainerObjectSelectionList.Entry<Row> {
        private final Waypoint waypoint;
        private final boolean here;
        private final Vec3 from;
        private final IconButton share, edit, delete;
        /**
         * Looked up once per row. It feeds both permission checks and, when non-null, the owner
         * suffix on the position line.
         */
        private final java.util.UUID owner;

        Row(Waypoint waypoint, boolean here, Vec3 from) {
            this.waypoint = waypoint;
            this.here = here;
            this.from = from;
            this.owner = net.sollazo.compassminimap.client.waypoint.WaypointStore.get().ownerOf(waypoint.id());
            share = new IconButton(Component.translatable("compassminimap.share.button"),
                    net.sollazo.compassminimap.client.helpers.Icons::share,
                    b -> Minecraft.getInstance().setScreen(new WaypointShareScreen(WaypointListScreen.this, waypoint)));
            edit = new IconButton(Component.translatable("compassminimap.waypoints.edit"),
                    net.sollazo.compassminimap.client.helpers.Icons::edit,
                    b -> Minecraft.getInstance().setScreen(new WaypointEditScreen(WaypointListScreen.this, waypoint, true)));
            delete = new IconButton(Component.translatable("compassminimap.waypoint.delete"),
                    net.sollazo.compassminimap.client.helpers.Icons::delete, b -> {
                net.sollazo.compassminimap.client.waypoint.WaypointStore.get().remove(waypoint.id());
                WaypointListScreen next = new WaypointListScreen(parent);
                // Set before setScreen so that the new screen's first init restores this offset.
                next.scroll = list.scrolled();
                Minecraft.getInstance().setScreen(next);
            });
            // Editing needs permission level 1 on the owner's entries, deleting level 2.
            edit.active = net.sollazo.compassminimap.client.party.PartyClient.get().may(owner, Protocol.PERM_EDIT_WAYPOINTS);
            delete.active = net.sollazo.compassminimap.client.party.PartyClient.get().may(owner, Protocol.PERM_DELETE_WAYPOINTS);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            var vb = net.sollazo.compassminimap.client.helpers.GuiShapes.begin(graphics);
            net.sollazo.compassminimap.client.waypoint.WaypointIcon.draw(vb, left + 10, top + height / 2f - 1, waypoint, 1.3f);
            vb.end();
            net.sollazo.compassminimap.client.waypoint.WaypointIcon.drawItems(graphics);
            Component name = here ? waypoint.label(from) : Component.literal(waypoint.name());
            graphics.drawString(Minecraft.getInstance().font, name, left + 22, top + 3, 0xFFE0E0E0, false);
            String dimension = net.sollazo.compassminimap.client.waypoint.WaypointShare.dimensionName(waypoint.dimension());
            Component position = Component.translatable("compassminimap.waypoints.position",
                    waypoint.x(), waypoint.y(), waypoint.z(), dimension);
            if (owner != null) {
                // Wraps the position component in a second translation that appends the owner's
                // member name.
                position = Component.translatable("compassminimap.waypoints.position_owner", position,
                        net.sollazo.compassminimap.client.party.PartyClient.get().memberName(owner));
            }
            graphics.drawString(Minecraft.getInstance().font, position, left + 22, top + 13, 0xFFA0A0A0, false);
            // Centres a 20-pixel button in the row, raised 1 pixel; a row height of 26 gives top +
            // 2.
            int buttonTop = top + (height - 20) / 2 - 1;
            // Buttons are placed right to left, each step moving 22 pixels: delete at width - 20,
            // edit at width - 42, share at width - 64.
            int bx = left + width - 20;
            // Rightmost on the right edge: delete, then edit, then share.
            delete.at(bx, buttonTop).render(graphics, mouseX, mouseY, partialTick);
            bx -= 20 + BUTTON_GAP;
            edit.at(bx, buttonTop).render(graphics, mouseX, mouseY, partialTick);
            bx -= 20 + BUTTON_GAP;
            share.at(bx, buttonTop).render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
            // Returning the buttons lets the list pass clicks and focus to them, in left-to-right
            // order.
            return java.util.List.of(share, edit, delete);
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            return java.util.List.of(share, edit, delete);
        }
    }
}
