// Stand-in for Minecraft 1.21.11 (not the real game): writes a block state as "ns:block[prop=value,...]".
package net.minecraft;

import java.util.Map;

public final class class_2259 {
    private class_2259() {
    }

    public static String method_9685(class_2680 state) {
        StringBuilder text = new StringBuilder(String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
        if (!state.method_11656().isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<class_2769<?>, Comparable<?>> entry : state.method_11656().entrySet()) {
                text.append(first ? "" : ",").append(entry.getKey().method_11899()).append('=').append(valueName(entry.getKey(), entry.getValue()));
                first = false;
            }
            text.append(']');
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(class_2769<T> property, Comparable<?> value) {
        return property.method_11901((T) value);
    }
}
