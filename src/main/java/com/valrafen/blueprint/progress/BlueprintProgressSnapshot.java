/*
 * Immutable per-status counts from a progress scan, with total, scanned count and scanning flag.
 */
package com.valrafen.blueprint.progress;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record BlueprintProgressSnapshot(
    int correct,
    int missing,
    int incorrectBlock,
    int incorrectState,
    int unloaded,
    int total,
    int scanned,
    boolean scanning
) {
    public double completionPercent() {
        // An empty blueprint reports 0 instead of dividing by zero; 3 correct of 8 gives 37.5.
        return total == 0 ? 0.0D : correct * 100.0D / total;
    }
}
