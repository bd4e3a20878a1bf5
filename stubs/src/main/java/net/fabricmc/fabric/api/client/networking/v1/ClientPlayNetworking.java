// Stand-in for the Fabric API's client play networking: payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ClientPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Connection connection;

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels this game receives, which it tells the server when it joins. */
    public static java.util.Set<ResourceLocation> getGlobalReceivers() {
        return RECEIVERS.keySet();
    }

    /** Whether the server of the current connection takes this payload. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Connection now = connection;
        return now != null && now.remoteChannels().contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        Connection now = connection;
        if (now == null) throw new IllegalStateException("Cannot send a payload while not in game");
        now.send(payload.type().id(), PayloadTypeRegistry.playC2S().encode(payload, new FriendlyByteBuf()));
    }

    /** The game joined or left a server (null). */
    public static void setConnection(Connection now) {
        connection = now;
    }

    /** A payload from the server, decoded and handed to its receiver on the game thread. */
    @SuppressWarnings("unchecked")
    public static void receive(ResourceLocation channel, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        CustomPacketPayload payload = PayloadTypeRegistry.playS2C().decode(channel, new FriendlyByteBuf(bytes));
        if (handler != null && payload != null) handler.receive(payload, new Context() { });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
    }
}
