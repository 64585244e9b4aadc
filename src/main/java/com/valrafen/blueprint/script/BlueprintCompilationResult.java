/*
 * Carries the result of compiling a blueprint: the compiled blueprint (which may be null), the
 * target Minecraft version, the ignored property names per block id, the expanded position count
 * and the diagnostics. The constructor normalizes and copies its inputs, so the collections cannot
 * change after creation. Success depends on both the blueprint and the severities in the
 * diagnostics.
 */
package com.valrafen.blueprint.script;

import com.valrafen.blueprint.blueprint.CompiledBlueprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Final compilation result of a blueprint. */
public record BlueprintCompilationResult(CompiledBlueprint blueprint, String minecraftVersion, Map<String, List<String>> ignoredProperties, long expandedPositionCount, List<BlueprintDiagnostic> diagnostics) {
    public BlueprintCompilationResult {
        // A null version is stored as the empty string, so targetMinecraftVersion never returns
        // null.
        minecraftVersion = minecraftVersion == null ? "" : minecraftVersion;
        ignoredProperties = immutableIgnoredProperties(ignoredProperties);
        if (expandedPositionCount < 0L) throw new IllegalArgumentException("expandedPositionCount must not be negative");
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    }

    public Optional<CompiledBlueprint> blueprintOptional() {
        return Optional.ofNullable(blueprint);
    }

    public String targetMinecraftVersion() {
        return minecraftVersion;
    }

    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(d -> d.severity() == DiagnosticSeverity.ERROR);
    }

    /**
     * Needs both a blueprint and no ERROR diagnostic. A blueprint that comes with any error still
     * counts as a failure, while diagnostics of other severities do not affect success.
     */
    public boolean successful() {
        return blueprint != null && !hasErrors();
    }

    public boolean isSuccess() {
        return successful();
    }

    /**
     * Rebuilds the map in insertion order, with each list unmodifiable. A null map, key, list or
     * list entry throws NullPointerException. Each property is checked first so that the message
     * names the offending block id.
     */
    private static Map<String, List<String>> immutableIgnoredProperties(Map<String, ? extends List<String>> source) {
        Objects.requireNonNull(source, "ignoredProperties");
        LinkedHashMap<String, List<String>> copy = new LinkedHashMap<>();
        source.forEach((blockId, properties) -> {
            Objects.requireNonNull(blockId, "ignored-property block id");
            Objects.requireNonNull(properties, "ignored properties for " + blockId);
            ArrayList<String> propertyCopy = new ArrayList<>(properties);
            propertyCopy.forEach(property -> Objects.requireNonNull(property, "ignored property for " + blockId));
            copy.put(blockId, List.copyOf(propertyCopy));
        });
        return Collections.unmodifiableMap(copy);
    }
}
