// Stand-in for Minecraft's BlockItem: an item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    /** Named as its block: "block.minecraft.stone". */
    @Override
    public String getDescriptionId() {
        return "block" + super.getDescriptionId().substring("item".length());
    }

    public Block getBlock() {
        return block;
    }
}
