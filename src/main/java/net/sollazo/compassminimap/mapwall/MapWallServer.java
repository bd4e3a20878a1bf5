package net.sollazo.compassminimap.mapwall;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sollazo.compassminimap.mapwall.config.WallConfig;
import net.sollazo.compassminimap.mapwall.config.WallConfigFile;
import net.sollazo.compassminimap.mapwall.ledger.LedgerFile;
import net.sollazo.compassminimap.mapwall.ledger.WallLedger;
import net.sollazo.compassminimap.mapwall.maps.MapDelivery;
import net.sollazo.compassminimap.mapwall.maps.WallMaps;
import net.sollazo.compassminimap.mapwall.render.RenderJob;
import net.sollazo.compassminimap.mapwall.render.WallRenderer;
import net.sollazo.compassminimap.mapwall.request.RequestRules;
import net.sollazo.compassminimap.net.Chunks;
import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.WallProtocol;
import net.sollazo.compassminimap.net.Wire;
import net.sollazo.compassminimap.platform.ServerPlatform;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server end of the map-wall feature. It receives a player's request, checks it against the
 * server's rules, charges the allowance, and hands it to the renderer -- then it takes care of the things
 * around that job: giving the filled maps to the player, remembering which maps belong to each wall so it
 * can be deleted, reporting progress, and writing the ledger to disk.
 *
 * <p>Rendering slices are run on the server thread; a small timer thread only schedules them and the
 * ledger saves.</p>
 *
 * <p>At most one wall renders per player.</p>
 */
