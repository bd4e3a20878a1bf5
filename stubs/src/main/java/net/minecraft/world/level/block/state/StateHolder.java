// Stand-in for Minecraft's state holder: one combination of property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Not generic, with no setValue or hasProperty, unlike Minecraft's StateHolder.
 */
public abstract class StateHolder {
    protected final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(Map<Property<?>, Comparable<?>> values) {
        this.values = values;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        T value = (T) values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return value;
    }
}
