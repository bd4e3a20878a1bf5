package net.sollazo.compassminimap.client.mapwall;

import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.WallProtocol;
import net.sollazo.compassminimap.net.Wire;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;

/**
 * What the client knows about walls: the limits the server handed us, the last status, and the builder's draft.
 */
@Environment(EnvType.CLIENT)
public final class MapWallClient {
    private static final MapWallClient INSTANCE = new MapWallClient();

    public static MapWallClient get() {
        return INSTANCE;
    }

    /**
     * After this long with no answer the request is forgotten.
     */
    private static final long ANSWER_TIMEOUT_MS = 10_000L;

    /**
     * No problem found: {reason, arg1, arg2} with reason 0.
     */
    public static final int[] OK = {WallProtocol.REFUSED_NONE, 0, 0};

    /**
     * The grid being edited, and the cell size stepped up from 128 blocks
     */
    private WallProtocol.Layout layout = LayoutPresets.fill(WallProtocol.Layout.empty(3, 2));
    private int scale;

    /**
     * The server's last word on the limits, and when it said it. Tokens regrow on the clock, so both matter
     */
    private WallProtocol.Limits limits;
    private long limitsAt;

    /**
     * The last status, and the request awaiting an answer
     */
    private WallProtocol.Status status;
    private int nextRequestId = 1;
    private int waitingFor;
    private long waitingSince;

    /**
     * The newest gallery page the server sent
     */
    private WallProtocol.GalleryPage gallery;

    private MapWallClient() {
    }

    public static void register() {
        // Joining and leaving drop everything the server said. The draft layout, scale and request
        // counter carry over.
        Events.JOIN.add(mc -> INSTANCE.reset());
        Events.DISCONNECT.add(mc -> INSTANCE.reset());
    }

    private void reset() {
        limits = null;
        status = null;
        waitingFor = 0;
        gallery = null;
    }

    // The draft, edited by the builder; everything else reads it.

    public WallProtocol.Layout layout() {
        return layout;
    }

    public void setLayout(WallProtocol.Layout layout) {
        this.layout = layout;
    }

    public int scale() {
        return scale;
    }

    public void setScale(int scale) {
        // Clamped to 0..4, so cellBlocks ranges from 128 to 2048.
        this.scale = Math.max(0, Math.min(scale, WallProtocol.MAX_SCALE));
    }

    public int cellBlocks() {
        // For example, scale 2 gives 512 blocks per cell.
        return WallProtocol.MAP_PIXELS << scale;
    }

    // What the server reported.

    public boolean available() {
        return PartyClient.get().enabled() && limits != null;
    }

    public WallProtocol.Limits limits() {
        return limits;
    }

    public WallProtocol.Status status() {
        return status;
    }

    /**
     * True while a request awaits its answer or the server reports work in progress. A request left unanswered
     * past the timeout is dropped.
     */
    public boolean busy() {
        // Only a stale request is dropped here. The placeholder status goes with it so it no
        // longer reads as work in progress.
        if (waitingFor != 0 && System.currentTimeMillis() - waitingSince > ANSWER_TIMEOUT_MS) {
            waitingFor = 0;
            status = null;
        }
        // request() sets a local status with state 0, so the client reads as busy from the moment
        // it sends.
        return waitingFor != 0
                || (limits != null && limits.busy())
                || (status != null && (status.state() == WallProtocol.STATE_QUEUED || status.state() == WallProtocol.STATE_RENDERING));
    }

    public WallProtocol.GalleryPage gallery() {
        return gallery;
    }

