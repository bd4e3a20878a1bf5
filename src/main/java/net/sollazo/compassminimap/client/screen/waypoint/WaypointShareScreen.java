/*
 * Lets the user pick a recipient from a pinned everyone row plus every listed online player except
 * the local one. The choice goes to a Sender callback, and the screen then returns to its parent.
 * A search box filters the rows by a case-insensitive substring of their label. Each change
 * rebuilds the visible entries from the full targets list and jumps to the top. The waypoint
 * constructor supplies a Sender that passes the waypoint and the chosen name to
 * WaypointShare.send. It picks the everyone status text by whether party support is enabled. The
 * general constructor lets other callers reuse the picker with their own title, status and action.
 */
package net.sollazo.compassminimap.client.screen.waypoint;

import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatList;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.screen.widget.IconButton;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A searchable player list with a pinned "Everyone" entry at the top, the rest
 * read from the tab list.
 */
public final class WaypointShareScreen extends CompatScreen {

    private static final int ROW_HEIGHT = 26;
    private static final int ROW_WIDTH = 220;
    private static final int WINDOW_HALF_WIDTH = 126;
    private static final int FACE_SIZE = 16;
    private static final int SEARCH_HEIGHT = 18;

    /** What to do with a picked target. The name is null for "Everyone". */
    @FunctionalInterface
    public interface Sender {
        /**
         * Both arguments are null for the everyone row; otherwise they are the player's profile
         * name and UUID.
         */
        void send(String name, java.util.UUID playerId);
    }

    private final Screen parent;
    private final Sender sender;
    private final Component everyoneStatus;
    /**
     * Kept across init so the search box is refilled and the same filter applied after a resize.
     */
    private String filter = "";
    /**
     * The full, unfiltered target set with the everyone entry first; applyFilter picks the visible
     * subset from it.
     */
    private final List<Target> targets = new java.util.ArrayList<>();
    private TargetList list;
    private int windowTop;
    private int windowBottom;

    /** Shares the given waypoint with the picked target. */
    public WaypointShareScreen(Screen parent, Waypoint waypoint) {
        // This Sender ignores playerId and sends by name only.
        this(parent,
                Component.translatable("compassminimap.share.title"),
                Component.translatable(net.sollazo.compassminimap.client.party.PartyClient.get().enabled()
                        ? "compassminimap.share.everyone_server" : "compassminimap.share.everyone_status"),
                (name, playerId) -> net.sollazo.compassminimap.client.waypoint.WaypointShare.send(waypoint, name));
    }

    public WaypointShareScreen(Screen parent, Component title, Component everyoneStatus, Sender sender) {
        super(title);
        this.parent = parent;
        this.sender = sender;
        this.everyoneStatus = everyoneStatus;
    }

