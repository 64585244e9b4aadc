/*
 * Holds the client-side state of one loaded blueprint: the compiled blueprint and its source text,
 * the current transform, view toggles, and the selected layer, section and position. The
 * constructor, setTransform and setMovementEditing all call rebuildTransformCache. That method
 * fills fresh working collections, then publishes unmodifiable copies into four fields that are
 * always swapped together, and increments transformRevision so readers can detect a new cache.
 * While movement editing is on, the cache is limited to surface positions computed once at
 * construction. The selection setters clamp or check their input against the blueprint's bounds
 * and sections.
 */
package com.valrafen.blueprint.client;

import com.valrafen.blueprint.blueprint.CompiledBlueprint;
import com.valrafen.blueprint.blueprint.RelativeBlockPos;
import com.valrafen.blueprint.config.BlueprintDisplayMode;
import com.valrafen.blueprint.transform.BlueprintTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_2338;

/**
 * The current client-side Blueprint session state.
 * <p>
 * Transform changes replace a coherent immutable cache of transformed entries, indexed by relative
 * position, world position and chunk.
 */
@Environment(EnvType.CLIENT)
@SuppressWarnings("PMD.TooManyFields")
public final class ActiveBlueprint {
    private final CompiledBlueprint blueprint;
    private final String originalSource;
    private String storageFilename;
    /**
     * Keeps the transform passed to the constructor so resetTransform can return to it.
     */
    private final BlueprintTransform initialTransform;
    /**
     * Computed once from the blueprint's entries; because the blueprint field is final, this set
     * never needs recomputing.
     */
    private final Set<RelativeBlockPos> geometricSurface;
    private BlueprintTransform transform;
    private boolean movementEditing;
    private boolean locked;
    private boolean hologramVisible = true;
    private boolean propertyMismatchDetailsVisible = true;
    private BlueprintDisplayMode displayMode;
    private int selectedLayer;
    private String selectedSection;
    private RelativeBlockPos selectedPosition;

    /**
     * Incremented once per cache rebuild, including the constructor's, so it is 1 right after
     * construction.
     */
    private long transformRevision;
    /**
     * These four fields start empty and are replaced together by rebuildTransformCache; the
     * collections they hold are never changed in place.
     */
    private List<TransformedBlueprintEntry> transformedEntries = List.of();
    private Map<RelativeBlockPos, TransformedBlueprintEntry> transformedByRelative = Map.of();
    private Map<class_2338, TransformedBlueprintEntry> transformedByWorld = Map.of();
    private Map<Long, List<TransformedBlueprintEntry>> chunkIndex = Map.of();

    public ActiveBlueprint(
            CompiledBlueprint blueprint,
            String originalSource,
            BlueprintTransform transform,
            BlueprintDisplayMode displayMode,
            String storageFilename) {
        this.blueprint = Objects.requireNonNull(blueprint, "blueprint");
        this.originalSource = Objects.requireNonNull(originalSource, "originalSource");
        this.transform = Objects.requireNonNull(transform, "transform");
        initialTransform = transform;
        geometricSurface = deriveGeometricSurface(blueprint);
        this.displayMode = Objects.requireNonNull(displayMode, "displayMode");
        this.storageFilename = storageFilename;
        // The initial layer is the lowest Y of the blueprint bounds.
        selectedLayer = blueprint.bounds().minY();
        // Picks the first section key in the map's iteration order, or null when the blueprint has
        // no sections.
        selectedSection = blueprint.sections().keySet().stream().findFirst().orElse(null);
        // Passing null as the previous transform forces the full rebuild path.
        rebuildTransformCache(null);
    }

