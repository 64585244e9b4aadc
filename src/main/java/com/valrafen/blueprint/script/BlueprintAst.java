/*
 * Holds one parsed blueprint: its declaration, an unmodifiable copy of its method calls in order,
 * and the source range they cover. The constructor rejects any null part.
 */
package com.valrafen.blueprint.script;

import java.util.List;
import java.util.Objects;

/** Lightweight statement tree for one blueprint. */
public record BlueprintAst(BlueprintDeclarationNode declaration, List<MethodCallNode> methodCalls, SourceRange source) {

    public BlueprintAst {
        declaration = Objects.requireNonNull(declaration, "declaration");
        methodCalls = List.copyOf(Objects.requireNonNull(methodCalls, "methodCalls"));
        source = Objects.requireNonNull(source, "source");
    }

    /**
     * Same list as methodCalls(), under a shorter name.
     */
    public List<MethodCallNode> calls() {
        return methodCalls;
    }
}
