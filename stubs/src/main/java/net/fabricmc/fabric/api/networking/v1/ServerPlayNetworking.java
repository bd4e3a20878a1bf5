// Stand-in for the Fabric API's server play networking: payload receivers and sending to a player's game.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<ResourceLocation> getGlobalReceivers() {
        return RECEIVERS.keySet();
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.playS2C().encode(payload, new FriendlyByteBuf());
        player.connection.remote().payload(payload.type().id(), bytes);
    }

    /** A payload from the player's game, decoded and handed to its receiver on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, ResourceLocation channel, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        CustomPacketPayload payload = PayloadTypeRegistry.playC2S().decode(channel, new FriendlyByteBuf(bytes));
        if (handler != null && payload != null) handler.receive(payload, () -> player);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Only the player is offered here; Fabric's context also gives a response sender.
     */
    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}
