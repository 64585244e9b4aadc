package com.valrafen.blueprint.blueprint;

import java.util.Comparator;

/** A block position relative to a blueprint's own origin, ordered by y, then z, then x. */
public record RelativeBlockPos(int x, int y, int z) implements Comparable<RelativeBlockPos> {
    private static final Comparator<RelativeBlockPos> ORDER = Comparator.comparingInt(RelativeBlockPos::y)
            .thenComparingInt(RelativeBlockPos::z)
            .thenComparingInt(RelativeBlockPos::x);

    public RelativeBlockPos add(int dx, int dy, int dz) {
        return new RelativeBlockPos(x + dx, y + dy, z + dz);
    }

    @Override
    public int compareTo(RelativeBlockPos other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