    /**
     * Tokens available now: the last reported count grown at the per-minute rate since then, capped by the
     * burst. -1 when there is no token limit.
     */
    public int tokens() {
        if (limits == null) return -1;
        if (limits.tokens() == -1) return -1;
        // With no regrowth rate reported, a full burst is assumed.
        if (limits.perMinute() == -1) return limits.burst();
        // For example, 2 tokens with 3 per minute after 90 s gives 2 + 1.5 * 3 = 6.5. A burst of 5
        // caps this at 5, and floor truncates an uncapped 6.5 to 6.
        double elapsedMinutes = (System.currentTimeMillis() - limitsAt) / 60_000.0;
        double all = limits.tokens() + elapsedMinutes * limits.perMinute();
        return (int) Math.floor(limits.burst() == -1 ? all : Math.min(all, limits.burst()));
    }

    /**
     * Whole seconds of spacing between this player's walls — counting down, from the deadline the server gave.
     */
    public int cooldownSeconds() {
        if (limits == null) return 0;
        long remaining = limits.cooldownLeftMs() - (System.currentTimeMillis() - limitsAt);
        // Rounds up, so 1 ms left still shows 1 s and 1500 ms shows 2 s.
        return remaining <= 0L ? 0 : (int) ((remaining + 999L) / 1000L);
    }

