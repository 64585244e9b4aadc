/*
 * Names the choices for defaultDisplayMode, matched ignoring case when configuration loads.
 */
package com.valrafen.blueprint.config;

public enum BlueprintDisplayMode {
    ALL,
    CURRENT_LAYER,
    CURRENT_LAYER_AND_BELOW,
    CURRENT_SECTION,
    MISSING_ONLY,
    INCORRECT_ONLY,
    NEARBY,
    SINGLE_BLOCK
}
