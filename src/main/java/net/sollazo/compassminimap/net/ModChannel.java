package net.sollazo.compassminimap.net;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The custom-payload channels Compass Minimap speaks: {@link #ID} in game and
 * {@link #LOGIN} during login.
 */
public final class ModChannel {

    public static final String MOD_ID = "compassminimap";

    /** The game-phase channel. */
    public static final ResourceLocation ID = id("net");

    /** The login-phase channel. */
    public static final ResourceLocation LOGIN = id("login");

    /** The largest part the channel carries: one {@link Chunks#PART} plus room for its header. */
    public static final int MAX_PACKET = Chunks.PART + 16;

    private ModChannel() {
    }

    public static ResourceLocation id(String path) {
        // Every channel id is namespaced under MOD_ID, so id("net") names compassminimap:net.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** The disconnect message shown to a player whose client lacks the mod. */
    public static Component missingModMessage() {
        return Component.translatableWithFallback(
            "compassminimap.join.missing_mod",
            "This server requires the Compass Minimap mod (the same version as the server)"
        );
    }

    // ---- client-side handoff ---------------------------------------------

    private static volatile Consumer<byte[]> clientReceiver = part -> {
    };

    /** Sets where arriving parts go on the client. */
    public static void setClientReceiver(Consumer<byte[]> receiver) {
        // volatile, so a receiver set on one thread is seen by whichever thread calls
        // receiveOnClient.
        clientReceiver = receiver;
    }

    /** Hands one arriving part to the client receiver. */
    public static void receiveOnClient(byte[] part) {
        // Until a receiver is set, the default one drops every part.
        clientReceiver.accept(part);
    }
}
