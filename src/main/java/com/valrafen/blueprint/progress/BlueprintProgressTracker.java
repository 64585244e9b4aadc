/*
 * Tracks how the world compares with the expected block state at each position of the active
 * blueprint, and spreads that work over ticks. tick watches for a change of blueprint, transform
 * revision or dimension and restarts a pass when one occurs. It then spends a budget of positions,
 * taken first from the queue fed by the enqueue methods and then from a full-scan iterator. Each
 * changed result updates the per-status counts, bumps resultsRevision and refreshes four
 * chunk-and-layer indexes that the accessor methods expose. A manager change listener wipes all
 * state, so the next tick starts over.
 */
package com.valrafen.blueprint.progress;

import com.valrafen.blueprint.blueprint.RelativeBlockPos;
import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.client.TransformedBlueprintEntry;
import com.valrafen.blueprint.config.BlueprintDisplayMode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_5321;

@Environment(EnvType.CLIENT)
public final class BlueprintProgressTracker {
    private final BlueprintManager manager;
    /**
     * Latest status for each blueprint-relative position; a position absent here has not been
     * compared yet, and status() reports it as UNLOADED.
     */
    private final Map<RelativeBlockPos, BlueprintComparisonStatus> results = new HashMap<>();
    /**
     * Number of results entries holding each status, kept in step with results so snapshot never
     * has to recount.
     */
    private final EnumMap<BlueprintComparisonStatus, Integer> counts = new EnumMap<>(BlueprintComparisonStatus.class);
    /**
     * Positions waiting for a prompt re-check; they are served before the full scan.
     */
    private final ArrayDeque<RelativeBlockPos> queue = new ArrayDeque<>();
    /**
     * Mirrors the deque so the same position is never queued twice.
     */
    private final Set<RelativeBlockPos> queued = new HashSet<>();
    /**
     * Mismatching positions (MISSING, INCORRECT_BLOCK, INCORRECT_STATE), keyed by the packed key
     * of their world chunk and then by relative y.
     */
    private final Map<Long, Map<Integer, Set<RelativeBlockPos>>> renderCandidatesByChunkAndLayer = new HashMap<>();
    /**
     * Mismatches that have at least one face neighbour which is outside the blueprint or is not
     * itself a mismatch.
     */
    private final Map<Long, Map<Integer, Set<RelativeBlockPos>>> surfaceCandidatesByChunkAndLayer = new HashMap<>();
    /**
     * CORRECT positions, keyed the same way as the mismatch index.
     */
    private final Map<Long, Map<Integer, Set<RelativeBlockPos>>> completedByChunkAndLayer = new HashMap<>();
    /**
     * CORRECT positions that have a face neighbour outside the blueprint or not CORRECT.
     */
    private final Map<Long, Map<Integer, Set<RelativeBlockPos>>> surfaceCompletedByChunkAndLayer = new HashMap<>();
    /**
     * Walks every blueprint key once per pass; it is empty when no pass is running.
     */
    private Iterator<RelativeBlockPos> fullScanIterator = Collections.emptyIterator();
    private BlueprintComparisonPolicy policy = BlueprintComparisonPolicy.exact();
    private UUID blueprintId;
    /**
     * -1 together with a null blueprintId makes the next tick's identity check fail, so a fresh
     * pass starts.
     */
    private long transformRevision = -1;
    private class_5321<class_1937> dimension;
    /**
     * Counts only positions actually compared since the pass began; keys with no transformed entry
     * are not counted.
     */
    private int scannedThisPass;
    /**
     * Grows whenever any result changes or results are wiped, so callers can detect a change by
     * comparing numbers.
     */
    private long resultsRevision;

    public BlueprintProgressTracker(BlueprintManager manager) {
        this.manager = manager;
        // Every status starts at 0, so the compute lambdas can add and subtract without ever
        // seeing a null value.
        for (BlueprintComparisonStatus status : BlueprintComparisonStatus.values()) counts.put(status, 0);
        // Any manager change discards all results through invalidateIdentity.
        manager.addChangeListener(this::invalidateIdentity);
    }

    /**
     * Switching policy restarts the scan but keeps the old results, so the counts stay meaningful
     * until each position is compared again.
     */
    public void setPolicy(BlueprintComparisonPolicy policy) { this.policy = policy; requestFullRescan(); }
    public BlueprintComparisonPolicy policy() { return policy; }

