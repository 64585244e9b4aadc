/*
 * Holds comparison settings: an exact-state flag and a map from keys to ignored property lists.
 */
package com.valrafen.blueprint.storage;

import com.valrafen.blueprint.config.BlueprintConfig;

import java.util.List;
import java.util.Map;

public record StoredComparisonPreferences(
        boolean exactStateMatching,
        Map<String, List<String>> ignoredProperties) {
    public StoredComparisonPreferences {
        // The stored map is always the result of BlueprintConfig.immutableIgnoredProperties, not
        // the argument passed in.
        ignoredProperties = BlueprintConfig.immutableIgnoredProperties(ignoredProperties);
    }
}
