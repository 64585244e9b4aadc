/*
 * Represents a span between two source positions, validated by offset, with helpers that build
 * empty or covering spans and test offsets against the half-open interval.
 */
package com.valrafen.blueprint.script;

import java.util.Objects;

/** A deterministic source span; {@code end} is exclusive and may equal {@code start}. */
public record SourceRange(SourcePosition start, SourcePosition end) {
    public SourceRange {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        // Only offsets are compared, so an empty range whose end equals its start is allowed.
        if (end.offset() < start.offset()) {
            throw new IllegalArgumentException("range end precedes its start");
        }
    }

    public static SourceRange at(SourcePosition position) {
        return new SourceRange(position, position);
    }

    public static SourceRange spanning(SourceRange first, SourceRange second) {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        // Takes the earlier start and the later end by position order, so two disjoint ranges
        // yield one range that also covers the gap between them.
        SourcePosition start = first.start().compareTo(second.start()) <= 0 ? first.start() : second.start();
        SourcePosition end = first.end().compareTo(second.end()) >= 0 ? first.end() : second.end();
        return new SourceRange(start, end);
    }

    public int length() {
        return end.offset() - start.offset();
    }

    public boolean containsOffset(int offset) {
        // For a range from offset 4 to 7, offsets 4, 5 and 6 match but 7 does not. An empty range
        // matches nothing.
        return offset >= start.offset() && offset < end.offset();
    }
}