    public void tick(class_310 minecraft, int budget) {
        Optional<ActiveBlueprint> optional = manager.active();
        // With no active blueprint or a null field_1687, everything is discarded and nothing is
        // compared.
        if (optional.isEmpty() || minecraft.field_1687 == null) { clear(); return; }
        ActiveBlueprint active = optional.get();
        class_5321<class_1937> currentDimension = minecraft.field_1687.method_27983();
        // If the id, transform revision or dimension differs from the stored values, they are
        // replaced and a pass starts that drops all earlier results.
        if (!active.blueprint().id().equals(blueprintId) || transformRevision != active.transformRevision()
                || !currentDimension.equals(dimension)) {
            blueprintId = active.blueprint().id(); transformRevision = active.transformRevision(); dimension = currentDimension;
            beginPass(active, true);
        }
        // At least one position is handled per call, even when budget is 0 or negative; a budget
        // of 3 handles up to 3 positions, including skipped ones.
        int remaining = Math.max(1, budget);
        while (remaining-- > 0) {
            RelativeBlockPos relative;
            // The queue wins over the full scan, and removing the position from queued lets it be
            // enqueued again after this check.
            if (!queue.isEmpty()) { relative = queue.removeFirst(); queued.remove(relative); }
            else if (fullScanIterator.hasNext()) relative = fullScanIterator.next();
            else return;
            TransformedBlueprintEntry entry = active.transformedEntryOrNull(relative);
            // A key with no transformed entry is skipped but still uses one unit of budget.
            if (entry == null) continue;
            // The actual state is read only when method_8477 reports the position as loaded;
            // otherwise the policy receives null with loaded set to false.
            boolean loaded = minecraft.field_1687.method_8477(entry.worldPosition());
            BlueprintComparisonStatus updated = policy.compare(entry.expectedState(), loaded
                    ? minecraft.field_1687.method_8320(entry.worldPosition()) : null, loaded);
            // The previous status returned by put decides the bookkeeping. Null means a first
            // result, so only the new status count grows. A different status moves one count from
            // old to new, for example from MISSING to CORRECT. An equal status changes nothing, so
            // resultsRevision and the indexes stay put.
            BlueprintComparisonStatus previous = results.put(relative, updated);
            if (previous == null) { counts.compute(updated, (key, value) -> value + 1); resultsRevision++; updateRenderIndexes(active, entry, relative, updated); }
            else if (previous != updated) { counts.compute(previous, (key, value) -> value - 1); counts.compute(updated, (key, value) -> value + 1); resultsRevision++; updateRenderIndexes(active, entry, relative, updated); }
            scannedThisPass++;
            // The selected position is released once it is no longer MISSING.
            if (active.selectedPosition().filter(relative::equals).isPresent()
                    && updated != BlueprintComparisonStatus.MISSING) active.setSelectedPosition(null);
        }
    }

    /**
     * Restarts the scan over every blueprint key and drops pending queue entries. With
     * resetResults false, the old results, counts and indexes survive and are overwritten one
     * position at a time.
     */
    private void beginPass(ActiveBlueprint active, boolean resetResults) {
        queue.clear(); queued.clear();
        fullScanIterator = active.blueprint().entries().keySet().iterator();
        scannedThisPass = 0;
        if (resetResults) {
            results.clear(); renderCandidatesByChunkAndLayer.clear(); surfaceCandidatesByChunkAndLayer.clear();
            completedByChunkAndLayer.clear(); surfaceCompletedByChunkAndLayer.clear(); counts.replaceAll((key, value) -> 0);
            resultsRevision++;
        }
    }

    /**
     * Does nothing when no blueprint is active.
     */
    public void requestFullRescan() { manager.active().ifPresent(active -> beginPass(active, false)); }
    public void enqueue(RelativeBlockPos position) { if (position != null && queued.add(position)) queue.addLast(position); }
    /**
     * Maps a world position to its blueprint entry; positions outside the blueprint, or a null
     * position, are ignored.
     */
    public void enqueueWorldPosition(class_2338 worldPosition) {
        ActiveBlueprint active = manager.active().orElse(null);
        if (active == null || worldPosition == null) return;
        TransformedBlueprintEntry entry = active.transformedEntryAtWorldOrNull(worldPosition);
        if (entry != null) enqueue(entry.relativePosition());
    }
    public void enqueueChunk(class_1923 chunk) {
        ActiveBlueprint active = manager.active().orElse(null);
        if (active == null || chunk == null) return;
        // A chunk with no blueprint entries yields null, and nothing is queued.
        List<TransformedBlueprintEntry> entries = active.chunkIndex().get(chunk.method_8324());
        if (entries != null) entries.forEach(entry -> enqueue(entry.relativePosition()));
    }

