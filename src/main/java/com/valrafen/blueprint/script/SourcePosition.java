package com.valrafen.blueprint.script;

/** A point in blueprint source: zero-based character offset with one-based line and column. */
public record SourcePosition(int offset, int line, int column) implements Comparable<SourcePosition> {
    public static final SourcePosition START = new SourcePosition(0, 1, 1);

    @Override
    public int compareTo(SourcePosition other) {
        return Integer.compare(offset, other.offset);
    }
}