    private void rebuildTransformCache(BlueprintTransform previousTransform) {
        // The expected entry count presizes the list and also gates the fast path below.
        int targetSize = movementEditing ? geometricSurface.size() : blueprint.totalBlockCount();
        List<TransformedBlueprintEntry> all = new ArrayList<>(targetSize);
        Map<RelativeBlockPos, TransformedBlueprintEntry> byRelative = new LinkedHashMap<>();
        Map<class_2338, TransformedBlueprintEntry> byWorld = new LinkedHashMap<>();
        Map<Long, List<TransformedBlueprintEntry>> byChunk = new LinkedHashMap<>();

        // The fast path needs an existing cache, identical rotation and both mirror flags, and a
        // previous list as large as the new one should be. A null previous transform always fails
        // this check.
        boolean orientationUnchanged =
                previousTransform != null
                        && previousTransform.rotation() == transform.rotation()
                        && previousTransform.mirrorX() == transform.mirrorX()
                        && previousTransform.mirrorZ() == transform.mirrorZ()
                        && transformedEntries.size() == targetSize;
        if (orientationUnchanged) {
            // Only the translation changed, so the already transformed states can be reused.
            for (TransformedBlueprintEntry previous : transformedEntries) {
                // The world position is recomputed from the relative position under the new
                // transform, while the transformed state and source entry are carried over
                // unchanged.
                TransformedBlueprintEntry transformed = new TransformedBlueprintEntry(
                        previous.relativePosition(),
                        transform.transformPosition(previous.relativePosition()),
                        previous.expectedState(),
                        previous.sourceEntry());
                index(transformed, all, byRelative, byWorld, byChunk);
            }
        } else {
            // Full path: every blueprint entry gets both its position and its state transformed.
            blueprint
                    .entries()
                    .forEach((relative, entry) -> {
                        // In movement editing only surface positions are kept, so the cache
                        // shrinks to geometricSurface.size() entries.
                        if (movementEditing && !geometricSurface.contains(relative)) {
                            return;
                        }
                        TransformedBlueprintEntry transformed = new TransformedBlueprintEntry(
                                relative,
                                transform.transformPosition(relative),
                                transform.transformState(entry.expectedState()),
                                entry);
                        index(transformed, all, byRelative, byWorld, byChunk);
                    });
        }

        // Each per-chunk list is copied into an unmodifiable list; chunk keys keep the order in
        // which entries were indexed.
        Map<Long, List<TransformedBlueprintEntry>> frozenChunks = new LinkedHashMap<>();
        byChunk.forEach((key, entries) -> frozenChunks.put(key, List.copyOf(entries)));

        // The published cache consists of unmodifiable copies, so callers of the getters cannot
        // alter it.
        transformedEntries = List.copyOf(all);
        transformedByRelative = Collections.unmodifiableMap(byRelative);
        transformedByWorld = Collections.unmodifiableMap(byWorld);
        chunkIndex = Collections.unmodifiableMap(frozenChunks);
        transformRevision++;
    }

    /**
     * Collects the blueprint positions that are not enclosed on all six sides by other blueprint
     * entries.
     */
    private static Set<RelativeBlockPos> deriveGeometricSurface(CompiledBlueprint blueprint) {
        final Set<RelativeBlockPos> entriesSet = blueprint.entries().keySet();
        final HashSet<RelativeBlockPos> surface = new HashSet<>();
        for (final RelativeBlockPos pos : entriesSet) {
            // A position is inside the blueprint only when all six axis neighbours are entries.
            // For example, a solid 3×3×3 cube yields 26 surface positions; only the centre is
            // excluded.
            final boolean occluded = entriesSet.contains(pos.add(1, 0, 0))
                    && entriesSet.contains(pos.add(-1, 0, 0))
                    && entriesSet.contains(pos.add(0, 1, 0))
                    && entriesSet.contains(pos.add(0, -1, 0))
                    && entriesSet.contains(pos.add(0, 0, 1))
                    && entriesSet.contains(pos.add(0, 0, -1));
            if (!occluded) {
                surface.add(pos);
            }
        }
        return Collections.unmodifiableSet(surface);
    }

    /**
     * Adds one entry to all four working collections. If two entries share a relative or world
     * position, the map keeps the later one, but the list holds both.
     */
    private static void index(
            TransformedBlueprintEntry transformed,
            List<TransformedBlueprintEntry> all,
            Map<RelativeBlockPos, TransformedBlueprintEntry> byRelative,
            Map<class_2338, TransformedBlueprintEntry> byWorld,
            Map<Long, List<TransformedBlueprintEntry>> byChunk) {
        all.add(transformed);
        byRelative.put(transformed.relativePosition(), transformed);
        byWorld.put(transformed.worldPosition(), transformed);
        // The chunk key comes from the two coordinates of the world position, each shifted right
        // by 4, which floors the division by 16; for example, -1 gives -1 and 17 gives 1. The two
        // results are combined by class_1923.method_8331 into one long.
        long chunk = class_1923.method_8331(
                transformed.worldPosition().method_10263() >> 4, transformed.worldPosition().method_10260() >> 4);
        byChunk.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(transformed);
    }

    public CompiledBlueprint blueprint() {
        return blueprint;
    }

    public String originalSource() {
        return originalSource;
    }

    /**
     * The filename may be null, for instance after BlueprintManager.load without one, so it is
     * exposed as an Optional.
     */
    public Optional<String> storageFilename() {
        return Optional.ofNullable(storageFilename);
    }

    public void setStorageFilename(String storageFilename) {
        this.storageFilename = storageFilename;
    }

    public BlueprintTransform transform() {
        return transform;
    }

    public long transformRevision() {
        return transformRevision;
    }

