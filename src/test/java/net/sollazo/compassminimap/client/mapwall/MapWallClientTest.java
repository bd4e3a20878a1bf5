/*
 * Feeds limit messages to the shared wall client through an encoded round trip, then asserts what
 * its checks return: the OK constant itself, or an array whose first number is a refusal code
 * followed by figures taken from the limits or the position. Checks run against whichever limits
 * message arrived most recently.
 */
package net.sollazo.compassminimap.client.mapwall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.WallProtocol;
import net.sollazo.compassminimap.net.Wire;

/** The builder's own checks, from the limits the server sent, before a request goes out. */
class MapWallClientTest {
    /**
     * One client instance shared by every call, so the draft's scale and the last limits received
     * carry over from one check to the next.
     */
    private static final MapWallClient WALL = MapWallClient.get();

    private static void limits(boolean bypass, int maxFrames, int maxScale, int tokens, int cooldownLeftMs) {
        Wire.Writer out = new Wire.Writer(Protocol.WALL_LIMITS);
        new WallProtocol.Limits(true, bypass, false, 256, 0, 256, -1, maxFrames, 16, maxScale, 16384, 1024,
                64, 16, tokens, 5, cooldownLeftMs, false, true, new float[] {1, 1, 1, 1, 1}).write(out);
        Wire.Reader in = new Wire.Reader(out.toBytes());
        // The message id is read off first, as a connection would read it, and the reader is
        // passed on positioned at the payload.
        WALL.receive(in.varInt(), in);
    }

    @Test
    void layoutScaleCooldownDistanceAndFramesEachRefuseWithTheirReason() {
        // The draft: the 3 x 2 filled layout at scale 2 (512 blocks a cell).
        WALL.setScale(2);
        assertSame(MapWallClient.OK, WALL.checkLayout());
        limits(false, 4, 3, 64, 0);
        assertArrayEquals(new int[] {7, 4, 0}, WALL.checkLayout());
        limits(false, 64, 1, 64, 0);
        assertArrayEquals(new int[] {9, 1, 0}, WALL.checkLayout());
        limits(true, 4, 1, 64, 0);
        // With bypass on, the same low frame and scale caps that refused the draft above no longer
        // apply, even 9000 blocks out.
        assertSame(MapWallClient.OK, WALL.check(false, 9000, 9000, 0, 0));

        limits(false, 64, 3, 64, 3000);
        assertArrayEquals(new int[] {3, 3, 0}, WALL.check(true, 0, 0, 0, 0));
        limits(false, 64, 3, 64, 0);
        // With no cooldown, a check whose first argument is false is refused, while the same
        // limits pass with true below.
        assertArrayEquals(new int[] {12, 0, 0}, WALL.check(false, 0, 0, 0, 0));
        // The player 1100 blocks past the region's east edge at x 1536.
        assertArrayEquals(new int[] {11, 1024, 0}, WALL.check(true, 2636, 500, 0, 0));
        // At 2500 the player is 964 blocks past the edge at 1536, inside the 1024 carried in the
        // limits, where 2636 (1100 past) was refused.
        assertSame(MapWallClient.OK, WALL.check(true, 2500, 500, 0, 0));
        limits(false, 64, 3, 5, 0);
        assertArrayEquals(new int[] {4, 5, 6}, WALL.check(true, 0, 0, 0, 0));
    }
}
