// Stand-in for Minecraft's RemotePlayer: another player on the server, as this game sees them.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** This game does not know another player's operator level. */
    @Override
    protected int getPermissionLevel() {
        return 0;
    }
}
