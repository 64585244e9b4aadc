package com.valrafen.blueprint.script;

import java.util.Objects;

/** Source-located string literal node from the blueprint expression grammar. */
public record StringLiteralNode(String value, SourceRange source) implements BlueprintExpressionNode {
    public StringLiteralNode {
        // Null is rejected, but an empty string is allowed.
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(source, "source");
    }
}
