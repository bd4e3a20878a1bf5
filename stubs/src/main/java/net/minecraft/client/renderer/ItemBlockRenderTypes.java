// Stand-in for Minecraft's ItemBlockRenderTypes: the layer a block state is drawn in, from its map colour (ice translucent, plants cut out).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {
    }

    public static ChunkSectionLayer getChunkRenderType(BlockState state) {
        MapColor color = state.getBlock().defaultMapColor();
        if (color == MapColor.ICE) {
            return ChunkSectionLayer.TRANSLUCENT;
        }
        return color == MapColor.PLANT ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
    }
}
