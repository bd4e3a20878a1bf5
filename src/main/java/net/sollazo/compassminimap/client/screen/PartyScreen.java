/*
 * Builds a party management screen from the client's cached party view and sends each user choice
 * back through PartyClient.action as a typed action with its payload. init snapshots the view and
 * the enabled flag into shown and shownEnabled, then rebuilds the row list and bottom buttons from
 * that snapshot. tick compares the live state with the snapshot and calls rebuildWidgets, which
 * runs init again; the old list is still held at that point, so its scroll position carries over.
 * Row buttons do not change any state locally: their effect appears only once a changed view
 * arrives and tick rebuilds the screen.
 */
package net.sollazo.compassminimap.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatList;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.drawing.DrawingIcons;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.Icons;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.party.PartyIcons;
import net.sollazo.compassminimap.client.screen.widget.IconButton;
import net.sollazo.compassminimap.net.Protocol;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The party management screen.
 *
 * <ul>
 *   <li>without a party, the list shows the received invitations, and the
 *       bottom buttons create an ownerless or an owned party;</li>
 *   <li>with a party, the list shows the members (with kick and permission
 *       buttons for the owner) and, for the leader, the players that can be
 *       invited.</li>
 * </ul>
 */
public final class PartyScreen extends CompatScreen {

    /**
     * Height given to the list for every entry; rows put two text lines at top+3 and top+13 and
     * center the 16 px face and 20 px buttons inside it.
     */
    private static final int ROW_HEIGHT = 26;
    /**
     * Width of each row, and the total width shared by the bottom buttons.
     */
    private static final int ROW_WIDTH = 380;
    /**
     * Half the window width drawn in render (412 px in all), so the window is 16 px wider than a
     * row on each side.
     */
    private static final int WINDOW_HALF_WIDTH = 206;
    private static final int FACE_SIZE = 16;
    /**
     * Horizontal space between adjacent 20 px icon buttons in a row.
     */
    private static final int BUTTON_GAP = 2;

    /** The management permissions, in the order their buttons read. */
    private static final int[] PERMISSIONS = {
            Protocol.PERM_EDIT_WAYPOINTS,
            Protocol.PERM_DELETE_WAYPOINTS,
            Protocol.PERM_ERASE_DRAWINGS,
    };

    /**
     * Parallel to PERMISSIONS by index and appended to the permission translation key;
     * PERMISSIONS, PERMISSION_KEYS and PERMISSION_ICONS must keep the same length and order.
     */
    private static final String[] PERMISSION_KEYS = {
            "edit_waypoints", "delete_waypoints", "erase_drawings"
    };

    private static final Icons.Icon[] PERMISSION_ICONS = {
            Icons::edit, Icons::delete, DrawingIcons::eraser
    };

    private final Screen parent;
    /**
     * Snapshot that the rows were built from; tick rebuilds when the live view no longer equals
     * it.
     */
    private Protocol.PartyView shown;
    private boolean shownEnabled;

    /**
     * Kept across rebuilds so init can read the previous scroll amount before replacing it.
     */
    private RowList list;
    private int windowTop;
    private int windowBottom;

