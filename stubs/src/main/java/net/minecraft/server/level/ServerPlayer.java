// Stand-in for Minecraft's ServerPlayer: a joined player, its connection, inventory changes and teleports sent to its game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import standin.Remote;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private ItemStack[] sent;
    private final Set<Long> sentChunks = new HashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, Remote remote) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this, remote);
        this.sent = new ItemStack[getInventory().getContainerSize()];
    }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(server, this, getPermissionLevel());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    protected int getPermissionLevel() {
        return server.getPlayerList().permissionLevel(getGameProfile());
    }

    /** Moves the player, and its game with it. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        connection.remote().moved(x, y, z);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.remote().system(message, overlay);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    /** Sends the chunks that came into view and the inventory slots that changed, as the game keeps its copy in step. */
    @Override
    public void tick() {
        super.tick();
        Set<Long> inView = new HashSet<>();
        int cx = getBlockX() >> 4, cz = getBlockZ() >> 4;
        for (int dx = -ServerLevel.VIEW_DISTANCE; dx <= ServerLevel.VIEW_DISTANCE; dx++) {
            for (int dz = -ServerLevel.VIEW_DISTANCE; dz <= ServerLevel.VIEW_DISTANCE; dz++) {
                LevelChunk chunk = serverLevel().getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                inView.add(chunk.getPos().toLong());
                if (sentChunks.add(chunk.getPos().toLong())) connection.remote().chunk(chunk);
            }
        }
        sentChunks.removeIf(key -> {
            if (inView.contains(key)) return false;
            connection.remote().forgetChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
            return true;
        });
        for (int slot = 0; slot < sent.length; slot++) {
            ItemStack now = getInventory().getItem(slot);
            ItemStack before = sent[slot];
            boolean same = before == null ? now.isEmpty()
                    : before.getCount() == now.getCount() && ItemStack.isSameItemSameComponents(before, now);
            if (!same) {
                sent[slot] = now.copy();
                connection.remote().slot(slot, sent[slot]);
            }
        }
    }
}
