/*
 * Draws the active blueprint as translucent ghost blocks and line outlines after entities in each
 * world render pass. Each frame, extract re-sorts the blueprint's chunk keys by distance from the
 * player's chunk when the blueprint id, transform revision or player chunk changes. It then
 * filters them by loaded state, render distance and the frustum into frameChunks and queues a
 * ghost submission and, when anything could be outlined, a line submission; both callbacks read
 * frameChunks. The two passes share one FrameRenderBudget, so outlines start from the positions
 * the ghost pass included and spend what remains. cappedLastFrame records whether either budget
 * check refused work, and failures are logged at most once per five seconds.
 */
package com.valrafen.blueprint.client.render;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.blueprint.RelativeBlockPos;
import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.client.TransformedBlueprintEntry;
import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.config.BlueprintDisplayMode;
import com.valrafen.blueprint.progress.BlueprintComparisonStatus;
import com.valrafen.blueprint.progress.BlueprintProgressTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1087;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_778;
import net.minecraft.class_9848;
import net.minecraft.class_9974;

@Environment(EnvType.CLIENT)
public final class BlueprintWorldRenderer {
    private final BlueprintManager manager;
    private final BlueprintProgressTracker tracker;
    private final Supplier<BlueprintConfig> config;

    /**
     * Chunk keys of the active blueprint's chunk index, ordered by squared chunk distance from the
     * player's chunk at the last sort; reused unchanged while the blueprint id, revision and
     * player chunk stay the same.
     */
    private List<Long> sortedChunks = List.of();
    /**
     * Subset of sortedChunks that passed this frame's checks, kept in near-to-far order so every
     * budgeted loop spends its budget on closer chunks first.
     */
    private List<Long> frameChunks = List.of();
    /**
     * One box per chunk covering its full 16x16 column but only the Y range of its entries;
     * rebuilt only when the transform changes, not when the player moves. Chunks with no entries
     * get no box, so updateFrameChunks drops them.
     */
    private Map<Long, class_238> chunkBounds = Map.of();
    /**
     * Cache key for updateChunkOrder; while this is null the id comparison fails, so the first
     * frame always sorts whatever the other sentinels hold.
     */
    private UUID sortedBlueprintId;
    private long sortedRevision = -1L;
    private int sortedPlayerChunkX = Integer.MIN_VALUE;
    private int sortedPlayerChunkZ = Integer.MIN_VALUE;
    /**
     * Set in extract before updateFrameChunks runs and read later by eligible; null turns both
     * frustum tests off.
     */
    private class_4604 frameFrustum;
    /**
     * Cleared at the start of each extract and set to true by either FrameRenderBudget check when
     * it refuses work.
     */
    private boolean cappedLastFrame;
    /**
     * Time of the last logged failure, used to throttle reportRenderFailure.
     */
    private long lastFailureLogNanos;

    public BlueprintWorldRenderer(
            BlueprintManager manager,
            BlueprintProgressTracker tracker,
            Supplier<BlueprintConfig> config
    ) {
        // Null arguments fail here at construction instead of inside the first render callback.
        this.manager = Objects.requireNonNull(manager);
        this.tracker = Objects.requireNonNull(tracker);
        this.config = Objects.requireNonNull(config);
    }

