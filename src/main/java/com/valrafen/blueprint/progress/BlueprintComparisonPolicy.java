/*
 * Decides how one expected block state compares with what the world holds. Position loading is
 * checked first, then the block, then the individual properties. Property comparison runs only in
 * exact mode and skips per-block ignored properties plus a few built-in ones. compare stops at the
 * first property mismatch and needs only a yes or no. propertyMismatches gathers every mismatch
 * through the same walk, sorted by property name. The ignore map is copied at construction and
 * held unmodifiable.
 */
package com.valrafen.blueprint.progress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_7923;

public final class BlueprintComparisonPolicy {
    private final boolean exactStateMatching;
    private final Map<String, Set<String>> ignoredProperties;

    /**
     * The ignore map's keys must equal the registry id string that visitPropertyMismatches builds.
     * Entries with a null block or a null property collection are dropped, and LinkedHashMap keeps
     * the caller's order.
     */
    public BlueprintComparisonPolicy(boolean exactStateMatching, Map<String, ? extends Collection<String>> ignoredProperties) {
        this.exactStateMatching = exactStateMatching;
        LinkedHashMap<String, Set<String>> copy = new LinkedHashMap<>();
        if (ignoredProperties != null) {
            ignoredProperties.forEach((block, properties) -> {
                if (block != null && properties != null) {
                    copy.put(block, Collections.unmodifiableSet(new LinkedHashSet<>(properties)));
                }
            });
        }
        this.ignoredProperties = Collections.unmodifiableMap(copy);
    }

    /**
     * Exact matching with no per-block ignores. The built-in leaf and bed ignores in
     * implicitlyIgnored still apply.
     */
    public static BlueprintComparisonPolicy exact() {
        return new BlueprintComparisonPolicy(true, Map.of());
    }

    /**
     * Loading is checked before actual's null check, so actual may be null when loaded is false,
     * but expected must never be null. In non-exact mode any same-block state is CORRECT.
     */
    public BlueprintComparisonStatus compare(class_2680 expected, class_2680 actual, boolean loaded) {
        Objects.requireNonNull(expected, "expected");
        if (!loaded) {
            return BlueprintComparisonStatus.UNLOADED;
        }
        Objects.requireNonNull(actual, "actual");
        if (actual.method_26204() != expected.method_26204()) {
            // A different block is MISSING only when the actual state passes one of these two
            // checks. Any other block is INCORRECT_BLOCK.
            if (actual.method_26215() || actual.method_45474()) {
                return BlueprintComparisonStatus.MISSING;
            }
            return BlueprintComparisonStatus.INCORRECT_BLOCK;
        }
        return visitPropertyMismatches(expected, actual, null)
            ? BlueprintComparisonStatus.INCORRECT_STATE
            : BlueprintComparisonStatus.CORRECT;
    }

    public List<PropertyMismatch> propertyMismatches(class_2680 expected, class_2680 actual) {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(actual, "actual");
        // Returns an empty immutable list for a different block or in non-exact mode, the same
        // cases where compare gives no INCORRECT_STATE.
        if (expected.method_26204() != actual.method_26204() || !exactStateMatching) {
            return List.of();
        }
        ArrayList<PropertyMismatch> mismatches = new ArrayList<>();
        visitPropertyMismatches(expected, actual, mismatches);
        mismatches.sort(Comparator.comparing(PropertyMismatch::propertyName));
        // The result is an immutable copy, sorted so callers get a stable order regardless of
        // property iteration order.
        return List.copyOf(mismatches);
    }

    // With a null output this stops at the first mismatch.
    private boolean visitPropertyMismatches(class_2680 expected, class_2680 actual, Collection<PropertyMismatch> output) {
        if (!exactStateMatching || expected.method_26204() != actual.method_26204()) {
            return false;
        }
        // Per-block ignores are looked up by this id string. A block without an entry ignores
        // nothing beyond the implicit rules.
        String blockId = class_7923.field_41175.method_10221(expected.method_26204()).toString();
        Set<String> ignored = ignoredProperties.getOrDefault(blockId, Set.of());
        boolean found = false;
        // Only the expected state's properties are walked, so a property that exists only on the
        // actual state is never compared.
        for (class_2769<?> property : expected.method_28501()) {
            if (ignored.contains(property.method_11899()) || implicitlyIgnored(blockId, property.method_11899())) {
                continue;
            }
            if (sameValue(expected, actual, property)) {
                continue;
            }
            found = true;
            if (output == null) {
                return true;
            }
            // When the actual state lacks the property, sameValue returns false and the actual
            // value is reported as "<missing>".
            output.add(new PropertyMismatch(
                property.method_11899(),
                valueName(expected, property),
                actual.method_28498(property) ? valueName(actual, property) : "<missing>"
            ));
        }
        return found;
    }

    // Properties the game changes on its own, such as leaf decay distance or bed occupancy.
    private static boolean implicitlyIgnored(String blockId, String property) {
        // && binds tighter than ||, so either pair alone qualifies. An id ending in "_leaves"
        // skips distance and persistent, and one ending in "_bed" skips occupied. For example, a
        // "_bed" id with property "distance" is still compared.
        return blockId.endsWith("_leaves") && (property.equals("distance") || property.equals("persistent"))
            || blockId.endsWith("_bed") && property.equals("occupied");
    }

    /**
     * A property absent from the actual state counts as different rather than throwing on lookup.
     */
    private static boolean sameValue(class_2680 expected, class_2680 actual, class_2769 property) {
        return actual.method_28498(property)
            && Objects.equals(
            expected.method_11654(property),
            actual.method_11654(property)
        );
    }

    private static String valueName(class_2680 state, class_2769 property) {
        return property.method_11901(state.method_11654(property));
    }

    public boolean exactStateMatching() {
        return exactStateMatching;
    }

    public Map<String, Set<String>> ignoredProperties() {
        return ignoredProperties;
    }

    /**
     * All three fields are required non-null; the absent case is written as the literal
     * "<missing>" string.
     */
    public record PropertyMismatch(String propertyName, String expectedValue, String actualValue) {
        public PropertyMismatch {
            Objects.requireNonNull(propertyName, "propertyName");
            Objects.requireNonNull(expectedValue, "expectedValue");
            Objects.requireNonNull(actualValue, "actualValue");
        }
    }
}