    public List<TransformedBlueprintEntry> transformedEntries() {
        return transformedEntries;
    }

    /**
     * Keys are the long values built in index; the map and its lists are unmodifiable.
     */
    public Map<Long, List<TransformedBlueprintEntry>> chunkIndex() {
        return chunkIndex;
    }

    public Optional<TransformedBlueprintEntry> transformedEntry(RelativeBlockPos relative) {
        return Optional.ofNullable(transformedByRelative.get(relative));
    }

    /**
     * Returns null when the position is not a blueprint entry or was left out of the cache during
     * movement editing.
     */
    public TransformedBlueprintEntry transformedEntryOrNull(RelativeBlockPos relative) {
        return transformedByRelative.get(relative);
    }

    /**
     * The lookup matches on world position equality against the cached keys.
     */
    public TransformedBlueprintEntry transformedEntryAtWorldOrNull(class_2338 worldPosition) {
        return transformedByWorld.get(worldPosition);
    }

    /**
     * The old transform is passed on so the rebuild can reuse transformed states when only
     * translation changed. A null argument throws before the field is overwritten.
     */
    public void setTransform(BlueprintTransform transform) {
        BlueprintTransform previousTransform = this.transform;
        this.transform = Objects.requireNonNull(transform, "transform");
        rebuildTransformCache(previousTransform);
    }

    public void resetTransform() {
        setTransform(initialTransform);
    }

    /**
     * Returns whether movement editing is active, in which case the transform cache only holds
     * the entries of the geometric surface.
     */
    public boolean movementEditing() {
        return movementEditing;
    }

    /**
     * Enables or disables movement editing. A change rebuilds the transform cache, limited to the
     * geometric surface while movement editing is active.
     */
    public void setMovementEditing(boolean movementEditing) {
        // A repeated value returns early, so it triggers no rebuild and no revision increment.
        if (this.movementEditing == movementEditing) {
            return;
        }
        this.movementEditing = movementEditing;
        // The set of cached positions changes here, so the rebuild takes the full path rather than
        // reusing the old list.
        rebuildTransformCache(null);
    }

    /**
     * Returns whether the given relative position belongs to the geometric surface of the
     * blueprint — i.e. it is not fully enclosed on all six sides by other blueprint blocks.
     */
    public boolean isGeometricSurface(RelativeBlockPos position) {
        return geometricSurface.contains(position);
    }

    public boolean locked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void toggleLocked() {
        this.locked = !locked;
    }

    public boolean hologramVisible() {
        return hologramVisible;
    }

    public void toggleHologramVisible() {
        this.hologramVisible = !hologramVisible;
    }

    public boolean propertyMismatchDetailsVisible() {
        return propertyMismatchDetailsVisible;
    }

    public void togglePropertyMismatchDetails() {
        propertyMismatchDetailsVisible = !propertyMismatchDetailsVisible;
    }

    public BlueprintDisplayMode displayMode() {
        return displayMode;
    }

    public void setDisplayMode(BlueprintDisplayMode displayMode) {
        this.displayMode = Objects.requireNonNull(displayMode, "displayMode");
    }

    public int selectedLayer() {
        return selectedLayer;
    }

    public void nextLayer() {
        // Wraps around: with bounds Y 0..4, moving up from layer 4 selects layer 0.
        selectedLayer = selectedLayer >= blueprint.bounds().maxY() ? blueprint.bounds().minY() : selectedLayer + 1;
    }

    public void previousLayer() {
        // Wraps the other way: with bounds Y 0..4, moving down from layer 0 selects layer 4.
        selectedLayer = selectedLayer <= blueprint.bounds().minY() ? blueprint.bounds().maxY() : selectedLayer - 1;
    }

    public void setSelectedLayer(int layer) {
        // Clamps into the bounds: with Y 0..4, a request for 10 selects 4 and a request for -3
        // selects 0.
        selectedLayer = Math.max(blueprint.bounds().minY(), Math.min(blueprint.bounds().maxY(), layer));
    }

    public Optional<String> selectedSection() {
        return Optional.ofNullable(selectedSection);
    }

    public void setSelectedSection(String section) {
        // An unknown or null section clears the selection instead of keeping the previous one.
        this.selectedSection = section != null && blueprint.sections().containsKey(section) ? section : null;
    }

    public Optional<RelativeBlockPos> selectedPosition() {
        return Optional.ofNullable(selectedPosition);
    }

    public void setSelectedPosition(RelativeBlockPos selectedPosition) {
        // Unlike the layer and section setters, this one stores the value without checking it
        // against the blueprint.
        this.selectedPosition = selectedPosition;
    }
}
