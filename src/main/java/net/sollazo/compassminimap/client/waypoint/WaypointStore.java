package net.sollazo.compassminimap.client.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.config.ModPaths;
import net.sollazo.compassminimap.client.helpers.WorldIds;
import net.sollazo.compassminimap.client.helpers.WorldLock;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.helpers.AtomicFiles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every waypoint Compass Minimap knows about, and the bookkeeping around them.
 *
 * Your own waypoints persist to a per-world JSON file; a party mate's are held in
 * memory only and never written. The two are kept apart so the file only ever holds
 * your own points.
 */
public final class WaypointStore {
	private static final WaypointStore INSTANCE = new WaypointStore();

	private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** Set when a save failed: the failure is reported once, and the save is retried on close and shutdown. */
	private volatile boolean unsaved;

	/** A single thread, so reads and writes of the file run one after another. */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "compassminimap-waypoints");
		// Daemon, so a stuck write cannot keep the game from exiting.
		t.setDaemon(true);
		return t;
	});

	private final List<Waypoint> waypoints = new ArrayList<>();

	/** Party members' waypoints, by owner and then by id. */
	private final Map<UUID, Map<UUID, Waypoint>> party = new LinkedHashMap<>();
	/** The reverse index, built once per mutation instead of scanned per lookup. */
	private final Map<UUID, UUID> partyOwners = new HashMap<>();

	/** Every visible waypoint in one dimension, own and party alike. */
	private final Map<String, List<Waypoint>> byDimension = new HashMap<>();
	private Listener listener = new Listener() {
		@Override
		public void put(UUID owner, Waypoint waypoint) {
		}

		@Override
		public void removed(UUID owner, UUID id) {
		}
	};
	/** {@code null} outside a world, so a tick that fires between worlds can never resolve to the last one's file. */
	private Path file;
	private String worldId;

	/** Bumped on every close, so a load that lands after its world is gone is ignored. */
	private int session;
	/** Nothing writes until the file has been read, so a file that could not be parsed is never overwritten. */
	private boolean writable;
	private boolean loaded;
	/** A change asked to persist before the file had been read. */
	private boolean saveQueued;
	/** Already recorded for the current death, so one death makes at most one waypoint. */
	private boolean deathRecorded;

	private WaypointStore() {
	}

	public static WaypointStore get() {
		return INSTANCE;
	}

	public static void register() {
		Events.JOIN.add(mc -> INSTANCE.open(mc));
		Events.DISCONNECT.add(mc -> INSTANCE.close());
		Events.TICK.add(INSTANCE::tick);
		Events.STOPPING.add(mc -> {
			// A save that failed gets one more try before the executor stops taking work.
			if (INSTANCE.unsaved) {
				INSTANCE.save();
			}
			// Shut down only after that last save is queued, so it still runs.
			IO.shutdown();
			try {
				if (!IO.awaitTermination(5, TimeUnit.SECONDS)) {
					LOGGER.warn("Waypoint saves did not finish within 5 seconds");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** The visible waypoints in one dimension, cached until the next change clears the cache. */
	public List<Waypoint> inDimension(String dimension) {
		// Own points come first, then party points in the order their owners arrived; every
		// mutation clears the whole cache.
		return byDimension.computeIfAbsent(dimension, key -> {
			List<Waypoint> result = new ArrayList<>();
			for (Waypoint waypoint : waypoints) {
				if (waypoint.dimension().equals(key)) {
					result.add(waypoint);
				}
			}
			for (Map<UUID, Waypoint> theirs : party.values()) {
				for (Waypoint waypoint : theirs.values()) {
					if (waypoint.dimension().equals(key)) {
						result.add(waypoint);
					}
				}
			}
			// Immutable, so a caller cannot change the cached list.
			return List.copyOf(result);
		});
	}

	/** The owner a waypoint belongs to - {@code null} when it is ours. */
	public UUID ownerOf(UUID waypoint) {
		return partyOwners.get(waypoint);
	}

	/** Every party member's waypoints, by owner. */
	public Map<UUID, List<Waypoint>> partyWaypoints() {
		Map<UUID, List<Waypoint>> result = new LinkedHashMap<>();
		party.forEach((owner, theirs) -> result.put(owner, List.copyOf(theirs.values())));
		return result;
	}

	public boolean loaded() {
		return loaded;
	}

	/** A new, unsaved waypoint at the given position with a random colour and a numbered default name. */
	public Waypoint draft(int x, int y, int z, String dimension) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// Alpha is forced opaque; saturation falls in 0.6 to 0.95 and value in 0.85 to 1.0, so a
		// draft is never grey or dark.
		int color = 0xFF000000 | Mth.hsvToRgb(random.nextFloat(), 0.6F + random.nextFloat() * 0.35F, 0.85F + random.nextFloat() * 0.15F);
		// Numbered from the count of own points, so with 3 saved the draft is number 4; after a
		// removal a number can repeat.
		String name = Component.translatable("compassminimap.waypoint.default_name", waypoints.size() + 1).getString();
		return new Waypoint(UUID.randomUUID(), name, x, y, z, dimension, color, false);
	}

	/** An immutable copy of our own waypoints; mutate through {@link #put} and friends. */
	public List<Waypoint> all() {
		return List.copyOf(waypoints);
	}

	public int count() {
		return waypoints.size();
	}

	/** Saves a new waypoint, or - by id - replaces the one already standing in its place, remote or local. */
	public void put(Waypoint waypoint) {
		// Routed by who holds the id now, so editing a party mate's point never turns it into one
		// of ours.
		UUID owner = partyOwners.get(waypoint.id());
		if (owner != null) {
			putRemote(owner, waypoint);
			listener.put(owner, waypoint);
		} else {
			putOwn(waypoint);
			listener.put(null, waypoint);
		}
	}

	public boolean has(UUID id) {
		return find(id) != null;
	}

	/** Our point under this id, or a party mate's if that is who holds it - and {@code null} when there is none. */
	public Waypoint find(UUID id) {
		UUID owner = partyOwners.get(id);
		if (owner != null) {
			return party.getOrDefault(owner, Map.of()).get(id);
		}
		for (Waypoint waypoint : waypoints) {
			if (waypoint.id().equals(id)) {
				return waypoint;
			}
		}
		return null;
	}

	/** Whether the id stands for one of our own points, rather than somebody else's or nothing. */
	private boolean isOwn(UUID id) {
		for (Waypoint waypoint : waypoints) {
			if (waypoint.id().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/** Adds or replaces one of our own waypoints and saves the file. */
	private void putOwn(Waypoint waypoint) {
		for (int i = 0; i < waypoints.size(); i++) {
			if (waypoints.get(i).id().equals(waypoint.id())) {
				waypoints.set(i, waypoint);
				byDimension.clear();
				save();
				return;
			}
		}
		waypoints.add(waypoint);
		byDimension.clear();
		save();
	}

	/** Removes the waypoint under this id, ours or a party mate's, and tells the listener. */
	public void remove(UUID id) {
		UUID owner = partyOwners.get(id);
		if (owner != null) {
			removeRemote(owner, id);
			listener.removed(owner, id);
		} else if (removeOwn(id)) {
			listener.removed(null, id);
		}
	}

	private boolean removeOwn(UUID id) {
		if (waypoints.removeIf(waypoint -> waypoint.id().equals(id))) {
			byDimension.clear();
			save();
			return true;
		}
		return false;
	}

	/**
	 * Adds or replaces a waypoint for the given owner ({@code null} for our own) without
	 * telling the listener. Ignored when the id is already held by another owner, or,
	 * for a party owner, by one of our own points.
	 */
	public void putRemote(UUID owner, Waypoint waypoint) {
		UUID holder = partyOwners.get(waypoint.id());
		// For our own points, held means any party owner has the id. For a party owner, held means
		// another owner has it, or it is one of ours.
		boolean held = owner == null ? holder != null : (holder != null ? !holder.equals(owner) : isOwn(waypoint.id()));
		if (held) {
			return;
		}
		if (owner == null) {
			putOwn(waypoint);
			return;
		}
		party.computeIfAbsent(owner, key -> new LinkedHashMap<>()).put(waypoint.id(), waypoint);
		partyOwners.put(waypoint.id(), owner);
		byDimension.clear();
	}

	public void removeRemote(UUID owner, UUID id) {
		if (owner == null) {
			removeOwn(id);
			return;
		}
		Map<UUID, Waypoint> theirs = party.get(owner);
		if (theirs != null && theirs.remove(id) != null) {
			partyOwners.remove(id);
			byDimension.clear();
		}
	}

	/** Replaces everything held for a member with the given list. */
	public void replaceMember(UUID owner, List<Waypoint> theirs) {
		// Forgotten first, so points the member no longer sends are dropped, not kept.
		forgetMember(owner);
		for (Waypoint waypoint : theirs) {
			putRemote(owner, waypoint);
		}
	}

	public void forgetMember(UUID owner) {
		Map<UUID, Waypoint> theirs = party.remove(owner);
		if (theirs != null) {
			// Keeps the reverse index in step with the removed map.
			theirs.keySet().forEach(partyOwners::remove);
			byDimension.clear();
		}
	}

	public void forgetMembers() {
		party.clear();
		partyOwners.clear();
		byDimension.clear();
	}

	private void open(Minecraft mc) {
		// Joining without a disconnect still saves and resets the last world first.
		close();
		worldId = WorldIds.current(mc);
		Path path = ModPaths.waypoints().resolve(worldId + ".json");
		file = path;
		// Off the render thread: one slow disk must not become a hitch in the join.
		int loadSession = session;
		CompletableFuture
				.supplyAsync(() -> read(path), IO)
				.whenComplete((loaded, error) -> mc.execute(() -> onLoaded(loadSession, loaded, error)));
	}

	private void close() {
		if (unsaved) {
			save();
		}
		// Any read still in flight now carries an older session and is dropped.
		session++;
		waypoints.clear();
		party.clear();
		partyOwners.clear();
		byDimension.clear();
		file = null;
		writable = false;
		loaded = false;
		saveQueued = false;
		// A player who is already dead on joining gets no death waypoint until alive again.
		deathRecorded = true;
	}

	private void onLoaded(int loadSession, List<Waypoint> loaded, Throwable error) {
		// The load belongs to a world already closed.
		if (loadSession != session) {
			return;
		}
		if (error != null) {
			// Read-only for the whole session: the waypoints still work, but nothing
			// is written over the file that could not be read.
			LOGGER.error("Could not read waypoints {}; they will not be saved this session so the file is kept", file, error);
			return;
		}
		// Inserted at the front, so a point made while loading, such as a death point, stays after
		// the file's points and is written by the queued save below.
		waypoints.addAll(0, loaded);
		byDimension.clear();
		writable = true;
		this.loaded = true;
		if (saveQueued) {
			save();
		}
	}

	private void tick(Minecraft mc) {
		LocalPlayer player = mc.player;
		// Outside a world, or before the player exists.
		if (player == null || file == null) {
			return;
		}
		if (!player.isDeadOrDying()) {
			// Re-armed while alive, so the next death records again.
			deathRecorded = false;
			return;
		}
		if (deathRecorded) {
			return;
		}
		// Once per death: the player stays dead for many ticks.
		deathRecorded = true;
		if (MinimapSettings.get().deathWaypoints()) {
			put(new Waypoint(UUID.randomUUID(), Component.translatable("compassminimap.waypoint.death_name").getString(),
					player.getBlockX(), player.getBlockY(), player.getBlockZ(),
					player.level().dimension().location().toString(), 0xFF8A8A8A, true));
		}
	}

	private void save() {
		if (file == null) {
			return;
		}
		if (!writable) {
			saveQueued = true;
			return;
		}
		// When the world lock refuses, nothing is written and nothing is queued.
		if (!WorldLock.canWrite(worldId)) {
			return;
		}
		// After shutdown, execute would reject the task.
		if (IO.isShutdown()) {
			return;
		}
		// This save covers every change queued before it.
		saveQueued = false;
		Path path = file;

		// Copied on the client thread, so the IO thread never iterates a list that is still being
		// changed.
		List<Waypoint> snapshot = new ArrayList<>(waypoints);
		IO.execute(() -> {
			try {
				AtomicFiles.replace(path, GSON.toJson(toJson(snapshot)));
				// Success re-arms the failure report.
				unsaved = false;
			} catch (IOException e) {
				LOGGER.error("Could not save waypoints {}", path, e);
				// Report only the first failure until a save succeeds again.
				if (!unsaved) {
					// Written from the IO thread; the field is volatile so close and stop see it.
					unsaved = true;
					Minecraft mc = Minecraft.getInstance();
					mc.execute(() -> Compat.errorToast(mc, Component.translatable("compassminimap.waypoints.save_failed"),
							Component.literal(String.valueOf(e.getMessage()))));
				}
			}
		});
	}

	/** Throws when the file is corrupt, so the caller can stop writing over it. */
	private static List<Waypoint> read(Path path) {
		// A missing file is an empty list, not an error, so a new world is writable.
		if (!Files.exists(path)) {
			return List.of();
		}
		try {
			JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
			List<Waypoint> result = new ArrayList<>();
			for (JsonElement element : root.getAsJsonArray("waypoints")) {
				JsonObject entry = element.getAsJsonObject();
				result.add(new Waypoint(
						UUID.fromString(entry.get("id").getAsString()),
						entry.get("name").getAsString(),
						entry.get("x").getAsInt(),
						entry.get("y").getAsInt(),
						entry.get("z").getAsInt(),
						entry.get("dimension").getAsString(),
						(int) Long.parseLong(entry.get("color").getAsString().replace("#", ""), 16) | 0xFF000000,
						entry.get("death").getAsBoolean(),
						// Entries without an icon take the default.
						entry.has("icon") ? entry.get("icon").getAsString() : ""));
			}
			return result;
		} catch (Exception e) {
			// Any bad shape, missing field or bad UUID lands here, so onLoaded sees an error and
			// the session stays read-only.
			throw new IllegalStateException("invalid waypoint file " + path + ": " + e.getMessage(), e);
		}
	}

	private static JsonObject toJson(List<Waypoint> waypoints) {
		JsonArray array = new JsonArray();
		for (Waypoint waypoint : waypoints) {
			JsonObject entry = new JsonObject();
			entry.addProperty("id", waypoint.id().toString());
			entry.addProperty("name", waypoint.name());
			entry.addProperty("x", waypoint.x());
			entry.addProperty("y", waypoint.y());
			entry.addProperty("z", waypoint.z());
			entry.addProperty("dimension", waypoint.dimension());
			// Six hex digits with alpha dropped, so 0xFF33AAFF is written as #33AAFF; reading puts
			// 0xFF back.
			entry.addProperty("color", String.format(Locale.ROOT, "#%06X", waypoint.color() & 0xFFFFFF));
			entry.addProperty("death", waypoint.death());
			// Omitted rather than written empty.
			if (!waypoint.icon().isEmpty()) {
				entry.addProperty("icon", waypoint.icon());
			}
			array.add(entry);
		}
		JsonObject root = new JsonObject();
		root.add("waypoints", array);
		return root;
	}

	/** Told about changes made through {@link #put} and {@link #remove}. */
	public interface Listener {
		/** A new or replaced point; {@code null} owner means our own. */
		void put(UUID owner, Waypoint waypoint);

		/** {@code null} likewise, for your own. */
		void removed(UUID owner, UUID id);
	}
}
