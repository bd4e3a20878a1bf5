/*
 * Holds drawings other players have offered under increasing numeric ids, and posts a chat line
 * whose green, underlined link runs a command carrying that id. Clicking the link leads to take,
 * which removes the offer and adds its drawings to the local drawing store. PartyClient calls
 * offer when shared drawings arrive and calls clear whenever its session state resets. Offers are
 * kept in arrival order, and only the newest sixteen are kept.
 */
package net.sollazo.compassminimap.client.party;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.drawing.Drawing;
import net.sollazo.compassminimap.client.drawing.DrawingStore;
import net.sollazo.compassminimap.client.waypoint.WaypointShare;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Drawings other players have offered us, held until the link posted in chat is clicked.
 */
public final class DrawingShare {

    private static final int MAX_OFFERS = 16;

    /**
     * Insertion order plus removeEldestEntry drops the oldest offer once there are more than
     * MAX_OFFERS: the seventeenth offer evicts the first, and that first link's take then returns
     * false.
     */
    private static final Map<Integer, List<Drawing>> OFFERS = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, List<Drawing>> eldest) {
            return size() > MAX_OFFERS;
        }
    };

    private static int nextOffer;

    private DrawingShare() {}

    static void offer(String from, String label, List<Drawing> drawings) {
        // An empty offer gets no id and posts no chat message.
        if (drawings.isEmpty()) return;
        // The counter starts at 0 and clear does not reset it, so a link left from before a clear
        // never matches an offer made after it.
        int id = nextOffer++;
        OFFERS.put(id, drawings);

        Component link = Component.translatable("compassminimap.share.drawings_link")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withUnderlined(true)
                        .withClickEvent(Compat.runCommand(WaypointShare.drawingsCommand(id)))
                        .withHoverEvent(Compat.showText(
                                Component.translatable("compassminimap.share.drawings_hover")
                                        .withStyle(ChatFormatting.WHITE))));
        // The singular key is used only when exactly one drawing is offered; the sender, the count
        // and the label are passed as arguments either way.
        Minecraft.getInstance().gui.getChat().addMessage(
                Component.translatable(drawings.size() == 1
                                ? "compassminimap.share.drawings_one"
                                : "compassminimap.share.drawings",
                                from, drawings.size(), label)
                        .append(" ").append(link));
    }

    /** Clicked the link: the drawings join the local collection. */
    public static boolean take(int id) {
        // Removing the offer means a link works once: a second click finds null and reports false
        // without touching the store.
        List<Drawing> drawings = OFFERS.remove(id);
        if (drawings == null) return false;

        DrawingStore.get().addShared(drawings);
        Minecraft.getInstance().gui.getChat().addMessage(
                Component.translatable("compassminimap.share.drawings_added", drawings.size())
                        .withStyle(ChatFormatting.GRAY));
        return true;
    }

    public static void clear() {
        OFFERS.clear();
    }
}