    public PartyScreen(Screen parent) {
        super(Component.translatable("compassminimap.party.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        PartyClient party = PartyClient.get();
        shown = party.view();
        shownEnabled = party.enabled();

        // On the first init there is no list yet, so scrolling starts at 0; on a rebuild the old
        // list's amount is read here, before it is overwritten.
        double scroll = list == null ? 0 : list.scrolled();

        windowTop = 28;
        windowBottom = height - 10;
        // The list spans the whole screen width but centers 380 px rows; its bottom stops 36 px
        // above the window bottom to leave room for the button row.
        list = new RowList(minecraft, width, height, windowTop + 8, windowBottom - 36);
        UUID self = party.self();
        // Leader-only content needs a known own id; when self is null the player is never treated
        // as leader.
        boolean captain = self != null && self.equals(shown.leader());

        // A null party means the player is in none, so the list shows an explanation followed by
        // any pending invitations.
        if (shown.party() == null) {
            list.add(new TextRow(Component.translatable(party.enabled()
                    ? "compassminimap.party.none"
                    : "compassminimap.party.no_mod")));
            for (Protocol.InviteView invite : shown.invites()) {
                list.add(new InviteRow(invite));
            }
        } else {
            list.add(new TextRow(shown.owned()
                    ? Component.translatable("compassminimap.party.owned_by",
                    party.memberName(shown.leader()))
                    : Component.translatable("compassminimap.party.ownerless")));
            for (Protocol.MemberView member : shown.members()) {
                // Kick and permission buttons appear only in an owned party, only for its leader,
                // and never on the leader's own row; the third argument just marks the leader for
                // the crown.
                list.add(new MemberRow(member,
                        shown.owned() && captain && !member.id().equals(self),
                        member.id().equals(shown.leader())));
            }
            // The invite section is skipped entirely when the viewer is not the leader or nobody
            // can be invited.
            if (captain && !shown.invitable().isEmpty()) {
                list.add(new TextRow(Component.translatable("compassminimap.party.invite_title")));
                for (Protocol.PlayerView player : shown.invitable()) {
                    list.add(new PlayerRow(player));
                }
            }
        }
        addRenderableWidget(list);
        // Applied after all rows are added, so the restored amount is measured against the full
        // new content.
        list.setScrollAmount(scroll);

        List<Button> buttons = new ArrayList<>();
        if (shown.party() == null) {
            // The boolean written after the create action selects the party kind: false here for
            // ownerless, true below for owned.
            Button create = Button.builder(Component.translatable("compassminimap.party.create"),
                    b -> party.action(Protocol.ACTION_CREATE,
                            out -> out.bool(false))).build();
            create.setTooltip(Tooltip.create(Component.translatable("compassminimap.party.create_hint")));
            Button createOwned = Button.builder(Component.translatable("compassminimap.party.create_owned"),
                    b -> party.action(Protocol.ACTION_CREATE,
                            out -> out.bool(true))).build();
            createOwned.setTooltip(Tooltip.create(Component.translatable("compassminimap.party.create_owned_hint")));
            // Both create buttons stay visible but inactive when party support is unavailable.
            create.active = createOwned.active = party.enabled();
            buttons.add(create);
            buttons.add(createOwned);
        } else {
            buttons.add(Button.builder(Component.translatable("compassminimap.party.leave"),
                    b -> party.action(Protocol.ACTION_LEAVE, out -> {})).build());
        }
        buttons.add(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).build());

        // Splits the row width among the buttons with 4 px gaps; for 3 buttons (380 - 8) / 3 = 124
        // px each, for 2 buttons (380 - 4) / 2 = 188 px.
        int buttonWidth = (ROW_WIDTH - (buttons.size() - 1) * 4) / buttons.size();
        int x = width / 2 - ROW_WIDTH / 2;
        for (Button button : buttons) {
            button.setX(x);
            // Sits inside the 36 px strip left below the list.
            button.setY(windowBottom - 28);
            button.setWidth(buttonWidth);
            addRenderableWidget(button);
            x += buttonWidth + 4;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild whenever the party view or its availability has changed.
        if (!PartyClient.get().view().equals(shown)
                || PartyClient.get().enabled() != shownEnabled) {
            rebuildWidgets();
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Order matters: backdrop, then window frame and list inset, then super.render draws the
        // widgets on top of them.
        drawBackdrop(g, mouseX, mouseY, partialTick);
        int left = width / 2 - WINDOW_HALF_WIDTH;
        int right = width / 2 + WINDOW_HALF_WIDTH;
        UiPanel.titledWindow(g, font, title, left, windowTop, right, windowBottom, UiPanel.BODY);
        // The inset bottom at windowBottom - 34 frames the list, which ends at windowBottom - 36.
        UiPanel.inset(g, left + 6, windowTop + 6, right - 6, windowBottom - 34);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, not to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Draws a player's head from the tab list, or a neutral placeholder. */
    private static void drawFace(GuiGraphics g, UUID id, int x, int y) {
        // With no connection, or a player missing from the tab list, info stays null and a grey
        // party icon centered on the face area is drawn instead.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        if (info != null) {
            Compat.drawFace(g, info, x, y, FACE_SIZE);
        } else {
            GuiShapes shapes = GuiShapes.begin(g);
            PartyIcons.party(shapes, x + FACE_SIZE / 2f, y + FACE_SIZE / 2f, 0xFFA0A0A0);
            shapes.end();
        }
    }

    // rows ---

    private static final class RowList extends CompatList<Row> {
        RowList(Minecraft minecraft, int width, int height, int top, int bottom) {
            super(minecraft, width, height, top, bottom, ROW_HEIGHT);
        }

        /**
         * Exposes the protected addEntry so init can fill the list from outside.
         */
        void add(Row row) {
            addEntry(row);
        }

        @Override
        public int getRowWidth() {
            return ROW_WIDTH;
        }

        @Override
        protected int scrollbarLeft() {
            // Puts the scrollbar 12 px inside the window's right edge instead of at the list's own
            // edge.
            return width / 2 + WINDOW_HALF_WIDTH - 12;
        }
    }

    private abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {
        /**
         * Drawn right to left, so the first button added ends up rightmost.
         */
        final List<IconButton> buttons = new ArrayList<>();

        void renderButtons(GuiGraphics g, int top, int left, int width, int rowHeight,
                           int mouseX, int mouseY, float partialTick) {
            // Starts one button width in from the right edge and steps left by 22; with left 0 and
            // width 380 the x positions are 360, 338, 316, 294.
            int x = left + width - 20;
            // Centers a 20 px button in the row, raised by 1: for a 26 px row (26 - 20) / 2 - 1 =
            // 2, so y is top + 2.
            int y = top + (rowHeight - 20) / 2 - 1;
            for (IconButton button : buttons) {
                button.at(x, y).render(g, mouseX, mouseY, partialTick);
                x -= 20 + BUTTON_GAP;
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Returning the buttons lets the list route clicks and narration to them.
            return buttons;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return buttons;
        }
    }

    /** A plain line of explanation. */
    private static final class TextRow extends Row {
        private final Component text;

        TextRow(Component text) {
            this.text = text;
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width, int rowHeight,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int y = top + 3;
            // Text wraps at the row width minus 4 and is cut to two lines at 10 px spacing, since
            // a third would spill out of the 26 px row.
            for (FormattedCharSequence line : font.split(text, width - 4).stream().limit(2).toList()) {
                g.drawString(font, line, left + 2, y, UiPanel.TEXT_DIM, false);
                y += 10;
            }
        }
    }

    /** An invitation, with accept and decline. */
    private static final class InviteRow extends Row {
        private final Protocol.InviteView invite;

        InviteRow(Protocol.InviteView invite) {
            this.invite = invite;
            // Decline is added first, so it is rightmost with accept to its left; both identify
            // the invitation by its party id.
            buttons.add(new IconButton(Component.translatable("compassminimap.party.decline"),
                    PartyIcons::remove,
                    b -> PartyClient.get().action(Protocol.ACTION_DECLINE,
                            out -> out.uuid(invite.party()))));
            buttons.add(new IconButton(Component.translatable("compassminimap.party.accept"),
                    Icons::send,
                    b -> PartyClient.get().action(Protocol.ACTION_ACCEPT,
                            out -> out.uuid(invite.party()))));
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width, int rowHeight,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            // The face is centered vertically the same way as buttons: top + (26 - 16) / 2 - 1 =
            // top + 4.
            drawFace(g, invite.from(), left + 2, top + (rowHeight - FACE_SIZE) / 2 - 1);
            g.drawString(font, Component.translatable("compassminimap.party.invited_by",
                    invite.fromName()), left + FACE_SIZE + 8, top + 3, UiPanel.TEXT, false);
            g.drawString(font, Component.translatable(invite.owned()
                            ? "compassminimap.party.kind_owned"
                            : "compassminimap.party.kind_ownerless"),
                    left + FACE_SIZE + 8, top + 13, UiPanel.TEXT_DIM, false);
            renderButtons(g, top, left, width, rowHeight, mouseX, mouseY, partialTick);
        }
    }

    /**
     * A member of the party the player is in, with permission toggles and a
     * kick button for whoever may manage it.
     */
    private final class MemberRow extends Row {
        private final Protocol.MemberView member;
        private final boolean leader;

        MemberRow(Protocol.MemberView member, boolean manage, boolean leader) {
            this.member = member;
            this.leader = leader;
            if (manage) {
                // Added before the permission buttons so kick is the rightmost button.
                buttons.add(new IconButton(Component.translatable("compassminimap.party.kick",
                        member.name()), PartyIcons::remove,
                        b -> PartyClient.get().action(Protocol.ACTION_KICK,
                                out -> out.uuid(member.id()))).danger());
                // Right-to-left, so the first permission is leftmost.
                for (int i = PERMISSIONS.length - 1; i >= 0; i--) {
                    // Each button captures its flag and current state; clicking asks for the
                    // opposite value, and the highlight from select(allowed) only changes once a
                    // rebuilt view arrives.
                    int flag = PERMISSIONS[i];
                    // A permission counts as granted when its bit is set in the member's
                    // permission mask.
                    boolean allowed = (member.permissions() & flag) != 0;
                    buttons.add(new IconButton(Component.translatable(
                            "compassminimap.party.permission." + PERMISSION_KEYS[i])
                            .append(" ").append(Component.translatable(allowed
                                    ? "compassminimap.party.allowed"
                                    : "compassminimap.party.not_allowed")),
                            PERMISSION_ICONS[i],
                            b -> PartyClient.get().action(Protocol.ACTION_PERMISSIONS,
                                    out -> out.uuid(member.id())
                                            .varInt(flag)
                                            .bool(!allowed)))
                            .select(allowed));
                }
            }
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width, int rowHeight,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int faceY = top + (rowHeight - FACE_SIZE) / 2 - 1;
            drawFace(g, member.id(), left + 2, faceY);

            int nameX = left + FACE_SIZE + 8;
            // The leader's name is shifted 11 px right to make room for the crown drawn before it.
            if (leader) {
                GuiShapes shapes = GuiShapes.begin(g);
                PartyIcons.crown(shapes, nameX + 4, top + 7, 0xFFF2C14E);
                shapes.end();
                nameX += 11;
            }
            g.drawString(font, member.name(), nameX, top + 3,
                    member.online() ? UiPanel.TEXT : UiPanel.TEXT_DIM, false);
            // Leader rows show owner or leader depending on the party kind; other rows show
            // whether the member is online.
            Component status = Component.translatable(leader
                    ? (shown.owned() ? "compassminimap.party.owner" : "compassminimap.party.leader")
                    : (member.online() ? "compassminimap.party.online" : "compassminimap.party.offline"));
            // The status line keeps the unshifted x, so only the name moves for the crown.
            g.drawString(font, status, left + FACE_SIZE + 8, top + 13,
                    member.online() ? UiPanel.TEXT_ACCENT : UiPanel.TEXT_DIM, false);
            renderButtons(g, top, left, width, rowHeight, mouseX, mouseY, partialTick);
        }
    }

    /** A server player who can, as far as the server knows, be invited. */
    private static final class PlayerRow extends Row {
        private final Protocol.PlayerView player;

        PlayerRow(Protocol.PlayerView player) {
            this.player = player;
            // A single send-icon button invites this player by id.
            buttons.add(new IconButton(Component.translatable("compassminimap.party.invite",
                    player.name()), Icons::send,
                    b -> PartyClient.get().action(Protocol.ACTION_INVITE,
                            out -> out.uuid(player.id()))));
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width, int rowHeight,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            drawFace(g, player.id(), left + 2, top + (rowHeight - FACE_SIZE) / 2 - 1);
            g.drawString(font, player.name(), left + FACE_SIZE + 8, top + 3, UiPanel.TEXT, false);
            g.drawString(font, Component.translatable("compassminimap.party.can_invite"),
                    left + FACE_SIZE + 8, top + 13, UiPanel.TEXT_DIM, false);
            renderButtons(g, top, left, width, rowHeight, mouseX, mouseY, partialTick);
        }
    }
}
