// Stand-in for Minecraft 1.21.11 (not the real game): a block-state property (name and allowed values).
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    /** Values are Boolean, class_2350, or plain String names for the enum-like properties. */
    @SafeVarargs
    class_2769(String name, T... values) {
        this.name = name;
        this.values = List.of(values);
    }

    public String method_11899() {
        return name;
    }

    public String method_11901(T value) {
        return value.toString();
    }

    public Collection<T> method_11898() {
        return values;
    }

    public Optional<T> method_11900(String valueName) {
        for (T value : values) {
            if (method_11901(value).equals(valueName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
