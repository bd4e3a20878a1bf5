// Stand-in for Minecraft's ServerPlayer: a joined player, its connection, and inventory, health, block changes and teleports sent to its game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import standin.Remote;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private ItemStack[] sent;
    private final Set<Long> sentChunks = new HashSet<>();
    private float sentHealth = -1.0f;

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

    /** Back to full health at the level's spawn, as the death screen's Respawn button asks. */
    public void respawn() {
        BlockPos spawn = serverLevel().getSharedSpawnPos();
        teleportTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        setHealth(getMaxHealth());
    }

    /** A right click with the hand on a block face: a held block item is placed against that face, if the place is free. */
    public void useItemOn(InteractionHand hand, BlockHitResult hit) {
        ItemStack held = getItemInHand(hand);
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        if (!(held.getItem() instanceof BlockItem item) || !serverLevel().getBlockState(at).isAir()) return;
        serverLevel().setBlockState(at, item.getBlock().defaultBlockState(), 3);
        held.shrink(1);
    }

    /** A block of a chunk this player's game holds has changed. */
    public void blockChanged(BlockPos pos, BlockState state) {
        if (sentChunks.contains(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4))) connection.remote().block(pos, state);
    }

    /** Sends the chunks that came into view, the inventory slots that changed and the health, as the game keeps its copy in step. */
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
        if (getHealth() != sentHealth) {
            sentHealth = getHealth();
            connection.remote().health(sentHealth);
        }
    }
}
