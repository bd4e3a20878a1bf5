/*
 * Connects the client side of the mod to Forge. Static helpers report whether a mod is loaded and
 * where the config folder is, and they pass network bytes through ModChannel and
 * ServerPlatformImpl. Key mappings and reload callbacks are queued as mod-bus listeners, so
 * registerKey and registerReloadListener must be called before Forge fires the matching
 * registration events. hookEvents subscribes game events on the Forge bus and forwards each one to
 * Events or WaypointShare. The class keeps no state of its own and cannot be instantiated.
 */
package net.sollazo.compassminimap.client.platform;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.sollazo.compassminimap.client.CompassMinimapForge;
import net.sollazo.compassminimap.client.waypoint.WaypointShare;
import net.sollazo.compassminimap.net.ModChannel;
import net.sollazo.compassminimap.platform.ServerPlatformImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Bridges to the Forge runtime.
 */
final class PlatformImpl {
    private PlatformImpl() {}

    static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /**
     * Nothing is registered at call time; the lambda keeps the key and registers it only when
     * Forge posts RegisterKeyMappingsEvent.
     */
    static void registerKey(KeyMapping key) {
        CompassMinimapForge.modBus().addListener((RegisterKeyMappingsEvent event) -> event.register(key));
    }

    /**
     * The resource manager passed to the listener is ignored, and onReload runs on each client
     * resource reload.
     */
    static void registerReloadListener(String id, Runnable onReload) {
        CompassMinimapForge.modBus().addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) manager -> onReload.run()));
    }

    static void hookNetwork(Consumer<byte[]> onReceive) {
        ModChannel.setClientReceiver(onReceive);
        ServerPlatformImpl.hookClient();
    }

    /**
     * While there is no connection, such as on the title screen, this returns false instead of
     * dereferencing null.
     */
    static boolean serverHasMod() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && ServerPlatformImpl.remoteHasChannel(connection.getConnection());
    }

    static void sendToServer(byte[] part) {
        ServerPlatformImpl.toServer(part);
    }

    /**
     * Listeners go on the game bus, not the mod bus, and calling this twice would register every
     * listener twice.
     */
    static void hookEvents() {
        IEventBus bus = MinecraftForge.EVENT_BUS;

        bus.addListener((TickEvent.ClientTickEvent event) -> {
            // Client ticks fire in both START and END phases, so filtering to END calls
            // Events.tick once per tick.
            if (event.phase == TickEvent.Phase.END) {
                Events.tick(Minecraft.getInstance());
            }
        });
        // The HUD follows the vanilla HUD; the world hook follows the drawn level.
        bus.addListener((RenderGuiEvent.Post event) ->
                Events.hud(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        bus.addListener((RenderLevelStageEvent event) -> {
            // This event fires once per render stage each frame, so only AFTER_LEVEL is forwarded,
            // with the top pose matrix, the projection and the camera.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                Events.worldLast(event.getPoseStack().last().pose(), event.getProjectionMatrix(), event.getCamera());
            }
        });
        bus.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> Events.join(Minecraft.getInstance()));
        bus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> Events.disconnect(Minecraft.getInstance()));
        // Fires only when the game itself is shutting down, not when leaving a world.
        bus.addListener((GameShuttingDownEvent ignored) -> Events.stopping(Minecraft.getInstance()));

        bus.addListener((ChunkEvent.Load event) -> {
            // Chunk events can also come from server-side levels and non-full chunks, so only
            // client levels with LevelChunk instances are passed on.
            if (event.getLevel() instanceof ClientLevel level && event.getChunk() instanceof LevelChunk chunk) {
                Events.chunkLoad(level, chunk);
            }
        });
        bus.addListener((ChunkEvent.Unload event) -> {
            if (event.getLevel() instanceof ClientLevel level && event.getChunk() instanceof LevelChunk chunk) {
                Events.chunkUnload(level, chunk);
            }
        });

        bus.addListener((ClientChatReceivedEvent event) -> {
            // Player chat is cancelled, and so hidden, when Events.chat returns false. System
            // messages have their text replaced by Events.gameMessage, except overlay messages
            // shown above the hotbar, which pass through unchanged.
            if (!event.isSystem()) {
                if (!Events.chat(event.getMessage(), event.getSender())) {
                    event.setCanceled(true);
                }
            } else if (!(event instanceof ClientChatReceivedEvent.System system) || !system.isOverlay()) {
                event.setMessage(Events.gameMessage(event.getMessage()));
            }
        });

        // The command reports failures to its source as failure feedback.
        bus.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(
                WaypointShare.command((source, message) -> source.sendFailure(message))));

        bus.addListener((ScreenEvent.MouseButtonReleased.Pre event) -> {
            // clickedLink yields a command string or null. The release is cancelled only when the
            // client command handler accepted the command, so any other release still reaches the
            // screen.
            String command = WaypointShare.clickedLink(
                    event.getScreen(), event.getMouseX(), event.getMouseY(), event.getButton());
            if (command != null && ClientCommandHandler.runCommand(command)) {
                event.setCanceled(true);
            }
        });

        // Fires for any player-initiated block interaction, whether or not the server acts on it.
        bus.addListener((PlayerInteractEvent.RightClickBlock event) ->
                Events.useBlock(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec()));
    }
}
