/*
 * A checked exception that carries the parser diagnostics. Its message is the first diagnostic's
 * message, or a generic text when the list is empty.
 */
package com.valrafen.blueprint.script;

import java.util.List;
import java.util.Objects;

public final class BlueprintParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization drops the list, and a deserialized instance has null here.
     */
    private final transient List<BlueprintDiagnostic> diagnostics;

    public BlueprintParseException(List<BlueprintDiagnostic> diagnostics) {
        // The null check sits inside firstMessage because super must run before the field
        // assignment's own check.
        super(firstMessage(diagnostics));
        this.diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    }

    public List<BlueprintDiagnostic> diagnostics() {
        return diagnostics;
    }

    private static String firstMessage(List<BlueprintDiagnostic> diagnostics) {
        Objects.requireNonNull(diagnostics, "diagnostics");
        return diagnostics.isEmpty() ? "Blueprint parsing failed." : diagnostics.get(0).message();
    }
}
