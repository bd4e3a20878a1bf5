// Stand-in for Minecraft's ChunkSource: the chunks a level has loaded.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;

public class ChunkSource {
    private final Long2ObjectMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();

    /** The chunk if it is loaded, else null; never loads. */
    public synchronized LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    public synchronized void add(LevelChunk chunk) {
        loaded.put(chunk.getPos().toLong(), chunk);
    }

    public synchronized LevelChunk remove(int x, int z) {
        return loaded.remove(ChunkPos.asLong(x, z));
    }

    public synchronized java.util.List<LevelChunk> loaded() {
        return new java.util.ArrayList<>(loaded.values());
    }
}
