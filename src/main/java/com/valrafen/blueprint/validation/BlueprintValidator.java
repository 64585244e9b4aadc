/*
 * Checks a compiled blueprint for multi-block structures whose halves do not line up: doors and
 * tall plants stacked vertically, beds as head/foot pairs and double chests side by side. validate
 * walks every entry and picks checks by the block's class. Each check works out the partner
 * position from the entry's state properties, looks it up in the entry map, and reports a missing
 * or incompatible partner as a WARNING carrying the entry's source. A shared set of
 * order-independent PartnerKeys stops a pair from being checked twice, and the output is capped at
 * maximumDiagnostics.
 */
package com.valrafen.blueprint.validation;

import com.valrafen.blueprint.blueprint.BlueprintEntry;
import com.valrafen.blueprint.blueprint.CompiledBlueprint;
import com.valrafen.blueprint.blueprint.RelativeBlockPos;
import com.valrafen.blueprint.script.BlueprintDiagnostic;
import com.valrafen.blueprint.script.DiagnosticSeverity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_7923;

/**
 * Produces static warnings for common Minecraft block-pair requirements.
 * It never inspects the world.
 */
public final class BlueprintValidator {

    private static final int DEFAULT_MAXIMUM_DIAGNOSTICS = 500;

    /**
     * Upper limit on warnings returned from one validate call, fixed at construction.
     */
    private final int maximumDiagnostics;

    public BlueprintValidator() {
        this(DEFAULT_MAXIMUM_DIAGNOSTICS);
    }

    public BlueprintValidator(int maximumDiagnostics) {
        // Zero and negative limits are rejected, so at least one warning can be reported.
        if (maximumDiagnostics < 1) {
            throw new IllegalArgumentException("maximumDiagnostics must be positive");
        }
        this.maximumDiagnostics = maximumDiagnostics;
    }

    public List<BlueprintDiagnostic> validate(CompiledBlueprint blueprint) {
        Objects.requireNonNull(blueprint, "blueprint");

        List<BlueprintDiagnostic> diagnostics = new ArrayList<>();
        // Shared across all checks in this call, so a pair found from one half is skipped when the
        // loop reaches the other half.
        Set<PartnerKey> visited = new HashSet<>();
        Map<RelativeBlockPos, BlueprintEntry> entries = blueprint.entries();

        for (Map.Entry<RelativeBlockPos, BlueprintEntry> mapEntry : entries.entrySet()) {
            // Stops scanning once the cap is reached. addWarning repeats this check because one
            // entry can run several checks.
            if (diagnostics.size() >= maximumDiagnostics) {
                break;
            }

            RelativeBlockPos position = mapEntry.getKey();
            BlueprintEntry entry = mapEntry.getValue();
            class_2248 block = entry.expectedState().method_26204();

            // The door and tall-plant checks exclude each other, while the bed and chest checks
            // run independently of them and of each other.
            if (block instanceof class_2323) {
                validateVerticalPair("door", "half", position, entry, entries, visited, diagnostics);
            } else if (block instanceof class_2320) {
                validateVerticalPair("tall plant", "half", position, entry, entries, visited, diagnostics);
            }
            if (block instanceof class_2244) {
                validateBed(position, entry, entries, visited, diagnostics);
            }
            if (block instanceof class_2281) {
                validateChest(position, entry, entries, visited, diagnostics);
            }
        }
        // The returned list is unmodifiable, and its order follows the entry map's iteration
        // order.
        return List.copyOf(diagnostics);
    }

