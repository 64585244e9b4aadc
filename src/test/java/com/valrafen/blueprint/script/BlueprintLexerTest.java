/*
 * Checks the lexer that turns blueprint script text into tokens and diagnostics, then the compiler
 * on a small script. Each lex call builds a fresh BlueprintLexer with the given limits. The types
 * helper reduces a result to its token kinds, so a whole token sequence is compared in one
 * assertion. Malformed input is expected to come back as diagnostics with codes and positions. In
 * the token-limit case the token list must still end with EOF.
 */
package com.valrafen.blueprint.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BlueprintLexerTest {
    /**
     * The script must compile to exactly 11 blocks in 2 sections, so the floor call accounts for 9
     * blocks beside the two door halves.
     */
    private static final String HUT = """
            Blueprint hut = new Blueprint("Hut");
            hut.author("tester");
            hut.section("Floor");
            hut.floor(0, 0, 0, 2, 2, "minecraft:oak_planks");
            hut.section("Door");
            hut.block(1, 1, 0, "minecraft:oak_door[half=lower,facing=south]");
            hut.block(1, 2, 0, "minecraft:oak_door[half=upper,facing=south]");
            """;

    private static BlueprintLexResult lex(String source, BlueprintScriptLimits limits) {
        return new BlueprintLexer(source, limits).lex();
    }

    private static List<BlueprintTokenType> types(BlueprintLexResult result) {
        return result.tokens().stream().map(BlueprintToken::type).toList();
    }

    @Test
    void scansEveryTokenKindSkippingComments() {
        // Neither comment yields a token. The minus sign belongs to the INTEGER token -12, and the
        // escaped quote stays inside one STRING token.
        BlueprintLexResult result = lex("// line\nb = new B(-12, \"a\\\"b\"); /* block\n */ x.y", BlueprintScriptLimits.DEFAULT);
        assertEquals(List.of(BlueprintTokenType.IDENTIFIER, BlueprintTokenType.EQUALS, BlueprintTokenType.NEW,
                BlueprintTokenType.IDENTIFIER, BlueprintTokenType.LEFT_PAREN, BlueprintTokenType.INTEGER,
                BlueprintTokenType.COMMA, BlueprintTokenType.STRING, BlueprintTokenType.RIGHT_PAREN,
                BlueprintTokenType.SEMICOLON, BlueprintTokenType.IDENTIFIER, BlueprintTokenType.DOT,
                BlueprintTokenType.IDENTIFIER, BlueprintTokenType.EOF), types(result));
        assertTrue(result.diagnostics().isEmpty());
        assertEquals("-12", result.tokens().get(5).value());
        assertEquals("a\"b", result.tokens().get(7).value());
        BlueprintToken last = result.tokens().get(12);
        assertEquals(3, last.range().start().line());
        assertEquals(7, last.range().start().column());
    }

    @Test
    void reportsMalformedInputAsDiagnostics() {
        BlueprintLexResult invalid = lex("a;\n  @", BlueprintScriptLimits.DEFAULT);
        assertEquals(BlueprintTokenType.INVALID, invalid.tokens().get(2).type());
        BlueprintDiagnostic diagnostic = invalid.diagnostics().getFirst();
        assertEquals("OCK-LEX-INVALID-CHARACTER", diagnostic.code());
        assertEquals(2, diagnostic.line());
        assertEquals(3, diagnostic.column());

        BlueprintDiagnostic string = lex("x(\n \"open", BlueprintScriptLimits.DEFAULT).diagnostics().getFirst();
        assertEquals("OCK-LEX-UNTERMINATED-STRING", string.code());
        assertEquals(2, string.line());
        assertEquals(2, string.column());
        // A backslash as the last character must still give exactly one diagnostic, the
        // unterminated string.
        assertEquals(List.of("OCK-LEX-UNTERMINATED-STRING"), lex("b(\"minecraft:stone\\", BlueprintScriptLimits.DEFAULT)
                .diagnostics().stream().map(BlueprintDiagnostic::code).toList());
        assertEquals("OCK-LEX-UNTERMINATED-COMMENT", lex("x /* open", BlueprintScriptLimits.DEFAULT).diagnostics().getFirst().code());

        // These small limits let each limit check trip on short input: a 5-letter identifier, a
        // 4-character string, five identifiers and a 41-character source.
        BlueprintScriptLimits small = new BlueprintScriptLimits(40, 10, 4, 3, 10, 3);
        assertEquals("OCK-LEX-IDENTIFIER-LENGTH", lex("abcde", small).diagnostics().getFirst().code());
        assertEquals("OCK-LEX-STRING-LENGTH", lex("\"abcd\"", small).diagnostics().getFirst().code());
        BlueprintLexResult tooMany = lex("a b c d e", small);
        assertEquals("OCK-LEX-TOKEN-LIMIT", tooMany.diagnostics().getFirst().code());
        assertEquals(BlueprintTokenType.EOF, tooMany.tokens().getLast().type());
        assertEquals("OCK-LEX-SOURCE-LIMIT", lex("x".repeat(41), small).diagnostics().getFirst().code());
    }

    @Test
    void compilesTheHutAndABlockWestOfTheOrigin() {
        BlueprintCompilationResult hut = new BlueprintCompiler().compile(HUT);
        assertTrue(hut.diagnostics().isEmpty(), hut.diagnostics().toString());
        assertEquals(11, hut.blueprint().totalBlockCount());
        assertEquals(2, hut.blueprint().sections().size());

        assertTrue(new BlueprintCompiler().compile(HUT + "hut.block(-1, 1, 0, \"minecraft:stone\");\n").successful());
    }
}
