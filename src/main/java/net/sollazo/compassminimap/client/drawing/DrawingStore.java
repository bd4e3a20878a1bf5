/*
 * Keeps the drawings of the current world in memory, writes the local player's own ones to a
 * per-world JSON file, and merges in drawings owned by other members. Every change ends in swap,
 * which rebuilds one place's sorted list and the id index together. Local gestures reach it
 * through Edit and commit, remote ones through applyRemote and apply, and undo and redo replay
 * stored Edits through it. Changes that touch own drawings (owner null) call save, which puts a
 * snapshot into a one-slot queue that writeQueued drains on the single IO thread. open, close and
 * onLoaded run a session cycle: a counter discards a read that finishes after the world changed,
 * and saving waits until the read has finished and shown the file is not from a newer version.
 */
package net.sollazo.compassminimap.client.drawing;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.config.ModPaths;
import net.sollazo.compassminimap.client.helpers.WorldIds;
import net.sollazo.compassminimap.client.helpers.WorldLock;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.helpers.AtomicFiles;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The drawings of the current world, held in memory and persisted per world.
 *
 * <p>Drawings are bucketed by place ({@code dimension#layer}) and kept as a list sorted in stack order. Undo/redo is
 * per place — an edit is a replace pair ({@link Edit}) that undo swaps and redo swaps back. Disk writes happen off
 * thread and only once the file is known to be writable; a failed write toasts until a save succeeds again.
 */
@Environment(EnvType.CLIENT)
public final class DrawingStore {
    private static final DrawingStore INSTANCE = new DrawingStore();
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");
    private static final Gson GSON = new Gson();
    /**
     * Written into every saved file. On load, a higher number makes the store read-only for the
     * session, and a lower one with any drawings causes an immediate rewrite in this format.
     */
    private static final int VERSION = 4;
    private static final float VERSION_1_ZOOM = 2.0F;
    /**
     * Maximum undo steps kept per place; the oldest step is dropped once a push goes past it.
     */
    private static final int HISTORY = 100;
    /**
     * The id breaks ties, so drawings with equal order still sort the same way every time.
     */
    private static final Comparator<Drawing> STACK =
            Comparator.comparingLong(Drawing::order).thenComparing(Drawing::id);

    public static DrawingStore get() {
        return INSTANCE;
    }

    /** Fired after any change with the drawings that left and entered. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Listener {
        void changed(List<Drawing> removed, List<Drawing> added);
    }

    /**
     * A single thread runs reads and writes one at a time in submission order. It is a daemon so
     * it cannot keep the game process alive; STOPPING shuts it down.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "compassminimap-drawings");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Each value is an immutable copy that swap replaces as a whole, so a list returned by inPlace
     * never changes under the caller.
     */
    private final Map<String, List<Drawing>> byPlace = new HashMap<>();
    /**
     * An index over all places, kept in step with byPlace by swap. applyRemote uses it to check
     * ownership and apply uses it to find drawings to remove.
     */
    private final Map<UUID, Drawing> byId = new HashMap<>();
    /**
     * Per-place stacks with the newest step at the head; commit and redo push here, undo pops.
     */
    private final Map<String, Deque<Edit>> undo = new HashMap<>();
    private final Map<String, Deque<Edit>> redo = new HashMap<>();
    /**
     * Holds the newest snapshot not yet written. It is shared between the client thread, which
     * sets it, and the IO thread, which takes it.
     */
    private final AtomicReference<Pending> queued =
            new AtomicReference<>();
    /**
     * The highest stack position handed out or seen in loaded or remote drawings; close resets it
     * to 0.
     */
    private long lastOrder;
    private Listener listener = (removed, added) -> {};

    private Path file;
    private String worldId;
    /**
     * close increments this, and a read's callback compares it against the value captured in open.
     */
    private int session;
    /**
     * False until a read succeeds on a file that is not newer; while false, save only sets
     * saveQueued.
     */
    private boolean writable;
    /**
     * Set by the IO thread after a failed write and cleared by a successful one; close and
     * STOPPING retry save while it is set.
     */
    private volatile boolean unsaved;
    private boolean loaded;
    /**
     * Remembers a save requested before the file was read, so onLoaded can perform it.
     */
    private boolean saveQueued;

    private DrawingStore() {
    }

    public static void register() {
        Events.JOIN.add(INSTANCE::open);
        Events.DISCONNECT.add(mc -> INSTANCE.close());
        // save only queues the write, so the executor is shut down and awaited to let queued
        // writes run before the game exits.
        Events.STOPPING.add(mc -> {
            if (INSTANCE.unsaved) {
                INSTANCE.save();
            }
            IO.shutdown();
            try {
                if (!IO.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.warn("Drawing saves did not finish within 5 seconds");
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * For example, place("minecraft:overworld", 2) gives "minecraft:overworld#2".
     */
    public static String place(String dimension, int layer) {
        return dimension + "#" + layer;
    }

    /** The drawings on one place, already in stack order. */
    public List<Drawing> inPlace(String place) {
        List<Drawing> drawings = byPlace.get(place);
        // The list is immutable; changes must go through an Edit.
        return drawings == null ? List.of() : drawings;
    }

    /** A new, strictly increasing stack position, never below the current time. */
    public long nextOrder() {
        // With lastOrder 1000 and a clock of 500 this gives 1001; with a clock of 5000 it gives
        // 5000. The value keeps rising even if the clock goes back.
        lastOrder = Math.max(lastOrder + 1, System.currentTimeMillis());
        return lastOrder;
    }

    /** Starts one undoable gesture; finished drawings go through {@link #commit}. */
    public Edit edit(String place) {
        // Each step of the Edit is applied to the canvas at once. commit only records the step and
        // reports it, so an Edit that is never committed stays applied but cannot be undone and is
        // neither reported nor saved.
        return new Edit(place);
    }

    /** Records the gesture in undo history and reports the change. */
    public void commit(Edit edit) {
        // An empty gesture leaves both the undo and the redo history untouched.
        if (edit.removed.isEmpty() && edit.added.isEmpty()) {
            return;
        }
        Deque<Edit> history = undo.computeIfAbsent(edit.place, key -> new ArrayDeque<>());
        history.push(edit);
        if (history.size() > HISTORY) {
            history.removeLast();
        }
        // A new gesture invalidates redo for this place only.
        redo.remove(edit.place);
        changed(edit.removed, edit.added);
    }

    /** Removes every drawing on the place for which {@code mayRemove} allows — one undoable step. */
    public void clear(String place, Predicate<Drawing> mayRemove) {
        Edit edit = edit(place);
        // Each removal replaces the place's list at once, so the loop walks a snapshot.
        for (Drawing drawing : List.copyOf(inPlace(place))) {
            if (mayRemove.test(drawing)) {
                edit.remove(drawing);
            }
        }
        commit(edit);
    }

    public boolean canUndo(String place) {
        Deque<Edit> steps = undo.get(place);
        return steps != null && !steps.isEmpty();
    }

    public boolean canRedo(String place) {
        Deque<Edit> steps = redo.get(place);
        return steps != null && !steps.isEmpty();
    }

    public void undo(String place) {
        Deque<Edit> history = undo.get(place);
        if (history == null || history.isEmpty()) {
            return;
        }
        Edit edit = history.pop();
        // Undo takes out what the gesture added and puts back what it removed; redo does the
        // reverse.
        swap(place, edit.added, edit.removed);
        redo.computeIfAbsent(place, key -> new ArrayDeque<>()).push(edit);
        changed(edit.added, edit.removed);
    }

    public void redo(String place) {
        Deque<Edit> history = redo.get(place);
        if (history == null || history.isEmpty()) {
            return;
        }
        Edit edit = history.pop();
        swap(place, edit.removed, edit.added);
        undo.computeIfAbsent(place, key -> new ArrayDeque<>()).push(edit);
        changed(edit.removed, edit.added);
    }

    private void changed(List<Drawing> removed, List<Drawing> added) {
        // Only own drawings are persisted, so only changes involving them save. The listener gets
        // copies because purgeHistory later modifies the Edit's lists.
        if (removed.stream().anyMatch(d -> d.owner() == null) || added.stream().anyMatch(d -> d.owner() == null)) {
            save();
        }
        listener.changed(List.copyOf(removed), List.copyOf(added));
    }

    /** Removes {@code out} (by value) and places {@code in}, then keeps the place's stack order. */
    private void swap(String place, Collection<Drawing> out, Collection<Drawing> in) {
        // Adding in to gone means a drawing re-placed with an equal value is not duplicated.
        // Removal compares by equals, not by id. Undoing replace(A, [B, C]) passes out=[B, C] and
        // in=[A].
        Set<Drawing> gone = new HashSet<>(out);
        gone.addAll(in);
        List<Drawing> drawings = new ArrayList<>(inPlace(place));
        drawings.removeIf(gone::contains);
        drawings.addAll(in);
        drawings.sort(STACK);
        // Ids are removed before they are added, so an id present on both sides ends up mapped to
        // the incoming drawing.
        for (Drawing drawing : out) {
            byId.remove(drawing.id());
        }
        for (Drawing drawing : in) {
            byId.put(drawing.id(), drawing);
        }
        // A place left empty is dropped, so byPlace only has places that still hold drawings.
        if (drawings.isEmpty()) {
            byPlace.remove(place);
        } else {
            byPlace.put(place, List.copyOf(drawings));
        }
    }

    /** One undoable gesture: drawings it took off the canvas and drawings it put on. */
    @Environment(EnvType.CLIENT)
    public final class Edit {
        private final String place;
        private final List<Drawing> removed = new ArrayList<>();
        private final List<Drawing> added = new ArrayList<>();

        private Edit(String place) {
            this.place = place;
        }

        public void add(Drawing drawing) {
            added.add(drawing);
            swap(place, List.of(), List.of(drawing));
        }

        public void remove(Drawing drawing) {
            replace(drawing, List.of());
        }

        /** Replaces one drawing with any number of pieces, so one drawing can leave as several. */
        public void replace(Drawing drawing, List<Drawing> pieces) {
            // Replacing a drawing added earlier in the same gesture just drops it from added, so
            // undo never restores a drawing that did not exist before. A stroke that is drawn and
            // then erased in one gesture leaves both lists empty, and commit discards it.
            if (!added.remove(drawing)) {
                removed.add(drawing);
            }
            added.addAll(pieces);
            swap(place, List.of(drawing), pieces);
        }

    }

    /** The local player's own drawings — the ones saved to disk. */
    public List<Drawing> own() {
        // Order follows the HashMap; save sorts the result itself.
        List<Drawing> result = new ArrayList<>();
        for (List<Drawing> drawings : byPlace.values()) {
            for (Drawing drawing : drawings) {
                if (drawing.owner() == null) {
                    result.add(drawing);
                }
            }
        }
        return result;
    }

    /** False until the world's file has been read. */
    public boolean loaded() {
        return loaded;
    }

    /** Applies a member's change, limited to drawings that member owns. */
    public void applyRemote(UUID owner, List<UUID> removed, List<Drawing> added) {
        List<UUID> theirs = new ArrayList<>();
        for (UUID id : removed) {
            Drawing kept = byId.get(id);
            // Only ids currently held by this owner can be removed; unknown ids and other owners'
            // drawings are skipped.
            if (kept != null && Objects.equals(kept.owner(), owner)) {
                theirs.add(id);
            }
        }
        List<Drawing> fitting = new ArrayList<>();
        for (Drawing drawing : added) {
            Drawing kept = byId.get(drawing.id());
            // A drawing is dropped only if its id is already held by a different owner, own
            // drawings included. New ids always pass.
            if (kept != null && !Objects.equals(kept.owner(), owner)) {
                continue;
            }
            fitting.add(drawing);
        }
        // apply reports whether any own drawing took part.
        if (apply(theirs, fitting)) {
            save();
        }
    }

    private boolean apply(List<UUID> removed, List<Drawing> added) {
        // Grouping by place lets each place be swapped once rather than once per drawing.
        Map<String, List<Drawing>> out = new LinkedHashMap<>();
        Map<String, List<Drawing>> in = new LinkedHashMap<>();
        boolean own = false;
        for (UUID id : removed) {
            Drawing drawing = byId.get(id);
            if (drawing != null) {
                out.computeIfAbsent(drawing.place(), key -> new ArrayList<>()).add(drawing);
                own |= drawing.owner() == null;
            }
        }
        for (Drawing drawing : added) {
            in.computeIfAbsent(drawing.place(), key -> new ArrayList<>()).add(drawing);
            own |= drawing.owner() == null;
            // Raising lastOrder keeps later nextOrder values above incoming drawings.
            lastOrder = Math.max(lastOrder, drawing.order());
        }
        Set<String> places = new HashSet<>(out.keySet());
        places.addAll(in.keySet());
        for (String place : places) {
            swap(place, out.getOrDefault(place, List.of()), in.getOrDefault(place, List.of()));
        }
        return own;
    }

    /** Replaces all of one member's drawings with a fresh set. */
    public void replaceMember(UUID owner, List<Drawing> drawings) {
        // Removing first means the member's old ids are gone, so applyRemote's ownership check
        // lets the fresh set through. Undo history is left as it is.
        removeWhere(d -> owner.equals(d.owner()));
        applyRemote(owner, List.of(), drawings);
    }

    /** Removes one member's drawings and their undo history. */
    public void forgetMember(UUID owner) {
        removeWhere(d -> owner.equals(d.owner()));
        purgeHistory(d -> owner.equals(d.owner()));
    }

    /** Removes every member's drawings and their undo history. */
    public void forgetMembers() {
        removeWhere(d -> d.owner() != null);
        purgeHistory(d -> d.owner() != null);
    }

    private void removeWhere(Predicate<Drawing> which) {
        // Copies the keys because swap may delete a place from byPlace during the loop. This path
        // skips changed, so the listener is not told and no save happens.
        for (String place : List.copyOf(byPlace.keySet())) {
            List<Drawing> matching = inPlace(place).stream().filter(which).toList();
            if (!matching.isEmpty()) {
                swap(place, matching, List.of());
            }
        }
    }

    private void purgeHistory(Predicate<Drawing> gone) {
        for (Map<String, Deque<Edit>> history : List.of(undo, redo)) {
            for (Deque<Edit> steps : history.values()) {
                Iterator<Edit> it = steps.iterator();
                while (it.hasNext()) {
                    Edit edit = it.next();
                    edit.removed.removeIf(gone);
                    edit.added.removeIf(gone);
                    // Steps that become empty are dropped, so canUndo and canRedo do not report
                    // steps that would do nothing.
                    if (edit.removed.isEmpty() && edit.added.isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }

    /** Adds copies of shared drawings with fresh stack positions, each place as one undo step. */
    public void addShared(List<Drawing> drawings) {
        Map<String, List<Drawing>> byShared = new LinkedHashMap<>();
        // Sorting first makes the copies get new positions in the same relative order, all above
        // existing drawings.
        for (Drawing drawing : drawings.stream().sorted(STACK).toList()) {
            byShared.computeIfAbsent(drawing.place(), key -> new ArrayList<>()).add(drawing);
        }
        for (Map.Entry<String, List<Drawing>> entry : byShared.entrySet()) {
            Edit edit = edit(entry.getKey());
            for (Drawing drawing : entry.getValue()) {
                edit.add(drawing.copy(nextOrder()));
            }
            commit(edit);
        }
    }

    private void open(Minecraft mc) {
        // Closing first saves pending changes of the previous world and invalidates its reads.
        close();
        worldId = WorldIds.current(mc);
        Path path = ModPaths.drawings().resolve(worldId + ".json");
        file = path;
        // Captured so a result that arrives after another open or close can be recognised as
        // stale.
        int loadSession = session;
        // read runs on the IO thread, and its result or exception is handed back to the client
        // thread through mc.execute.
        CompletableFuture.supplyAsync(() -> read(path), IO)
                .whenComplete((loaded, error) -> mc.execute(() -> onLoaded(loadSession, loaded, error)));
    }

    private void close() {
        // Runs before file is cleared, since save needs it; the write task keeps its own copy of
        // the path.
        if (unsaved) {
            save();
        }
        session++;
        byPlace.clear();
        byId.clear();
        undo.clear();
        redo.clear();
        lastOrder = 0;
        file = null;
        writable = false;
        loaded = false;
        saveQueued = false;
    }

    private void onLoaded(int loadSession, Loaded read, Throwable error) {
        if (loadSession != session) {
            return;
        }
        // After a failed read, loaded and writable stay false, so later saves only set saveQueued
        // and the unreadable file is not overwritten.
        if (error != null) {
            LOGGER.error("Could not read drawings {}; they will not be saved this session so the file is kept",
                    file, error);
            return;
        }
        List<Drawing> drawings = new ArrayList<>();
        for (Drawing drawing : read.drawings) {
            // Text from files before version 3 is re-anchored by centred.
            drawings.add(read.version < 3 && drawing.tool() == DrawingTool.TEXT ? centred(drawing) : drawing);
        }
        apply(List.of(), drawings);
        writable = !read.newer;
        if (read.newer) {
            LOGGER.warn("Drawings {} are from a newer version of the mod; they will not be saved this session so the"
                    + " file is kept", file);
        }
        loaded = true;
        // Performs saves requested during loading, and rewrites older-format files that hold
        // drawings. If the file is newer, save again only sets saveQueued.
        if (saveQueued || (read.version < VERSION && !drawings.isEmpty())) {
            save();
        }
    }

    private void save() {
        // No world is open.
        if (file == null) {
            return;
        }
        if (!writable) {
            saveQueued = true;
            return;
        }
        // When the world lock refuses or the executor is already shut down, the request is dropped
        // without setting saveQueued or unsaved.
        if (!WorldLock.canWrite(worldId) || IO.isShutdown()) {
            return;
        }
        saveQueued = false;
        List<Drawing> all = own();
        all.sort(STACK);
        // Only the newest snapshot is written; a write is scheduled only when the slot was empty.
        if (queued.getAndSet(new Pending(file, all)) == null) {
            IO.execute(this::writeQueued);
        }
    }

    private void writeQueued() {
        // Taking and clearing the slot lets the next save schedule a new task. If several saves
        // came before this ran, only the latest snapshot is written.
        Pending pending = queued.getAndSet(null);
        if (pending == null) {
            return;
        }
        try {
            AtomicFiles.replace(pending.path, GSON.toJson(toJson(pending.drawings)));
            // Success clears unsaved, so close and STOPPING stop retrying.
            unsaved = false;
        } catch (IOException ex) {
            LOGGER.error("Could not save drawings {}", pending.path, ex);
            // The toast fires only when unsaved changes from false to true, so repeated failures
            // do not toast each time. The toast is shown on the client thread.
            if (!unsaved) {
                unsaved = true;
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> Compat.errorToast(mc,
                        Component.translatable("compassminimap.drawings.save_failed"),
                        Component.literal(String.valueOf(ex.getMessage()))));
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record Pending(Path path, List<Drawing> drawings) {
    }

    @Environment(EnvType.CLIENT)
    private record Loaded(List<Drawing> drawings, int version, boolean newer) {
    }

    /** Files before version 3 anchored text at its left edge; this moves the anchor to the text's centre. */
    private static Drawing centred(Drawing text) {
        // For text 40 pixels wide at scale 1.5, half is 30, so the anchor moves 30 to the right.
        // Only the first point is kept, and the owner is null as for every loaded drawing.
        double half = Minecraft.getInstance().font.width(text.text()) * text.textScale() / 2.0;
        return new Drawing(text.id(), null, text.order(), text.dimension(), text.layer(), text.tool(), text.color(),
                text.width(), text.filled(), new double[] {text.x(0) + half, text.z(0)}, text.text());
    }

    private static Loaded read(Path path) {
        // A missing file counts as the current version with no drawings, so nothing is rewritten.
        if (!Files.exists(path)) {
            return new Loaded(List.of(), VERSION, false);
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            int version = root.has("version") ? root.get("version").getAsInt() : 1;
            // Version 1 widths are halved: a stored width of 4 loads as 2.
            float widthScale = version >= 2 ? 1f : 0.5f;
            boolean newer = version > VERSION;
            List<Drawing> result = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("drawings")) {
                JsonObject entry = element.getAsJsonObject();
                DrawingTool tool = DrawingTool.byId(entry.get("tool").getAsString());
                if (tool == null) {
                    // A tool added in a newer version: keep the file loadable and untouched for this version.
                    newer = true;
                    continue;
                }
                JsonArray array = entry.getAsJsonArray("points");
                // Masking with ~1 drops an unpaired trailing coordinate: 5 values give 4.
                double[] points = new double[array.size() & ~1];
                for (int i = 0; i < points.length; i++) {
                    points[i] = array.get(i).getAsDouble();
                }
                // Text and pen need one point (2 values); every other tool needs a start and an
                // end (4 values). Shorter entries are skipped.
                if (points.length < (tool == DrawingTool.TEXT || tool == DrawingTool.PEN ? 2 : 4)) {
                    continue;
                }
                // Missing ids become random, a missing order becomes the entry's index among those
                // kept, and a missing layer becomes Integer.MIN_VALUE. The colour is parsed as
                // hex, so "#FF8800" gives 0xFF8800.
                result.add(new Drawing(
                        entry.has("id") ? UUID.fromString(entry.get("id").getAsString())
                                : UUID.randomUUID(),
                        null,
                        entry.has("order") ? entry.get("order").getAsLong() : result.size(),
                        entry.get("dimension").getAsString(),
                        entry.has("layer") ? entry.get("layer").getAsInt() : Integer.MIN_VALUE,
                        tool,
                        (int) Long.parseLong(entry.get("color").getAsString().replace("#", ""), 16),
                        entry.get("width").getAsFloat() * widthScale,
                        entry.has("filled") && entry.get("filled").getAsBoolean(),
                        points,
                        entry.has("text") ? entry.get("text").getAsString() : ""));
            }
            return new Loaded(result, version, newer);
        } catch (Exception ex) {
            // Any parse failure is rethrown, so open's callback takes the error path in onLoaded.
            throw new IllegalStateException("invalid drawing file " + path + ": " + ex.getMessage(), ex);
        }
    }

    private static JsonObject toJson(List<Drawing> drawings) {
        JsonArray array = new JsonArray();
        for (Drawing drawing : drawings) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", drawing.id().toString());
            entry.addProperty("order", drawing.order());
            entry.addProperty("dimension", drawing.dimension());
            // Integer.MIN_VALUE is written as no layer, which read maps back to the same value.
            if (drawing.layer() != Integer.MIN_VALUE) {
                entry.addProperty("layer", drawing.layer());
            }
            entry.addProperty("tool", drawing.tool().id());
            // Only the low 24 bits are written: 0xFFFF8800 becomes "#FF8800".
            entry.addProperty("color", String.format(Locale.ROOT, "#%06X", drawing.color() & 0xFFFFFF));
            entry.addProperty("width", drawing.width());
            if (drawing.filled()) {
                entry.addProperty("filled", true);
            }
            JsonArray points = new JsonArray();
            for (double value : drawing.points()) {
                // Coordinates are rounded to two decimals: 12.3456 is written as 12.35.
                points.add(Math.round(value * 100d) / 100d);
            }
            entry.add("points", points);
            if (!drawing.text().isEmpty()) {
                entry.addProperty("text", drawing.text());
            }
            array.add(entry);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.add("drawings", array);
        return root;
    }
}
