// Stand-in for Minecraft's network connection: a game's link to its server, with the channels the server takes.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final SocketAddress remoteAddress;
    private final Set<ResourceLocation> remoteChannels;
    private final BiConsumer<ResourceLocation, byte[]> toRemote;

    /** A connection to the other side at this address (null for the game's own integrated server). */
    public Connection(SocketAddress remoteAddress, Set<ResourceLocation> remoteChannels, BiConsumer<ResourceLocation, byte[]> toRemote) {
        this.remoteAddress = remoteAddress;
        this.remoteChannels = remoteChannels;
        this.toRemote = toRemote;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** The payload channels the other side receives. */
    public Set<ResourceLocation> remoteChannels() {
        return remoteChannels;
    }

    /** Sends an encoded payload to the other side. */
    public void send(ResourceLocation channel, byte[] bytes) {
        toRemote.accept(channel, bytes);
    }
}
