/*
 * Sends a source to the JSON parser when its first non-whitespace character is '{', and otherwise
 * to the blueprint compiler, passing the same config to either one.
 */
package com.valrafen.blueprint.script;

import com.valrafen.blueprint.config.BlueprintConfig;

import java.util.Objects;

/**
 * Chooses the compiler for normal blueprint text or the JSON parser when the source starts with
 * an object.
 */
public final class BlueprintSourceParser {
    private BlueprintSourceParser() {
    }

    public static BlueprintParseResult parse(String source, BlueprintConfig config) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(config, "config");
        return isJson(source)
                ? new BlueprintJsonParser(config).parse(source)
                : new BlueprintCompiler(config).parse(source);
    }

    /**
     * Uses Character.isWhitespace to skip leading space; a null, empty or all-whitespace source
     * returns false, and so does '// {', because '/' comes first.
     */
    public static boolean isJson(String source) {
        if (source == null) {
            return false;
        }
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            if (!Character.isWhitespace(character)) {
                return character == '{';
            }
        }
        return false;
    }
}
