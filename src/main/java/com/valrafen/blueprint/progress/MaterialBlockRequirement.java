/*
 * Describes one block's material line: how many positions expect the block, how many are already
 * correct, how many remain, and how many the inventory covers. The compact constructor rejects a
 * null block, id or name, and any counts that do not add up.
 */
package com.valrafen.blueprint.progress;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public record MaterialBlockRequirement(
        class_2248 block,
        class_2960 blockId,
        String displayName,
        int total,
        int correct,
        int remaining,
        int availableInInventory,
        int inventoryShortage,
        boolean hasInventoryItem
) {
    public MaterialBlockRequirement {
        Objects.requireNonNull(block, "block");
        Objects.requireNonNull(blockId, "blockId");
        Objects.requireNonNull(displayName, "displayName");
        validateCounts(total, correct, remaining, availableInInventory, inventoryShortage);
    }

    /**
     * Counts must be non-negative and must chain. For example, a total of 10 with 4 correct gives
     * a remaining of 6; with 2 available the shortage is 4, while 7 available is rejected.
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
