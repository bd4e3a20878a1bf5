// Stand-in for Minecraft's ChunkStatus: how far a chunk is generated; EMPTY is not at all.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus();

    private ChunkStatus() {
    }
}
