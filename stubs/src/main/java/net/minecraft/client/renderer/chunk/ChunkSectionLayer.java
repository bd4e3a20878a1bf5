// Stand-in for Minecraft's ChunkSectionLayer: the layers blocks are drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
