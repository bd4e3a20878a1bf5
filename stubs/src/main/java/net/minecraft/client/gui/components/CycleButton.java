// Stand-in for Minecraft's CycleButton: a button that steps through a list of values ("Name: value") and reports each change.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
                        Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(on -> on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF)
                .withValues(true, false).withInitialValue(initialValue);
    }

    /** Steps to the next value (the previous one while Shift is held) and reports it. */
    @Override
    public void onPress() {
        // Minecraft also cycles the value on mouse scroll and can switch to an alternative value
        // list while Alt is held. This stub keeps one list, and scrolling falls through to the
        // listener default, which returns false.
        int step = Screen.hasShiftDown() ? -1 : 1;
        int index = values.indexOf(value);
        setValue(values.get(Math.floorMod(index + step, values.size())));
        onValueChange.onValueChange(this, value);
    }

    public T getValue() {
        return value;
    }

    /** Shows the value without reporting it. */
    public void setValue(T value) {
        this.value = value;
        setMessage(Component.translatableWithFallback("options.generic_value", "%s: %s", name,
                valueStringifier.apply(value)));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.get(0);
            return new CycleButton<>(x, y, width, height, name, values, value, valueStringifier, onValueChange);
        }
    }
}
