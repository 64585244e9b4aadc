/*
 * Parses a block-state string in two stages: a regular expression splits it into an optional
 * namespace, a path and a bracketed property list, then the block is looked up in the registry and
 * each property=value pair is applied in turn, starting from the default state. The first failure
 * returns an error result with an OCK-BLOCK code and, for unknown blocks, properties and values, a
 * suggestion chosen by closest from the valid alternatives.
 */
package com.valrafen.blueprint.validation;

import java.util.Collection;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Resolves block-state strings such as {@code minecraft:oak_stairs[facing=east,half=bottom]}
 * against the block registry. Unnamed properties keep the block's default value.
 */
public final class BlockStateParser {
    /**
     * Group 1 is the optional namespace, group 2 the path and group 3 everything between the first
     * [ and a final ]; the pairs inside are checked separately by PROPERTY.
     */
    private static final Pattern STATE = Pattern.compile("(?:([a-z0-9_.-]+):)?([a-z0-9_./-]+)(?:\\[(.*)])?");
    private static final Pattern PROPERTY = Pattern.compile("([a-z0-9_]+)=([a-z0-9_]+)");

    public ParseResult parse(String text) {
        // Null or blank text becomes empty, which fails the match because a path needs at least
        // one character.
        Matcher matcher = STATE.matcher(text == null ? "" : text.trim());
        if (!matcher.matches()) {
            return ParseResult.error("OCK-BLOCK-SYNTAX",
                    "Malformed block state '" + text + "'; expected namespace:block[property=value,...].", null);
        }
        String namespace = matcher.group(1) == null ? "minecraft" : matcher.group(1);
        class_2960 id = class_2960.method_60655(namespace, matcher.group(2));
        class_2248 block = class_7923.field_41175.method_63535(id);
        if (block == null) {
            return ParseResult.error("OCK-BLOCK-UNKNOWN", "Unknown block '" + id + "'.",
                    closest(id.toString(), class_7923.field_41175.method_10235().stream().map(class_2960::toString).toList()));
        }
        class_2680 state = block.method_9564();
        // An empty or blank bracket, as in stone[], gives the default state.
        if (matcher.group(3) == null || matcher.group(3).isBlank()) {
            return ParseResult.success(state);
        }
        // The -1 limit keeps empty pieces, so [facing=east,] yields an empty assignment that fails
        // as a syntax error instead of being dropped.
        for (String assignment : matcher.group(3).split(",", -1)) {
            Matcher property = PROPERTY.matcher(assignment.trim());
            if (!property.matches()) {
                return ParseResult.error("OCK-BLOCK-SYNTAX",
                        "Malformed property '" + assignment.trim() + "' in '" + text + "'; expected property=value.", null);
            }
            String name = property.group(1);
            class_2769<?> definition = block.method_9595().method_11663(name);
            if (definition == null) {
                return ParseResult.error("OCK-BLOCK-UNKNOWN-PROPERTY",
                        "Block '" + id + "' has no property '" + name + "'.",
                        closest(name, block.method_9595().method_11659().stream().map(class_2769::method_11899).toList()));
            }
            class_2680 changed = with(state, definition, property.group(2));
            if (changed == null) {
                return ParseResult.error("OCK-BLOCK-INVALID-VALUE",
                        "Property '" + name + "' of '" + id + "' does not accept '" + property.group(2) + "'.",
                        closest(property.group(2), valueNames(definition)));
            }
            // Each pair applies on top of the previous ones, so a repeated property keeps its last
            // value: facing=east,facing=west gives west.
            state = changed;
        }
        return ParseResult.success(state);
    }

    /**
     * The type parameter ties the parsed value to the property's own type, which the set call
     * needs; an unparsable value gives null.
     */
    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        Optional<T> parsed = property.method_11900(value);
        return parsed.map(parsedValue -> state.method_11657(property, parsedValue)).orElse(null);
    }

    private static <T extends Comparable<T>> Collection<String> valueNames(class_2769<T> property) {
        return property.method_11898().stream().map(property::method_11901).toList();
    }

    /** Returns the candidate nearest by edit distance, when it is close enough to be a likely typo. */
    private static String closest(String input, Collection<String> candidates) {
        String best = null;
        // Accepted distances grow with input length: a 4-letter input allows up to 2, a 12-letter
        // one up to 4. For esat against east the distance is 2, below 3, so east is suggested.
        int bestDistance = Math.max(2, input.length() / 3) + 1;
        for (String candidate : candidates) {
            int distance = distance(input, candidate);
            // Strict less-than keeps the earlier candidate on ties; null comes back when none is
            // near enough.
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Edit distance computed with two rolling rows, so memory grows only with the right string's
     * length.
     */
    private static int distance(String left, String right) {
        int[] previous = new int[right.length() + 1];
        int[] current = new int[right.length() + 1];
        for (int j = 0; j <= right.length(); j++) previous[j] = j;
        for (int i = 1; i <= left.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= right.length(); j++) {
                int cost = left.charAt(i - 1) == right.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // After the final swap the last computed row sits in previous, which also holds when left
        // is empty.
        return previous[right.length()];
    }

    /** Outcome of one parse: the state, or an {@code OCK-BLOCK-...} code, a message and an optional suggestion. */
    public record ParseResult(boolean successful, class_2680 state, String code, String message, String suggestion) {
        public static ParseResult success(class_2680 state) {
            return new ParseResult(true, state, null, null, null);
        }

        public static ParseResult error(String code, String message, String suggestion) {
            return new ParseResult(false, null, code, message, suggestion);
        }
    }
}