    public BlueprintComparisonStatus status(RelativeBlockPos position) { return results.getOrDefault(position, BlueprintComparisonStatus.UNLOADED); }
    /**
     * Returns an immutable copy, so later ticks do not change it.
     */
    public Map<RelativeBlockPos, BlueprintComparisonStatus> results() { return Map.copyOf(results); }
    public long resultsRevision() { return resultsRevision; }

    public BlueprintProgressSnapshot snapshot() {
        int total = manager.active().map(active -> active.blueprint().totalBlockCount()).orElse(0);
        // Positions with no result yet are reported under UNLOADED. For example, a total of 100
        // with 60 results, 5 of them UNLOADED, reports 5 + 40 = 45; the max clamps this at 0 if
        // results ever exceed the total.
        int unscanned = Math.max(0, total - results.size());
        // The last argument is true while the queue or the scan still has work left.
        return new BlueprintProgressSnapshot(count(BlueprintComparisonStatus.CORRECT), count(BlueprintComparisonStatus.MISSING),
                count(BlueprintComparisonStatus.INCORRECT_BLOCK), count(BlueprintComparisonStatus.INCORRECT_STATE),
                count(BlueprintComparisonStatus.UNLOADED) + unscanned, total, Math.min(scannedThisPass, total), !queue.isEmpty() || fullScanIterator.hasNext());
    }

    /**
     * Collects MISSING positions that the display mode shows and that lie within radius of
     * field_1724. Distance is compared squared, so a radius of 8 allows a squared distance up to
     * 64. The method returns empty when field_1724 is null or no blueprint is active.
     */
    public Optional<RelativeBlockPos> selectNextMissing(class_310 minecraft, double radius) {
        if (minecraft.field_1724 == null) return Optional.empty();
        ActiveBlueprint active = manager.active().orElse(null); if (active == null) return Optional.empty();
        double maximumDistanceSquared = radius * radius;
        List<RelativeBlockPos> missing = new ArrayList<>();
        for (var entry : results.entrySet()) {
            if (entry.getValue() != BlueprintComparisonStatus.MISSING) continue;
            TransformedBlueprintEntry transformed = active.transformedEntry(entry.getKey()).orElse(null);
            if (transformed != null && visibleForSelection(active, transformed)
                    && minecraft.field_1724.method_5707(transformed.worldPosition().method_46558()) <= maximumDistanceSquared) {
                missing.add(entry.getKey());
            }
        }
        // The lowest relative y comes first, then the nearest position, then the natural order of
        // RelativeBlockPos, so ties resolve the same way on every call; a position without a
        // transformed entry sorts last via Double.MAX_VALUE.
        Comparator<RelativeBlockPos> priority = Comparator.comparingInt(RelativeBlockPos::y)
                .thenComparingDouble(pos -> active.transformedEntry(pos)
                        .map(e -> minecraft.field_1724.method_5707(e.worldPosition().method_46558()))
                        .orElse(Double.MAX_VALUE))
                .thenComparing(Comparator.naturalOrder());
        Optional<RelativeBlockPos> selected = missing.stream().min(priority);
        // The selection is set even when nothing is found, which clears the previous one.
        active.setSelectedPosition(selected.orElse(null));
        return selected;
    }

    /**
     * The listed broad modes let every entry through, and the layer modes compare relative y with
     * the selected layer. CURRENT_SECTION matches section names through Objects.equals, so a null
     * name matches an empty selection. INCORRECT_ONLY never lets a MISSING position be selected.
     */
    private static boolean visibleForSelection(ActiveBlueprint active, TransformedBlueprintEntry entry) {
        return switch (active.displayMode()) {
            case ALL, MISSING_ONLY, SINGLE_BLOCK, NEARBY -> true;
            case CURRENT_LAYER -> entry.relativePosition().y() == active.selectedLayer();
            case CURRENT_LAYER_AND_BELOW -> entry.relativePosition().y() <= active.selectedLayer();
            case CURRENT_SECTION -> Objects.equals(entry.sourceEntry().sectionName(), active.selectedSection().orElse(null));
            case INCORRECT_ONLY -> false;
        };
    }

