package net.sollazo.compassminimap.party;

import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sollazo.compassminimap.mapwall.MapWallServer;
import net.sollazo.compassminimap.net.Chunks;
import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.Wire;
import net.sollazo.compassminimap.platform.ServerPlatform;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Everything parties do on the server. */
public final class PartyServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    /** How long a change waits before it hits the disk. */
    private static final long SAVE_DELAY_MS = 2_000L;

    /** Shortest gap between two preview relays from one player. */
    private static final long PREVIEW_GAP_MS = 40L;

    /** Shortest gap between two expensive messages of the same kind from one player. */
    private static final long HEAVY_GAP_MS = 1_000L;

    private static PartyServer current;

    /** The server this belongs to. */
    final MinecraftServer server;
    private final PartyFiles files;

    final Map<UUID, Party> parties = new LinkedHashMap<>();
    /**
     * Reverse index of parties: every member maps to the party whose members contain them. Both
     * maps must change together.
     */
    final Map<UUID, Party> byMember = new HashMap<>();

    /** Members' waypoints and drawings, read from disk on first use. */
    private final Map<UUID, MemberElements> elements = new HashMap<>();

    /** Players who have the mod and greeted with the matching protocol version. */
    final Map<UUID, Session> sessions = new HashMap<>();
    /** Reassembly of each player's split messages, thrown away when they leave. */
    private final Map<UUID, Chunks.Assembler> assemblers = new HashMap<>();
    /** When each player last sent each kind of expensive message. */
    private final Map<UUID, long[]> lastHeavy = new HashMap<>();

    /** Owners whose elements are to be sent again to a player once the current refusal delay is over. */
    private final Map<UUID, Set<UUID>> refused = new HashMap<>();

    /** Party management requested by clients. */
    final PartyActions actions = new PartyActions(this);

    /** Members whose elements changed since they were written out. */
    private final Set<UUID> dirtyElements = new HashSet<>();
    private boolean partiesDirty;
    private boolean saveScheduled;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "compassminimap-party-timer");
        // Daemon, so a pending save or refusal delay never keeps the JVM running.
        thread.setDaemon(true);
        return thread;
    });

    static final class Session {
        /** The client has sent its own elements since it was last asked for them. */
        boolean synced;
        /** {@link System#currentTimeMillis} of its last preview relay. */
        long lastPreview;
    }

    private PartyServer(MinecraftServer server) {
        this.server = server;
        files = new PartyFiles(server.getWorldPath(LevelResource.ROOT));
        for (Party party : files.readParties()) {
            parties.put(party.id, party);
            for (UUID member : party.members.keySet())
                byMember.put(member, party);
        }
    }

    /** The running instance, or null. */
    static PartyServer current() {
        return current;
    }

    public static void started(MinecraftServer server) {
        current = new PartyServer(server);
    }

    public static void stopping(MinecraftServer server) {
        if (current == null) return;
        // Pending changes are flushed before the timer is stopped and the files are closed. Timer
        // tasks already handed to the server thread see current changed and do nothing.
        current.flush();
        current.timer.shutdownNow();
        current.files.close();
        current = null;
    }

    /** A player has logged out: drop what is kept for them and end their session. */
    public static void leave(ServerPlayer player) {
        if (current != null) current.onLeave(player);
    }

    /** A scrap of a message from a player has arrived. */
    public static void receive(ServerPlayer player, byte[] part) {
        if (current != null) current.onPart(player, part);
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        PartyCommands.register(dispatcher);
    }

    private void onLeave(ServerPlayer player) {
        UUID id = player.getUUID();
        assemblers.remove(id);
        lastHeavy.remove(id);
        refused.remove(id);
        endSession(id);
    }

    /** Ends the player's session, clears their preview for the party and refreshes the party screens. */
    private void endSession(UUID id) {
        if (sessions.remove(id) == null) return;
        Party party = byMember.get(id);
        // A null drawing clears this member's preview on the other members' screens.
        if (party != null) broadcast(party, id, preview(id, null));
        actions.refreshAll();
    }

    private void onPart(ServerPlayer player, byte[] part) {
        byte[] message;
        try {
            // Each player keeps one assembler until they leave, capped at 16,777,216 bytes (16 ×
            // 1024 × 1024). add returns null until the last part of a message has arrived.
            message = assemblers.computeIfAbsent(player.getUUID(), key -> new Chunks.Assembler(Protocol.MAX_TO_SERVER)).add(part);
        } catch (IllegalArgumentException e) {
            return; // malformed or too large: ignored
        }
        if (message == null) return;
        try {
            onMessage(player, new Wire.Reader(message));
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Dropped a bad party message from {}: {}", player.getGameProfile().getName(), e.getMessage());
        }
    }

    private void onMessage(ServerPlayer player, Wire.Reader in) {
        int type = in.varInt();
        // This runs before the hello and session checks, so hellos are also limited to one per
        // second.
        if (tooSoon(player.getUUID(), type)) return;
        if (type == Protocol.HELLO) {
            hello(player, in.varInt());
            return;
        }
        // Every other message needs a session.
        Session session = sessions.get(player.getUUID());
        if (session == null) return;
        switch (type) {
            case Protocol.SYNC -> sync(player, session, in);
            case Protocol.WAYPOINT_PUT -> waypointPut(player, in.uuid(), Protocol.WaypointData.read(in));
            case Protocol.WAYPOINT_REMOVE -> waypointRemove(player, in.uuid(), in.uuid());
            case Protocol.DRAWING_EDIT -> drawingEdit(player, in.uuid(), Protocol.readIds(in, Protocol.MAX_DRAWINGS), Protocol.readDrawings(in));
            case Protocol.PREVIEW -> preview(player, session, in.bool() ? Protocol.DrawingData.read(in) : null);
            case Protocol.PARTY_ACTION -> actions.action(player, in);
            case Protocol.SHARE_WAYPOINT -> shareWaypoint(player, in.optionalUuid(), in.string(Protocol.MAX_SHARE_LINE));
            case Protocol.SHARE_DRAWINGS -> shareDrawings(player, in.optionalUuid(), in.string(Protocol.MAX_SHARE_LINE), Protocol.readDrawings(in));
            // Unknown types go to the map wall, which also requires a session.
            default -> MapWallServer.message(player, type, in);
        }
    }

    /** Whether this is too soon after this player's previous message of the same kind: watches the expensive ones only. */
    private boolean tooSoon(UUID player, int type) {
        int kind = switch (type) {
            case Protocol.HELLO -> 0;
            case Protocol.SHARE_WAYPOINT -> 1;
            case Protocol.SHARE_DRAWINGS -> 2;
            default -> -1;
        };
        if (kind < 0) return false;
        // Times start at zero, so the first message of each kind always passes. Kinds 0 to 2 index
        // this array of three.
        long[] last = lastHeavy.computeIfAbsent(player, key -> new long[3]);
        long now = System.currentTimeMillis();
        if (now - last[kind] < HEAVY_GAP_MS) return true;
        last[kind] = now;
        return false;
    }

    private void hello(ServerPlayer player, int version) {
        UUID id = player.getUUID();
        // The server's version is sent even on a mismatch. A mismatching hello also ends any
        // session the player already had.
        send(player, new Wire.Writer(Protocol.WELCOME).varInt(Protocol.VERSION).toBytes());
        // A client speaking another protocol version gets no session.
        if (version != Protocol.VERSION) {
            endSession(id);
            return;
        }
        // A repeated hello replaces the session with a fresh, unsynced one.
        sessions.put(id, new Session());
        MapWallServer.joined(player);
        Party party = byMember.get(id);
        if (party != null) {
            // Not null: byMember and each party's members are kept in step, as the constructor
            // sets them up.
            Party.Member member = party.members.get(id);
            if (!member.name.equals(player.getGameProfile().getName())) {
                member.name = player.getGameProfile().getName();
                partiesChanged();
            }
            startSync(player, party);
        }
        actions.refreshAll();
    }

    /** Asks the player for their elements, sends them the changes still queued for them and the other members' elements. */
    void startSync(ServerPlayer player, Party party) {
        UUID id = player.getUUID();
        Session session = sessions.get(id);
        if (session == null) return;
        session.synced = false;
        // synced is cleared first. Until the client answers, deliver both sends the player changes
        // to their elements and queues them.
        send(player, new Wire.Writer(Protocol.REQUEST_SYNC).toBytes());
        // Changes others made to this player's elements that they have not confirmed yet.
        for (byte[] change : elementsOf(id).unconfirmed)
            send(player, change);
        // The elements of the rest of the party.
        for (UUID member : party.members.keySet())
            if (!member.equals(id)) send(player, memberElements(member));
    }

    private void sync(ServerPlayer player, Session session, Wire.Reader in) {
        // A second sync is ignored until startSync clears the flag again.
        if (session.synced) return;
        // taken is how many queued changes the client had applied. With 5 queued and taken 3,
        // changes 3 and 4 are reapplied. A negative count reapplies all; a count of 5 or more
        // reapplies none.
        int taken = in.varInt();
        java.util.List<Protocol.WaypointData> waypoints = Protocol.readWaypoints(in);
        java.util.List<Protocol.DrawingData> drawings = Protocol.readDrawings(in);
        UUID id = player.getUUID();
        Party party = byMember.get(id);
        // Without a party nothing is kept, and the session stays unsynced.
        if (party == null) return;
        MemberElements mine = elementsOf(id);
        // The queued changes the client had not taken in when it sent its elements.
        java.util.List<byte[]> notTaken = taken < mine.unconfirmed.size()
                ? new java.util.ArrayList<>(mine.unconfirmed.subList(Math.max(0, taken), mine.unconfirmed.size())) : java.util.List.of();
        // The client's own elements replace the kept ones.
        if (!mine.replace(waypoints, drawings))
            LOGGER.warn("{}'s waypoints and drawings take more than the {} MB the server keeps per member; the rest are not shared",
                    player.getGameProfile().getName(), 128L);
        // Then the changes it missed are applied over them again, in order.
        for (byte[] change : notTaken)
            mine.reapply(change);
        // Confirmation comes only after the missed changes are reapplied, so the queue is never
        // emptied before they are applied.
        mine.confirmAll();
        session.synced = true;
        elementsChanged(id);
        broadcast(party, id, memberElements(id));
    }

    /** A member's waypoints and drawings, as the server counts them up. */
    byte[] memberElements(UUID member) {
        MemberElements kept = elementsOf(member);
        Wire.Writer out = new Wire.Writer(Protocol.MEMBER_ELEMENTS).uuid(member);
        Protocol.writeWaypoints(out, java.util.List.copyOf(kept.waypoints.values()));
        Protocol.writeDrawings(out, java.util.List.copyOf(kept.drawings.values()));
        return out.toBytes();
    }

    MemberElements elementsOf(UUID member) {
        // Read from disk the first time a member is needed, then kept in memory.
        return elements.computeIfAbsent(member, files::readElements);
    }

    /** Forgets a member's elements, on disk too. */
    void dropElements(UUID member) {
        // Removed from the dirty set as well, so a later flush does not write the deleted member
        // again.
        elements.remove(member);
        dirtyElements.remove(member);
        files.deleteElements(member);
    }

    private void waypointPut(ServerPlayer actor, UUID owner, Protocol.WaypointData waypoint) {
        Party party = partyWith(actor, owner);
        if (party == null) return;
        MemberElements target = elementsOf(owner);
        boolean own = owner.equals(actor.getUUID());
        // Another member needs allows(…, 1) and may only change a waypoint the owner already has,
        // never add one. putWaypoint runs only once those checks pass; it can still refuse, the
        // owner's own edits included.
        if (!own && (!party.allows(actor.getUUID(), Protocol.PERM_EDIT_WAYPOINTS) || !target.waypoints.containsKey(waypoint.id()))
                || !target.putWaypoint(waypoint)) {
            refuse(actor, owner);
            return;
        }
        Wire.Writer out = new Wire.Writer(Protocol.WAYPOINT_PUT).uuid(owner).uuid(actor.getUUID());
        waypoint.write(out);
        deliver(party, actor.getUUID(), owner, out.toBytes());
    }

    private void waypointRemove(ServerPlayer actor, UUID owner, UUID waypoint) {
        Party party = partyWith(actor, owner);
        if (party == null) return;
        // Owners may always remove their own waypoints. Others need allows(…, 2).
        if (!owner.equals(actor.getUUID()) && !party.allows(actor.getUUID(), Protocol.PERM_DELETE_WAYPOINTS)) {
            refuse(actor, owner);
            return;
        }
        elementsOf(owner).waypoints.remove(waypoint); // already gone here still removes it everywhere else
        deliver(party, actor.getUUID(), owner,
                new Wire.Writer(Protocol.WAYPOINT_REMOVE).uuid(owner).uuid(actor.getUUID()).uuid(waypoint).toBytes());
    }

    private void drawingEdit(ServerPlayer actor, UUID owner, java.util.List<UUID> removed, java.util.List<Protocol.DrawingData> added) {
        Party party = partyWith(actor, owner);
        if (party == null) return;
        // Another member needs allows(…, 4) and may not overwrite a kept drawing unless the same
        // edit removes it. editDrawings runs only after those checks.
        if (!owner.equals(actor.getUUID())
                && (!party.allows(actor.getUUID(), Protocol.PERM_ERASE_DRAWINGS) || rewritesKept(owner, removed, added))
                || !elementsOf(owner).editDrawings(removed, added)) {
            refuse(actor, owner);
            return;
        }
        Wire.Writer out = new Wire.Writer(Protocol.DRAWING_EDIT).uuid(owner).uuid(actor.getUUID());
        Protocol.writeIds(out, removed);
        Protocol.writeDrawings(out, added);
        deliver(party, actor.getUUID(), owner, out.toBytes());
    }

    /** Whether the edit adds a drawing under an id the owner already has, without removing it in the same edit. */
    private boolean rewritesKept(UUID owner, java.util.List<UUID> removed, java.util.List<Protocol.DrawingData> added) {
        Map<UUID, Protocol.DrawingData> kept = elementsOf(owner).drawings;
        Set<UUID> gone = new HashSet<>(removed);
        for (Protocol.DrawingData drawing : added)
            if (kept.containsKey(drawing.id()) && !gone.contains(drawing.id())) return true;
        return false;
    }

    /** The actor's party if the owner is in it too, or null. */
    private Party partyWith(ServerPlayer actor, UUID owner) {
        Party party = byMember.get(actor.getUUID());
        return party != null && party.members.containsKey(owner) ? party : null;
    }

    /** Sends the actor the owner's kept elements after a refused edit; further refusals within the delay wait in {@link #refused}. */
    private void refuse(ServerPlayer actor, UUID owner) {
        // A refused edit of one's own elements gets no copy sent back.
        if (owner.equals(actor.getUUID())) return;
        Set<UUID> waiting = refused.get(actor.getUUID());
        if (waiting != null) {
            waiting.add(owner);
            return;
        }
        send(actor, memberElements(owner));
        holdRefusals(actor.getUUID());
    }

    /** After a second, sends the elements of the owners refused meanwhile, and holds again if there were any. */
    private void holdRefusals(UUID actor) {
        // Scheduling on a shut-down executor would throw, so holds stop once the server is
        // stopping. The same check is in scheduleSave.
        if (timer.isShutdown()) return;
        // An empty set marks the one-second hold. Refusals during it are collected here instead of
        // each sending a full copy of the owner's elements.
        refused.put(actor, new HashSet<>());
        timer.schedule(() -> server.execute(() -> {
            // Same guard as the save task: a stopped instance's leftover task does nothing.
            if (current != PartyServer.this) return;
            Set<UUID> waiting = refused.remove(actor);
            ServerPlayer player = server.getPlayerList().getPlayer(actor);
            // The entry is already removed, so the hold ends when nothing was refused meanwhile or
            // the player has gone.
            if (waiting == null || waiting.isEmpty() || player == null) return;
            for (UUID owner : waiting)
                if (partyWith(player, owner) != null) send(player, memberElements(owner));
            holdRefusals(actor);
        }), 1000L, TimeUnit.MILLISECONDS);
    }

    /** Sends the accepted change to the rest of the party, and queues it for the owner when they are not online, have no session or have not synced. */
    private void deliver(Party party, UUID actor, UUID owner, byte[] message) {
        for (UUID member : party.members.keySet()) {
            // The actor is skipped, so an owner's own change is never queued for them. An online
            // owner who has not synced is both sent the change and has it queued; sync's taken
            // count covers that.
            if (member.equals(actor)) continue;
            Session session = sessions.get(member);
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (session != null && player != null) send(player, message);
            if (member.equals(owner) && (session == null || player == null || !session.synced))
                elementsOf(owner).queue(message);
        }
        elementsChanged(owner);
    }

    private void preview(ServerPlayer player, Session session, Protocol.DrawingData drawing) {
        Party party = byMember.get(player.getUUID());
        long now = System.currentTimeMillis();
        if (party == null) return;
        // Clearing a preview (null) is never throttled. Drawing previews are limited to one per 40
        // ms, 25 a second.
        if (drawing != null && now - session.lastPreview < PREVIEW_GAP_MS) return;
        session.lastPreview = now;
        broadcast(party, player.getUUID(), preview(player.getUUID(), drawing));
    }

    private static byte[] preview(UUID from, Protocol.DrawingData drawing) {
        Wire.Writer out = new Wire.Writer(Protocol.PREVIEW).uuid(from).bool(drawing != null);
        if (drawing != null) drawing.write(out);
        return out.toBytes();
    }

    /* Sharing with other online players. */

    private void shareWaypoint(ServerPlayer actor, UUID target, String line) {
        // The text must look like a shared waypoint line and contain no § formatting codes or
        // control characters.
        if (!line.contains(", Position (") || line.chars().anyMatch(c -> c == '§' || Character.isISOControl(c))) return;
        Component message = target == null
                ? Component.translatableWithFallback("compassminimap.share.server_everyone", "%s shared a waypoint with everyone: %s", actor.getGameProfile().getName(), line)
                : Component.translatableWithFallback("compassminimap.share.server_one", "%s shared a waypoint with you: %s", actor.getGameProfile().getName(), line);
        java.util.List<ServerPlayer> targets = targets(actor, target, false);
        // A named target that is offline, or is the sender, leaves no targets. Sharing with
        // everyone reports success even when nobody else is online.
        if (target != null && targets.isEmpty()) {
            actor.sendSystemMessage(Component.translatableWithFallback("compassminimap.share.offline", "That player is not online"));
            return;
        }
        for (ServerPlayer player : targets)
            player.sendSystemMessage(message);
        actor.sendSystemMessage(target == null
                ? Component.translatableWithFallback("compassminimap.share.sent_everyone", "Waypoint shared with everyone")
                : Component.translatableWithFallback("compassminimap.share.sent", "Waypoint shared with %s", targets.get(0).getGameProfile().getName()));
    }

    private void shareDrawings(ServerPlayer actor, UUID target, String label, java.util.List<Protocol.DrawingData> drawings) {
        // Empty shares are ignored. The label is checked like a waypoint line.
        if (drawings.isEmpty() || label.chars().anyMatch(c -> c == '§' || Character.isISOControl(c))) return;
        // Only players with the mod can receive drawings.
        java.util.List<ServerPlayer> targets = targets(actor, target, true);
        if (targets.isEmpty()) {
            actor.sendSystemMessage(Component.translatableWithFallback("compassminimap.share.no_mod", "Nobody to send to: sharing drawings needs Compass Minimap on the other side"));
            return;
        }
        Wire.Writer out = new Wire.Writer(Protocol.SHARED_DRAWINGS).string(actor.getGameProfile().getName()).string(label);
        Protocol.writeDrawings(out, drawings);
        byte[] message = out.toBytes();
        for (ServerPlayer player : targets)
            send(player, message);
        actor.sendSystemMessage(target == null
                ? Component.translatableWithFallback("compassminimap.share.drawings_sent_everyone", "Shared %s drawings with everyone who has the mod", drawings.size())
                : Component.translatableWithFallback("compassminimap.share.drawings_sent", "Shared %s drawings with %s", drawings.size(), targets.get(0).getGameProfile().getName()));
    }

    /** The online players a share goes to, without the sender: everyone, or just the one asked for. */
    private java.util.List<ServerPlayer> targets(ServerPlayer actor, UUID target, boolean needsMod) {
        java.util.List<ServerPlayer> result = new java.util.ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (player != actor && (target == null || player.getUUID().equals(target)) && (!needsMod || sessions.containsKey(player.getUUID())))
                result.add(player);
        return result;
    }

    /* Sending and saving. */

    void send(ServerPlayer player, byte[] message) {
        for (byte[] part : Chunks.split(message))
            ServerPlatform.send(player, part);
    }

    void broadcast(Party party, UUID except, byte[] message) {
        for (UUID member : party.members.keySet()) {
            // Members without a session lack the mod or speak another protocol version, so they
            // get nothing.
            if (member.equals(except) || !sessions.containsKey(member)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null) send(player, message);
        }
    }

    void partiesChanged() {
        partiesDirty = true;
        scheduleSave();
    }

    void elementsChanged(UUID member) {
        dirtyElements.add(member);
        scheduleSave();
    }

    private void scheduleSave() {
        if (saveScheduled || timer.isShutdown()) return;
        saveScheduled = true;
        // The timer thread only hands work to the server thread, which owns all this state. The
        // identity check stops a task left over from a stopped instance from flushing into a newer
        // one.
        timer.schedule(() -> server.execute(() -> { if (current == PartyServer.this) flush(); }),
                SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void flush() {
        // Cleared first so any change after this point schedules a new save.
        saveScheduled = false;
        if (partiesDirty) {
            partiesDirty = false;
            // The flag is cleared before the write so changes made meanwhile set it again. The
            // callback goes back to the server thread before touching the flag.
            files.writeParties(PartyFiles.partiesBytes(parties.values()), () -> server.execute(() -> partiesDirty = true));
        }
        for (UUID member : dirtyElements) {
            MemberElements kept = elements.get(member);
            // Elements of players who are in no party are not written.
            if (kept != null && byMember.containsKey(member))
                files.writeElements(member, kept.toBytes(), () -> server.execute(() -> dirtyElements.add(member)));
        }
        // Failed writes re-mark a member through server.execute, which runs after this clear, so
        // the re-mark survives. Members skipped above are dropped from the set, not kept dirty.
        dirtyElements.clear();
    }
}
