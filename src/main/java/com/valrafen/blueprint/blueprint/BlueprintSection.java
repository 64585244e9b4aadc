package com.valrafen.blueprint.blueprint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable named group of compiled blueprint entries.
 */
public final class BlueprintSection {
    private final String name;
    private final Map<RelativeBlockPos, BlueprintEntry> entries;
    private final BlueprintBounds bounds;

    /**
     * Creates a named section from already compiled entries.
     *
     * @param name non-blank section name
     * @param entries non-empty ordered entry map for this section only
     */
    public BlueprintSection(String name, Map<RelativeBlockPos, BlueprintEntry> entries) {
        this.name = requireName(name);
        Objects.requireNonNull(entries, "entries");
        // An empty section is rejected; CompiledBlueprint only builds sections from non-empty
        // groups, so that path never hits this.
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("a blueprint section must contain at least one entry");
        }
        // The copy keeps the caller's insertion order, and later changes to the caller's map do
        // not affect this section.
        LinkedHashMap<RelativeBlockPos, BlueprintEntry> copy = new LinkedHashMap<>();
        entries.forEach((position, entry) -> {
            Objects.requireNonNull(position, "section position");
            Objects.requireNonNull(entry, "section entry");
            // Every entry must carry exactly this name; an entry with a null section name also
            // fails, because equals(null) is false.
            if (!name.equals(entry.sectionName())) {
                throw new IllegalArgumentException("entry at " + position + " belongs to a different section");
            }
            copy.put(position, entry);
        });
        this.entries = Collections.unmodifiableMap(copy);
        // These bounds cover this section's positions only, not the whole blueprint.
        this.bounds = BlueprintBounds.enclosing(copy.keySet());
    }

    private static String requireName(String name) {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("section name must not be blank");
        }
        return name;
    }

    /** Returns the section name. */
    public String name() {
        return name;
    }

    /** Returns this section's ordered immutable entries. */
    public Map<RelativeBlockPos, BlueprintEntry> entries() {
        return entries;
    }

    /** Returns the ordered positions owned by this section. */
    public Set<RelativeBlockPos> positions() {
        return entries.keySet();
    }

    /** Returns the tight bounds around this section. */
    public BlueprintBounds bounds() {
        return bounds;
    }

    /** Returns the number of block cells owned by this section. */
    public int totalBlockCount() {
        return entries.size();
    }
}
