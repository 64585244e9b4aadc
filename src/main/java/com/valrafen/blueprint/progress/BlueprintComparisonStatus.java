package com.valrafen.blueprint.progress;

/**
 * Outcome of comparing one blueprint position with the world.
 */
public enum BlueprintComparisonStatus {
    CORRECT,
    MISSING,
    INCORRECT_BLOCK,
    INCORRECT_STATE,
    UNLOADED
}
