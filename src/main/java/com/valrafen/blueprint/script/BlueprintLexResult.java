package com.valrafen.blueprint.script;

import java.util.List;
import java.util.Objects;

/** Tokens of one blueprint script, ending in {@link BlueprintTokenType#EOF}, with the lexer's diagnostics. */
public record BlueprintLexResult(List<BlueprintToken> tokens, List<BlueprintDiagnostic> diagnostics) {
    public BlueprintLexResult {
        tokens = List.copyOf(Objects.requireNonNull(tokens, "tokens"));
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    }
}
