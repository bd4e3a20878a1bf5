// Stand-in for the Fabric API's server login networking: handlers of the answers to login queries.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public final class ServerLoginNetworking {
    private static final Map<ResourceLocation, LoginQueryResponseHandler> HANDLERS = new ConcurrentHashMap<>();

    private ServerLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(ResourceLocation channel, LoginQueryResponseHandler handler) {
        return HANDLERS.putIfAbsent(channel, handler) == null;
    }

    /** The game's answer to a query on the channel; null when it did not understand the query. */
    public static void respond(MinecraftServer server, ServerLoginPacketListenerImpl handler, ResourceLocation channel, byte[] answer) {
        LoginQueryResponseHandler receiver = HANDLERS.get(channel);
        if (receiver == null) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(answer == null ? new byte[0] : answer);
        receiver.receive(server, handler, answer != null, buf, new LoginSynchronizer() { }, (c, b) -> { });
    }

    @FunctionalInterface
    public interface LoginQueryResponseHandler {
        void receive(MinecraftServer server, ServerLoginPacketListenerImpl handler, boolean understood, FriendlyByteBuf buf,
                     LoginSynchronizer synchronizer, PacketSender responseSender);
    }
}
