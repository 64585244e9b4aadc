package com.valrafen.blueprint.script;

/** Severity for a blueprint-script diagnostic. */
public enum DiagnosticSeverity {
    /**
     * Constants are listed from least to most severe.
     */
    INFO,
    WARNING,
    ERROR
}
