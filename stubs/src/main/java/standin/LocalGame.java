// Stand-in host: the client's end of the local player's connection to the integrated server.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * What the integrated server sends to the local player's game. Calls come on the server thread; everything the
 * game sees is handed to the game thread through {@link Minecraft#execute}.
 */
final class LocalGame implements Remote {
    /**
     * Delivers what the integrated server sends to the local player directly to the game's
     * objects, with no packets. joined builds the client level, the packet listener and the local
     * player on the game thread, later calls update them, and leave clears them again. Calls
     * arrive on the server thread, and all but the chunk store are handed to the game thread
     * through execute. block, entity, chunk and forgetChunk read the level that joined set, so
     * joined must come first.
     */
    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final GameProfile profile;
    private final PrintStream out;
    private ClientLevel level;

    LocalGame(Minecraft minecraft, MinecraftServer server, GameProfile profile, PrintStream out) {
        this.minecraft = minecraft;
        this.server = server;
        this.profile = profile;
        this.out = out;
    }

    @Override
    public byte[] loginQuery(ResourceLocation channel, byte[] body) {
        return ClientLoginNetworking.answer(minecraft, channel, body);
    }

    @Override
    public void joined(ServerPlayer player) {
        ServerLevel serverLevel = player.serverLevel();
        level = new ClientLevel(serverLevel.dimension(), serverLevel.dimensionType());
        ClientLevel joinedLevel = level;
        Set<ResourceLocation> serverChannels = new HashSet<>(ServerPlayNetworking.getGlobalReceivers());
        Connection connection = new Connection(null, serverChannels,
                (channel, bytes) -> server.execute(() -> ServerPlayNetworking.receive(player, channel, bytes)));
        Set<ResourceKey<Level>> levels = new HashSet<>();
        for (ServerLevel each : server.getAllLevels()) levels.add(each.dimension());
        double x = player.getX(), y = player.getY(), z = player.getZ();
        int permission = server.getPlayerList().permissionLevel(profile);
        minecraft.execute(() -> {
            ClientPacketListener listener = new ClientPacketListener(connection, profile, null, levels);
            listener.setChatHandler(text -> server.execute(() -> server.getPlayerList().broadcastChat(player, text)));
            listener.setCommandHandler(command -> server.execute(() ->
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command)));
            listener.setRespawnHandler(() -> server.execute(player::respawn));
            LocalPlayer local = new LocalPlayer(minecraft, joinedLevel, profile, listener);
            local.setPermissionLevel(permission);
            local.setPos(x, y, z);
            local.xo = x;
            local.yo = y;
            local.zo = z;
            joinedLevel.addEntity(local);
            minecraft.setConnection(listener);
            ClientPlayNetworking.setConnection(connection);
            minecraft.level = joinedLevel;
            minecraft.player = local;
            ClientCommandHandler.init();
            out.println("Joined the world as " + profile.getName());
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        });
    }

    @Override
    public void payload(ResourceLocation channel, byte[] bytes) {
        minecraft.execute(() -> ClientPlayNetworking.receive(channel, bytes));
    }

    @Override
    public void system(Component message, boolean overlay) {
        minecraft.execute(() -> {
            ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(message, overlay);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            if (overlay) minecraft.gui.setOverlayMessage(event.getMessage(), false);
            else minecraft.gui.getChat().addMessage(event.getMessage());
        });
    }

    @Override
    public void chat(Component message, UUID sender) {
        minecraft.execute(() -> {
            ClientChatReceivedEvent event = new ClientChatReceivedEvent(message, sender);
            if (!MinecraftForge.EVENT_BUS.post(event)) minecraft.gui.getChat().addMessage(event.getMessage());
        });
    }

    @Override
    public void slot(int slot, ItemStack stack) {
        minecraft.execute(() -> {
            if (minecraft.player != null) minecraft.player.getInventory().setItem(slot, stack);
            out.println("[slot] " + slot + ": " + stack);
        });
    }

    @Override
    public void health(float health) {
        minecraft.execute(() -> {
            if (minecraft.player == null) return;
            minecraft.player.setHealth(health);
            if (health <= 0) minecraft.setScreen(new DeathScreen());
            else if (minecraft.screen instanceof DeathScreen) minecraft.setScreen(null);
        });
    }

    @Override
    public void block(BlockPos pos, BlockState state) {
        ClientLevel target = level;
        minecraft.execute(() -> target.setBlockState(pos, state, 3));
    }

    @Override
    public void listed(GameProfile listed) {
        minecraft.execute(() -> {
            if (minecraft.getConnection() != null) {
                // Every listed player gets the default skin for its id and survival mode, whatever
                // the server holds for them; the real client takes both from the server's player
                // info update.
                minecraft.getConnection().addPlayer(new PlayerInfo(listed, DefaultPlayerSkin.get(listed.getId()), GameType.SURVIVAL));
            }
        });
    }

    @Override
    public void unlisted(UUID id) {
        minecraft.execute(() -> {
            if (minecraft.getConnection() != null) minecraft.getConnection().removePlayer(id);
        });
    }

    /** The game keeps its own copy of the entity, standing where the server has it. */
    @Override
    public void entity(Entity entity) {
        ClientLevel target = level;
        minecraft.execute(() -> {
            Entity seen = entity instanceof Player player ? new RemotePlayer(target, player.getGameProfile())
                    : entity.getType().create(target, EntitySpawnReason.LOAD);
            seen.setUUID(entity.getUUID());
            if (seen instanceof ItemEntity item) item.setItem(((ItemEntity) entity).getItem().copy());
            seen.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            target.addEntity(seen);
        });
    }

    @Override
    public void chunk(LevelChunk chunk) {
        ClientLevel target = level;
        // The chunk is stored on the calling server thread and only the load event goes to the
        // game thread, whereas the real client handles chunk data entirely on its game thread.
        LevelChunk copy = target.addChunk(chunk);
        minecraft.execute(() -> MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(target, copy)));
    }

    @Override
    public void forgetChunk(int x, int z) {
        ClientLevel target = level;
        minecraft.execute(() -> {
            LevelChunk gone = target.removeChunk(x, z);
            if (gone != null) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(target, gone));
        });
    }

    @Override
    public void moved(double x, double y, double z) {
        minecraft.execute(() -> {
            if (minecraft.player != null) minecraft.player.snapTo(x, y, z, minecraft.player.getYRot(), minecraft.player.getXRot());
        });
    }

    @Override
    public void disconnected(Component reason) {
        minecraft.execute(() -> {
            out.println("Disconnected: " + reason.getString());
            if (minecraft.player != null) leave();
        });
    }

    /** Leaves the world on the game thread. */
    void leave() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ClientPlayNetworking.setConnection(null);
        minecraft.setConnection(null);
        minecraft.player = null;
        minecraft.level = null;
    }

    @Override
    public Set<ResourceLocation> channels() {
        return ClientPlayNetworking.getGlobalReceivers();
    }
}
