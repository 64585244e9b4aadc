/*
 * Stores where and how one blueprint file is placed. Checks in the canonical constructor ensure
 * every instance holds format version 1, a bare .ockbp filename and non-null transform, display
 * and comparison parts. The optional identifiers are either trimmed non-blank strings or null.
 * Both shorter constructors supply the current version and delegate to the canonical one; the
 * five-argument form also passes null for the world identity and dimension id.
 */
package com.valrafen.blueprint.storage;

import java.util.Locale;
import java.util.Objects;

/**
 * Placement state for one blueprint reference.
 *
 * <p>
 * Holds the referenced blueprint filename, world transform, display selection,
 * comparison preferences, lock state, and optional world identity and
 * dimension id. The blueprint definition itself remains in the referenced
 * {@code .ockbp} file.
 * </p>
 */
public record BlueprintPlacementState(
        int formatVersion,
        String blueprintFilename,
        StoredBlueprintTransform transform,
        StoredDisplaySelection displaySelection,
        StoredComparisonPreferences comparisonPreferences,
        boolean locked,
        String worldIdentity,
        String dimensionId
) {
    /**
     * Any other version is rejected by the constructor, so placements stored with a different
     * version number cannot be built.
     */
    public static final int CURRENT_FORMAT_VERSION = 1;

    public BlueprintPlacementState {
        if (formatVersion != CURRENT_FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported placement format version: " + formatVersion);
        }
        // The trimmed filename is what gets stored, so " a.ockbp " becomes "a.ockbp".
        blueprintFilename = requireSimpleBlueprintFilename(blueprintFilename);
        transform = Objects.requireNonNull(transform, "transform");
        displaySelection = Objects.requireNonNull(displaySelection, "displaySelection");
        comparisonPreferences = Objects.requireNonNull(comparisonPreferences, "comparisonPreferences");
        // Blank or whitespace-only values become null, so an absent identity and a blank one
        // produce equal records.
        worldIdentity = normalizeOptional(worldIdentity);
        dimensionId = normalizeOptional(dimensionId);
    }

    /**
     * Convenience form for placements without world identity or dimension id; both fields end up
     * null.
     */
    public BlueprintPlacementState(String blueprintFilename,
                                   StoredBlueprintTransform transform,
                                   StoredDisplaySelection displaySelection,
                                   StoredComparisonPreferences comparisonPreferences,
                                   boolean locked) {
        this(
                CURRENT_FORMAT_VERSION,
                blueprintFilename,
                transform,
                displaySelection,
                comparisonPreferences,
                locked,
                null,
                null
        );
    }

    /**
     * Same as the canonical form with the current version supplied; blank identifiers still become
     * null.
     */
    public BlueprintPlacementState(String blueprintFilename,
                                   StoredBlueprintTransform transform,
                                   StoredDisplaySelection displaySelection,
                                   StoredComparisonPreferences comparisonPreferences,
                                   boolean locked,
                                   String worldIdentity,
                                   String dimensionId) {
        this(
                CURRENT_FORMAT_VERSION,
                blueprintFilename,
                transform,
                displaySelection,
                comparisonPreferences,
                locked,
                worldIdentity,
                dimensionId
        );
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Rejects empty names, names containing either path separator, the dot names, and any name
     * whose lowercase form lacks the .ockbp suffix. "Plan.OCKBP" passes and keeps its original
     * case, while "dir/a.ockbp" fails.
     */
    private static String requireSimpleBlueprintFilename(String filename) {
        Objects.requireNonNull(filename, "blueprintFilename");
        String trimmed = filename.trim();
        if (trimmed.isEmpty()
                || trimmed.contains("/")
                || trimmed.contains("\\")
                || trimmed.equals(".")
                || trimmed.equals("..")
                || !trimmed.toLowerCase(Locale.ROOT).endsWith(".ockbp")) {
            throw new IllegalArgumentException("blueprintFilename must be a simple .ockbp filename");
        }
        return trimmed;
    }
}
