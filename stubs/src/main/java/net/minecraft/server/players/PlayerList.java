// Stand-in for Minecraft's PlayerList: logins (with the login queries mods ask), the online players (told to every game) and operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.LoginSynchronizer;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.entity.Entity;
import standin.Remote;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Operators are kept by lowercased name with their level, so the name alone decides; vanilla
     * keeps an op list of game profiles.
     */
    private final Map<String, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Makes the named player an operator of this level. */
    public void op(String name, int level) {
        ops.put(name.toLowerCase(Locale.ROOT), level);
    }

    public int permissionLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getName().toLowerCase(Locale.ROOT), 0);
    }

    /**
     * Logs a player in, on the server thread: the login queries mods send are put to the player's game and the
     * answers handed back; a refused login disconnects the game, else the player joins at the spawn.
     */
    public ServerPlayer join(GameProfile profile, Remote remote) {
        ServerLoginPacketListenerImpl login = new ServerLoginPacketListenerImpl();
        List<Object[]> queries = new ArrayList<>();
        ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(login, server,
                (channel, buf) -> queries.add(new Object[] {channel, buf.array()}), new LoginSynchronizer() { });
        // The queries mods send are put to the remote and answered right away, one after another,
        // on this thread; Fabric sends them to the game as packets and handles replies as they
        // arrive.
        for (Object[] query : queries) {
            ResourceLocation channel = (ResourceLocation) query[0];
            ServerLoginNetworking.respond(server, login, channel, remote.loginQuery(channel, (byte[]) query[1]));
        }
        if (login.disconnectReason() != null) {
            remote.disconnected(login.disconnectReason());
            return null;
        }
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, level, profile, remote);
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        players.add(player);
        level.tick();
        remote.joined(player);
        for (Entity entity : level.entities()) remote.entity(entity);
        for (ServerPlayer other : players) {
            other.connection.remote().listed(profile);
            if (other == player) continue;
            remote.listed(other.getGameProfile());
            if (other.serverLevel() != level) continue;
            remote.entity(other);
            other.connection.remote().entity(player);
        }
        return player;
    }

    /** A chat line from a player, as every player's game shows it. */
    public void broadcastChat(ServerPlayer sender, String text) {
        // A plain literal line with the name in angle brackets, without vanilla's signed chat
        // messages.
        Component line = Component.literal("<" + sender.getGameProfile().getName() + "> " + text);
        for (ServerPlayer player : players) player.connection.remote().chat(line, sender.getUUID());
    }

    public void remove(ServerPlayer player, Component reason) {
        if (!players.remove(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.connection.remote().disconnected(reason);
        for (ServerPlayer other : players) other.connection.remote().unlisted(player.getUUID());
    }
}
