// Stand-in for Minecraft's ClientPacketListener: the client's side of a joined server (its levels, the player list) and the way chat, commands and a respawn go to it.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final ServerData serverData;
    private final Set<ResourceKey<Level>> levels;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private Consumer<String> chatHandler = message -> { };
    private Consumer<String> commandHandler = command -> { };
    private Runnable respawnHandler = () -> { };

    /** serverData is null for the integrated server; levels are those the server has. */
    public ClientPacketListener(Connection connection, GameProfile localGameProfile, ServerData serverData,
            Set<ResourceKey<Level>> levels) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
        this.serverData = serverData;
        this.levels = Collections.unmodifiableSet(new LinkedHashSet<>(levels));
    }

    /** Where chat lines the player sends go (the launcher hands them to the server). */
    public void setChatHandler(Consumer<String> chatHandler) {
        this.chatHandler = chatHandler;
    }

    /** Where commands the player sends go, without their slash. */
    public void setCommandHandler(Consumer<String> commandHandler) {
        this.commandHandler = commandHandler;
    }

    /** Where the player's request to respawn goes. */
    public void setRespawnHandler(Runnable respawnHandler) {
        this.respawnHandler = respawnHandler;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public ServerData getServerData() {
        return serverData;
    }

    public Set<ResourceKey<Level>> levels() {
        return levels;
    }

    public void sendChat(String message) {
        chatHandler.accept(message);
    }

    public void sendCommand(String command) {
        commandHandler.accept(command);
    }

    public void respawn() {
        respawnHandler.run();
    }

    /** A player the server listed (the tab list); it replaces an entry with the same id. */
    public void addPlayer(PlayerInfo info) {
        synchronized (players) {
            players.put(info.getProfile().getId(), info);
        }
    }

    public void removePlayer(UUID id) {
        synchronized (players) {
            players.remove(id);
        }
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    public PlayerInfo getPlayerInfo(String name) {
        synchronized (players) {
            for (PlayerInfo info : players.values()) {
                if (info.getProfile().getName().equals(name)) return info;
            }
            return null;
        }
    }

    /** The players shown in the tab list, in joining order. */
    public Collection<PlayerInfo> getListedOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }
}