    private void validateVerticalPair(
        String kind,
        String halfProperty,
        RelativeBlockPos position,
        BlueprintEntry entry,
        Map<RelativeBlockPos, BlueprintEntry> entries,
        Set<PartnerKey> visited,
        List<BlueprintDiagnostic> diagnostics
    ) {
        // half is null when the block has no such property, and any value other than lower or
        // upper ends the check silently.
        String half = propertyValueName(entry.expectedState(), halfProperty);
        if (!"lower".equals(half) && !"upper".equals(half)) {
            return;
        }

        boolean lower = "lower".equals(half);
        // A lower half expects its partner one block above, and an upper half expects it one block
        // below.
        RelativeBlockPos partnerPosition = offset(position, 0, lower ? 1 : -1, 0);
        PartnerKey key = PartnerKey.of(kind, position, partnerPosition);
        // A door with its lower half at y 0 and upper half at y 1 yields the same key from both
        // halves, so only the half iterated first is compared and at most one warning results.
        if (!visited.add(key)) {
            return;
        }

        String expectedHalf = lower ? "upper" : "lower";
        BlueprintEntry partner = entries.get(partnerPosition);
        if (partner == null) {
            // For kind "tall plant" the code becomes OCK-VALIDATE-TALL-PLANT-MISSING through
            // codePart, and the message starts with "Tall plant" through capitalize.
            addWarning(diagnostics,
                "OCK-VALIDATE-" + codePart(kind) + "-MISSING",
                capitalize(kind) + " " + half + " half at " + format(position) + " has no matching "
                    + expectedHalf + " half at " + format(partnerPosition) + ".",
                entry,
                "Add the matching " + expectedHalf + " " + blockId(entry.expectedState()) + " state at "
                    + format(partnerPosition) + "."
            );
            return;
        }

        // A partner that is present is incompatible if it is a different block, lacks the opposite
        // half, or differs in any other property this entry's state has.
        if (partner.expectedState().method_26204() != entry.expectedState().method_26204()
            || !expectedHalf.equals(propertyValueName(partner.expectedState(), halfProperty))
            || !matchingPropertiesExcept(entry.expectedState(), partner.expectedState(), Set.of(halfProperty))) {
            addWarning(diagnostics,
                "OCK-VALIDATE-" + codePart(kind) + "-MISMATCH",
                capitalize(kind) + " halves at " + format(position) + " and " + format(partnerPosition) + " are not compatible.",
                entry,
                "Use the same block and matching state properties with complementary " + halfProperty + " values."
            );
        }
    }

    private void validateBed(
        RelativeBlockPos position,
        BlueprintEntry entry,
        Map<RelativeBlockPos, BlueprintEntry> entries,
        Set<PartnerKey> visited,
        List<BlueprintDiagnostic> diagnostics
    ) {
        class_2680 state = entry.expectedState();
        String part = propertyValueName(state, "part");
        class_2350 facing = directionProperty(state, "facing");
        // Beds with no direction-valued facing, or with a part other than foot or head, are
        // skipped.
        if (facing == null || (!"foot".equals(part) && !"head".equals(part))) {
            return;
        }

        // The head lies one block from the foot in the facing direction.
        boolean foot = "foot".equals(part);
        // A foot offsets by facing and a head by facing.method_10153(), and that direction's three
        // components become the X, Y and Z offsets.
        class_2350 towardPartner = foot ? facing : facing.method_10153();
        RelativeBlockPos partnerPosition = offset(position, towardPartner.method_10148(),
            towardPartner.method_10164(), towardPartner.method_10165());
        PartnerKey key = PartnerKey.of("bed", position, partnerPosition);
        if (!visited.add(key)) {
            return;
        }

        String expectedPart = foot ? "head" : "foot";
        BlueprintEntry partner = entries.get(partnerPosition);
        if (partner == null) {
            addWarning(diagnostics, "OCK-VALIDATE-BED-MISSING",
                "Bed " + part + " at " + format(position) + " has no matching " + expectedPart
                    + " at " + format(partnerPosition) + ".", entry,
                "Add the matching " + expectedPart + " " + blockId(state) + " state at "
                    + format(partnerPosition) + ".");
            return;
        }
        // This is the same three-part test as for vertical pairs, with part as the only property
        // allowed to differ.
        if (partner.expectedState().method_26204() != state.method_26204()
            || !expectedPart.equals(propertyValueName(partner.expectedState(), "part"))
            || !matchingPropertiesExcept(state, partner.expectedState(), Set.of("part"))) {
            addWarning(diagnostics, "OCK-VALIDATE-BED-MISMATCH",
                "Bed parts at " + format(position) + " and " + format(partnerPosition)
                    + " are not compatible.", entry,
                "Use matching bed colors and facing values with complementary part states.");
        }
    }

