// Stand-in for the Fabric API's client login networking: the game's answers to a server's login queries.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketSendListeners;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class ClientLoginNetworking {
    private static final Map<ResourceLocation, LoginQueryRequestHandler> HANDLERS = new ConcurrentHashMap<>();

    private ClientLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(ResourceLocation channel, LoginQueryRequestHandler handler) {
        return HANDLERS.putIfAbsent(channel, handler) == null;
    }

    /** The game's answer to a query on the channel; null when nothing here understands the channel. */
    public static byte[] answer(Minecraft client, ResourceLocation channel, byte[] body) {
        LoginQueryRequestHandler handler = HANDLERS.get(channel);
        if (handler == null) return null;
        // The callback listeners the handler passes are dropped and never run, unlike Fabric,
        // which attaches them to the reply it sends; each call also gets a new handshake listener.
        FriendlyByteBuf reply = handler.receive(client, new ClientHandshakePacketListenerImpl(), new FriendlyByteBuf(body), listeners -> { }).join();
        return reply == null ? null : reply.array();
    }

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler, FriendlyByteBuf buf,
                                                  Consumer<PacketSendListeners> callbacksConsumer);
    }
}
