// Stand-in for Minecraft 1.21.11 (not the real game): a block's state definition; one state per property combination.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2689 {
    private final List<class_2769<?>> properties;
    private final List<class_2680> states;
    private final Map<List<Comparable<?>>, class_2680> byValues = new HashMap<>();

    /** Builds every state of the block; properties are kept in name order. */
    class_2689(class_2248 block, List<class_2769<?>> properties) {
        // Property names are not validated or checked for duplicates here, whereas Minecraft's
        // state builder rejects both with an exception.
        List<class_2769<?>> sorted = new ArrayList<>(properties);
        sorted.sort(Comparator.comparing(class_2769::method_11899));
        this.properties = List.copyOf(sorted);
        List<List<Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(List.of());
        for (class_2769<?> property : this.properties) {
            List<List<Comparable<?>>> next = new ArrayList<>();
            for (List<Comparable<?>> prefix : combinations) {
                for (Comparable<?> value : property.method_11898()) {
                    List<Comparable<?>> combination = new ArrayList<>(prefix);
                    combination.add(value);
                    next.add(combination);
                }
            }
            combinations = next;
        }
        List<class_2680> all = new ArrayList<>();
        for (List<Comparable<?>> combination : combinations) {
            Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (int i = 0; i < this.properties.size(); i++) {
                values.put(this.properties.get(i), combination.get(i));
            }
            class_2680 state = new class_2680(block, this, values);
            byValues.put(List.copyOf(combination), state);
            all.add(state);
        }
        this.states = List.copyOf(all);
    }

    /** The canonical state holding these values (in property order). */
    class_2680 state(List<Comparable<?>> values) {
        return byValues.get(values);
    }

    public class_2769<?> method_11663(String name) {
        for (class_2769<?> property : properties) {
            if (property.method_11899().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public Collection<class_2769<?>> method_11659() {
        return properties;
    }

    public List<class_2680> method_11662() {
        return states;
    }
}
