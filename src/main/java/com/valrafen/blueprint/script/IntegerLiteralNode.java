/*
 * Pairs a parsed int value with the source span it came from; only the span is null-checked.
 */
package com.valrafen.blueprint.script;

import java.util.Objects;

/** Source-located integer literal node. */
public record IntegerLiteralNode(int value, SourceRange source) implements BlueprintExpressionNode {
    public IntegerLiteralNode {
        Objects.requireNonNull(source, "source");
    }
}