public final class MapWallServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    /** Delay before the ledger is written after a change. */
    private static final long SAVE_DELAY_MS = 2000L;
    /** How often a render slice is queued while work remains. */
    private static final long SLICE_MS = 50L;
    /** Minimum gap between two messages of the same kind from one player, indexed by message kind. */
    private static final long[] GAP_MS = {250L, 100L, 100L, 250L, 250L, 500L};

    private static MapWallServer current;

    private final MinecraftServer server;
    private final Path configPath;
    private WallConfig config;
    private final LedgerFile ledgerFile;
    private final WallLedger ledger;
    private final WallRenderer renderer = new WallRenderer();
    private final RequestRules rules = new RequestRules();

    /** Players who have joined; map-wall messages from anyone else are ignored. */
    private final Set<UUID> joined = new HashSet<>();
    private final Map<UUID, Progress> progress = new HashMap<>();
    private final Map<UUID, long[]> lastMessage = new HashMap<>();

    /** A small thread used only to schedule render slices and ledger saves. */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "compassminimap-mapwall-timer");
        // As a daemon thread it does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    /** Whether a slice is already queued on the server thread; at most one is queued at a time. */
    private volatile boolean slicePosted;
    private volatile boolean working;
    private boolean saveScheduled;

    private MapWallServer(MinecraftServer server) {
        this.server = server;
        this.configPath = ServerPlatform.configDir().resolve("compass-styled-minimap").resolve("server.json");
        this.config = WallConfigFile.loadOrDefaults(configPath);
        this.ledgerFile = new LedgerFile(server.getWorldPath(LevelResource.ROOT));
        this.ledger = ledgerFile.read();
        timer.scheduleAtFixedRate(this::postSlice, SLICE_MS, SLICE_MS, TimeUnit.MILLISECONDS);
    }

    /** The running instance, or {@code null} when no server is running. */
    static MapWallServer current() {
        return current;
    }

    public static void started(MinecraftServer server) {
        current = new MapWallServer(server);
    }

    public static void stopping(MinecraftServer server) {
        if (current == null) {
            return;
        }
        MapWallServer dying = current;
        // Clearing current first makes any queued slice or save, which checks current == this, do
        // nothing. The cancels that follow then return every reservation before the one final
        // write.
        current = null;
        // Walls still rendering are cancelled and their reservations given back before the final save.
        for (UUID player : new ArrayList<>(dying.progress.keySet())) {
            dying.cancel(player, false);
        }
        dying.timer.shutdownNow();
        dying.renderer.close();
        dying.ledgerFile.write(dying.ledger.toBytes(), () -> { });
        dying.ledgerFile.close();
    }

    public static void joined(ServerPlayer player) {
        if (current != null) {
            current.joined.add(player.getUUID());
            current.sendLimits(player);
        }
    }

    public static void leave(ServerPlayer player) {
        if (current != null) {
            current.joined.remove(player.getUUID());
            // The rate-limit times are dropped, so a player who rejoins starts with no waits.
            current.lastMessage.remove(player.getUUID());
            current.cancel(player.getUUID(), false);
        }
    }

    /** Handles one map-wall message from {@code player}. {@code type} is the message id. */
    public static void message(ServerPlayer player, int type, Wire.Reader in) {
        if (current != null && current.joined.contains(player.getUUID())) {
            current.onMessage(player, type, in);
        }
    }

    private void onMessage(ServerPlayer player, int type, Wire.Reader in) {
        // Message ids 9 to 14 map to GAP_MS slots 0 to 5. A new message kind needs both a case
        // here and a gap entry.
        int slot = switch (type) {
            case Protocol.WALL_REQUEST -> 0;
            case Protocol.WALL_CANCEL -> 1;
            case Protocol.WALL_DELETE -> 2;
            case Protocol.WALL_CLAIM -> 3;
            case Protocol.WALL_GALLERY -> 4;
            case Protocol.WALL_LIMITS_ASK -> 5;
            default -> -1;
        };
        // Unknown messages and messages sent too soon after the last of their kind are dropped.
        if (slot < 0 || tooSoon(player.getUUID(), slot)) {
            return;
        }
        switch (type) {
            case Protocol.WALL_REQUEST -> request(player, WallProtocol.Request.read(in));
            case Protocol.WALL_CANCEL -> cancel(player.getUUID(), true);
            case Protocol.WALL_DELETE -> delete(player, in.varInt());
            case Protocol.WALL_CLAIM -> claim(player, in.varInt());
            case Protocol.WALL_GALLERY -> sendGallery(player, in.varInt());
            case Protocol.WALL_LIMITS_ASK -> sendLimits(player);
            default -> { }
        }
    }

    private boolean tooSoon(UUID player, int slot) {
        // The array starts at zero, so the first message of each kind always passes. Only accepted
        // messages move the timestamp, so dropped ones do not extend the wait.
        long[] times = lastMessage.computeIfAbsent(player, key -> new long[GAP_MS.length]);
        long now = System.currentTimeMillis();
        if (now - times[slot] < GAP_MS[slot]) {
            return true;
        }
        times[slot] = now;
        return false;
    }

    private boolean bypass(ServerPlayer player) {
        return config.operatorBypass() && player.hasPermissions(config.operatorLevel());
    }

    /** Whether this player's maps cost nothing: the setting is off, they bypass, or they are creative. */
    private boolean free(ServerPlayer player) {
        return !config.emptyMapPerFrame() || bypass(player) || player.getAbilities().instabuild;
    }

    /** Maps this player may still order; -1 means no personal limit. */
    private int quotaLeft(ServerPlayer player) {
        int quota = config.quotaOf(player.getUUID(), player.getGameProfile().getName());
        if (quota == -1) {
            return -1;
        }
        WallLedger.Gallery gallery = ledger.existing(player.getUUID());
        // Reserved frames count as used, so a wall still rendering already counts against the
        // quota.
        int used = gallery == null ? 0 : gallery.owned() + gallery.reserved();
        return Math.max(0, quota - used);
    }

    private int serverLeft() {
        return config.serverMaps() == -1 ? -1 : Math.max(0, config.serverMaps() - ledger.serverMaps());
    }

    private static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private void request(ServerPlayer player, WallProtocol.Request asked) {
        UUID id = player.getUUID();
        // Snap the origin onto the map's pixel grid.
        int pixel = 1 << asked.scale();
        WallProtocol.Request request = new WallProtocol.Request(asked.requestId(), asked.dimension(),
                Math.floorDiv(asked.originX(), pixel) * pixel, Math.floorDiv(asked.originZ(), pixel) * pixel,
                asked.scale(), asked.layout());

        boolean bypass = bypass(player);
        boolean free = free(player);
        ServerLevel level = level(server, request.dimension());
        RequestRules.Context context = new RequestRules.Context(player, level, bypass, progress.containsKey(id), free,
                quotaLeft(player), serverLeft(), free ? 0 : MapDelivery.emptyMaps(player));

        RequestRules.Verdict verdict = rules.check(config, request, context);
        if (!verdict.ok()) {
            sendStatus(player, WallProtocol.Status.refused(request.requestId(), verdict.reason(),
                    verdict.arg1(), verdict.arg2()));
            sendLimits(player);
            return;
        }

        // All frames are reserved up front so quota and server counts cover work in flight. Each
        // finished frame gives back one reservation in frameDone. wallDone or cancel gives back
        // the rest as frames - done, so the total released always equals the total reserved.
        int frames = request.layout().count();
        WallLedger.Gallery gallery = ledger.gallery(id, player.getGameProfile().getName());
        ledger.reserve(gallery, frames);
        rules.charge(id, config, frames, bypass);

        WallLedger.Wall wall = ledger.newWall(request.dimension(), request.originX(), request.originZ(),
                request.scale(), request.layout(), System.currentTimeMillis());
        Progress started = new Progress(request, wall, level.dimension());
        progress.put(id, started);

        renderer.add(new RenderJob(id, request, level, config.readSavedChunks(), listener));
        working = true;

        sendStatus(player, status(started, WallProtocol.STATE_QUEUED));
        sendLimits(player);
    }

    private final RenderJob.Listener listener = new RenderJob.Listener() {
        @Override
        public void frameDone(RenderJob job, int frame, byte[] colors) {
            MapWallServer.this.frameDone(job, frame, colors);
        }

        @Override
        public void wallDone(RenderJob job) {
            MapWallServer.this.wallDone(job);
        }
    };

    private void frameDone(RenderJob job, int frame, byte[] colors) {
        Progress p = progress.get(job.player);
        // The identity check matches only the Request object built in request() and handed to that
        // RenderJob. Once a newer request or a cancel replaces or removes the entry, late frames
        // from the old job fall through here and touch neither the ledger nor the counters.
        if (p == null || p.request != job.request) {
            return;                       // the wall was cancelled since this frame was rendered
        }
        ServerPlayer player = server.getPlayerList().getPlayer(job.player);
        WallLedger.Gallery gallery = ledger.existing(job.player);
        // The frame is no longer pending, so its reservation is released.
        ledger.release(gallery, 1);
        p.done++;
        if (colors == null) {
            // Nothing was rendered for this frame; it counts as blank.
            p.blank++;
        } else {
            WallProtocol.Request r = p.request;
            // job.frames maps the job's frame number to a layout cell. With 3 columns, cell 4 is
            // column 1, row 1. Adding 64 pixels moves from the cell's corner to the centre of the
            // 128-pixel map; at scale 1 that is 128 blocks.
            int cell = job.frames[frame];
            int pixel = 1 << r.scale();
            int centreX = r.originX() + (cell % r.layout().cols()) * r.cellBlocks() + 64 * pixel;
            int centreZ = r.originZ() + (cell / r.layout().cols()) * r.cellBlocks() + 64 * pixel;
            // The picture hash lets an identical map already in the gallery be reused.
            long picture = picture(r.dimension(), centreX, centreZ, r.scale(), colors);
            int map = gallery.mapWithPicture(picture);
            // A matching hash alone is not trusted. The stored map must still show these exact
            // colours at this place, otherwise a new map is made.
            if (map == -1 || !WallMaps.shows(server, map, p.dimension, centreX, centreZ, r.scale(), colors)) {
                map = WallMaps.make(server, p.dimension, centreX, centreZ, r.scale(), colors);
            }
            ledger.putFrame(gallery, p.wall, frame, map, picture);
            ledger.list(gallery, p.wall);
            p.made++;

            int[] rowCol = p.wall.rowCol(frame);
            // If the player is offline or the map cannot be handed over, the frame is kept on the
            // wall's waiting list for claim().
            if (player == null || !MapDelivery.give(player, WallMaps.item(map, rowCol[0], rowCol[1]), free(player))) {
                p.wall.waiting.add(frame);
                p.waiting++;
            }
            ledgerChanged();
        }
        if (player != null) {
            sendStatus(player, status(p, WallProtocol.STATE_RENDERING));
        }
    }

    private void wallDone(RenderJob job) {
        Progress p = progress.get(job.player);
        if (p == null || p.request != job.request) {
            return;
        }
        // Progress is removed here, so the player can send a new request as soon as this returns.
        progress.remove(job.player);
        // The frames that did not render return to the allowance.
        ledger.release(ledger.existing(job.player), p.frames - p.done);
        ServerPlayer player = server.getPlayerList().getPlayer(job.player);
        if (player != null) {
            // A wall that produced no map at all is reported as refused rather than finished.
            sendStatus(player, p.made == 0
                    ? WallProtocol.Status.refused(p.request.requestId(), WallProtocol.REFUSED_NOTHING_MAPPED, 0, 0)
                    : status(p, WallProtocol.STATE_DONE));
            sendLimits(player);
        }
    }

    private void cancel(UUID player, boolean tell) {
        // Removing the entry first is what makes frames that finished rendering after the cancel
        // get ignored in frameDone.
        Progress p = progress.remove(player);
        if (p == null) {
            return;
        }
        renderer.cancel(player);
        ledger.release(ledger.existing(player), p.frames - p.done);
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (tell && online != null) {
            sendStatus(online, status(p, WallProtocol.STATE_CANCELLED));
            sendLimits(online);
        }
    }

    private void delete(ServerPlayer player, int wallId) {
        WallLedger.Gallery gallery = ledger.existing(player.getUUID());
        WallLedger.Wall wall = gallery == null ? null : gallery.wall(wallId);
        if (wall == null) {
            return;                       // no such wall in this player's gallery
        }
        Progress p = progress.get(player.getUUID());
        // A wall still rendering is cancelled before its maps are cleared, so no later frame is
        // written into the deleted wall.
        if (p != null && p.wall == wall) {
            cancel(player.getUUID(), true);
        }
        // The maps of the deleted wall are cleared.
        for (int map : ledger.delete(gallery, wall)) {
            WallMaps.clear(server, map);
        }
        ledgerChanged();
        sendGallery(player, 0);
        sendLimits(player);
    }

    private void claim(ServerPlayer player, int wallId) {
        WallLedger.Gallery gallery = ledger.existing(player.getUUID());
        WallLedger.Wall wall = gallery == null ? null : gallery.wall(wallId);
        if (wall == null || wall.waiting.isEmpty()) {
            return;
        }
        boolean free = free(player);
        // Waiting frames are given in order. The loop stops at the first one that cannot be
        // delivered, and that frame and all after it stay waiting.
        while (!wall.waiting.isEmpty()) {
            int frame = wall.waiting.get(0);
            int[] rowCol = wall.rowCol(frame);
            if (!MapDelivery.give(player, WallMaps.item(wall.maps[frame], rowCol[0], rowCol[1]), free)) {
                break;
            }
            wall.waiting.remove(0);
        }
        ledgerChanged();
        sendGallery(player, 0);
    }

    /** Sends {@code message} split into parts that each fit one packet. */
    private void send(ServerPlayer player, byte[] message) {
        for (byte[] part : Chunks.split(message)) {
            ServerPlatform.send(player, part);
        }
    }

    /** Builds a status message for the wall's current progress in the given state. */
    private static WallProtocol.Status status(Progress p, int state) {
        return new WallProtocol.Status(p.request.requestId(), state, p.done, p.frames,
                p.made, p.blank, p.waiting, 0, 0, 0);
    }

    private void sendStatus(ServerPlayer player, WallProtocol.Status status) {
        Wire.Writer out = new Wire.Writer(Protocol.WALL_STATUS);
        status.write(out);
        send(player, out.toBytes());
    }

    private void sendLimits(ServerPlayer player) {
        UUID id = player.getUUID();
        boolean bypass = bypass(player);
        int quota = config.quotaOf(id, player.getGameProfile().getName());
        WallLedger.Gallery gallery = ledger.existing(id);
        WallProtocol.Limits limits = new WallProtocol.Limits(config.allowMapWalls(), bypass, progress.containsKey(id),
                quota, gallery == null ? 0 : gallery.owned(), quotaLeft(player), serverLeft(),
                config.maxFramesPerWall(), config.sideLimit(), config.scaleLimit(), config.maxRegionBlocks(),
                config.maxDistance(), config.burstFrames(), config.framesPerMinute(),
                rules.tokens(id, config), config.cooldownSeconds(),
                (int) Math.min(Integer.MAX_VALUE, rules.cooldownLeftMs(id, config)),
                !free(player), config.readSavedChunks(), renderer.secondsPerFrame());
        Wire.Writer out = new Wire.Writer(Protocol.WALL_LIMITS);
        limits.write(out);
        send(player, out.toBytes());
    }

    private void sendGallery(ServerPlayer player, int offset) {
        WallLedger.Gallery gallery = ledger.existing(player.getUUID());
        List<WallLedger.Wall> walls = gallery == null ? List.of() : gallery.walls;
        int total = walls.size();
        // Clamped, so a stale page index from before a deletion names the end of the list rather
        // than a page of nothing
        int from = Math.max(0, Math.min(offset, Math.max(0, total - 1)));
        List<WallProtocol.WallView> page = new ArrayList<>();
        // Newest first.
        for (int i = from; i < total && page.size() < WallProtocol.GALLERY_PAGE; i++) {
            page.add(walls.get(total - 1 - i).view());
        }
        Wire.Writer out = new Wire.Writer(Protocol.WALL_GALLERY_PAGE);
        new WallProtocol.GalleryPage(total, from, page).write(out);
        send(player, out.toBytes());
    }

    /** Queues one render slice on the server thread while work remains and none is queued yet. */
    private void postSlice() {
        if (!working || slicePosted) {
            return;
        }
        // The flag is set before queuing and cleared when the task runs, so the 50 ms timer never
        // stacks a second slice behind one still waiting. Both flags are volatile because the
        // timer thread reads what the server thread writes.
        slicePosted = true;
        server.execute(() -> {
            slicePosted = false;
            if (current == this) {
                renderer.slice(config.budgetNanos());
                // Rendering stops being scheduled once the renderer reports no work, until the
                // next request sets working again.
                working = renderer.busy();
            }
        });
    }

    /** Writes the ledger shortly after anything about it changes. */
    private void ledgerChanged() {
        if (saveScheduled || timer.isShutdown()) {
            return;
        }
        saveScheduled = true;
        // Any changes made during the 2 second delay are written by a single save.
        timer.schedule(() -> server.execute(() -> {
            saveScheduled = false;
            if (current == this) {
                // The callback handed to write re-enters ledgerChanged on the server thread.
                ledgerFile.write(ledger.toBytes(), () -> server.execute(this::ledgerChanged));
            }
        }), SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** FNV-1a style hash of the dimension, centre, scale and colours of one map. */
    private static long picture(String dimension, int centreX, int centreZ, int scale, byte[] colors) {
        // These are the 64-bit FNV offset basis and prime.
        long hash = -3750763034362895579L;
        for (byte b : dimension.getBytes(StandardCharsets.UTF_8)) {
            // The & binds tighter than ^, so each byte is mixed in unsigned. The three ints are
            // mixed whole, sign-extended to long, not byte by byte.
            hash = (hash ^ b & 0xff) * 1099511628211L;
        }
        for (int value : new int[]{centreX, centreZ, scale}) {
            hash = (hash ^ value) * 1099511628211L;
        }
        for (byte b : colors) {
            hash = (hash ^ b & 0xff) * 1099511628211L;
        }
        return hash;
    }

    /**
     * Re-reads {@code server.json}. Returns {@code null} on success, or the reason on failure -- with
     * the running settings left untouched.
     */
    String reload() {
        try {
            // The field is only assigned when loading succeeds, so an IOException leaves the
            // running settings in place.
            this.config = WallConfigFile.load(configPath);
        } catch (IOException e) {
            LOGGER.error("Map wall settings not reloaded: {}", e.getMessage());
            return e.getMessage();
        }
        // Joined players get the new limits straight away.
        for (UUID id : joined) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                sendLimits(player);
            }
        }
        return null;
    }

    /** A line summing up whether map walls are on, how many are rendering and how many maps exist. */
    Component summary() {
        String maps = config.serverMaps() == -1
                ? String.valueOf(ledger.serverMaps()) : ledger.serverMaps() + " / " + config.serverMaps();
        return Component.translatableWithFallback(
                config.allowMapWalls() ? "compassminimap.mapwall.summary_on" : "compassminimap.mapwall.summary_off",
                config.allowMapWalls() ? "Map walls: %s rendering, %s maps" : "Map walls are off: %s rendering, %s maps",
                progress.size(), maps);
    }

    Path configPath() {
        return configPath;
    }

    /** One requested wall on its way from a plan to a set of filled maps. */
    private static final class Progress {
        final WallProtocol.Request request;
        final WallLedger.Wall wall;
        final ResourceKey<Level> dimension;
        final int frames;
        int done;
        int made;
        int blank;
        int waiting;

        Progress(WallProtocol.Request request, WallLedger.Wall wall, ResourceKey<Level> dimension) {
            this.request = request;
            this.wall = wall;
            this.dimension = dimension;
            this.frames = request.layout().count();
        }
    }
}
