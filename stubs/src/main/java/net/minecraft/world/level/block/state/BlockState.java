// Stand-in for Minecraft's BlockState: one state of a block; states of a block are shared instances.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        super(block, values);
    }

    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        return getBlock().stateWith(this.values, property, value);
    }
}
