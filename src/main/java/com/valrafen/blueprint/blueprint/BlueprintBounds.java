package com.valrafen.blueprint.blueprint;

import java.util.Collection;
import java.util.Objects;

/** Inclusive axis-aligned bounds of a set of relative block positions. */
public record BlueprintBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Returns the smallest bounds holding every position; an empty collection yields a single block at the origin. */
    public static BlueprintBounds enclosing(Collection<RelativeBlockPos> positions) {
        Objects.requireNonNull(positions, "positions");
        if (positions.isEmpty()) {
            return new BlueprintBounds(0, 0, 0, 0, 0, 0);
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (RelativeBlockPos position : positions) {
            minX = Math.min(minX, position.x()); maxX = Math.max(maxX, position.x());
            minY = Math.min(minY, position.y()); maxY = Math.max(maxY, position.y());
            minZ = Math.min(minZ, position.z()); maxZ = Math.max(maxZ, position.z());
        }
        return new BlueprintBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public int width() {
        return maxX - minX + 1;
    }

    public int height() {
        return maxY - minY + 1;
    }

    public int length() {
        return maxZ - minZ + 1;
    }
}