    public Set<RelativeBlockPos> positionsWith(BlueprintComparisonStatus status) {
        // Scans all results on each call and returns an unmodifiable set.
        return results.entrySet().stream().filter(e -> e.getValue() == status).map(Map.Entry::getKey).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Returns an empty set when the chunk or layer has no entries; otherwise it returns the
     * tracker's own set, which later ticks keep changing.
     */
    public Set<RelativeBlockPos> renderCandidatesInChunkAtLayer(long chunkKey, int layer) {
        Map<Integer, Set<RelativeBlockPos>> byLayer = renderCandidatesByChunkAndLayer.get(chunkKey);
        return byLayer == null ? Set.of() : byLayer.getOrDefault(layer, Set.of());
    }

    public Map<Integer, Set<RelativeBlockPos>> renderCandidateLayersInChunk(long chunkKey) {
        // The inner map returned is the live index, not a copy.
        return renderCandidatesByChunkAndLayer.getOrDefault(chunkKey, Map.of());
    }

    public Map<Integer, Set<RelativeBlockPos>> surfaceRenderCandidateLayersInChunk(long chunkKey) {
        return surfaceCandidatesByChunkAndLayer.getOrDefault(chunkKey, Map.of());
    }

    public Set<RelativeBlockPos> completedInChunkAtLayer(long chunkKey, int layer) {
        Map<Integer, Set<RelativeBlockPos>> byLayer = completedByChunkAndLayer.get(chunkKey);
        return byLayer == null ? Set.of() : byLayer.getOrDefault(layer, Set.of());
    }

    public Map<Integer, Set<RelativeBlockPos>> surfaceCompletedLayersInChunk(long chunkKey) {
        return surfaceCompletedByChunkAndLayer.getOrDefault(chunkKey, Map.of());
    }

    /**
     * The two plain indexes depend only on this position's status. Surface membership of each of
     * the six face neighbours also depends on it, so all seven positions are refreshed.
     */
    private void updateRenderIndexes(
            ActiveBlueprint active,
            TransformedBlueprintEntry entry,
            RelativeBlockPos relative,
            BlueprintComparisonStatus status) {
        setIndexed(renderCandidatesByChunkAndLayer, entry, relative, isMismatch(status));
        setIndexed(completedByChunkAndLayer, entry, relative, status == BlueprintComparisonStatus.CORRECT);
        refreshSurfaceIndexes(active, relative);
        refreshSurfaceIndexes(active, relative.add(1, 0, 0));
        refreshSurfaceIndexes(active, relative.add(-1, 0, 0));
        refreshSurfaceIndexes(active, relative.add(0, 1, 0));
        refreshSurfaceIndexes(active, relative.add(0, -1, 0));
        refreshSurfaceIndexes(active, relative.add(0, 0, 1));
        refreshSurfaceIndexes(active, relative.add(0, 0, -1));
    }

    /**
     * Recomputes both surface memberships for one position from the current results; a position
     * outside the blueprint is ignored.
     */
    private void refreshSurfaceIndexes(ActiveBlueprint active, RelativeBlockPos relative) {
        TransformedBlueprintEntry entry = active.transformedEntryOrNull(relative);
        if (entry == null) return;
        BlueprintComparisonStatus status = status(relative);
        setIndexed(
                surfaceCandidatesByChunkAndLayer,
                entry,
                relative,
                isMismatch(status) && hasExposedNeighbor(active, relative, true));
        setIndexed(
                surfaceCompletedByChunkAndLayer,
                entry,
                relative,
                status == BlueprintComparisonStatus.CORRECT
                        && hasExposedNeighbor(active, relative, false));
    }

    /**
     * Stops at the first exposed face.
     */
    private boolean hasExposedNeighbor(
            ActiveBlueprint active, RelativeBlockPos relative, boolean mismatchSurface) {
        return neighborIsExposed(active, relative.add(1, 0, 0), mismatchSurface)
                || neighborIsExposed(active, relative.add(-1, 0, 0), mismatchSurface)
                || neighborIsExposed(active, relative.add(0, 1, 0), mismatchSurface)
                || neighborIsExposed(active, relative.add(0, -1, 0), mismatchSurface)
                || neighborIsExposed(active, relative.add(0, 0, 1), mismatchSurface)
                || neighborIsExposed(active, relative.add(0, 0, -1), mismatchSurface);
    }

    /**
     * A face outside the blueprint is always exposed. For the mismatch surface, a neighbour is
     * exposed unless it is itself a mismatch; for the completed surface, it is exposed unless it
     * is CORRECT. An unscanned neighbour reads UNLOADED, which counts as exposed in both cases.
     * For example, in a 3×3×3 block where every position is MISSING, the centre's six neighbours
     * all mismatch, so only the centre stays out of the surface index.
     */
    private boolean neighborIsExposed(
            ActiveBlueprint active, RelativeBlockPos neighbor, boolean mismatchSurface) {
        if (active.transformedEntryOrNull(neighbor) == null) return true;
        BlueprintComparisonStatus neighborStatus = status(neighbor);
        return mismatchSurface
                ? !isMismatch(neighborStatus)
                : neighborStatus != BlueprintComparisonStatus.CORRECT;
    }

    /**
     * UNLOADED and CORRECT are not mismatches.
     */
    private static boolean isMismatch(BlueprintComparisonStatus status) {
        return status == BlueprintComparisonStatus.MISSING
                || status == BlueprintComparisonStatus.INCORRECT_BLOCK
                || status == BlueprintComparisonStatus.INCORRECT_STATE;
    }

    private static void setIndexed(
            Map<Long, Map<Integer, Set<RelativeBlockPos>>> index,
            TransformedBlueprintEntry entry,
            RelativeBlockPos relative,
            boolean present) {
        // Shifting world x and z right by 4 floor-divides them by 16, so x -1 gives -1 and x 17
        // gives 1, before method_8331 packs the pair; layers use relative y, not world y.
        long chunkKey = class_1923.method_8331(
                entry.worldPosition().method_10263() >> 4,
                entry.worldPosition().method_10260() >> 4);
        if (present) {
            // The chunk map and layer set are created on demand, and adding a position twice has
            // no effect.
            index.computeIfAbsent(chunkKey, ignored -> new HashMap<>())
                    .computeIfAbsent(relative.y(), ignored -> new HashSet<>())
                    .add(relative);
            return;
        }
        // Removal prunes an emptied layer set and then an emptied chunk map, so the accessors fall
        // back to their empty defaults.
        Map<Integer, Set<RelativeBlockPos>> byLayer = index.get(chunkKey);
        if (byLayer == null) return;
        Set<RelativeBlockPos> positions = byLayer.get(relative.y());
        if (positions != null) {
            positions.remove(relative);
            if (positions.isEmpty()) byLayer.remove(relative.y());
        }
        if (byLayer.isEmpty()) index.remove(chunkKey);
    }

    private int count(BlueprintComparisonStatus status) { return counts.getOrDefault(status, 0); }
    /**
     * The revision is bumped only when there were results; the remaining statements always run.
     * Dimension is kept, but the null blueprintId and the -1 revision force the next tick to begin
     * a fresh pass.
     */
    private void invalidateIdentity() {
        if (!results.isEmpty()) resultsRevision++; results.clear(); queue.clear(); queued.clear(); fullScanIterator = Collections.emptyIterator();
        renderCandidatesByChunkAndLayer.clear();
        surfaceCandidatesByChunkAndLayer.clear();
        completedByChunkAndLayer.clear();
        surfaceCompletedByChunkAndLayer.clear();
        counts.replaceAll((key, value) -> 0); scannedThisPass = 0; blueprintId = null; transformRevision = -1;
    }
    /**
     * Performs the same reset as invalidateIdentity and also forgets the dimension; tick calls it
     * when no blueprint is active or field_1687 is null.
     */
    private void clear() {
        if (!results.isEmpty()) resultsRevision++;
        results.clear(); queue.clear(); queued.clear(); fullScanIterator = Collections.emptyIterator();
        renderCandidatesByChunkAndLayer.clear();
        surfaceCandidatesByChunkAndLayer.clear();
        completedByChunkAndLayer.clear();
        surfaceCompletedByChunkAndLayer.clear();
        counts.replaceAll((key, value) -> 0); blueprintId = null; transformRevision = -1; dimension = null; scannedThisPass = 0;
    }
}
