/*
 * Builds a material report for the active blueprint. Each transformed entry is tallied twice, by
 * exact expected state and by block, splitting how many positions the progress tracker marks
 * CORRECT from how many remain. Inventory items are then assigned to remaining needs in sorted id
 * order. The public overloads differ only in the inventory source: a player, an inventory reduced
 * to per-item counts, or no inventory, which gives empty counts. The exact and grouped lists each
 * draw from their own copy of the counts, so a stack is shared out within one list but counted
 * afresh for the other.
 */
package com.valrafen.blueprint.progress;

import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.TransformedBlueprintEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class BlueprintMaterialCalculator {
    public MaterialReport calculate(
        ActiveBlueprint active,
        BlueprintProgressTracker progressTracker,
        class_1657 player
    ) {
        Objects.requireNonNull(player, "player");
        // Delegates with the player's class_1661 so inventory counting happens in one place.
        return calculate(active, progressTracker, player.method_31548());
    }

    public MaterialReport calculate(
        ActiveBlueprint active,
        BlueprintProgressTracker progressTracker,
        class_1661 inventory
    ) {
        Objects.requireNonNull(active, "active");
        Objects.requireNonNull(progressTracker, "progressTracker");
        Objects.requireNonNull(inventory, "inventory");
        return calculate(active, progressTracker, countInventory(inventory));
    }

    public MaterialReport calculate(
        ActiveBlueprint active,
        BlueprintProgressTracker progressTracker
    ) {
        Objects.requireNonNull(active, "active");
        Objects.requireNonNull(progressTracker, "progressTracker");
        // Without an inventory every requirement reports zero available, so missing equals
        // remaining.
        return calculate(active, progressTracker, Map.of());
    }

    private MaterialReport calculate(
        ActiveBlueprint active,
        BlueprintProgressTracker progressTracker,
        Map<class_1792, Integer> inventoryCounts
    ) {
        Map<class_2680, MutableCount> exactCounts = new HashMap<>();
        Map<class_2248, MutableCount> groupedCounts = new HashMap<>();
        int correctTotal = 0;

        for (TransformedBlueprintEntry entry : active.transformedEntries()) {
            // Any status other than CORRECT, including UNLOADED, counts toward remaining.
            boolean correct = progressTracker.status(entry.relativePosition()) == BlueprintComparisonStatus.CORRECT;
            // The exact and grouped maps share one entry loop, so the totals in both lists always
            // add up to the same entry count.
            exactCounts.computeIfAbsent(entry.expectedState(), ignored -> new MutableCount()).add(correct);
            groupedCounts.computeIfAbsent(entry.expectedState().method_26204(), ignored -> new MutableCount()).add(correct);
            if (correct) {
                correctTotal = Math.incrementExact(correctTotal);
            }
        }

        // HashMap order is unspecified. Sorting by block id, then state id, fixes both the output
        // order and which requirement draws inventory first in allocate.
        List<ExactAggregate> exactAggregates = exactCounts.entrySet().stream()
            .map(exactEntry -> new ExactAggregate(
                exactEntry.getKey(),
                blockId(exactEntry.getKey().method_26204()),
                canonicalStateId(exactEntry.getKey()),
                propertySummary(exactEntry.getKey()),
                exactEntry.getValue()
            ))
            .sorted(Comparator.comparing((ExactAggregate value) -> value.blockId().toString())
                .thenComparing(ExactAggregate::stateId))
            .toList();

        List<BlockAggregate> blockAggregates = groupedCounts.entrySet().stream()
            .map(blockEntry -> new BlockAggregate(
                blockEntry.getKey(),
                blockId(blockEntry.getKey()),
                blockEntry.getValue()
            ))
            .sorted(Comparator.comparing(value -> value.blockId().toString()))
            .toList();

        List<MaterialStateRequirement> exactRequirements = buildExactRequirements(exactAggregates, inventoryCounts);
        List<MaterialBlockRequirement> groupedRequirements = buildGroupedRequirements(blockAggregates, inventoryCounts);
        int total = active.transformedEntries().size();
        int remaining = Math.subtractExact(total, correctTotal);
        // Report-wide availability comes from the grouped list only. Each grouped available is
        // capped at that block's remaining, so the final missing value is never negative. Example:
        // 10 stone positions, 4 correct and 5 stone held give remaining 6, available 5, missing 1.
        int available = groupedRequirements.stream()
            .mapToInt(MaterialBlockRequirement::availableInInventory)
            .sum();

        return new MaterialReport(
            active.blueprint().name(),
            exactRequirements,
            groupedRequirements,
            total,
            correctTotal,
            remaining,
            available,
            Math.subtractExact(remaining, available)
        );
    }

    private static List<MaterialStateRequirement> buildExactRequirements(
        List<ExactAggregate> aggregates,
        Map<class_1792, Integer> inventoryCounts
    ) {
        Map<class_1792, Integer> unallocated = new HashMap<>(inventoryCounts);
        ArrayList<MaterialStateRequirement> result = new ArrayList<>(aggregates.size());

        for (ExactAggregate aggregate : aggregates) {
            class_2248 block = aggregate.state().method_26204();
            class_1792 item = block.method_8389();
            // Blocks whose item equals class_1802.field_8162 are flagged as having no inventory
            // item and are never given any.
            boolean hasInventoryItem = item != class_1802.field_8162;
            int remaining = aggregate.count().remaining();
            // Allocation follows list order. For two states of one block needing 3 and 2 with 4
            // items held, the first gets 3 and the second gets 1, leaving it 1 short.
            int available = allocate(unallocated, item, remaining, hasInventoryItem);
            result.add(new MaterialStateRequirement(
                aggregate.state(),
                aggregate.blockId(),
                displayName(block),
                aggregate.stateId(),
                aggregate.propertySummary(),
                aggregate.count().total,
                aggregate.count().correct,
                remaining,
                available,
                remaining - available,
                hasInventoryItem
            ));
        }

        // Returned lists are immutable copies.
        return List.copyOf(result);
    }

    private static List<MaterialBlockRequirement> buildGroupedRequirements(
        List<BlockAggregate> aggregates,
        Map<class_1792, Integer> inventoryCounts
    ) {
        // A fresh copy of the counts, so grouped allocation is unaffected by what the exact list
        // already took.
        Map<class_1792, Integer> unallocated = new HashMap<>(inventoryCounts);
        ArrayList<MaterialBlockRequirement> result = new ArrayList<>(aggregates.size());

        for (BlockAggregate aggregate : aggregates) {
            class_1792 item = aggregate.block().method_8389();
            boolean hasInventoryItem = item != class_1802.field_8162;
            int remaining = aggregate.count().remaining();
            int available = allocate(unallocated, item, remaining, hasInventoryItem);
            result.add(new MaterialBlockRequirement(
                aggregate.block(),
                aggregate.blockId(),
                displayName(aggregate.block()),
                aggregate.count().total,
                aggregate.count().correct,
                remaining,
                available,
                remaining - available,
                hasInventoryItem
            ));
        }

        return List.copyOf(result);
    }

    // Takes items from the shared pool so the same stack is not counted for two requirements.
    private static int allocate(
        Map<class_1792, Integer> unallocated,
        class_1792 item,
        int remaining,
        boolean hasInventoryItem
    ) {
        // Returns before touching the pool when nothing is needed or the block has no item.
        if (!hasInventoryItem || remaining == 0) {
            return 0;
        }
        int available = Math.min(remaining, unallocated.getOrDefault(item, 0));
        // computeIfPresent leaves unheld items absent. Otherwise the count is lowered by what was
        // granted, never below zero, since available is at most the count.
        unallocated.computeIfPresent(item, (ignored, count) -> count - available);
        return available;
    }

    private static Map<class_1792, Integer> countInventory(class_1661 inventory) {
        HashMap<class_1792, Integer> counts = new HashMap<>();
        // Every slot the inventory reports is scanned and empty stacks are skipped. Counts for the
        // same item in several slots are summed, with addExact throwing on overflow instead of
        // wrapping.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960()) {
                counts.merge(stack.method_7909(), stack.method_7947(), Math::addExact);
            }
        }
        return counts;
    }

    private static class_2960 blockId(class_2248 block) {
        // Fails with this message if the registry lookup yields null, rather than carrying a null
        // id into sorting.
        return Objects.requireNonNull(
            class_7923.field_41175.method_10221(block),
            "expected block is not registered"
        );
    }

    private static String displayName(class_2248 block) {
        return block.method_9518().getString();
    }

    /**
     * A state with no properties is its bare block id; otherwise properties are appended in
     * brackets, e.g. id[facing=north,half=bottom].
     */
    private static String canonicalStateId(class_2680 state) {
        String properties = propertySummary(state);
        return properties.isEmpty()
            ? blockId(state.method_26204()).toString()
            : blockId(state.method_26204()) + "[" + properties + "]";
    }

    private static String propertySummary(class_2680 state) {
        // Sorted by property name and comma-joined, so equal states always produce the same text.
        // An empty property set gives "".
        return state.method_11656().entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().method_11899()))
            .map(entry -> entry.getKey().method_11899() + "=" + propertyValueName(entry.getKey(), entry.getValue()))
            .reduce((left, right) -> left + "," + right)
            .orElse("");
    }

    /**
     * Raw types let the wildcard-typed value from the state's property map be passed to the
     * property's naming method.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyValueName(class_2769 property, Comparable value) {
        return property.method_11901(value);
    }

    @Environment(EnvType.CLIENT)
    private static final class MutableCount {
        private int total;
        private int correct;

        private void add(boolean isCorrect) {
            total = Math.incrementExact(total);
            if (isCorrect) {
                correct = Math.incrementExact(correct);
            }
        }

        private int remaining() {
            return total - correct;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ExactAggregate(
        class_2680 state,
        class_2960 blockId,
        String stateId,
        String propertySummary,
        MutableCount count
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record BlockAggregate(
        class_2248 block,
        class_2960 blockId,
        MutableCount count
    ) {
    }
}
