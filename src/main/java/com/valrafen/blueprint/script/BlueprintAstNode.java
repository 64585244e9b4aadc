package com.valrafen.blueprint.script;

/** Root type of the parser's limited lightweight AST. */
public sealed interface BlueprintAstNode permits BlueprintDeclarationNode, MethodCallNode, BlueprintExpressionNode {

    /**
     * Every node records the source span it was built from.
     */
    SourceRange source();
}
