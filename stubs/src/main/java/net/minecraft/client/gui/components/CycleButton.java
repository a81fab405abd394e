// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

/** A button that steps through its values on each press and reports the new one. */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, Function<T, Component> toString, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = values.get(index);
        this.toString = toString;
        this.onValueChange = onValueChange;
        setMessage(createLabel(value));
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        // The labels here are fixed English literals. The public class uses the game's translated
        // on and off texts.
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), List.of(Boolean.TRUE, Boolean.FALSE)).withInitialValue(initial);
    }

    @Override
    public void onPress() {
        // This always steps forward. The public class steps backward when Shift is held.
        index = (index + 1) % values.size();
        value = values.get(index);
        setMessage(createLabel(value));
        onValueChange.onValueChange(this, value);
    }

    private Component createLabel(T value) {
        return Component.literal(name.getString() + ": " + toString.apply(value).getString());
    }

    public T getValue() { return value; }

    public void setValue(T value) {
        int at = values.indexOf(value);
        if (at < 0) return;
        index = at;
        this.value = value;
        setMessage(createLabel(value));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toString;
        private final List<T> values;
        private T initialValue;

        public Builder(Function<T, Component> toString, List<T> values) {
            this.toString = toString;
            this.values = values;
            this.initialValue = values.get(0);
        }

        public Builder<T> withInitialValue(T value) {
            initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, Math.max(0, values.indexOf(initialValue)), toString, onValueChange);
        }
    }
}
