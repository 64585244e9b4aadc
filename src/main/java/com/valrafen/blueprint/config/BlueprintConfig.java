/*
 * Holds the blueprint builder's settings as an immutable record whose compact constructor rejects
 * out-of-range or null values with an exception, so any existing instance has already passed those
 * checks. The public bound constants and DEFAULT are shared with the config manager, which reads
 * each JSON field against the same bounds before building an instance. The ignored-properties map
 * is normalized by immutableIgnoredProperties, which the manager also calls on single entries to
 * validate block ids and property names.
 */
package com.valrafen.blueprint.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public record BlueprintConfig(
        double hologramOpacity,
        int renderDistance,
        boolean renderThroughWalls,
        boolean showOutlines,
        boolean showCompletedOutlines,
        boolean hideCorrectBlocks,
        int maximumRenderedBlocks,
        int comparisonBudgetPerTick,
        int nearbyModeRadius,
        boolean hudEnabled,
        HudCorner hudCorner,
        double hudScale,
        boolean exactStateMatching,
        Map<String, List<String>> ignoredProperties,
        boolean autosaveEditorDraft,
        boolean autosavePlacement,
        BlueprintDisplayMode defaultDisplayMode,
        int maximumSourceSizeBytes,
        int maximumCommandCount,
        int maximumExpandedBlockCount,
        int minimumCoordinate,
        int maximumCoordinate,
        int maximumIdentifierLength,
        int maximumStringLength,
        int maximumDiagnosticsDisplayed
) {
    /**
     * Inclusive bounds read both by the constructor and by the manager's readDouble and readInt
     * calls, so changing one here moves both places at once.
     */
    public static final double MINIMUM_HOLOGRAM_OPACITY = 0.05;
    public static final double MAXIMUM_HOLOGRAM_OPACITY = 1.0;
    public static final int MINIMUM_RENDER_DISTANCE = 8;
    public static final int MAXIMUM_RENDER_DISTANCE = 1024;
    public static final int MINIMUM_RENDERED_BLOCKS = 0;
    public static final int MAXIMUM_RENDERED_BLOCKS = 2_000_000;
    public static final int MINIMUM_COMPARISON_BUDGET = 1;
    public static final int MAXIMUM_COMPARISON_BUDGET = 500_000;
    public static final int MINIMUM_NEARBY_RADIUS = 1;
    public static final int MAXIMUM_NEARBY_RADIUS = 1024;
    public static final double MINIMUM_HUD_SCALE = 0.5;
    public static final double MAXIMUM_HUD_SCALE = 3.0;

    /**
     * Defaults for the parsing limits; their accepted ranges are written as literals in the
     * constructor and again in BlueprintConfigManager.parse, so both places must change together.
     */
    public static final int DEFAULT_MAXIMUM_SOURCE_SIZE_BYTES = 2 * 1024 * 1024;
    public static final int DEFAULT_MAXIMUM_COMMAND_COUNT = 100_000;
    public static final int DEFAULT_MAXIMUM_EXPANDED_BLOCK_COUNT = 500_000;
    public static final int DEFAULT_MINIMUM_COORDINATE = -2_048;
    public static final int DEFAULT_MAXIMUM_COORDINATE = 2_048;
    public static final int DEFAULT_MAXIMUM_IDENTIFIER_LENGTH = 256;
    public static final int DEFAULT_MAXIMUM_STRING_LENGTH = 8 * 1024;
    public static final int DEFAULT_MAXIMUM_DIAGNOSTICS_DISPLAYED = 500;

    /**
     * Arguments follow the record component order: 0.45 is hologramOpacity, 128 renderDistance, 0
     * maximumRenderedBlocks and Map.of() an empty ignoredProperties. This instance must itself
     * pass the constructor, or class initialization fails.
     */
    public static final BlueprintConfig DEFAULT = new BlueprintConfig(
            0.45, 128, false, true, false, true, 0, 2_000, 32,
            true, HudCorner.TOP_LEFT, 1.0, true, Map.of(),
            true, true, BlueprintDisplayMode.ALL,
            DEFAULT_MAXIMUM_SOURCE_SIZE_BYTES,
            DEFAULT_MAXIMUM_COMMAND_COUNT,
            DEFAULT_MAXIMUM_EXPANDED_BLOCK_COUNT,
            DEFAULT_MINIMUM_COORDINATE,
            DEFAULT_MAXIMUM_COORDINATE,
            DEFAULT_MAXIMUM_IDENTIFIER_LENGTH,
            DEFAULT_MAXIMUM_STRING_LENGTH,
            DEFAULT_MAXIMUM_DIAGNOSTICS_DISPLAYED
    );

    /**
     * BLOCK_ID requires a lowercase namespace:path with exactly one colon, such as
     * minecraft:oak_stairs; PROPERTY_NAME allows only lowercase letters, digits and underscores.
     */
    private static final Pattern BLOCK_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern PROPERTY_NAME = Pattern.compile("[a-z0-9_]+");

    /**
     * Reassigning hudCorner, defaultDisplayMode and ignoredProperties stores the checked,
     * normalized values in the record fields; the first failing check throws.
     */
    public BlueprintConfig {
        requireFiniteRange(hologramOpacity, MINIMUM_HOLOGRAM_OPACITY, MAXIMUM_HOLOGRAM_OPACITY, "hologramOpacity");
        requireRange(renderDistance, MINIMUM_RENDER_DISTANCE, MAXIMUM_RENDER_DISTANCE, "renderDistance");
        requireRange(maximumRenderedBlocks, MINIMUM_RENDERED_BLOCKS, MAXIMUM_RENDERED_BLOCKS, "maximumRenderedBlocks");
        requireRange(comparisonBudgetPerTick, MINIMUM_COMPARISON_BUDGET, MAXIMUM_COMPARISON_BUDGET, "comparisonBudgetPerTick");
        requireRange(nearbyModeRadius, MINIMUM_NEARBY_RADIUS, MAXIMUM_NEARBY_RADIUS, "nearbyModeRadius");
        requireFiniteRange(hudScale, MINIMUM_HUD_SCALE, MAXIMUM_HUD_SCALE, "hudScale");
        hudCorner = Objects.requireNonNull(hudCorner, "hudCorner");
        defaultDisplayMode = Objects.requireNonNull(defaultDisplayMode, "defaultDisplayMode");
        ignoredProperties = immutableIgnoredProperties(ignoredProperties);
        // A value that parse accepts but these ranges reject would throw here and make load
        // discard the whole file for DEFAULT, so the two sets of literals must stay equal.
        requireRange(maximumSourceSizeBytes, 1024, 64 * 1024 * 1024, "maximumSourceSizeBytes");
        requireRange(maximumCommandCount, 1, 1_000_000, "maximumCommandCount");
        requireRange(maximumExpandedBlockCount, 1, 2_000_000, "maximumExpandedBlockCount");
        requireRange(minimumCoordinate, -30_000_000, 0, "minimumCoordinate");
        requireRange(maximumCoordinate, 0, 30_000_000, "maximumCoordinate");
        if (minimumCoordinate > maximumCoordinate) {
            throw new IllegalArgumentException("minimumCoordinate must not exceed maximumCoordinate");
        }
        requireRange(maximumIdentifierLength, 1, 4_096, "maximumIdentifierLength");
        requireRange(maximumStringLength, 1, 1024 * 1024, "maximumStringLength");
        requireRange(maximumDiagnosticsDisplayed, 1, 10_000, "maximumDiagnosticsDisplayed");
    }

    /**
     * Each key must match BLOCK_ID and each property PROPERTY_NAME, else IllegalArgumentException
     * names the bad entry; a null list throws NullPointerException. Duplicates keep one copy,
     * lists are sorted, blocks left with an empty list are dropped, and block order follows the
     * source. Example: {"minecraft:oak_stairs": ["waterlogged", "facing", "facing"]} becomes
     * {"minecraft:oak_stairs": ["facing", "waterlogged"]}.
     */
    public static Map<String, List<String>> immutableIgnoredProperties(Map<String, ? extends List<String>> source) {
        Objects.requireNonNull(source, "ignoredProperties");
        Map<String, List<String>> copy = new LinkedHashMap<>();
        source.forEach((block, properties) -> {
            if (block == null || !BLOCK_ID.matcher(block).matches()) {
                throw new IllegalArgumentException("Invalid ignored-property block id: " + block);
            }
            Objects.requireNonNull(properties, "ignored properties for " + block);
            List<String> propertyCopy = new ArrayList<>();
            for (String property : properties) {
                if (property == null || !PROPERTY_NAME.matcher(property).matches()) {
                    throw new IllegalArgumentException("Invalid ignored property for " + block + ": " + property);
                }
                if (!propertyCopy.contains(property)) {
                    propertyCopy.add(property);
                }
            }
            Collections.sort(propertyCopy);
            if (!propertyCopy.isEmpty()) {
                copy.put(block, List.copyOf(propertyCopy));
            }
        });
        // The wrapped LinkedHashMap is referenced nowhere else, so the view cannot change
        // underneath callers.
        return Collections.unmodifiableMap(copy);
    }

    private static void requireRange(int value, int minimum, int maximum, String name) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
    }

    /**
     * Double.isFinite is needed because NaN compares false against both bounds and would otherwise
     * pass.
     */
    private static void requireFiniteRange(double value, double minimum, double maximum, String name) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be finite and between " + minimum + " and " + maximum);
        }
    }
}
