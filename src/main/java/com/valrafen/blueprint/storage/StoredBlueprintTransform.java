/*
 * Record of a stored transform: an integer origin, a clockwise quarter-turn count and two mirror
 * flags.
 */
package com.valrafen.blueprint.storage;

public record StoredBlueprintTransform(
        int originX,
        int originY,
        int originZ,
        int quarterTurnsClockwise,
        boolean mirrorX,
        boolean mirrorZ) {
    public StoredBlueprintTransform {
        // Only 0 to 3 pass; 4 or -1 throws rather than wrapping.
        if (quarterTurnsClockwise < 0 || quarterTurnsClockwise > 3) {
            throw new IllegalArgumentException("quarterTurnsClockwise must be between 0 and 3");
        }
    }
}
