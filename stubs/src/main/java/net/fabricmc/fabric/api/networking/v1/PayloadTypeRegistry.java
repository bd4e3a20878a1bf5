// Stand-in for the Fabric API's payload type registry: the codec of each channel, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> S2C = new PayloadTypeRegistry<>();

    private final Map<ResourceLocation, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    /**
     * Play codecs here get a plain FriendlyByteBuf, while Fabric's playC2S and playS2C registries
     * are typed on RegistryFriendlyByteBuf.
     */
    public static PayloadTypeRegistry<FriendlyByteBuf> playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> playS2C() {
        return S2C;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type,
                                                                               StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        return type;
    }

    /** Writes a payload with its channel's codec. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload, B buf) {
        StreamCodec<? super B, CustomPacketPayload> codec = (StreamCodec<? super B, CustomPacketPayload>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload " + payload.type().id());
        codec.encode(buf, payload);
        return buf.array();
    }

    /** Reads a payload of the channel; null when the channel has no codec. */
    public CustomPacketPayload decode(ResourceLocation channel, B buf) {
        StreamCodec<? super B, ? extends CustomPacketPayload> codec = codecs.get(channel);
        return codec == null ? null : codec.decode(buf);
    }
}
