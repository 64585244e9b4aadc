/*
 * Records a call of the form receiver.method(args) together with its source span, and rejects null
 * components.
 */
package com.valrafen.blueprint.script;

import java.util.List;
import java.util.Objects;

/** Source-located method invocation on a receiver with its argument expressions. */
public record MethodCallNode(String receiver, String methodName, List<BlueprintExpressionNode> arguments, SourceRange source) implements BlueprintAstNode {
    public MethodCallNode {
        Objects.requireNonNull(receiver, "receiver");
        Objects.requireNonNull(methodName, "methodName");
        // Copying makes the argument list immutable and independent of the caller's list;
        // List.copyOf also rejects null elements.
        arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
        Objects.requireNonNull(source, "source");
    }
}
