/*
 * Holds a blueprint's full material summary: per-state and per-block requirement lists, plus
 * overall totals that follow the same count rules as each line. The compact constructor checks the
 * totals and stores unmodifiable copies of both lists. toClipboardText writes a header with the
 * totals, then the exact-state section, then the grouped-block section, with appendRow producing
 * each row.
 */
package com.valrafen.blueprint.progress;

import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record MaterialReport(
        String blueprintName,
        List<MaterialStateRequirement> exactStates,
        List<MaterialBlockRequirement> groupedBlocks,
        int total,
        int correct,
        int remaining,
        int availableInInventory,
        int inventoryShortage
) {
    public MaterialReport {
        Objects.requireNonNull(blueprintName, "blueprintName");
        // List.copyOf also rejects null elements and stores an unmodifiable list, so later changes
        // to the caller's list do not reach the report.
        exactStates = List.copyOf(Objects.requireNonNull(exactStates, "exactStates"));
        groupedBlocks = List.copyOf(Objects.requireNonNull(groupedBlocks, "groupedBlocks"));
        // The totals are checked only against each other; nothing here compares them with sums
        // over the list rows.
        if (total < 0 || correct < 0 || remaining < 0
                || availableInInventory < 0 || inventoryShortage < 0) {
            throw new IllegalArgumentException("report counts must not be negative");
        }
        if (correct > total || remaining != total - correct) {
            throw new IllegalArgumentException("remaining must equal total minus correct");
        }
        // For example, a remaining of 6 with 2 available requires a shortage of exactly 4.
        if (availableInInventory > remaining
                || inventoryShortage != remaining - availableInInventory) {
            throw new IllegalArgumentException("shortage must equal remaining minus available");
        }
    }

    public String toClipboardText() {
        // The capacity is only an initial estimate, 256 for the header plus 96 per grouped block;
        // exact-state rows are not counted, and the builder grows if the estimate is exceeded.
        StringBuilder text = new StringBuilder(256
                + groupedBlocks.size() * 96);
        text.append("OCK Blueprint Materials - ").append(blueprintName).append('\n')
                .append("Total expected: ").append(total).append('\n')
                .append("Correctly placed: ").append(correct).append('\n')
                .append("Remaining: ").append(remaining).append('\n')
                .append("Available in player inventory: ")
                .append(availableInInventory).append('\n')
                .append("Missing from player inventory: ")
                .append(inventoryShortage).append('\n')
                .append('\n')
                .append("Exact states:").append('\n');
        // An empty section prints "(none)", so both headings always appear.
        if (exactStates.isEmpty()) {
            text.append("(none)").append('\n');
        } else {
            for (MaterialStateRequirement requirement : exactStates) {
                appendRow(
                        text,
                        requirement.displayName(),
                        requirement.stateId(),
                        requirement.total(),
                        requirement.correct(),
                        requirement.remaining(),
                        requirement.availableInInventory(),
                        requirement.inventoryShortage(),
                        requirement.hasInventoryItem());
            }
        }
        text.append('\n').append("Grouped blocks:").append('\n');
        if (groupedBlocks.isEmpty()) {
            text.append("(none)").append('\n');
        } else {
            for (MaterialBlockRequirement requirement : groupedBlocks) {
                // Grouped rows use the string form of the block id as the bracketed identifier,
                // whereas exact-state rows use stateId.
                appendRow(
                        text,
                        requirement.displayName(),
                        requirement.blockId().toString(),
                        requirement.total(),
                        requirement.correct(),
                        requirement.remaining(),
                        requirement.availableInInventory(),
                        requirement.inventoryShortage(),
                        requirement.hasInventoryItem());
            }
        }
        return text.toString();
    }

    /**
     * Writes one line of the form "- Name [id]: total 10, correct 4, remaining 6, inventory 2,
     * shortage 4", and appends a note when hasInventoryItem is false.
     */
    private static void appendRow(
            StringBuilder text,
            String displayName,
            String stableId,
            int total,
            int correct,
            int remaining,
            int available,
            int shortage,
            boolean hasInventoryItem
    ) {
        text.append("- ").append(displayName)
                .append(" [").append(stableId).append(']')
                .append(": total ").append(total)
                .append(", correct ").append(correct)
                .append(", remaining ").append(remaining)
                .append(", inventory ").append(available)
                .append(", shortage ").append(shortage);
        if (!hasInventoryItem) text.append(" (no direct inventory item)");
        text.append('\n');
    }
}
