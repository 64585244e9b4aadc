/*
 * Describes the material line for one exact expected block state: ids, a display name, a property
 * summary, and the same count fields as the per-block line. The compact constructor rejects any
 * null reference and any counts that do not add up.
 */
package com.valrafen.blueprint.progress;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public record MaterialStateRequirement(
        class_2680 expectedState,
        class_2960 blockId,
        String displayName,
        String stateId,
        String propertySummary,
        int total,
        int correct,
        int remaining,
        int availableInInventory,
        int inventoryShortage,
        boolean hasInventoryItem
) {
    public MaterialStateRequirement {
        Objects.requireNonNull(expectedState, "expectedState");
        Objects.requireNonNull(blockId, "blockId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(stateId, "stateId");
        Objects.requireNonNull(propertySummary, "propertySummary");
        validateCounts(total, correct, remaining, availableInInventory, inventoryShortage);
    }

    /**
     * The same chain rule applies: remaining equals total minus correct, and shortage equals
     * remaining minus available. For example, a total of 5 with 5 correct leaves 0 remaining, so
     * available and shortage must both be 0.
     */
    private static void validateCounts(
            int total, int correct, int remaining, int available, int shortage) {
        if (total < 0 || correct < 0 || remaining < 0 || available < 0 || shortage < 0) {
            throw new IllegalArgumentException("material counts must not be negative");
        }
        if (correct > total || remaining != total - correct) {
            throw new IllegalArgumentException("remaining must equal total minus correct");
        }
        if (available > remaining || shortage != remaining - available) {
            throw new IllegalArgumentException("shortage must equal remaining minus available");
        }
    }
}
