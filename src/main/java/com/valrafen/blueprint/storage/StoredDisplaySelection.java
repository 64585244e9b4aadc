/*
 * Holds a saved display choice: a required mode, an optional relative layer and an optional
 * section name normalized on construction.
 */
package com.valrafen.blueprint.storage;

import com.valrafen.blueprint.config.BlueprintDisplayMode;

import java.util.Objects;

public record StoredDisplaySelection(
        BlueprintDisplayMode displayMode,
        Integer selectedRelativeLayer,
        String selectedSection) {
    public StoredDisplaySelection {
        displayMode = Objects.requireNonNull(displayMode, "displayMode");
        // A null section stays null; otherwise it is trimmed, so "  " becomes empty and is stored
        // as null.
        if (selectedSection != null) {
            selectedSection = selectedSection.trim();
            if (selectedSection.isEmpty()) {
                selectedSection = null;
            } else if (selectedSection.length() > 256) {
                throw new IllegalArgumentException("selectedSection exceeds 256 characters");
            }
        }
    }
}
