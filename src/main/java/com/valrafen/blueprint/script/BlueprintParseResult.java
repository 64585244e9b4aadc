/*
 * An immutable parse outcome: a possibly null AST plus a copied diagnostics list. Success needs an
 * AST and no ERROR diagnostic, and requireAst turns a failure into BlueprintParseException.
 */
package com.valrafen.blueprint.script;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record BlueprintParseResult(BlueprintAst ast, List<BlueprintDiagnostic> diagnostics) {
    public BlueprintParseResult {
        // A null list throws, and later changes to the caller's list do not reach this record.
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    }

    public Optional<BlueprintAst> astOptional() {
        return Optional.ofNullable(ast);
    }

    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(diagnostic ->
                diagnostic.severity() == DiagnosticSeverity.ERROR);
    }

    public boolean isSuccess() {
        // Diagnostics of any severity other than ERROR do not prevent success.
        return ast != null && !hasErrors();
    }

    public BlueprintAst requireAst() throws BlueprintParseException {
        if (!isSuccess()) {
            throw new BlueprintParseException(diagnostics);
        }
        return ast;
    }
}
