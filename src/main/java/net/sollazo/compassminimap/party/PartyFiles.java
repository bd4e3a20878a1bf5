/*
 * Loads and saves the party list and per-member element files in a "compassminimap" folder under
 * the world folder. Reads run on the calling thread, and a file that fails to parse is renamed
 * aside so loading goes on with empty data. Writes and deletes are queued on one daemon thread, so
 * they run in the order they were submitted, and each write replaces its file through AtomicFiles.
 * partiesBytes builds the JSON body that writeParties queues. close stops new work and waits up to
 * ten seconds for queued saves; writes requested after that are ignored.
 */
package net.sollazo.compassminimap.party;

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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sollazo.compassminimap.helpers.AtomicFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads and writes the party files below the world folder. Writes and deletes run on one
 *  background thread; a failed write is logged and reported, a broken file is set aside. */
final class PartyFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");
    /**
     * Every parties file gets this number; readParties rejects a higher one and reads a file with
     * no version field as compatible.
     */
    private static final int VERSION = 1;

    private final Path folder;
    /**
     * A single thread means a later write of a file never lands before an earlier one. The thread
     * is a daemon so it does not keep the JVM alive, which is why close waits for it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "compassminimap-party-io");
        thread.setDaemon(true);
        return thread;
    });

    PartyFiles(Path worldFolder) {
        folder = worldFolder.resolve("compassminimap");
    }

    /** Reads the parties of the storage file, a missing file gives no parties. */
    List<Party> readParties() {
        Path path = folder.resolve("parties.json");
        List<Party> parties = new ArrayList<>();
        if (!Files.exists(path)) return parties;
        try {
            JsonObject root = JsonParser.parseString(
                Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // The exception falls into the catch below, so a newer file is set aside and parties
            // start empty.
            if (root.has("version") && root.get("version").getAsInt() > VERSION) {
                throw new IllegalStateException("written by a newer version of the mod");
            }
            for (JsonElement element : root.getAsJsonArray("parties")) {
                JsonObject json = element.getAsJsonObject();
                Party party = new Party(UUID.fromString(json.get("id").getAsString()),
                    json.get("owned").getAsBoolean(), UUID.fromString(json.get("leader").getAsString()));
                for (JsonElement memberElement : json.getAsJsonArray("members")) {
                    JsonObject member = memberElement.getAsJsonObject();
                    UUID id = UUID.fromString(member.get("id").getAsString());
                    party.members.put(id, new Party.Member(id, member.get("name").getAsString(),
                        member.has("permissions") ? member.get("permissions").getAsInt() : 0));
                }
                // A party without members is dropped. A leader who is not among the members is
                // replaced by the first key in the members map's iteration order.
                if (!party.members.isEmpty()) {
                    if (!party.members.containsKey(party.leader)) {
                        party.leader = party.members.keySet().iterator().next();
                    }
                    parties.add(party);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not read the parties {}; it is set aside and parties start empty", path, e);
            setAside(path);
            // Parties added before the failure are discarded, so any error yields an empty list
            // rather than a partial one.
            parties.clear();
        }
        return parties;
    }

    /** The parties as the body of the parties file. */
    static byte[] partiesBytes(Iterable<Party> parties) {
        JsonArray array = new JsonArray();
        for (Party party : parties) {
            JsonObject json = new JsonObject();
            json.addProperty("id", party.id.toString());
            json.addProperty("owned", party.owned);
            json.addProperty("leader", party.leader.toString());
            JsonArray members = new JsonArray();
            for (Party.Member member : party.members.values()) {
                JsonObject memberJson = new JsonObject();
                memberJson.addProperty("id", member.id.toString());
                memberJson.addProperty("name", member.name);
                if (member.permissions != 0) memberJson.addProperty("permissions", member.permissions);
                members.add(memberJson);
            }
            json.add("members", members);
            array.add(json);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.add("parties", array);
        // The finished bytes are passed to writeParties, so later changes to the parties do not
        // alter a save that is already queued.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    void writeParties(byte[] bytes, Runnable failed) {
        write(folder.resolve("parties.json"), bytes, failed);
    }

    /** The stored elements of one member, an empty set when there is no file yet. */
    MemberElements readElements(UUID player) {
        Path path = elementsPath(player);
        if (!Files.exists(path)) return new MemberElements();
        try {
            return MemberElements.fromBytes(Files.readAllBytes(path));
        } catch (Exception e) {
            LOGGER.error("Could not read the party elements {}; it is set aside", path, e);
            setAside(path);
            return new MemberElements();
        }
    }

    void writeElements(UUID player, byte[] bytes, Runnable failed) {
        write(elementsPath(player), bytes, failed);
    }

    /** Deletes the stored elements of one member on the io thread. */
    void deleteElements(UUID player) {
        Path path = elementsPath(player);
        io.execute(() -> {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                LOGGER.error("Could not delete {}", path, e);
            }
        });
    }

    void close() {
        io.shutdown();
        try {
            // On timeout the method returns anyway, and queued saves may still be cut off when the
            // JVM exits.
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warn("Party saves did not finish within 10 seconds");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private Path elementsPath(UUID player) {
        // For example, a player's file is elements/<uuid>.dat.
        return folder.resolve("elements").resolve(player + ".dat");
    }

    private void write(Path path, byte[] bytes, Runnable failed) {
        // After close, the write is skipped silently, and failed is not run.
        if (io.isShutdown()) return;
        io.execute(() -> {
            try {
                AtomicFiles.replace(path, bytes);
            } catch (IOException e) {
                LOGGER.error("Could not save {}; it is written again with the next save", path, e);
                // failed runs on the io thread, so anything it touches must be safe to use from
                // that thread.
                failed.run();
            }
        });
    }

    private static void setAside(Path path) {
        try {
            // The millisecond suffix gives each broken copy its own name, for example
            // parties.json.broken-1700000000000, so an earlier copy is not overwritten.
            Files.move(path, path.resolveSibling(path.getFileName() + ".broken-" + System.currentTimeMillis()));
        } catch (IOException e) {
            LOGGER.error("Could not set {} aside", path, e);
        }
    }
}