    @Override
    protected void init() {
        windowTop = 28;
        windowBottom = height - 10;

        EditBox search = new EditBox(font, width / 2 - ROW_WIDTH / 2, windowTop + 8,
                ROW_WIDTH, SEARCH_HEIGHT, Component.translatable("compassminimap.share.search"));
        search.setHint(Component.translatable("compassminimap.share.search").withStyle(ChatFormatting.DARK_GRAY));
        // Restored before the responder is attached, so setting the text does not call applyFilter
        // while list is still null on the first init.
        search.setValue(filter);
        search.setResponder(value -> {
            filter = value;
            applyFilter();
        });
        addRenderableWidget(search);
        setInitialFocus(search);

        // Read before list is replaced; it is restored after applyFilter, which resets the offset
        // to zero.
        double scrolled = list == null ? 0 : list.scrolled();
        // The list starts below the search box: windowTop + 8 + 18 + 8, which is windowTop + 34.
        list = new TargetList(minecraft, width, height,
                windowTop + SEARCH_HEIGHT + 16, windowBottom - 36);
        targets.clear();
        // Listed first, so it leads whenever it matches the filter; it is filtered by its
        // translated label like any other row.
        targets.add(new Target(null, null));     // pinned "everyone"
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null) {
            java.util.UUID me = connection.getLocalGameProfile().getId();
            // Copied into a mutable list so it can be sorted.
            List<PlayerInfo> online = new java.util.ArrayList<>(connection.getListedOnlinePlayers());
            // Spectators last, then by team and name; the local player is left out.
            online.sort(java.util.Comparator.<PlayerInfo>comparingInt(p ->
                            p.getGameMode() == net.minecraft.world.level.GameType.SPECTATOR ? 1 : 0)
                    .thenComparing(p -> p.getTeam() != null ? p.getTeam().getName() : "")
                    .thenComparing(p -> p.getProfile().getName(), String.CASE_INSENSITIVE_ORDER));
            for (PlayerInfo player : online) {
                // The local player is matched by UUID and skipped, so a player cannot pick
                // themselves.
                if (player.getProfile().getId().equals(me)) continue;
                targets.add(new Target(player.getProfile().getName(), player));
            }
        }
        applyFilter();
        list.setScrollAmount(scrolled);
        addRenderableWidget(list);

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 - 100, windowBottom - 28, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBackdrop(graphics, mouseX, mouseY, partialTick);
        int left = width / 2 - WINDOW_HALF_WIDTH, right = width / 2 + WINDOW_HALF_WIDTH;
        net.sollazo.compassminimap.client.helpers.UiPanel.titledWindow(graphics, font, title, left, windowTop, right,
                windowBottom, net.sollazo.compassminimap.client.helpers.UiPanel.BODY);
        // Must equal the list top used in init; the inset is drawn from 2 pixels above it.
        int listTop = windowTop + SEARCH_HEIGHT + 16;
        net.sollazo.compassminimap.client.helpers.UiPanel.inset(graphics, left + 6, listTop - 2, right - 6,
                windowBottom - 34);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Shown when the filter matches nothing, including the everyone row.
        if (list.children().isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("compassminimap.share.no_match"),
                    width / 2, listTop + 8, 0xFFA0A0A0);
        }
    }

    private void applyFilter() {
        // Whitespace-only input counts as empty and shows every target. Locale.ROOT keeps the
        // lower-casing independent of the user's locale. For example, " St " becomes "st", which
        // matches "Steve".
        String needle = filter.strip().toLowerCase(java.util.Locale.ROOT);
        List<Target> shown = new java.util.ArrayList<>();
        for (Target target : targets) {
            if (needle.isEmpty() || target.searchText().contains(needle)) shown.add(target);
        }
        list.show(shown);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static final class TargetList extends CompatList<Target> {
        TargetList(net.minecraft.client.Minecraft mc, int width, int height, int top, int bottom) {
            super(mc, width, height, top, bottom, ROW_HEIGHT);
        }

        void show(List<Target> shown) {
            // Jumps back to the top because the old offset can exceed the height of a shorter
            // filtered list.
            replaceEntries(shown);
            setScrollAmount(0);
        }

        @Override
        public int getRowWidth() {
            return ROW_WIDTH;
        }

        @Override
        protected int scrollbarLeft() {
            return width / 2 + WINDOW_HALF_WIDTH - 12;
        }
    }

    private final class Target extends net.minecraft.client.gui.components.ContainerObjectSelectionList.Entry<Target> {
        /** Null name is the everyone entry. */
        private final String name;
        /**
         * Null for the everyone row; otherwise it supplies the face and the UUID passed to the
         * sender.
         */
        private final PlayerInfo player;
        private final Component label;
        private final IconButton send;

        Target(String name, PlayerInfo player) {
            this.name = name;
            this.player = player;
            this.label = name == null ? Component.translatable("compassminimap.share.everyone")
                    : Component.literal(name);
            send = new IconButton(Component.translatable("compassminimap.share.send"),
                    net.sollazo.compassminimap.client.helpers.Icons::send, b -> {
                // After sending, the screen goes straight to the parent, so this picker is left in
                // one click.
                sender.send(name, player == null ? null : player.getProfile().getId());
                Minecraft.getInstance().setScreen(parent);
            });
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Centres the 16-pixel face in the row, raised 1 pixel, the same as the send button
            // below.
            int faceTop = top + (height - FACE_SIZE) / 2 - 1;
            if (player != null) {
                net.sollazo.compassminimap.client.compat.Compat.drawFace(graphics, player,
                        left + 2, faceTop, FACE_SIZE);
            } else {
                var vb = net.sollazo.compassminimap.client.helpers.GuiShapes.begin(graphics);
                net.sollazo.compassminimap.client.helpers.Icons.globe(vb, left + 2 + FACE_SIZE / 2f,
                        faceTop + FACE_SIZE / 2f, 0xFFE0E0E0);
                vb.end();
            }
            // Player rows always read as online in green, while the everyone row shows the status
            // text from the constructor in grey.
            Component status = name == null ? everyoneStatus
                    : Component.translatable("compassminimap.share.online");
            graphics.drawString(Minecraft.getInstance().font, label, left + FACE_SIZE + 8, top + 3, 0xFFE0E0E0, false);
            graphics.drawString(Minecraft.getInstance().font, status, left + FACE_SIZE + 8, top + 13,
                    name == null ? 0xFFA0A0A0 : 0xFF55FF55, false);
            send.at(left + width - 20, top + (height - 20) / 2 - 1).render(graphics, mouseX, mouseY, partialTick);
        }

        String searchText() {
            // Uses the displayed label, so the everyone row is searched by its translated text.
            return label.getString().toLowerCase(java.util.Locale.ROOT);
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
            return java.util.List.of(send);
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            return java.util.List.of(send);
        }
    }
}
