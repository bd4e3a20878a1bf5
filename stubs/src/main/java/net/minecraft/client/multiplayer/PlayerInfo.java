// Stand-in for Minecraft's PlayerInfo: a tab-list entry (profile, skin, game mode, team).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;
    private GameType gameMode;
    private PlayerTeam team;

    public PlayerInfo(GameProfile profile, PlayerSkin skin, GameType gameMode) {
        this.profile = profile;
        this.skin = skin;
        this.gameMode = gameMode;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    /** The scoreboard team the player is on, or null. */
    public PlayerTeam getTeam() {
        return team;
    }
}
