// Stand-in for Minecraft's block tags the mod asks about.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = TagKey.of("leaves", Set.of(Blocks.OAK_LEAVES));
    public static final TagKey<Block> LOGS = TagKey.of("logs", Set.of(Blocks.OAK_LOG));

    private BlockTags() {
    }
}
