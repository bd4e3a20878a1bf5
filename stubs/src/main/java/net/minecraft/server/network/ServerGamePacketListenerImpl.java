// Stand-in for Minecraft's server-side play connection of one player.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import standin.Remote;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Remote remote;

    public ServerGamePacketListenerImpl(ServerPlayer player, Remote remote) {
        this.player = player;
        this.remote = remote;
    }

    public Remote remote() {
        return remote;
    }

    /**
     * Removes the player at once; vanilla first sends a disconnect packet.
     */
    public void disconnect(Component reason) {
        player.server.getPlayerList().remove(player, reason);
    }
}
