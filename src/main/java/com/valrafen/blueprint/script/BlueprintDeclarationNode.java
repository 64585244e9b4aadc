package com.valrafen.blueprint.script;

import java.util.Objects;

/** AST node binding a variable name to a named blueprint. */
public record BlueprintDeclarationNode(String variableName, String blueprintName, SourceRange source) implements BlueprintAstNode {

    /**
     * These fields are checked for null but never changed. Empty names are accepted.
     */
    public BlueprintDeclarationNode {
        Objects.requireNonNull(variableName, "variableName");
        Objects.requireNonNull(blueprintName, "blueprintName");
        Objects.requireNonNull(source, "source");
    }
}
