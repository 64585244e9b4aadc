/*
 * Holds a blueprint file's name, its size in bytes and its last-modified time. A null name or
 * time, or a negative size, is rejected at construction.
 */
package com.valrafen.blueprint.storage;

import java.time.Instant;
import java.util.Objects;

/** Metadata for one blueprint file. */
public record BlueprintFileInfo(String filename, long sizeBytes, Instant lastModified) {
    public BlueprintFileInfo {
        filename = Objects.requireNonNull(filename, "filename");
        lastModified = Objects.requireNonNull(lastModified, "lastModified");
        // Zero is allowed, so an empty file is valid metadata.
        if (sizeBytes < 0) {
            throw new IllegalArgumentException("sizeBytes must not be negative");
        }
    }
}
