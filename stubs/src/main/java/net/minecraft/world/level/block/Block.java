// Stand-in for Minecraft's Block: a map colour, optional properties, a fluid, shapes, and its shared states.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final MapColor mapColor;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(MapColor mapColor, Property<?>... properties) {
        this.mapColor = mapColor;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> more = new LinkedHashMap<>(combo);
                    more.put(property, value);
                    next.add(more);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) states.put(combo, new BlockState(this, Map.copyOf(combo)));
        this.defaultState = states.get(combos.get(0));
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public MapColor defaultMapColor() {
        return mapColor;
    }

    public boolean isAir() {
        return false;
    }

    /** The fluid in a state of this block; none for a solid block. */
    public FluidState fluidState(BlockState state) {
        return FluidState.EMPTY;
    }

    /** The outline of a state: a full cube, nothing for air. */
    public VoxelShape getShape(BlockState state) {
        return isAir() ? Shapes.empty() : Shapes.block();
    }

    /** What entities collide with: the outline unless a block says otherwise. */
    public VoxelShape getCollisionShape(BlockState state) {
        return getShape(state);
    }

    /** Air draws nothing; other blocks draw their model. */
    public RenderShape getRenderShape(BlockState state) {
        return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** The shared state with one property changed. */
    public <T extends Comparable<T>> BlockState stateWith(Map<Property<?>, Comparable<?>> values, Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        if (!wanted.containsKey(property)) throw new IllegalArgumentException(this + " has no property " + property);
        wanted.put(property, value);
        return states.get(wanted);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}
