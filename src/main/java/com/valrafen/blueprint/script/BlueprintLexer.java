/*
 * Turns blueprint script text into tokens in one forward pass, with offset, line and column held
 * as fields that only move forward and are never reset. lex alternates skipWhitespaceAndComments
 * and scanToken until the text runs out; every scanner consumes characters through advance and
 * records results through add and error. Source length and token count stop scanning when
 * exceeded, while overlong identifiers and strings are still emitted and only flagged.
 */
package com.valrafen.blueprint.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Scans blueprint script source into tokens. Malformed input never throws: it yields
 * {@link BlueprintTokenType#INVALID} tokens or {@code OCK-LEX-...} diagnostics, and the token list
 * always ends with one {@link BlueprintTokenType#EOF}.
 */
public final class BlueprintLexer {
    private final String source;
    private final BlueprintScriptLimits limits;
    private final List<BlueprintToken> tokens = new ArrayList<>();
    private final List<BlueprintDiagnostic> diagnostics = new ArrayList<>();
    /**
     * Zero-based index of the next unread character; line and column describe the same point,
     * one-based.
     */
    private int offset;
    private int line = 1;
    private int column = 1;

    public BlueprintLexer(String source, BlueprintScriptLimits limits) {
        this.source = Objects.requireNonNull(source, "source");
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    public BlueprintLexResult lex() {
        // Oversized text is not scanned at all: the result is this one error plus an EOF at the
        // start.
        if (source.length() > limits.maximumSourceLength()) {
            error(SourceRange.at(SourcePosition.START), "OCK-LEX-SOURCE-LIMIT",
                    "Blueprint source is longer than " + limits.maximumSourceLength() + " characters.",
                    "Shorten the blueprint or split it into multiple files.");
            tokens.add(BlueprintToken.simple(BlueprintTokenType.EOF, "", SourceRange.at(SourcePosition.START)));
            return new BlueprintLexResult(tokens, diagnostics);
        }
        while (skipWhitespaceAndComments()) {
            // Checked before each token, so at most maximumTokenCount tokens are scanned and the
            // rest of the text is left unread; the EOF added afterwards comes on top of that
            // count.
            if (tokens.size() >= limits.maximumTokenCount()) {
                error(SourceRange.at(position()), "OCK-LEX-TOKEN-LIMIT",
                        "Blueprint contains more than " + limits.maximumTokenCount() + " tokens.",
                        "Shorten the blueprint or split it into multiple files.");
                break;
            }
            scanToken();
        }
        tokens.add(BlueprintToken.simple(BlueprintTokenType.EOF, "", SourceRange.at(position())));
        return new BlueprintLexResult(tokens, diagnostics);
    }

    /** Skips blanks and comments; returns whether a token follows. */
    private boolean skipWhitespaceAndComments() {
        while (offset < source.length()) {
            char current = source.charAt(offset);
            if (Character.isWhitespace(current)) {
                advance();
            } else if (current == '/' && peek(1) == '/') {
                while (offset < source.length() && source.charAt(offset) != '\n') advance();
            } else if (current == '/' && peek(1) == '*') {
                SourcePosition start = position();
                int close = source.indexOf("*/", offset + 2);
                int end = close < 0 ? source.length() : close + 2;
                while (offset < end) advance();
                if (close < 0) {
                    error(new SourceRange(start, position()), "OCK-LEX-UNTERMINATED-COMMENT",
                            "Block comment is not closed.", "Close the comment with */.");
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private void scanToken() {
        SourcePosition start = position();
        char current = source.charAt(offset);
        if (Character.isJavaIdentifierStart(current)) {
            scanIdentifier(start);
        } else if (isDigit(current) || current == '-' && isDigit(peek(1))) {
            advance();
            while (isDigit(peek(0))) advance();
            add(BlueprintTokenType.INTEGER, start);
        } else if (current == '"') {
            scanString(start);
        } else {
            BlueprintTokenType type = switch (current) {
                case '.' -> BlueprintTokenType.DOT;
                case ',' -> BlueprintTokenType.COMMA;
                case ';' -> BlueprintTokenType.SEMICOLON;
                case '(' -> BlueprintTokenType.LEFT_PAREN;
                case ')' -> BlueprintTokenType.RIGHT_PAREN;
                case '=' -> BlueprintTokenType.EQUALS;
                default -> BlueprintTokenType.INVALID;
            };
            // Any other character is consumed singly, so an unexpected one yields a single INVALID
            // token and scanning carries on with the next.
            advance();
            BlueprintToken token = add(type, start);
            if (type == BlueprintTokenType.INVALID) {
                error(token.range(), "OCK-LEX-INVALID-CHARACTER",
                        "Unexpected character '" + current + "'.",
                        "Blueprint scripts only use names, numbers, strings and . , ; ( ) =");
            }
        }
    }

    private void scanIdentifier(SourcePosition start) {
        while (offset < source.length() && Character.isJavaIdentifierPart(source.charAt(offset))) advance();
        String lexeme = source.substring(start.offset(), offset);
        // Only the exact lexeme new becomes NEW; newer or New stay IDENTIFIER.
        BlueprintToken token = add("new".equals(lexeme) ? BlueprintTokenType.NEW : BlueprintTokenType.IDENTIFIER, start);
        if (lexeme.length() > limits.maximumIdentifierLength()) {
            error(token.range(), "OCK-LEX-IDENTIFIER-LENGTH",
                    "Identifier is longer than " + limits.maximumIdentifierLength() + " characters.",
                    "Use a shorter name.");
        }
    }

    private void scanString(SourcePosition start) {
        advance();
        StringBuilder value = new StringBuilder();
        // A newline ends the loop, so a string cannot span lines.
        while (offset < source.length() && source.charAt(offset) != '"' && source.charAt(offset) != '\n') {
            char current = source.charAt(offset);
            advance();
            if (current != '\\') {
                value.append(current);
                continue;
            }
            // A backslash as the last character of the text leaves the loop, which then reports
            // the string as unterminated.
            if (offset >= source.length()) break;
            char escaped = source.charAt(offset);
            switch (escaped) {
                case '"', '\\', '\'' -> value.append(escaped);
                case 'n' -> value.append('\n');
                case 't' -> value.append('\t');
                // An unknown escape is reported at the character after the backslash, which is not
                // consumed here, so the next pass appends it as is: \q puts q in the value.
                default -> {
                    error(SourceRange.at(position()), "OCK-LEX-INVALID-ESCAPE",
                            "Unsupported escape sequence in string.", "Use \\\", \\\\, \\n or \\t.");
                    continue;
                }
            }
            advance();
        }
        // Reached at end of text or at a newline; the INVALID token runs from the quote up to that
        // point, without the newline.
        if (offset >= source.length() || source.charAt(offset) != '"') {
            BlueprintToken token = add(BlueprintTokenType.INVALID, start);
            error(new SourceRange(start, token.range().end()), "OCK-LEX-UNTERMINATED-STRING",
                    "String literal is not closed.", "Close the string with a double quote on the same line.");
            return;
        }
        advance();
        // The lexeme keeps quotes and backslashes, while the value holds the decoded text: for the
        // six characters "a\"b" the value is the three characters a"b.
        BlueprintToken token = new BlueprintToken(BlueprintTokenType.STRING,
                source.substring(start.offset(), offset), value.toString(), new SourceRange(start, position()));
        tokens.add(token);
        // The limit is checked against the decoded length, so each escape counts as one character.
        if (value.length() > limits.maximumStringLength()) {
            error(token.range(), "OCK-LEX-STRING-LENGTH",
                    "String literal is longer than " + limits.maximumStringLength() + " characters.",
                    "Shorten the string.");
        }
    }

    private BlueprintToken add(BlueprintTokenType type, SourcePosition start) {
        BlueprintToken token = BlueprintToken.simple(type, source.substring(start.offset(), offset),
                new SourceRange(start, position()));
        tokens.add(token);
        return token;
    }

    private void error(SourceRange range, String code, String message, String suggestion) {
        diagnostics.add(new BlueprintDiagnostic(DiagnosticSeverity.ERROR, code, message, range, suggestion));
    }

    private void advance() {
        // Every consumed character goes through here so line and column stay correct; a newline
        // moves to column 1 of the next line.
        if (source.charAt(offset++) == '\n') {
            line++;
            column = 1;
        } else {
            column++;
        }
    }

    private char peek(int distance) {
        int index = offset + distance;
        // '\0' stands for past-the-end; it is not a digit, '/' or '*', so lookahead checks on it
        // fail.
        return index < source.length() ? source.charAt(index) : '\0';
    }

    private static boolean isDigit(char character) {
        return character >= '0' && character <= '9';
    }

    private SourcePosition position() {
        return new SourcePosition(offset, line, column);
    }
}
