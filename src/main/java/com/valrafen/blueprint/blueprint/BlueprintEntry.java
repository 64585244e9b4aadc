package com.valrafen.blueprint.blueprint;

import com.valrafen.blueprint.script.SourceRange;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2680;

/**
 * One desired block state at a normalised blueprint position.
 *
 * @param expectedState state required at the target block position
 * @param sectionName section name; {@code null} (or blank, normalised to {@code null}) means no section
 * @param source source range associated with this entry
 */
public record BlueprintEntry(class_2680 expectedState, String sectionName, SourceRange source) {

    /**
     * The compact constructor rewrites the parameter before the field is assigned, so the stored
     * value is already normalised.
     */
    public BlueprintEntry {
        Objects.requireNonNull(expectedState, "expectedState");
        Objects.requireNonNull(source, "source");
        // A blank name is treated exactly like no section: section() is empty and the entry is
        // never grouped into a BlueprintSection.
        if (sectionName != null && sectionName.isBlank()) {
            sectionName = null;
        }
    }

    /** Returns the optional named section containing this entry. */
    public Optional<String> section() {
        return Optional.ofNullable(sectionName);
    }
}
