/*
 * Describes one diagnostic through its severity, code, message, source range and optional
 * suggestion. It also exposes the start line, start column and range length for editors.
 */
package com.valrafen.blueprint.script;

import java.util.Objects;
import java.util.Optional;

/** Immutable compiler or parser diagnostic with a precise source range and editor-facing convenience fields. */
public record BlueprintDiagnostic(DiagnosticSeverity severity, String code, String message, SourceRange range, String suggestion) {

    /**
     * Code and message must be non-null and non-blank. A blank suggestion is stored as null, so
     * suggestionOptional is empty for it.
     */
    public BlueprintDiagnostic {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(range, "range");
        if (code.isBlank()) throw new IllegalArgumentException("diagnostic code must not be blank");
        if (message.isBlank()) throw new IllegalArgumentException("diagnostic message must not be blank");
        if (suggestion != null && suggestion.isBlank()) suggestion = null;
    }

    /**
     * Builds a diagnostic that has no suggestion.
     */
    public BlueprintDiagnostic(DiagnosticSeverity severity, String code, String message, SourceRange range) {
        this(severity, code, message, range, null);
    }

    public int line() {
        return range.start().line();
    }

    public int column() {
        return range.start().column();
    }

    public int length() {
        return range.length();
    }

    public Optional<String> suggestionOptional() {
        return Optional.ofNullable(suggestion);
    }
}
