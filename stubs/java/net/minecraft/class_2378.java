// Stand-in for Minecraft 1.21.11 (not the real game): a registry of values keyed by identifier.
package net.minecraft;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class class_2378<T> {
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    class_2378() {
    }

    void register(class_2960 id, T value) {
        byId.put(id, value);
        ids.put(value, id);
    }

    /** The id of a value, or null when it is not registered. */
    public class_2960 method_10221(T value) {
        return ids.get(value);
    }

    /** The value with this id, or null. */
    public T method_63535(class_2960 id) {
        return byId.get(id);
    }

    public Set<class_2960> method_10235() {
        Set<class_2960> sorted = new TreeSet<>(Comparator.comparing(class_2960::toString));
        sorted.addAll(byId.keySet());
        return Collections.unmodifiableSet(sorted);
    }
}
