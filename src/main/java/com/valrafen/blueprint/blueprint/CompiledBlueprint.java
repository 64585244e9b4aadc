package com.valrafen.blueprint.blueprint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable ordered set of desired block states.
 *
 * <p>Entries keep the insertion order of the map they were created from.
 */
public final class CompiledBlueprint {
    private final UUID id;
    private final String name;
    private final String author;
    private final String description;
    private final Map<RelativeBlockPos, BlueprintEntry> entries;
    private final BlueprintBounds bounds;
    private final Map<String, BlueprintSection> sections;
    private final int totalBlockCount;

    /**
     * Creates a compiled blueprint with an explicit identity.
     *
     * @param id blueprint identity
     * @param name non-blank blueprint name
     * @param author author metadata, or {@code null} for empty
     * @param description description metadata, or {@code null} for empty
     * @param entries non-empty ordered entry map
     */
    public CompiledBlueprint(UUID id, String name, String author, String description, Map<RelativeBlockPos, BlueprintEntry> entries) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = requireName(name);
        // Null metadata is stored as an empty string, so author() and description() never return
        // null.
        this.author = author == null ? "" : author;
        this.description = description == null ? "" : description;
        // Entries must be copied before bounds and sections are derived, because both read
        // this.entries rather than the caller's map.
        this.entries = immutableEntries(entries);
        this.bounds = BlueprintBounds.enclosing(this.entries.keySet());
        this.sections = deriveSections(this.entries);
        // This equals entries.size() and is cached because the map never changes.
        this.totalBlockCount = this.entries.size();
    }

    /**
     * Creates a compiled blueprint with a newly generated random identity.
     *
     * @param name non-blank blueprint name
     * @param author optional author metadata
     * @param description optional description metadata
     * @param entries non-empty ordered entry map
     */
    public CompiledBlueprint(String name, String author, String description, Map<RelativeBlockPos, BlueprintEntry> entries) {
        // Every call draws a fresh random id, so two blueprints built from identical inputs still
        // have different identities.
        this(UUID.randomUUID(), name, author, description, entries);
    }

    private static String requireName(String name) {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("blueprint name must not be blank");
        }
        return name;
    }

    private static Map<RelativeBlockPos, BlueprintEntry> immutableEntries(Map<RelativeBlockPos, BlueprintEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("a compiled blueprint must contain at least one entry");
        }
        LinkedHashMap<RelativeBlockPos, BlueprintEntry> copy = new LinkedHashMap<>();
        // Null positions or entries fail here, so later steps never see nulls; insertion order is
        // preserved.
        entries.forEach((position, entry) -> copy.put(
                Objects.requireNonNull(position, "entry position"),
                Objects.requireNonNull(entry, "entry")));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Entries without a section are left out. Sections keep the order in which their name first
     * appears. Each section keeps its entries in blueprint order.
     */
    private static Map<String, BlueprintSection> deriveSections(Map<RelativeBlockPos, BlueprintEntry> entries) {
        LinkedHashMap<String, LinkedHashMap<RelativeBlockPos, BlueprintEntry>> grouped = new LinkedHashMap<>();
        entries.forEach((position, entry) -> {
            if (entry.sectionName() != null) {
                // Blank names never reach this point because BlueprintEntry turns them into null,
                // which the BlueprintSection constructor would otherwise reject.
                grouped.computeIfAbsent(entry.sectionName(), ignored -> new LinkedHashMap<>())
                        .put(position, entry);
            }
        });
        LinkedHashMap<String, BlueprintSection> result = new LinkedHashMap<>();
        grouped.forEach((sectionName, sectionEntries) -> result.put(
                sectionName,
                new BlueprintSection(sectionName, sectionEntries)));
        return Collections.unmodifiableMap(result);
    }

    /** Returns the blueprint identity. */
    public UUID id() {
        return id;
    }

    /** Returns the blueprint name. */
    public String name() {
        return name;
    }

    /** Returns the author metadata, or an empty string. */
    public String author() {
        return author;
    }

    /** Returns the description metadata, or an empty string. */
    public String description() {
        return description;
    }

    /** Returns immutable ordered desired entries. */
    public Map<RelativeBlockPos, BlueprintEntry> entries() {
        return entries;
    }

    /**
     * Returns the desired entry at a relative position.
     *
     * @param position queried relative position
     * @return entry if this position was compiled
     */
    public Optional<BlueprintEntry> entryAt(RelativeBlockPos position) {
        Objects.requireNonNull(position, "position");
        return Optional.ofNullable(entries.get(position));
    }

    /**
     * Returns cached tight bounds containing every compiled entry.
     *
     * @return bounds enclosing all entry positions
     */
    public BlueprintBounds bounds() {
        return bounds;
    }

    /** Returns immutable section groupings in first-seen order. */
    public Map<String, BlueprintSection> sections() {
        return sections;
    }

    /** Returns the number of desired block cells. */
    public int totalBlockCount() {
        return totalBlockCount;
    }
}
