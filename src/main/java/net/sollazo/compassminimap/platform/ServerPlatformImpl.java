package net.sollazo.compassminimap.platform;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.sollazo.compassminimap.net.ModChannel;
import net.sollazo.compassminimap.net.Protocol;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.codec.StreamCodec;

/** Fabric-specific server networking/event registration backing {@link ServerPlatform}. */
public final class ServerPlatformImpl {
    private ServerPlatformImpl() {}

    /** Payload carrying a party channel part in the play phase. */
    public record Payload(byte[] data) implements CustomPacketPayload {
        /**
         * The play payload uses ModChannel.ID, separate from the ModChannel.LOGIN query channel.
         */
        public static final CustomPacketPayload.Type<Payload> TYPE = new CustomPacketPayload.Type<>(ModChannel.ID);
        /**
         * The same codec serves both directions, so the writer and the reader must stay symmetric.
         */
        public static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of(
            (FriendlyByteBuf buf, Payload payload) -> buf.writeByteArray(payload.data),
            (FriendlyByteBuf buf) -> new Payload(buf.readByteArray(ModChannel.MAX_PACKET)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void init() {
        // Registered for both directions because one record type carries parts to and from
        // clients.
        PayloadTypeRegistry.playC2S().register(Payload.TYPE, Payload.CODEC);
        PayloadTypeRegistry.playS2C().register(Payload.TYPE, Payload.CODEC);
        // Each incoming payload's player and raw bytes go straight to ServerEvents.receive.
        ServerPlayNetworking.registerGlobalReceiver(Payload.TYPE,
            (payload, context) -> ServerEvents.receive(context.player(), payload.data()));

        // On login: query the client on the mod's login channel. A client that
        // doesn't understand it, or answers with another version, is
        // disconnected below.
        ServerLoginConnectionEvents.QUERY_START.register((handler, server, sender, synchronizer) -> {
            // The query body is empty; only the client's reply is checked.
            sender.sendPacket(ModChannel.LOGIN, PacketByteBufs.create());
        });
        ServerLoginNetworking.registerGlobalReceiver(ModChannel.LOGIN,
            (server, handler, understood, buf, synchronizer, responseSender) -> {
                // The checks short-circuit, so the version number is read only when the client
                // understood the query and sent a non-empty reply.
                if (!understood || !buf.isReadable() || buf.readVarInt() != Protocol.VERSION) {
                    handler.disconnect(ModChannel.missingModMessage());
                }
            });

        ServerLifecycleEvents.SERVER_STARTED.register(ServerEvents::started);
        ServerLifecycleEvents.SERVER_STOPPING.register(ServerEvents::stopping);
        // Every play-phase disconnect reaches ServerEvents.leave.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            ServerEvents.leave(handler.player));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            ServerEvents.commands(dispatcher));
    }

    static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /**
     * The game's side of the channels: the login query is answered with the protocol version the
     * server checks, and each payload part from the server reaches ModChannel.
     */
    public static void hookClient() {
        ClientLoginNetworking.registerGlobalReceiver(ModChannel.LOGIN, (client, handler, buf, callbacks) ->
            CompletableFuture.completedFuture(PacketByteBufs.create().writeVarInt(Protocol.VERSION)));
        ClientPlayNetworking.registerGlobalReceiver(Payload.TYPE,
            (payload, context) -> ModChannel.receiveOnClient(payload.data()));
    }

    /** Whether the server behind the game's connection takes the mod's payload. */
    public static boolean remoteHasChannel(Connection connection) {
        return connection != null && ClientPlayNetworking.canSend(Payload.TYPE);
    }

    /** Sends one part from the game to its server. */
    public static void toServer(byte[] part) {
        ClientPlayNetworking.send(new Payload(part));
    }

    /**
     * Callers split data first; this wraps exactly one part.
     */
    static void send(ServerPlayer player, byte[] part) {
        ServerPlayNetworking.send(player, new Payload(part));
    }
}
