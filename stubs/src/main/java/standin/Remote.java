// Stand-in host: the other end of a player's connection, the game that player plays on.
package standin;

import com.mojang.authlib.GameProfile;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** What the server sends to one player's game. */
public interface Remote {
    /** The answer to a login query on a channel, or null when the game does not understand it. */
    byte[] loginQuery(ResourceLocation channel, byte[] body);

    /** The play phase has begun for this player. */
    void joined(ServerPlayer player);

    /** A mod payload, encoded with its channel's codec. */
    void payload(ResourceLocation channel, byte[] bytes);

    /** A chat or system line; an overlay line goes to the action bar. */
    void system(Component message, boolean overlay);

    /** A chat line another player wrote. */
    void chat(Component message, java.util.UUID sender);

    /** A slot of the player's inventory now holds this stack. */
    void slot(int slot, ItemStack stack);

    /** A chunk came into the player's view, as the server holds it now; the game keeps its own copy. */
    void chunk(LevelChunk chunk);

    /** A block of a chunk in the player's view changed (this and the four below: a game that keeps no world ignores them). */
    default void block(BlockPos pos, BlockState state) {
    }

    /** The player's health changed (0 when dead). */
    default void health(float health) {
    }

    /** A player is now on the server (in the tab list). */
    default void listed(GameProfile profile) {
    }

    /** A player left the server. */
    default void unlisted(UUID id) {
    }

    /** An entity (another player, a mob, a dropped item) is in the player's world, where the server holds it; a game that shows no world ignores it. */
    default void entity(Entity entity) {
    }

    /** A chunk left the player's view. */
    void forgetChunk(int x, int z);

    /** The server moved the player here (a teleport); a game that keeps no world ignores it. */
    default void moved(double x, double y, double z) {
    }

    void disconnected(Component reason);

    /** The payload channels this game can receive. */
    Set<ResourceLocation> channels();
}
