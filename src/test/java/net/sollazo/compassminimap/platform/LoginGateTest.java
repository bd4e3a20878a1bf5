/*
 * Joins players through the server's login path with scripted answers to the mod's login query.
 * Only an answer carrying varInt 2 gets a player. No answer, an empty answer and varInt 1 are each
 * refused with the mod's missing-mod message. Answering keeps the disconnect reason so it can be
 * compared.
 */
package net.sollazo.compassminimap.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.sollazo.compassminimap.net.ModChannel;
import standin.Remote;
import standin.RemoteGame;
import standin.TestServer;

/** The login gate: only a game answering the mod's query with protocol version 2 may join. */
class LoginGateTest {
    @TempDir
    Path dir;

    /** A game that answers the mod's login query with {@code answer} (null: it does not know the channel). */
    private static final class Answering implements Remote {
        /**
         * Returned for the LOGIN channel only; a null here stands for a game that does not know
         * the channel, and other channels always get null.
         */
        final byte[] answer;
        /**
         * Set only by disconnected, so it stays null when a join succeeds.
         */
        Component refused;

        Answering(byte[] answer) {
            this.answer = answer;
        }

        @Override public byte[] loginQuery(ResourceLocation channel, byte[] body) { return channel.equals(ModChannel.LOGIN) ? answer : null; }
        @Override public void joined(ServerPlayer player) { }
        @Override public void payload(ResourceLocation channel, byte[] bytes) { }
        @Override public void system(Component message, boolean overlay) { }
        @Override public void chat(Component message, UUID sender) { }
        @Override public void slot(int slot, ItemStack stack) { }
        @Override public void chunk(LevelChunk chunk) { }
        @Override public void forgetChunk(int x, int z) { }
        @Override public void disconnected(Component reason) { refused = reason; }
        /**
         * The game advertises no channels, so only the login answer tells the gate anything.
         */
        @Override public Set<ResourceLocation> channels() { return Set.of(); }
    }

    private static ServerPlayer join(TestServer server, String name, Answering game) {
        return server.host.server().join(new GameProfile(RemoteGame.offlineId(name), name), game);
    }

    @Test
    void gamesWithoutTheModOrWithAnotherVersionAreRefused() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Three refused cases: no reply, an empty reply with no varInt to read, and version 1.
            for (byte[] answer : new byte[][] {null, new byte[0], new FriendlyByteBuf().writeVarInt(1).array()}) {
                Answering game = new Answering(answer);
                // join returns null when the gate refuses, and the reason passed to disconnected
                // must read as missingModMessage().
                assertNull(join(server, "Vanilla", game));
                assertEquals(ModChannel.missingModMessage().getString(), game.refused.getString());
            }
            // The same path with a version-2 answer yields a player.
            assertNotNull(join(server, "Modded", new Answering(new FriendlyByteBuf().writeVarInt(2).array())));
        }
    }
}
