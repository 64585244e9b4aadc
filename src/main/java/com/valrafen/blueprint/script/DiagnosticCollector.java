/*
 * Collects diagnostics up to a fixed count, keeping the earliest ones in arrival order and only
 * counting later ones, while remembering the range of the most recently dropped one. Callers feed
 * diagnostics through add or addAll, then ask hasErrors or snapshot. Once anything has been
 * dropped, snapshot returns an immutable list whose final kept entry is overwritten by an ERROR
 * summary placed at the last dropped range.
 */
package com.valrafen.blueprint.script;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounds diagnostic accumulation while preserving the first failures.
 *
 * <p>When the configured limit is reached, later diagnostics are counted but
 * not retained. The snapshot then replaces the last retained diagnostic with a
 * summary entry.</p>
 */
final class DiagnosticCollector {
    private final int maximumCount;
    private final List<BlueprintDiagnostic> diagnostics = new ArrayList<>();
    private int suppressedCount;
    private SourceRange lastSuppressedRange = SourceRange.at(SourcePosition.START);

    DiagnosticCollector(int maximumCount) {
        if (maximumCount < 1) {
            throw new IllegalArgumentException("maximumCount must be positive");
        }
        this.maximumCount = maximumCount;
    }

    void add(BlueprintDiagnostic diagnostic) {
        // With a limit of 3, the fourth and later calls take the else branch, so the list never
        // grows past the limit.
        if (diagnostics.size() < maximumCount) {
            diagnostics.add(diagnostic);
        } else {
            suppressedCount++;
            lastSuppressedRange = diagnostic.range();
        }
    }

    void addAll(Iterable<BlueprintDiagnostic> source) {
        for (BlueprintDiagnostic diagnostic : source) {
            add(diagnostic);
        }
    }

    boolean hasErrors() {
        // Any suppression counts as an error because the snapshot will then contain an ERROR
        // summary, even if every dropped diagnostic was a warning.
        return suppressedCount > 0 || diagnostics.stream().anyMatch(d -> d.severity() == DiagnosticSeverity.ERROR);
    }

    List<BlueprintDiagnostic> snapshot() {
        if (suppressedCount == 0) {
            return List.copyOf(diagnostics);
        }
        BlueprintDiagnostic summary = new BlueprintDiagnostic(
                DiagnosticSeverity.ERROR,
                "OCK-LIMIT-DIAGNOSTICS",
                "Additional diagnostics were suppressed after reaching the configured limit.",
                lastSuppressedRange,
                "Fix the first reported errors, then validate the blueprint again."
        );
        List<BlueprintDiagnostic> result = new ArrayList<>(diagnostics);
        // Overwriting rather than appending keeps the snapshot at exactly maximumCount entries, at
        // the cost of the last kept diagnostic. The list cannot be empty here, because suppression
        // only starts once it is full and the limit is at least 1.
        result.set(result.size() - 1, summary);
        return List.copyOf(result);
    }
}
