/*
 * The first game runs in another process. It opens the world map for 100 ticks and closes it, and
 * the region files on both sides of the origin must then exist. A second game, in this process,
 * checks that the tile under the player matches the world. It then asks for every tile on a ring
 * six chunks out, waits, and checks the tiles that were read back from the saved regions. For each
 * column whose top block is one of four plain blocks, the tile's colour id must equal that block's
 * map colour.
 */
package net.sollazo.compassminimap.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import standin.TestClient;

/** Job 2: loaded chunks are scanned into tiles, saved as region files and read back by the next game. */
class MapCacheTest {
    @TempDir
    Path dir;

    /** Every column whose top block is plain ground or water has that block's map colour. */
    private static int checkColours(ClientLevel level, int chunkX, int chunkZ, ChunkTile tile) {
        // Other top blocks are skipped and not counted, so the returned count covers only these
        // four.
        Set<Block> plain = Set.of(Blocks.GRASS_BLOCK, Blocks.SAND, Blocks.STONE, Blocks.WATER);
        int checked = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = (chunkX << 4) + x, worldZ = (chunkZ << 4) + z;
                // The WORLD_SURFACE height is one above the highest block, so 1 is subtracted to
                // reach the top block itself.
                BlockPos top = new BlockPos(worldX, level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1, worldZ);
                BlockState state = level.getBlockState(top);
                if (!plain.contains(state.getBlock())) continue;
                assertEquals(state.getMapColor(level, top).id, tile.colorId(x, z), "column " + worldX + "," + worldZ);
                checked++;
            }
        }
        return checked;
    }

    @Test
    void chunksAreScannedSavedAndReadBackByTheNextGame() throws Exception {
        // ESCAPE closes the world map after 100 ticks of it being open.
        String first = TestClient.inAnotherProcess(dir, "run 40 ticks", "key M", "run 100 ticks", "key ESCAPE");
        assertTrue(first.contains("Screen: WorldMapScreen"), first);
        Path regions = dir.resolve("config/compass-styled-minimap/cache/sp_world/minecraft_overworld");
        // Region r.0.0 holds chunks 0 to 31 and r.-1.-1 holds chunks -32 to -1, so both must exist
        // when the scanned area spans the origin.
        assertTrue(Files.exists(regions.resolve("r.0.0.dat")) && Files.exists(regions.resolve("r.-1.-1.dat")));

        try (TestClient client = new TestClient(dir)) {
            client.run("run 40 ticks");
            ClientLevel level = client.game.minecraft().level;
            int cx = client.game.minecraft().player.getBlockX() >> 4, cz = client.game.minecraft().player.getBlockZ() >> 4;
            ChunkTile scanned = MapCache.get().tileAt(cx, cz);
            assertNotNull(scanned);
            int checked = checkColours(level, cx, cz, scanned);

            // The minimap scans only around the player; the rim of the loaded area comes from the saved regions.
            for (int d = -6; d <= 6; d++) {
                // This first pass only requests the tiles. The five ticks that follow let the
                // cache read them from the region files.
                for (int[] rim : new int[][] {{d, -6}, {d, 6}, {-6, d}, {6, d}}) MapCache.get().tileAt(cx + rim[0], cz + rim[1]);
            }
            client.run("run 5 ticks");
            int saved = 0;
            for (int d = -6; d <= 6; d++) {
                for (int[] rim : new int[][] {{d, -6}, {d, 6}, {-6, d}, {6, d}}) {
                    ChunkTile tile = MapCache.get().tileAt(cx + rim[0], cz + rim[1]);
                    // A rim tile that has not been read back is null and is left out of both
                    // counts.
                    if (tile == null) continue;
                    saved++;
                    checked += checkColours(level, cx + rim[0], cz + rim[1], tile);
                }
            }
            // At least 8 rim tiles must come back, and more than 200 columns must be checked in
            // all.
            assertTrue(saved >= 8, "saved rim tiles read back: " + saved);
            assertTrue(checked > 200, "columns checked: " + checked);
        }
    }
}
