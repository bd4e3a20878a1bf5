/*
 * Relays server start, stop, player disconnect, incoming party channel parts and command
 * registration to the party and map wall subsystems, holding no state of its own. Map wall
 * handlers run before party ones on stop and leave, reversing the start order.
 */
package net.sollazo.compassminimap.platform;

import com.mojang.brigadier.CommandDispatcher;

import net.sollazo.compassminimap.mapwall.MapWallCommands;
import net.sollazo.compassminimap.mapwall.MapWallServer;
import net.sollazo.compassminimap.party.PartyServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side event handlers. {@link ServerPlatformImpl} registers these
 * directly into the loader's event system.
 */
public final class ServerEvents {
    private ServerEvents() {}

    /**
     * Party starts before the map wall, so the map wall starts second.
     */
    public static void started(MinecraftServer server) {
        PartyServer.started(server);
        MapWallServer.started(server);
    }

    public static void stopping(MinecraftServer server) {
        MapWallServer.stopping(server);
        PartyServer.stopping(server);
    }

    public static void leave(ServerPlayer player) {
        MapWallServer.leave(player);
        PartyServer.leave(player);
    }

    /**
     * Only the party subsystem receives channel parts.
     */
    public static void receive(ServerPlayer player, byte[] part) {
        PartyServer.receive(player, part);
    }

    /**
     * Both subsystems add their commands to the same dispatcher.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        PartyServer.commands(dispatcher);
        MapWallCommands.register(dispatcher);
    }
}
