/*
 * Immutable pairing of a blueprint entry's relative position with its world position and expected
 * state after a transform, alongside the untransformed source entry. The constructor rejects null
 * for every component.
 */
package com.valrafen.blueprint.client;

import com.valrafen.blueprint.blueprint.BlueprintEntry;
import com.valrafen.blueprint.blueprint.RelativeBlockPos;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

@Environment(EnvType.CLIENT)
public record TransformedBlueprintEntry(
        RelativeBlockPos relativePosition,
        class_2338 worldPosition,
        class_2680 expectedState,
        BlueprintEntry sourceEntry) {

    public TransformedBlueprintEntry {
        Objects.requireNonNull(relativePosition, "relativePosition");
        // The stored world position is the value returned by method_10062 on the argument, so
        // equality and hashing in ActiveBlueprint's world map use that value.
        worldPosition = Objects.requireNonNull(worldPosition, "worldPosition").method_10062();
        Objects.requireNonNull(expectedState, "expectedState");
        Objects.requireNonNull(sourceEntry, "sourceEntry");
    }
}
