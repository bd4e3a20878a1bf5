// Stand-in for Minecraft's LiquidBlock: water or lava with a level (0 is a source).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    public static final Property<Integer> LEVEL = new Property<>("level", List.of(0, 1, 2, 3, 4, 5, 6, 7));

    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, MapColor color) {
        super(color, LEVEL);
        this.fluid = fluid;
        Fluids.bind(fluid, this);
    }

    /** A liquid has no outline and draws as a fluid, not a model. */
    @Override
    public VoxelShape getShape(BlockState state) {
        return Shapes.empty();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public FluidState fluidState(BlockState state) {
        return new FluidState(fluid, 8 - state.getValue(LEVEL));
    }
}
