package com.valrafen.blueprint.script;

/**
 * Token kinds understood by the blueprint script scanner.
 */
public enum BlueprintTokenType {
    /** Simple Java-like identifiers such as {@code blueprint}. */
    IDENTIFIER,
    /** The {@code new} keyword. */
    NEW,
    /** Integer literals. */
    INTEGER,
    /** String literals. */
    STRING,
    /** Member-access separator. */
    DOT,
    /** Argument separator. */
    COMMA,
    /** Statement terminator. */
    SEMICOLON,
    /** Opening call parenthesis. */
    LEFT_PAREN,
    /** Closing call parenthesis. */
    RIGHT_PAREN,
    /** Assignment separator. */
    EQUALS,
    /** A character or string fragment that is outside the script grammar. */
    INVALID,
    /** End-of-input marker. */
    EOF
}
