package com.valrafen.blueprint.script;

/** Root type of expressions accepted by the limited blueprint grammar. */
public sealed interface BlueprintExpressionNode extends BlueprintAstNode permits IntegerLiteralNode, StringLiteralNode {}
