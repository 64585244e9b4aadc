package com.valrafen.blueprint.script;

import java.util.Objects;

/**
 * Lexical token produced from a blueprint script. The {@code lexeme} is the raw source text and the
 * {@code value} is the normalized value used by parsing and validation.
 */
public record BlueprintToken(
        BlueprintTokenType type,
        String lexeme,
        String value,
        SourceRange range
) {
    /**
     * All four parts are required; the parser calls value().equals(...) and range() on tokens
     * without null checks.
     */
    public BlueprintToken {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(lexeme, "lexeme");
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(range, "range");
    }

    /**
     * For tokens whose normalized value is the raw text itself.
     */
    public static BlueprintToken simple(BlueprintTokenType type, String lexeme, SourceRange range) {
        return new BlueprintToken(type, lexeme, lexeme, range);
    }
}