    /**
     * Blank maps in the player's inventory.
     */
    public static int emptyMaps() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        int count = 0;
        // Sums stack sizes over every inventory slot, not just the hotbar.
        for (int slot = 0; slot < mc.player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = mc.player.getInventory().getItem(slot);
            if (stack.is(Items.MAP)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Estimated seconds for this many frames at this scale, from the server's per-frame figures; zero until
     * the first limits arrive.
     */
    public float waitSeconds(int frames, int scale) {
        if (limits == null) return 0f;
        // Scale is clamped to 0..4, so secondsPerFrame must hold at least five entries.
        return frames * limits.secondsPerFrame()[Math.max(0, Math.min(scale, WallProtocol.MAX_SCALE))];
    }

    // Requests to the server.

    public void request(String dimension, int originX, int originZ) {
        int id = nextRequestId++;
        // Only the newest id is awaited. An answer to an earlier request no longer matches.
        waitingFor = id;
        waitingSince = System.currentTimeMillis();
        // A placeholder until the server answers, holding this request's id and frame count.
        status = new WallProtocol.Status(id, WallProtocol.STATE_QUEUED, 0, layout.count(), 0, 0, 0, 0, 0, 0);
        Wire.Writer out = new Wire.Writer(Protocol.WALL_REQUEST);
        new WallProtocol.Request(id, dimension, originX, originZ, scale, layout).write(out);
        PartyClient.get().send(out.toBytes());
    }

    public void cancel() {
        PartyClient.get().send(new Wire.Writer(Protocol.WALL_CANCEL).toBytes());
    }

    public void delete(int wallId) {
        PartyClient.get().send(new Wire.Writer(Protocol.WALL_DELETE).varInt(wallId).toBytes());
    }

    public void claim(int wallId) {
        PartyClient.get().send(new Wire.Writer(Protocol.WALL_CLAIM).varInt(wallId).toBytes());
    }

    public void askGallery(int offset) {
        // Negative offsets are sent as 0.
        PartyClient.get().send(new Wire.Writer(Protocol.WALL_GALLERY).varInt(Math.max(0, offset)).toBytes());
    }

    public void askLimits() {
        if (PartyClient.get().enabled())
            PartyClient.get().send(new Wire.Writer(Protocol.WALL_LIMITS_ASK).toBytes());
    }

    /**
     * A wall packet from the server: 70 limits, 71 status, 72 gallery page.
     */
    public void receive(int type, Wire.Reader in) {
        switch (type) {
            case Protocol.WALL_LIMITS -> {
                limits = WallProtocol.Limits.read(in);
                limitsAt = System.currentTimeMillis();
            }
            case Protocol.WALL_STATUS -> {
                // After the first answer clears waitingFor, later reports for the same request
                // still pass through the status id match.
                WallProtocol.Status received = WallProtocol.Status.read(in);
                // Only the answer to our own request, or any when no status is held
                if (received.requestId() == waitingFor || status == null
                        || received.requestId() == status.requestId()) {
                    status = received;
                    waitingFor = 0;
                }
            }
            case Protocol.WALL_GALLERY_PAGE -> gallery = WallProtocol.GalleryPage.read(in);
            default -> {
            }
        }
    }

    // Checks run before sending a request; each answer is {reason, arg1, arg2}.

    /**
     * The checks that depend only on the layout and scale.
     */
    public int[] checkLayout() {
        // Until limits arrive every check passes. The server remains the judge.
        if (limits == null) return OK;
        int frames = layout.count();
        // Disabled walls and empty layouts are refused before the bypass, so bypass never lets
        // these through.
        if (!limits.allowed()) return new int[]{WallProtocol.REFUSED_DISABLED, 0, 0};
        if (frames == 0) return new int[]{WallProtocol.REFUSED_EMPTY_LAYOUT, 0, 0};
        if (limits.bypass()) return OK;
        if (limits.maxFrames() != -1 && frames > limits.maxFrames())
            return new int[]{WallProtocol.REFUSED_TOO_MANY_FRAMES, limits.maxFrames(), 0};
        if (layout.cols() > limits.maxSide() || layout.rows() > limits.maxSide())
            return new int[]{WallProtocol.REFUSED_LAYOUT_TOO_BIG, limits.maxSide(), 0};
        if (scale > limits.maxScale())
            return new int[]{WallProtocol.REFUSED_SCALE, limits.maxScale(), 0};
        // Only the longer edge is compared. The multiplication is done in long so it cannot
        // overflow int. For example, 3x2 cells at scale 1 is 3 * 256 = 768 blocks.
        long side = (long) Math.max(layout.cols(), layout.rows()) * cellBlocks();
        if (limits.maxRegionBlocks() != -1 && side > limits.maxRegionBlocks())
            return new int[]{WallProtocol.REFUSED_REGION_TOO_BIG, limits.maxRegionBlocks(), 0};
        return OK;
    }

    /**
     * The full check before sending: layout, busy, cooldown, distance, budgets and blank maps. The server can
     * still refuse for reasons only it knows.
     */
    public int[] check(boolean ownDimension, double playerX, double playerZ, int originX, int originZ) {
        int[] quick = checkLayout();
        // Checks return the shared OK array itself, so identity comparison is enough. Every
        // refusal is a new array.
        if (quick != OK || limits == null) return quick;
        int frames = layout.count();
        // The busy check applies even with bypass.
        if (busy()) return new int[]{WallProtocol.REFUSED_BUSY, 0, 0};
        if (!limits.bypass()) {
            if (cooldownSeconds() > 0) return new int[]{WallProtocol.REFUSED_COOLDOWN, cooldownSeconds(), 0};
            // Distance from the player to the nearest edge of the region
            if (limits.maxDistance() != -1) {
                if (!ownDimension) return new int[]{WallProtocol.REFUSED_OTHER_DIMENSION, 0, 0};
                long width = (long) layout.cols() * cellBlocks();
                long depth = (long) layout.rows() * cellBlocks();
                // Zero when the player is inside the region on that axis. For example, origin 0,
                // width 256 and player at 300 gives 44.
                double dx = Math.max(0.0, Math.max(originX - playerX, playerX - (originX + width)));
                double dz = Math.max(0.0, Math.max(originZ - playerZ, playerZ - (originZ + depth)));
                if (Math.hypot(dx, dz) > limits.maxDistance())
                    return new int[]{WallProtocol.REFUSED_TOO_FAR, limits.maxDistance(), 0};
            }
            int tokens = tokens();
            // tokens() returns -1 for no token limit, so that case is skipped.
            if (tokens != -1 && tokens < frames) return new int[]{WallProtocol.REFUSED_RATE, Math.max(0, tokens), frames};
            if (limits.quotaLeft() != -1 && limits.quotaLeft() < frames)
                return new int[]{WallProtocol.REFUSED_QUOTA, limits.quotaLeft(), frames};
            if (limits.serverLeft() != -1 && limits.serverLeft() < frames)
                return new int[]{WallProtocol.REFUSED_SERVER_FULL, limits.serverLeft(), frames};
        }
        // Each frame needs one blank map from the inventory
        if (limits.emptyMapCost() && emptyMaps() < frames)
            return new int[]{WallProtocol.REFUSED_NO_EMPTY_MAPS, emptyMaps(), frames};
        return OK;
    }

    /**
     * The text shown to the player for a refusal code and its arguments.
     */
    public static Component reason(int reason, int arg1, int arg2) {
        return switch (reason) {
            case WallProtocol.REFUSED_DISABLED -> Component.translatable("compassminimap.mapwall.refused.disabled");
            case WallProtocol.REFUSED_BUSY -> Component.translatable("compassminimap.mapwall.refused.busy");
            case WallProtocol.REFUSED_COOLDOWN ->
                    Component.translatable("compassminimap.mapwall.refused.cooldown", arg1);
            case WallProtocol.REFUSED_RATE ->
                    Component.translatable("compassminimap.mapwall.refused.rate", arg1, arg2);
            case WallProtocol.REFUSED_QUOTA ->
                    Component.translatable("compassminimap.mapwall.refused.quota", arg1, arg2);
            case WallProtocol.REFUSED_SERVER_FULL ->
                    Component.translatable("compassminimap.mapwall.refused.server_full", arg1, arg2);
            case WallProtocol.REFUSED_TOO_MANY_FRAMES ->
                    Component.translatable("compassminimap.mapwall.refused.too_many_frames", arg1);
            case WallProtocol.REFUSED_LAYOUT_TOO_BIG ->
                    Component.translatable("compassminimap.mapwall.refused.layout_too_big", arg1);
            case WallProtocol.REFUSED_SCALE ->
                    Component.translatable("compassminimap.mapwall.refused.scale", scaleLabel(arg1));
            case WallProtocol.REFUSED_REGION_TOO_BIG ->
                    Component.translatable("compassminimap.mapwall.refused.region_too_big", arg1);
            case WallProtocol.REFUSED_TOO_FAR ->
                    Component.translatable("compassminimap.mapwall.refused.too_far", arg1);
            case WallProtocol.REFUSED_OTHER_DIMENSION ->
                    Component.translatable("compassminimap.mapwall.refused.other_dimension");
            case WallProtocol.REFUSED_CEILING ->
                    Component.translatable("compassminimap.mapwall.refused.ceiling");
            case WallProtocol.REFUSED_NO_EMPTY_MAPS ->
                    Component.translatable("compassminimap.mapwall.refused.no_empty_maps", arg1, arg2);
            case WallProtocol.REFUSED_EMPTY_LAYOUT ->
                    Component.translatable("compassminimap.mapwall.refused.empty_layout");
            case WallProtocol.REFUSED_OUTSIDE_WORLD ->
                    Component.translatable("compassminimap.mapwall.refused.outside_world");
            case WallProtocol.REFUSED_UNKNOWN_DIMENSION ->
                    Component.translatable("compassminimap.mapwall.refused.unknown_dimension");
            case WallProtocol.REFUSED_NOTHING_MAPPED ->
                    Component.translatable("compassminimap.mapwall.refused.nothing_mapped");
            default -> Component.empty();
        };
    }

    public static String scaleLabel(int scale) {
        // For example, scale 3 reads "1:8".
        return "1:" + (1 << scale);
    }

    /**
     * A wait, in plain words.
     */
    public static Component duration(float seconds) {
        // Under 90 s the wait shows in seconds, at least 1. Longer waits show in rounded minutes,
        // so 150 s shows as 3.
        if (seconds < 90f)
            return Component.translatable("compassminimap.mapwall.seconds", Math.max(1, Math.round(seconds)));
        return Component.translatable("compassminimap.mapwall.minutes", Math.round(seconds / 60f));
    }

}
