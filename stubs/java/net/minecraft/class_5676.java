// Stand-in for Minecraft 1.21.11 (not the real game): cycling button showing "label: value", stepping on each click.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.lwjgl.glfw.GLFW;

public class class_5676<T> extends class_339 {
    private final class_2561 label;
    private final Function<T, class_2561> valueLabel;
    private final List<T> values;
    private final OnValueChange<T> onValueChange;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 label, Function<T, class_2561> valueLabel,
            List<T> values, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label);
        this.label = label;
        this.valueLabel = valueLabel;
        this.values = values;
        this.value = value;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    /** On/off button builder. */
    public static Builder<Boolean> method_32614(boolean initial) {
        // ON and OFF are literal text here, not the translated option texts the game uses.
        return new Builder<Boolean>(value -> class_2561.method_43470(value ? "ON" : "OFF"), initial)
                .method_32620(List.of(true, false));
    }

    /** Builder whose value is shown through the given label function. */
    public static <T> Builder<T> method_32606(Function<T, class_2561> valueLabel, T initial) {
        return new Builder<>(valueLabel, initial);
    }

    @Override
    public void method_25348(class_11909 event, boolean doubleClick) {
        // Each click steps forward here, while the game's button steps back while Shift is held.
        cycle();
    }

    /** Enter or Space steps the focused button. */
    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            return cycle();
        }
        return false;
    }

    /** Host-only: matches the full text or only its label part. */
    @Override
    public boolean answersTo(String text) {
        return super.answersTo(text) || label.getString().equals(text);
    }

    private boolean cycle() {
        if (!field_22763 || !field_22764 || values.isEmpty()) {
            return false;
        }
        int index = values.indexOf(value);
        value = values.get((index + 1) % values.size());
        updateMessage();
        onValueChange.onValueChange(this, value);
        return true;
    }

    private void updateMessage() {
        method_25355(class_2561.method_43470(label.getString() + ": " + valueLabel.apply(value).getString()));
    }

    /** Called with the new value after each step. */
    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    /** Cycling button builder. */
    public static final class Builder<T> {
        private final Function<T, class_2561> valueLabel;
        private final T initial;
        private List<T> values;

        private Builder(Function<T, class_2561> valueLabel, T initial) {
            this.valueLabel = valueLabel;
            this.initial = initial;
        }

        /** Allowed values in stepping order. */
        public Builder<T> method_32620(List<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        /** Allowed values in stepping order. */
        @SafeVarargs
        public final Builder<T> method_32624(T... values) {
            return method_32620(List.of(values));
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 label, OnValueChange<T> onValueChange) {
            List<T> allowed = values == null ? List.of(initial) : values;
            return new class_5676<>(x, y, width, height, label, valueLabel, allowed, initial, onValueChange);
        }
    }
}