    private void validateChest(
        RelativeBlockPos position,
        BlueprintEntry entry,
        Map<RelativeBlockPos, BlueprintEntry> entries,
        Set<PartnerKey> visited,
        List<BlueprintDiagnostic> diagnostics
    ) {
        class_2680 state = entry.expectedState();
        String type = propertyValueName(state, "type");
        // Single chests and blocks without a type property have no partner to check.
        if (type == null || "single".equals(type)) {
            return;
        }
        class_2350 facing = directionProperty(state, "facing");
        // A facing that is missing or not a class_2350, or a type other than left or right, also
        // ends the check.
        if (facing == null || (!"left".equals(type) && !"right".equals(type))) {
            return;
        }

        // The other half sits beside this one, perpendicular to the facing.
        class_2350 towardPartner = "left".equals(type) ? facing.method_10170()
            : facing.method_10160();
        // A left half uses facing.method_10170() and a right half uses facing.method_10160(), and
        // the chosen direction's components become the offsets. The partner must carry the
        // opposite type.
        RelativeBlockPos partnerPosition = offset(position, towardPartner.method_10148(),
            towardPartner.method_10164(), towardPartner.method_10165());
        PartnerKey key = PartnerKey.of("double chest", position, partnerPosition);
        if (!visited.add(key)) {
            return;
        }

        String expectedType = "left".equals(type) ? "right" : "left";
        BlueprintEntry partner = entries.get(partnerPosition);
        if (partner == null) {
            addWarning(diagnostics, "OCK-VALIDATE-CHEST-MISSING",
                "Double chest " + type + " half at " + format(position) + " has no matching "
                    + expectedType + " half at " + format(partnerPosition) + ".", entry,
                "Add a compatible " + expectedType + " " + blockId(state) + " state at "
                    + format(partnerPosition) + ".");
            return;
        }
        if (partner.expectedState().method_26204() != state.method_26204()
            || !expectedType.equals(propertyValueName(partner.expectedState(), "type"))
            || !matchingPropertiesExcept(state, partner.expectedState(), Set.of("type"))) {
            addWarning(diagnostics, "OCK-VALIDATE-CHEST-MISMATCH",
                "Double chest halves at " + format(position) + " and " + format(partnerPosition)
                    + " are not compatible.", entry,
                "Use the same chest block and facing with complementary left/right types.");
        }
    }

    private void addWarning(
        List<BlueprintDiagnostic> diagnostics,
        String code,
        String message,
        BlueprintEntry entry,
        String suggestion
    ) {
        // Drops the warning once the list is full, so no check needs its own count.
        if (diagnostics.size() >= maximumDiagnostics) {
            return;
        }
        diagnostics.add(new BlueprintDiagnostic(
            DiagnosticSeverity.WARNING,
            code,
            message,
            entry.source(),
            suggestion
        ));
    }

    private static boolean matchingPropertiesExcept(
        class_2680 first,
        class_2680 second,
        Set<String> excludedNames
    ) {
        // Only the first state's properties are iterated, by name, so a property present only on
        // the second state is never compared. Values are compared by their string names.
        for (class_2769<?> property : first.method_28501()) {
            if (excludedNames.contains(property.method_11899())) {
                continue;
            }
            class_2769<?> counterpart = second.method_26204().method_9595().method_11663(property.method_11899());
            // A second block without a property of the same name counts as a mismatch.
            if (counterpart == null || !propertyValueName(first, property).equals(
                propertyValueName(second, counterpart)
            )) {
                return false;
            }
        }
        return true;
    }

    private static class_2350 directionProperty(class_2680 state, String name) {
        class_2769<?> property = state.method_26204().method_9595().method_11663(name);
        if (property == null) {
            return null;
        }
        Object value = propertyValue(state, property);
        // Returns null when the block lacks the property or its value is not a class_2350, and
        // callers treat that as no facing.
        return value instanceof class_2350 direction ? direction : null;
    }

    private static String propertyValueName(class_2680 state, String name) {
        class_2769<?> property = state.method_26204().method_9595().method_11663(name);
        return property == null ? null : propertyValueName(state, property);
    }

    /**
     * Raw types let a wildcard property reach the generic state lookup without a capture helper.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object propertyValue(class_2680 state, class_2769 property) {
        return state.method_11654(property);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyValueName(class_2680 state, class_2769 property) {
        // method_11901 turns the current value into the String that all half, part and type
        // comparisons use.
        return property.method_11901(state.method_11654(property));
    }

    private static RelativeBlockPos offset(RelativeBlockPos position, int x, int y, int z) {
        return new RelativeBlockPos(position.x() + x, position.y() + y, position.z() + z);
    }

    private static String blockId(class_2680 state) {
        // Falls back to "unknown block" if method_10221 returns null.
        return Objects.toString(class_7923.field_41175.method_10221(state.method_26204()), "unknown block");
    }

    private static String format(RelativeBlockPos position) {
        return "(" + position.x() + ", " + position.y() + ", " + position.z() + ")";
    }

    private static String codePart(String value) {
        // "double chest" becomes DOUBLE-CHEST in diagnostic codes.
        return value.toUpperCase().replace(' ', '-');
    }

    private static String capitalize(String value) {
        // "door" becomes "Door". Every kind passed in is a non-empty literal, so charAt(0) always
        // exists.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * kind is part of the key, so pairs of different structures at the same two positions stay
     * separate.
     */
    private record PartnerKey(String kind, RelativeBlockPos first, RelativeBlockPos second) {
        static PartnerKey of(String kind, RelativeBlockPos left, RelativeBlockPos right) {
            // Ordering the two positions with compareTo makes (a, b) and (b, a) equal keys, so
            // both halves of one pair produce the same key.
            return left.compareTo(right) <= 0
                ? new PartnerKey(kind, left, right)
                : new PartnerKey(kind, right, left);
        }
    }
}
