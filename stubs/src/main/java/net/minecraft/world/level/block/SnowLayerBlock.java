// Stand-in for Minecraft's SnowLayerBlock: one to eight layers of snow, each an eighth of a block.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final Property<Integer> LAYERS = new Property<>("layers", List.of(1, 2, 3, 4, 5, 6, 7, 8));

    public SnowLayerBlock(MapColor color) {
        super(color, LAYERS);
    }

    /** As high as its layers. */
    @Override
    public VoxelShape getShape(BlockState state) {
        return Shapes.box(0, 0, 0, 1, state.getValue(LAYERS) / 8.0, 1);
    }

    /** One layer lower than it looks; a single layer does not collide. */
    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        int layers = state.getValue(LAYERS) - 1;
        return layers == 0 ? Shapes.empty() : Shapes.box(0, 0, 0, 1, layers / 8.0, 1);
    }
}