    public void register() {
        // The catch keeps an exception from extraction out of the render event; the frame's
        // hologram is skipped and the failure reported through the throttled logger.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            try {
                extract(context);
            } catch (RuntimeException exception) {
                reportRenderFailure(exception);
            }
        });
    }

    /**
     * Reflects the budget checks of the most recent frame; it is false whenever the last extract
     * returned early.
     */
    public boolean cappedLastFrame() {
        return cappedLastFrame;
    }

    /**
     * Nothing is drawn without an active blueprint, a level, a player and a visible hologram; the
     * cap flag is still cleared so cappedLastFrame does not report an old frame.
     */
    private void extract(WorldRenderContext context) {
        class_310 minecraft = class_310.method_1551();
        ActiveBlueprint active = manager.active().orElse(null);
        if (
                active == null
                        || minecraft.field_1687 == null
                        || minecraft.field_1724 == null
                        || !active.hologramVisible()
        ) {
            cappedLastFrame = false;
            return;
        }

        BlueprintConfig settings = config.get();
        // Must run before updateFrameChunks, which reads sortedChunks and chunkBounds.
        updateChunkOrder(active, minecraft);
        // Captured before updateFrameChunks because its frustum test reads this field.
        frameFrustum = context.worldRenderer().method_62222();
        updateFrameChunks(minecraft, settings);
        cappedLastFrame = false;
        // One budget for the whole frame, shared by the ghost and outline callbacks; a maximum of
        // zero or less means unlimited.
        FrameRenderBudget frameBudget =
                new FrameRenderBudget(settings.maximumRenderedBlocks());

        class_243 camera = context.worldState().field_63082.field_63078;
        class_4587 matrices = context.matrices();
        // Translating by the negative camera position lets the renderers pass absolute world
        // coordinates; the finally block pops the stack even when a submission throws, keeping
        // pushes and pops balanced.
        matrices.method_22903();
        try {
            matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);

            context.commandQueue().method_73483(
                    matrices,
                    BlueprintRenderTypes.ghost(settings.renderThroughWalls()),
                    (pose, consumer) -> {
                        // The callback has its own catch, so a failure inside it is reported the
                        // same way as one in extract itself.
                        try {
                            renderGhosts(
                                    pose,
                                    consumer,
                                    active,
                                    minecraft,
                                    settings,
                                    frameBudget
                            );
                        } catch (RuntimeException exception) {
                            reportRenderFailure(exception);
                        }
                    }
            );
            // The selected position always gets an outline, so the line pass is needed even when
            // both outline settings are off.
            if (settings.showOutlines()
                    || settings.showCompletedOutlines()
                    || active.selectedPosition().isPresent()) {
                context.commandQueue().method_73483(
                        matrices,
                        BlueprintRenderTypes.lines(settings.renderThroughWalls()),
                        (pose, consumer) -> {
                            try {
                                renderOutlines(
                                        pose,
                                        consumer,
                                        active,
                                        minecraft,
                                        settings,
                                        frameBudget
                                );
                            } catch (RuntimeException exception) {
                                reportRenderFailure(exception);
                            }
                        }
                );
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void updateChunkOrder(ActiveBlueprint active, class_310 minecraft) {
        // Shifting right by 4 floors the block coordinate to a chunk coordinate, negatives
        // included: block x -1 gives chunk -1, block x 31 gives chunk 1.
        int playerChunkX = minecraft.field_1724.method_31477() >> 4;
        int playerChunkZ = minecraft.field_1724.method_31479() >> 4;
        if (
                active.blueprint().id().equals(sortedBlueprintId)
                        && sortedRevision == active.transformRevision()
                        && sortedPlayerChunkX == playerChunkX
                        && sortedPlayerChunkZ == playerChunkZ
        ) {
            return;
        }

        // A changed id or revision means the chunk set itself may differ, so keys and bounds are
        // rebuilt from the index; if only the player moved, the existing list is just re-sorted.
        boolean transformChanged = !active.blueprint().id().equals(sortedBlueprintId)
                || sortedRevision != active.transformRevision();
        ArrayList<Long> chunks = transformChanged
                ? new ArrayList<>(active.chunkIndex().keySet())
                : new ArrayList<>(sortedChunks);
        // Distances are widened to long before squaring so large chunk offsets cannot overflow
        // int; player chunk (0,0) and chunk (3,-4) give 9 + 16 = 25. List.sort is stable, so equal
        // distances keep their previous order.
        chunks.sort(Comparator.comparingLong(key -> {
            int dx = class_1923.method_8325(key) - playerChunkX;
            int dz = class_1923.method_8332(key) - playerChunkZ;
            return (long) dx * dx + (long) dz * dz;
        }));
        sortedChunks = List.copyOf(chunks);
        if (transformChanged) {
            // Y bounds come from the entries; maxY + 1 makes the box include the top block, so
            // entries at Y 64 and 70 give a box from 64 to 71.
            HashMap<Long, class_238> bounds = new HashMap<>();
            active.chunkIndex().forEach((key, entries) -> {
                if (entries.isEmpty()) {
                    return;
                }
                int chunkX = class_1923.method_8325(key);
                int chunkZ = class_1923.method_8332(key);
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;
                for (TransformedBlueprintEntry entry : entries) {
                    minY = Math.min(minY, entry.worldPosition().method_10264());
                    maxY = Math.max(maxY, entry.worldPosition().method_10264());
                }
                bounds.put(key, new class_238(
                        chunkX << 4,
                        minY,
                        chunkZ << 4,
                        (chunkX << 4) + 16,
                        maxY + 1,
                        (chunkZ << 4) + 16
                ));
            });
            chunkBounds = Map.copyOf(bounds);
        }
        sortedBlueprintId = active.blueprint().id();
        sortedRevision = active.transformRevision();
        sortedPlayerChunkX = playerChunkX;
        sortedPlayerChunkZ = playerChunkZ;
    }

    /**
     * A chunk is kept only if it is loaded per method_8393, has a box, is within render distance
     * of the player's position and passes the frustum test; any failing check skips it.
     */
    private void updateFrameChunks(class_310 minecraft, BlueprintConfig settings) {
        ArrayList<Long> visible = new ArrayList<>(sortedChunks.size());
        class_243 player = minecraft.field_1724.method_73189();
        // Comparing squared distances avoids a square root; a render distance of 48 gives 2304.
        double maximumDistanceSquared =
                (double) settings.renderDistance() * settings.renderDistance();
        for (long chunkKey : sortedChunks) {
            int chunkX = class_1923.method_8325(chunkKey);
            int chunkZ = class_1923.method_8332(chunkKey);
            if (!minecraft.field_1687.method_8393(chunkX, chunkZ)) {
                continue;
            }
            class_238 bounds = chunkBounds.get(chunkKey);
            if (bounds == null) {
                continue;
            }
            // Measured to the nearest point of the box, so a chunk that is only partly within
            // range still passes.
            if (distanceToAabbSquared(player, bounds) > maximumDistanceSquared) {
                continue;
            }
            if (frameFrustum == null || frameFrustum.method_23093(bounds)) {
                visible.add(chunkKey);
            }
        }
        frameChunks = List.copyOf(visible);
    }

    /**
     * Clamps each axis separately: the gap is zero when the coordinate lies within the box on that
     * axis. A point at x 20 against a box from 0 to 16 gives dx 4, and a point inside the box
     * gives 0 overall.
     */
    private static double distanceToAabbSquared(class_243 point, class_238 bounds) {
        double dx = point.field_1352 < bounds.field_1323 ? bounds.field_1323 - point.field_1352
                : (point.field_1352 > bounds.field_1320 ? point.field_1352 - bounds.field_1320 : 0.0);
        double dy = point.field_1351 < bounds.field_1322 ? bounds.field_1322 - point.field_1351
                : (point.field_1351 > bounds.field_1325 ? point.field_1351 - bounds.field_1325 : 0.0);
        double dz = point.field_1350 < bounds.field_1321 ? bounds.field_1321 - point.field_1350
                : (point.field_1350 > bounds.field_1324 ? point.field_1350 - bounds.field_1324 : 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Phases run in fixed order: selected block, selected-layer candidates, candidates on other
     * layers, then completed surface blocks. Every visited position costs one traversal and every
     * drawn position one inclusion, and the first refusal ends the whole pass.
     */
    private void renderGhosts(
            class_4587.class_4665 basePose,
            class_4588 vertexConsumer,
            ActiveBlueprint active,
            class_310 minecraft,
            BlueprintConfig settings,
            FrameRenderBudget frameBudget
    ) {
        // The model renderer keeps its model cache and accumulated pose for this one pass only.
        TintingVertexConsumer tinted = new TintingVertexConsumer(vertexConsumer);
        FrameModelRenderer modelRenderer =
                new FrameModelRenderer(basePose, tinted, minecraft, settings);

        // Movement editing replaces every normal phase with the geometric preview.
        if (active.movementEditing()) {
            renderMovementPreview(modelRenderer, active, frameBudget);
            return;
        }

        // The selected block is drawn first so the frame budget cannot be spent before it.
        RelativeBlockPos selectedPosition = active.selectedPosition().orElse(null);
        if (selectedPosition != null) {
            if (!frameBudget.tryTraverse()) {
                return;
            }
            // allowCorrect is true only here, so the selected block is still drawn when it is
            // already correct, unless correct blocks are hidden.
            renderGhostIfEligible(
                    modelRenderer,
                    active,
                    minecraft,
                    settings,
                    frameBudget,
                    selectedPosition,
                    true
            );
            // In SINGLE_BLOCK mode nothing but the selected block can be eligible, so the
            // remaining phases are skipped.
            if (active.displayMode() == BlueprintDisplayMode.SINGLE_BLOCK) {
                return;
            }
        }

        // Candidates on the selected layer come before all other layers.
        for (long chunkKey : frameChunks) {
            for (RelativeBlockPos relative : tracker.renderCandidatesInChunkAtLayer(
                    chunkKey,
                    active.selectedLayer()
            )) {
                // The selected position was already handled above; skipping it avoids charging the
                // budget twice for one block.
                if (relative.equals(selectedPosition)) {
                    continue;
                }
                if (!frameBudget.tryTraverse()) {
                    return;
                }
                renderGhostIfEligible(
                        modelRenderer,
                        active,
                        minecraft,
                        settings,
                        frameBudget,
                        relative,
                        false
                );
            }
        }

        // CURRENT_LAYER mode never accepts other layers, so the selected-layer loop was the whole
        // job.
        if (active.displayMode() == BlueprintDisplayMode.CURRENT_LAYER) {
            return;
        }
        // CURRENT_SECTION walks every candidate layer the tracker has for the chunk; the other
        // modes walk only the surface candidate layers.
        boolean fullCandidateScan =
                active.displayMode() == BlueprintDisplayMode.CURRENT_SECTION;
        for (long chunkKey : frameChunks) {
            for (Map.Entry<Integer, Set<RelativeBlockPos>> layer :
                    (fullCandidateScan
                            ? tracker.renderCandidateLayersInChunk(chunkKey)
                            : tracker.surfaceRenderCandidateLayersInChunk(chunkKey)).entrySet()) {
                // The selected layer was covered by the loop above.
                if (layer.getKey() == active.selectedLayer()) {
                    continue;
                }
                for (RelativeBlockPos relative : layer.getValue()) {
                    if (relative.equals(selectedPosition)) {
                        continue;
                    }
                    if (!frameBudget.tryTraverse()) {
                        return;
                    }
                    renderGhostIfEligible(
                            modelRenderer,
                            active,
                            minecraft,
                            settings,
                            frameBudget,
                            relative,
                            false
                    );
                }
            }
        }

        // Completed surface blocks are drawn last, only when correct blocks are not hidden.
        if (!settings.hideCorrectBlocks()) {
            for (long chunkKey : frameChunks) {
                Map<Integer, Set<RelativeBlockPos>> layers =
                        tracker.surfaceCompletedLayersInChunk(chunkKey);
                for (Set<RelativeBlockPos> positions : layers.values()) {
                    for (RelativeBlockPos relative : positions) {
                        if (relative.equals(selectedPosition)) {
                            continue;
                        }
                        if (!frameBudget.tryTraverse()) {
                            return;
                        }
                        TransformedBlueprintEntry entry =
                                active.transformedEntryOrNull(relative);
                        if (entry == null) {
                            continue;
                        }
                        // Status is passed as CORRECT from set membership rather than looked up in
                        // the tracker.
                        if (eligible(
                                active,
                                entry,
                                BlueprintComparisonStatus.CORRECT,
                                minecraft,
                                settings
                        )) {
                            if (!frameBudget.include(relative)) {
                                return;
                            }
                            modelRenderer.render(entry, BlueprintComparisonStatus.CORRECT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each geometric surface entry is drawn with MISSING status, which only chooses the untinted
     * style: tint 1,1,1 and alpha min(0.85, opacity). No tracker lookups happen in this mode.
     */
    private void renderMovementPreview(
            FrameModelRenderer modelRenderer,
            ActiveBlueprint active,
            FrameRenderBudget frameBudget
    ) {
        // While moving, only geometric surface entries are drawn, without block-state comparison.
        for (long chunkKey : frameChunks) {
            for (TransformedBlueprintEntry entry : active.chunkIndex().getOrDefault(chunkKey, List.of())) {
                if (!active.isGeometricSurface(entry.relativePosition())) {
                    continue;
                }
                if (!frameBudget.tryTraverse()) {
                    return;
                }
                if (!frameBudget.include(entry.relativePosition())) {
                    return;
                }
                modelRenderer.render(entry, BlueprintComparisonStatus.MISSING);
            }
        }
    }

    /**
     * MISSING and both incorrect statuses pass the first gate; CORRECT passes only with
     * allowCorrect and correct blocks shown; UNLOADED and any other status never pass. The caller
     * has already charged the traversal, and inclusion is charged only after eligibility.
     */
    private void renderGhostIfEligible(
            FrameModelRenderer modelRenderer,
            ActiveBlueprint active,
            class_310 minecraft,
            BlueprintConfig settings,
            FrameRenderBudget frameBudget,
            RelativeBlockPos relative,
            boolean allowCorrect
    ) {
        TransformedBlueprintEntry entry = active.transformedEntryOrNull(relative);
        if (entry == null) {
            return;
        }
        BlueprintComparisonStatus status = tracker.status(relative);
        boolean mismatch = status == BlueprintComparisonStatus.MISSING
                || status == BlueprintComparisonStatus.INCORRECT_BLOCK
                || status == BlueprintComparisonStatus.INCORRECT_STATE;
        // With allowCorrect true and hideCorrectBlocks false, a CORRECT status falls through to
        // the eligibility check.
        if (!mismatch
                && (!allowCorrect
                || status != BlueprintComparisonStatus.CORRECT
                || settings.hideCorrectBlocks())) {
            return;
        }
        if (!eligible(active, entry, status, minecraft, settings)) {
            return;
        }
        if (!frameBudget.include(relative)) {
            return;
        }
        modelRenderer.render(entry, status);
    }

    /**
     * Outlines are drawn first for positions the ghost pass included, then for completed surface
     * blocks while traversal budget remains. rendered counts outlines drawn and becomes -1 once
     * inclusion is refused.
     */
    private void renderOutlines(
            class_4587.class_4665 basePose,
            class_4588 consumer,
            ActiveBlueprint active,
            class_310 minecraft,
            BlueprintConfig settings,
            FrameRenderBudget frameBudget
    ) {
        if (active.movementEditing()) {
            return;
        }
        class_4587 stack = new class_4587();
        stack.method_23760().method_66521(basePose);
        int rendered = 0;
        // Positions here are already in the included set, so include finds each one present and
        // adds nothing; the set is not changed while it is iterated and -1 cannot come back in
        // this loop.
        for (RelativeBlockPos relative : frameBudget.includedPositions()) {
            TransformedBlueprintEntry entry = active.transformedEntryOrNull(relative);
            if (entry == null) {
                continue;
            }
            rendered = renderOutlineIfEligible(
                    stack,
                    consumer,
                    active,
                    minecraft,
                    settings,
                    entry,
                    rendered,
                    frameBudget
            );
        }
        // Stops when completed outlines are off or the ghost pass used up every traversal.
        if (!settings.showCompletedOutlines() || frameBudget.traversalFull()) {
            return;
        }
        for (long chunkKey : frameChunks) {
            for (Set<RelativeBlockPos> positions :
                    tracker.surfaceCompletedLayersInChunk(chunkKey).values()) {
                for (RelativeBlockPos relative : positions) {
                    // Blocks drawn as ghosts already got their outline above.
                    if (frameBudget.includedPositions().contains(relative)) {
                        continue;
                    }
                    if (!frameBudget.tryTraverse()) {
                        return;
                    }
                    TransformedBlueprintEntry entry = active.transformedEntryOrNull(relative);
                    if (entry == null) {
                        continue;
                    }
                    rendered = renderOutlineIfEligible(
                            stack,
                            consumer,
                            active,
                            minecraft,
                            settings,
                            entry,
                            rendered,
                            frameBudget
                    );
                    // -1 means the inclusion cap was hit, so no further outline can be added this
                    // frame.
                    if (rendered < 0) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns rendered unchanged when the entry is skipped, rendered + 1 after drawing, and -1
     * when the budget refuses the position.
     */
    private int renderOutlineIfEligible(
            class_4587 stack,
            class_4588 consumer,
            ActiveBlueprint active,
            class_310 minecraft,
            BlueprintConfig settings,
            TransformedBlueprintEntry entry,
            int rendered,
            FrameRenderBudget frameBudget
    ) {
        BlueprintComparisonStatus status =
                tracker.status(entry.relativePosition());
        boolean selected =
                active.selectedPosition().filter(entry.relativePosition()::equals).isPresent();
        // The selected block is always outlined; other non-correct, non-unloaded blocks need
        // showOutlines; correct blocks need showCompletedOutlines.
        boolean outline = selected
                || (settings.showOutlines()
                && status != BlueprintComparisonStatus.CORRECT
                && status != BlueprintComparisonStatus.UNLOADED)
                || (settings.showCompletedOutlines()
                && status == BlueprintComparisonStatus.CORRECT);
        if (!outline || !eligible(active, entry, status, minecraft, settings)) {
            return rendered;
        }
        if (!frameBudget.include(entry.relativePosition())) {
            return -1;
        }
        // Selection takes priority over status, then CORRECT, then MISSING; the last colour covers
        // the incorrect statuses, since UNLOADED never passes eligible.
        int color = selected
                ? class_9848.method_61318(1.0F, 1.0F, 1.0F, 0.1F)
                : status == BlueprintComparisonStatus.CORRECT
                ? class_9848.method_61318(0.25F, 0.2F, 1.0F, 0.3F)
                : status == BlueprintComparisonStatus.MISSING
                ? class_9848.method_61318(0.65F, 0.2F, 0.85F, 1.0F)
                : class_9848.method_61318(0.9F, 1.0F, 0.12F, 0.12F);
        class_265 shape;
        // An empty shape or an exception while computing it falls back to class_259.method_1077,
        // so an outline is still drawn for the block.
        try {
            shape = entry.expectedState().method_26218(
                    minecraft.field_1687,
                    entry.worldPosition()
            );
            if (shape.method_1110()) {
                shape = class_259.method_1077();
            }
        } catch (RuntimeException exception) {
            shape = class_259.method_1077();
        }
        // The selected block uses a width of 3.0 against 1.25 for the rest.
        class_9974.method_62296(
                stack,
                consumer,
                shape,
                entry.worldPosition().method_10263(),
                entry.worldPosition().method_10264(),
                entry.worldPosition().method_10260(),
                color,
                selected ? 3.0F : 1.25F
        );
        return rendered + 1;
    }

    /**
     * Checks run in order and return false at the first failure: status, method_8477 on the world
     * position, render distance, frustum, display mode and finally the correct-block visibility
     * rule.
     */
    private boolean eligible(
            ActiveBlueprint active,
            TransformedBlueprintEntry entry,
            BlueprintComparisonStatus status,
            class_310 minecraft,
            BlueprintConfig settings
    ) {
        if (status == BlueprintComparisonStatus.UNLOADED) {
            return false;
        }
        if (!minecraft.field_1687.method_8477(entry.worldPosition())) {
            return false;
        }
        // Squared distance from the player to entry.worldPosition().method_46558(), compared with
        // the squared render distance and reused by the NEARBY check.
        double distanceSquared = minecraft.field_1724.method_5707(
                entry.worldPosition().method_46558()
        );
        if (distanceSquared > (double) settings.renderDistance() * settings.renderDistance()) {
            return false;
        }
        // The frustum is tested at the block's centre point, offset by 0.5 on each axis.
        if (
                frameFrustum != null
                        && !frameFrustum.method_74404(
                        entry.worldPosition().method_10263() + 0.5,
                        entry.worldPosition().method_10264() + 0.5,
                        entry.worldPosition().method_10260() + 0.5
                )
        ) {
            return false;
        }
        BlueprintDisplayMode mode = active.displayMode();
        if (mode == BlueprintDisplayMode.CURRENT_LAYER
                && entry.relativePosition().y() != active.selectedLayer()) {
            return false;
        }
        // CURRENT_LAYER_AND_BELOW keeps relative layers up to and including the selected one.
        if (mode == BlueprintDisplayMode.CURRENT_LAYER_AND_BELOW
                && entry.relativePosition().y() > active.selectedLayer()) {
            return false;
        }
        // With no selected section this compares with null, so only entries whose section name is
        // null pass.
        if (
                mode == BlueprintDisplayMode.CURRENT_SECTION
                        && !Objects.equals(
                        entry.sourceEntry().sectionName(),
                        active.selectedSection().orElse(null)
                )
        ) {
            return false;
        }
        if (
                mode == BlueprintDisplayMode.MISSING_ONLY
                        && status != BlueprintComparisonStatus.MISSING
        ) {
            return false;
        }
        if (
                mode == BlueprintDisplayMode.INCORRECT_ONLY
                        && status != BlueprintComparisonStatus.INCORRECT_BLOCK
                        && status != BlueprintComparisonStatus.INCORRECT_STATE
        ) {
            return false;
        }
        // Uses the same squared distance as above; a nearby radius of 8 keeps blocks within 64
        // squared units.
        if (
                mode == BlueprintDisplayMode.NEARBY
                        && distanceSquared
                        > (double) settings.nearbyModeRadius()
                        * settings.nearbyModeRadius()
        ) {
            return false;
        }
        if (
                mode == BlueprintDisplayMode.SINGLE_BLOCK
                        && active.selectedPosition()
                        .filter(entry.relativePosition()::equals)
                        .isEmpty()
        ) {
            return false;
        }
        // A correct block stays eligible while completed outlines are on even if correct blocks
        // are hidden; the ghost paths apply their own hideCorrectBlocks checks.
        return status != BlueprintComparisonStatus.CORRECT
                || !settings.hideCorrectBlocks()
                || settings.showCompletedOutlines();
    }

    private void reportRenderFailure(RuntimeException exception) {
        long now = System.nanoTime();
        // 5_000_000_000 nanoseconds is five seconds; failures inside that window are dropped
        // without logging or a message.
        if (now - lastFailureLogNanos > 5_000_000_000L) {
            lastFailureLogNanos = now;
            OckBlueprintBuilder.LOGGER.error(
                    "Blueprint hologram rendering failed; this frame was skipped",
                    exception
            );
            class_310 minecraft = class_310.method_1551();
            if (minecraft.field_1724 != null) {
                // The message is queued through execute; the player is checked again inside
                // because it may be gone by the time the task runs.
                minecraft.execute(() -> {
                    if (minecraft.field_1724 != null) {
                        minecraft.field_1724.method_7353(
                                class_2561.method_43470(
                                        "Blueprint hologram rendering failed; check the log"
                                ),
                                true
                        );
                    }
                });
            }
        }
    }

    /**
     * Two separate counters share one maximum: traversed counts every position visited, and
     * included holds the distinct positions actually drawn across both passes. It is an inner
     * class so it can set cappedLastFrame on the renderer.
     */
    @Environment(EnvType.CLIENT)
    private final class FrameRenderBudget {
        private final int maximum;
        private final Set<RelativeBlockPos> included = new HashSet<>();
        private int traversed;

        private FrameRenderBudget(int maximum) {
            // Zero or a negative maximum means unlimited, so 0 becomes Integer.MAX_VALUE.
            this.maximum = maximum <= 0 ? Integer.MAX_VALUE : maximum;
        }

        /**
         * A position already included returns true without using budget, which lets the outline
         * pass reuse the ghost pass's positions for free.
         */
        private boolean include(RelativeBlockPos position) {
            if (included.contains(position)) {
                return true;
            }
            if (included.size() >= maximum) {
                cappedLastFrame = true;
                return false;
            }
            included.add(position);
            return true;
        }

        private boolean tryTraverse() {
            if (traversed >= maximum) {
                cappedLastFrame = true;
                return false;
            }
            traversed++;
            return true;
        }

        private boolean traversalFull() {
            return traversed >= maximum;
        }

        /**
         * Returns the live set, so later inclusions are visible to callers holding it.
         */
        private Set<RelativeBlockPos> includedPositions() {
            return included;
        }
    }

    /**
     * Draws block models for one pass, moving a single pose from block to block and caching the
     * model for each distinct state.
     */
    @Environment(EnvType.CLIENT)
    private static final class FrameModelRenderer {
        private final class_4587.class_4665 pose;
        private final TintingVertexConsumer consumer;
        private final class_310 minecraft;
        private final BlueprintConfig settings;
        /**
         * Keyed by state identity, so each distinct state instance has its model looked up once
         * per pass.
         */
        private final Map<class_2680, class_1087> models = new IdentityHashMap<>();
        private int x;
        private int y;
        private int z;
        private boolean positioned;

        private FrameModelRenderer(
                class_4587.class_4665 basePose,
                TintingVertexConsumer consumer,
                class_310 minecraft,
                BlueprintConfig settings
        ) {
            // The pose derived here is moved in place by each render call rather than reset per
            // block.
            pose = basePose.method_56822();
            this.consumer = consumer;
            this.minecraft = minecraft;
            this.settings = settings;
        }

        private void render(
                TransformedBlueprintEntry entry,
                BlueprintComparisonStatus status
        ) {
            boolean incorrect = status == BlueprintComparisonStatus.INCORRECT_BLOCK
                    || status == BlueprintComparisonStatus.INCORRECT_STATE;
            boolean correct = status == BlueprintComparisonStatus.CORRECT;
            // With opacity 0.5: correct gives min(0.25, 0.2) = 0.2, incorrect gives min(0.85, 0.7)
            // = 0.7, and missing gives 0.5.
            float alpha = correct
                    ? (float) Math.min(0.25, settings.hologramOpacity() * 0.4)
                    : (float) Math.min(
                    0.85,
                    settings.hologramOpacity() + (incorrect ? 0.20 : 0.0)
            );
            // Tint factors: correct uses 0.35, 1.0, 0.35; incorrect uses 1.0, 0.22, 0.22; anything
            // else uses 1, 1, 1.
            consumer.tint(
                    correct ? 0.35F : 1.0F,
                    incorrect ? 0.22F : 1.0F,
                    incorrect ? 0.22F : (correct ? 0.35F : 1.0F),
                    alpha
            );

            // The pose is moved relative to the previously rendered block.
            class_2338 position = entry.worldPosition();
            // The first block translates by its absolute position; later blocks translate by the
            // difference from the previous one, so from (10,64,5) to (12,63,5) the pose moves by
            // (2,-1,0).
            if (positioned) {
                pose.method_67796(
                        position.method_10263() - x,
                        position.method_10264() - y,
                        position.method_10260() - z
                );
            } else {
                pose.method_67796(position.method_10263(), position.method_10264(), position.method_10260());
                positioned = true;
            }
            x = position.method_10263();
            y = position.method_10264();
            z = position.method_10260();

            class_2680 state = entry.expectedState();
            // The model is looked up through method_3349 only on the first use of a state in this
            // pass.
            class_1087 model = models.computeIfAbsent(
                    state,
                    minecraft.method_1541()::method_3349
            );
            // The packed colour is split into 0..1 channels; 0xFF8000 gives red 1.0, green 128/255
            // ≈ 0.50 and blue 0.
            int color = minecraft.method_1505().method_1697(
                    state,
                    minecraft.field_1687,
                    position,
                    0
            );
            float red = ((color >> 16) & 0xFF) / 255.0F;
            float green = ((color >> 8) & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;
            // 15728880 is full block and sky light.
            class_778.method_3367(
                    pose,
                    consumer,
                    model,
                    red,
                    green,
                    blue,
                    15728880,
                    class_4608.field_21444
            );
        }
    }
}
