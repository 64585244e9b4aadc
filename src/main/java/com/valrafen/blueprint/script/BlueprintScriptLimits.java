/*
 * Holds six positive resource limits for lexing and parsing. Construction rejects any non-positive
 * value and any token count above HARD_MAXIMUM_TOKEN_COUNT. DEFAULT takes its values from
 * BlueprintConfig and derives its token budget from the command budget through
 * maximumTokenCountForCommands.
 */
package com.valrafen.blueprint.script;

import com.valrafen.blueprint.config.BlueprintConfig;

/**
 * Resource limits applied while lexing and parsing blueprint source.
 */
public record BlueprintScriptLimits(
        int maximumSourceLength,
        int maximumCommandCount,
        int maximumIdentifierLength,
        int maximumStringLength,
        int maximumDiagnosticCount,
        int maximumTokenCount
) {
    /** Hard safety ceiling for the token count. */
    public static final int HARD_MAXIMUM_TOKEN_COUNT = 1_250_000;

    /**
     * The longest call form, with seven arguments, is receiver, '.', name, '(', seven literals,
     * six commas, ')' and ';', which is 19 tokens and fits within 20.
     */
    private static final int MAXIMUM_TOKENS_PER_COMMAND = 20;
    /**
     * Covers the declaration, which is nine tokens for 'Blueprint b = new Blueprint("n");', plus
     * EOF and extra slack.
     */
    private static final int DECLARATION_AND_RECOVERY_TOKEN_ALLOWANCE = 64;

    public static final BlueprintScriptLimits DEFAULT = new BlueprintScriptLimits(
            BlueprintConfig.DEFAULT_MAXIMUM_SOURCE_SIZE_BYTES,
            BlueprintConfig.DEFAULT_MAXIMUM_COMMAND_COUNT,
            BlueprintConfig.DEFAULT_MAXIMUM_IDENTIFIER_LENGTH,
            BlueprintConfig.DEFAULT_MAXIMUM_STRING_LENGTH,
            BlueprintConfig.DEFAULT_MAXIMUM_DIAGNOSTICS_DISPLAYED,
            maximumTokenCountForCommands(BlueprintConfig.DEFAULT_MAXIMUM_COMMAND_COUNT));

    public BlueprintScriptLimits {
        requirePositive(maximumSourceLength, "maximumSourceLength");
        requirePositive(maximumCommandCount, "maximumCommandCount");
        requirePositive(maximumIdentifierLength, "maximumIdentifierLength");
        requirePositive(maximumStringLength, "maximumStringLength");
        requirePositive(maximumDiagnosticCount, "maximumDiagnosticCount");
        requirePositive(maximumTokenCount, "maximumTokenCount");
        // Checked in addition to positivity, so even explicitly built limits cannot exceed the
        // cap.
        if (maximumTokenCount > HARD_MAXIMUM_TOKEN_COUNT) {
            throw new IllegalArgumentException(
                    "maximumTokenCount must not exceed the hard safety cap of "
                            + HARD_MAXIMUM_TOKEN_COUNT);
        }
    }

    private static void requirePositive(int value, String name) {
        if (value < 1) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

    /** Derives the normal lexical budget from a command budget, with safeguards for overflow. */
    public static int maximumTokenCountForCommands(int maximumCommandCount) {
        requirePositive(maximumCommandCount, "maximumCommandCount");
        // Computed in long arithmetic, so any positive int input stays representable; 1000
        // commands give 1000 × 20 + 64 = 20064.
        long grammarBudget = Math.addExact(
                Math.multiplyExact((long) maximumCommandCount, MAXIMUM_TOKENS_PER_COMMAND),
                DECLARATION_AND_RECOVERY_TOKEN_ALLOWANCE);
        // Capping happens before the narrowing cast; 62,500 commands would give 1,250,064, which
        // is capped to 1,250,000.
        return (int) Math.min(HARD_MAXIMUM_TOKEN_COUNT, grammarBudget);
    }
}
