/*
 * Holds one public listener list per client game event and a static dispatcher for each list.
 * Loader-specific code calls a dispatcher when its own event fires, and the dispatcher walks the
 * list in the order listeners were added. Listeners register by adding to these static ArrayLists
 * directly. Most dispatchers let a listener's exception escape, which skips the remaining
 * listeners. The disconnect and stopping dispatchers isolate failures, chat combines every
 * filter's verdict, and gameMessage chains rewrites.
 */
package net.sollazo.compassminimap.client.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/** Platform-independent game event buses; pure Java, so listeners register once here and each loader merely forwards its native events onward. */
public final class Events {
    /**
     * Each list is walked with a for-each iterator, so a listener must not add to the list it is
     * being called from, or the ArrayList iterator throws ConcurrentModificationException.
     */
    public static final List<Consumer<Minecraft>> TICK = new ArrayList<>();
    public static final List<Consumer<Minecraft>> JOIN = new ArrayList<>();
    public static final List<Consumer<Minecraft>> DISCONNECT = new ArrayList<>();
    public static final List<Consumer<Minecraft>> STOPPING = new ArrayList<>();
    public static final List<BiConsumer<ClientLevel, LevelChunk>> CHUNK_LOAD = new ArrayList<>();
    public static final List<BiConsumer<ClientLevel, LevelChunk>> CHUNK_UNLOAD = new ArrayList<>();
    public static final List<HudCallback> HUD = new ArrayList<>();
    public static final List<HudCallback> HUD_UNDER_CROSSHAIR = new ArrayList<>();
    public static final List<WorldCallback> WORLD_LAST = new ArrayList<>();
    public static final List<ChatFilter> CHAT = new ArrayList<>();
    public static final List<GameMessage> GAME_MESSAGE = new ArrayList<>();
    public static final List<UseBlock> USE_BLOCK = new ArrayList<>();

    private Events() {}

    public static void tick(Minecraft minecraft) {
        // There is no try/catch here, so a RuntimeException from one tick listener reaches the
        // caller and the later listeners in the list do not run for that tick.
        for (var listener : TICK) listener.accept(minecraft);
    }

    public static void join(Minecraft minecraft) {
        for (var listener : JOIN) listener.accept(minecraft);
    }

    public static void disconnect(Minecraft minecraft) {
        // Unlike tick and join, failures are caught per listener, so every leaving-the-world step
        // still gets its turn.
        each(DISCONNECT, minecraft);
    }

    public static void stopping(Minecraft minecraft) {
        each(STOPPING, minecraft);
    }

    /**
     * Runs the leaving-the-world listeners one by one, so a crash in one does not
     * stop the rest from running.
     */
    private static void each(List<Consumer<Minecraft>> listeners, Minecraft minecraft) {
        for (var listener : listeners) {
            try {
                listener.accept(minecraft);
            } catch (RuntimeException crash) {
                // Only RuntimeException is caught, so an Error still propagates and ends the loop
                // early.
                LoggerFactory.getLogger("compassminimap")
                        .error("A Compass Minimap step on leaving the world failed", crash);
            }
        }
    }

    public static void chunkLoad(ClientLevel level, LevelChunk chunk) {
        for (var listener : CHUNK_LOAD) listener.accept(level, chunk);
    }

    public static void chunkUnload(ClientLevel level, LevelChunk chunk) {
        for (var listener : CHUNK_UNLOAD) listener.accept(level, chunk);
    }

    public static void hud(GuiGraphics graphics, float partialTick) {
        for (var listener : HUD) listener.render(graphics, partialTick);
    }

    public static void hudUnderCrosshair(GuiGraphics graphics, float partialTick) {
        for (var listener : HUD_UNDER_CROSSHAIR) listener.render(graphics, partialTick);
    }

    public static void worldLast(Matrix4f view, Matrix4f projection, Camera camera) {
        for (var listener : WORLD_LAST) listener.render(view, projection, camera);
    }

    /** Allows the chat message only if every filter does. */
    public static boolean chat(Component message, UUID sender) {
        boolean keep = true;
        // Uses &= rather than && so every filter is still called after one rejects. An empty CHAT
        // list leaves keep true. Example: filters returning true, false, true give false, with all
        // three called.
        for (var filter : CHAT) keep &= filter.allow(message, sender);
        return keep;
    }

    public static Component gameMessage(Component message) {
        var current = message;
        // Each transformer receives the previous one's result, so registration order is the order
        // of application. With no transformers, the original message is returned unchanged.
        for (var t : GAME_MESSAGE) current = t.modify(current);
        return current;
    }

    public static void useBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        for (var listener : USE_BLOCK) listener.use(player, level, hand, hit);
    }

    @FunctionalInterface
    public interface HudCallback {
        void render(GuiGraphics graphics, float partialTick);
    }

    @FunctionalInterface
    public interface WorldCallback {
        /**
         * worldLast passes its view matrix as this first argument.
         */
        void render(Matrix4f pose, Matrix4f projection, Camera camera);
    }

    @FunctionalInterface
    public interface ChatFilter {
        /**
         * A false from any single filter makes chat return false for that message.
         */
        boolean allow(Component message, UUID sender);
    }

    @FunctionalInterface
    public interface GameMessage {
        Component modify(Component message);
    }

    @FunctionalInterface
    public interface UseBlock {
        void use(Player player, Level level, InteractionHand hand, BlockHitResult hit);
    }
}
