/*
 * Turns JSON blueprint text into a BlueprintAst. The declaration binds "build" to the blueprint
 * name, and the calls are the author, description and minecraftVersion calls, then for each
 * section a section call followed by one call per operation. parse drives the flow: source-size
 * check, JSON parsing, top-level checks, then per-section and per-operation translation through
 * the parse* helpers. Problems are collected as ERROR diagnostics in one shared list rather than
 * thrown. Any error leaves the result with no AST. Every node and diagnostic carries the same
 * range spanning the whole source.
 */
package com.valrafen.blueprint.script;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valrafen.blueprint.config.BlueprintConfig;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Converts the UTF-8 JSON blueprint interchange format into the blueprint AST.
 */
public final class BlueprintJsonParser {

    /**
     * The only value accepted for formatVersion.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Receiver name used for the declaration and for every generated call.
     */
    private static final String RECEIVER = "build";
    /**
     * Allowed top-level keys. Any other key adds an unsupported-field error, but parsing
     * continues.
     */
    private static final Set<String> TOP_LEVEL_FIELDS = Set.of(
            "formatVersion",
            "name",
            "author",
            "description",
            "minecraftVersion",
            "sections"
    );
    /**
     * Allowed keys of each section object.
     */
    private static final Set<String> SECTION_FIELDS = Set.of("name", "operations");

    /**
     * Supplies the source-size, string-length and command-count limits.
     */
    private final BlueprintConfig config;

    public BlueprintJsonParser(BlueprintConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    /**
     * Returns early with no AST when the source is over the size limit, is not JSON, or is not an
     * object. Otherwise it keeps validating after errors so that one pass reports as many problems
     * as it can, and it drops the AST at the end if any error was recorded.
     */
    public BlueprintParseResult parse(String source) {
        Objects.requireNonNull(source, "source");
        SourceRange sourceRange = sourceRange(source);
        ArrayList<BlueprintDiagnostic> diagnostics = new ArrayList<>();
        // The limit counts UTF-8 bytes, not characters, so ten two-byte characters count as 20.
        if (source.getBytes(StandardCharsets.UTF_8).length > config.maximumSourceSizeBytes()) {
            error(diagnostics, sourceRange, "OCK-JSON-SOURCE-LIMIT", "JSON blueprint exceeds the configured source-size limit.",
                    "Reduce the blueprint or increase the source limit carefully.");
            return new BlueprintParseResult(null, diagnostics);
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(source);
        } catch (JsonParseException | IllegalStateException exception) {
            error(diagnostics, sourceRange, "OCK-JSON-SYNTAX", "Invalid JSON: " + readableMessage(exception),
                    "Return one JSON object with double-quoted keys and no trailing commas.");
            return new BlueprintParseResult(null, diagnostics);
        }
        if (!parsed.isJsonObject()) {
            error(diagnostics, sourceRange, "OCK-JSON-ROOT", "The blueprint root must be one JSON object.", null);
            return new BlueprintParseResult(null, diagnostics);
        }
        JsonObject root = parsed.getAsJsonObject();
        // Unknown keys are only reported; the known keys are still read.
        rejectUnknownFields(root, TOP_LEVEL_FIELDS, "top-level blueprint", diagnostics, sourceRange);
        // integer() yields null for non-numbers and for numbers that are not exact ints, so 1.0
        // counts as 1, while 1.5 or the string "1" fails.
        Integer formatVersion = integer(root.get("formatVersion"));
        if (formatVersion == null || formatVersion != FORMAT_VERSION) {
            error(diagnostics, sourceRange, "OCK-JSON-FORMAT-VERSION", "formatVersion must be the integer " + FORMAT_VERSION + '.', null);
        }
        // Every field is read even after earlier failures. A missing or non-string field gives
        // null plus an OCK-JSON-STRING error.
        String name = requiredString(root, "name", diagnostics, sourceRange);
        String author = requiredString(root, "author", diagnostics, sourceRange);
        String description = requiredString(root, "description", diagnostics, sourceRange);
        String minecraftVersion = requiredString(root, "minecraftVersion", diagnostics, sourceRange);
        JsonArray sections = requiredArray(root, "sections", diagnostics, sourceRange);
        if (name != null && name.isBlank()) {
            error(diagnostics, sourceRange, "OCK-JSON-NAME", "name must not be blank.", null);
        }
        // Length checks skip null values, so an absent field is reported only once.
        validateStringLength(name, "name", diagnostics, sourceRange);
        validateStringLength(author, "author", diagnostics, sourceRange);
        validateStringLength(description, "description", diagnostics, sourceRange);
        validateStringLength(minecraftVersion, "minecraftVersion", diagnostics, sourceRange);

        // Metadata calls come first, in a fixed order, and they count toward the command limit
        // checked below.
        ArrayList<MethodCallNode> calls = new ArrayList<>();
        if (author != null) {
            calls.add(stringCall("author", sourceRange, author));
        }
        if (description != null) {
            calls.add(stringCall("description", sourceRange, description));
        }
        if (minecraftVersion != null) {
            calls.add(stringCall("minecraftVersion", sourceRange, minecraftVersion));
        }
        if (sections != null) {
            // An empty array is reported, and the loop then simply does not run.
            if (sections.isEmpty()) {
                error(diagnostics, sourceRange, "OCK-JSON-SECTIONS", "sections must contain at least one section.", null);
            }
            for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
                // Compares against all calls collected so far, metadata included. With a limit of
                // 5, three metadata calls plus one section call and one operation fill it, and the
                // next section stops with this error.
                if (calls.size() >= config.maximumCommandCount()) {
                    error(diagnostics, sourceRange, "OCK-JSON-COMMAND-LIMIT", "JSON blueprint exceeds the configured command limit.", null);
                    break;
                }
                JsonElement sectionElement = sections.get(sectionIndex);
                // A non-object section is skipped, and later sections are still processed.
                if (!sectionElement.isJsonObject()) {
                    error(diagnostics, sourceRange, "OCK-JSON-SECTION", "Section " + sectionIndex + " must be an object.", null);
                    continue;
                }
                JsonObject section = sectionElement.getAsJsonObject();
                rejectUnknownFields(section, SECTION_FIELDS, "section", diagnostics, sourceRange);
                String sectionName = requiredString(section, "name", diagnostics, sourceRange);
                JsonArray operations = requiredArray(section, "operations", diagnostics, sourceRange);
                // Without a usable name or operations array no section call is emitted, so none of
                // that section's operations are added.
                if (sectionName == null || operations == null) {
                    continue;
                }
                if (sectionName.isBlank()) {
                    error(diagnostics, sourceRange, "OCK-JSON-SECTION-NAME", "Section names must not be blank.", null);
                    continue;
                }
                // An over-long name is reported but the section is still emitted; that error later
                // discards the AST.
                validateStringLength(sectionName, "section name", diagnostics, sourceRange);
                calls.add(stringCall("section", sourceRange, sectionName));
                for (int operationIndex = 0; operationIndex < operations.size(); operationIndex++) {
                    // Checked before each operation, so a section call can take the last slot and
                    // leave its operations unadded. The break only ends this section, and the
                    // outer check then adds a second limit error if another section follows.
                    if (calls.size() >= config.maximumCommandCount()) {
                        error(diagnostics, sourceRange, "OCK-JSON-COMMAND-LIMIT", "JSON blueprint exceeds the configured command limit.", null);
                        break;
                    }
                    MethodCallNode operation = parseOperation(operations.get(operationIndex), sectionName, operationIndex, diagnostics, sourceRange);
                    // A null operation already has its diagnostic, so it is just left out.
                    if (operation != null) {
                        calls.add(operation);
                    }
                }
            }
        }
        // Any ERROR, including errors for operations that were still added, drops the whole AST
        // and returns only diagnostics.
        boolean hasErrors = diagnostics.stream().anyMatch(diagnostic -> diagnostic.severity() == DiagnosticSeverity.ERROR);
        if (name == null || hasErrors) {
            return new BlueprintParseResult(null, diagnostics);
        }
        BlueprintDeclarationNode declaration = new BlueprintDeclarationNode(RECEIVER, name, sourceRange);
        return new BlueprintParseResult(new BlueprintAst(declaration, calls, sourceRange), diagnostics);
    }

    /**
     * Records an error and returns null when the element is not an object, has no string type, or
     * names an unknown type. Otherwise it hands off to the parser for that type, which may also
     * return null.
     */
    private MethodCallNode parseOperation(JsonElement element, String sectionName, int operationIndex,
            List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        if (!element.isJsonObject()) {
            error(diagnostics, range, "OCK-JSON-OPERATION", "Operation " + operationIndex + " in section '" + sectionName + "' must be an object.", null);
            return null;
        }
        JsonObject operation = element.getAsJsonObject();
        String type = requiredString(operation, "type", diagnostics, range);
        if (type == null) {
            return null;
        }
        return switch (type) {
            case "block" -> parseBlock(operation, diagnostics, range);
            // These five share the from/to/block shape and keep their type as the method name: six
            // integers, then the block.
            case "line", "fill", "wall", "hollowBox", "outlineBox" -> parseRangeBlock(type, operation, diagnostics, range);
            case "floor" -> parseFloor(operation, diagnostics, range);
            case "pillar" -> parsePillar(operation, diagnostics, range);
            case "clear" -> parseClear(operation, diagnostics, range);
            default -> {
                error(diagnostics, range, "OCK-JSON-OPERATION-TYPE", "Unsupported operation type '" + type + "'.", null);
                yield null;
            }
        };
    }

    /**
     * Builds block(x, y, z, block).
     */
    private MethodCallNode parseBlock(JsonObject operation, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        // Returns before positions are read when keys are wrong, so only the field errors are
        // reported for such an operation.
        if (!exactFields(operation, Set.of("type", "position", "block"), diagnostics, range)) return null;
        int[] position = position(operation, "position", diagnostics, range);
        String block = requiredString(operation, "block", diagnostics, range);
        if (position == null || block == null) return null;
        // Block-text problems are recorded but the call is still built; the recorded error later
        // voids the AST.
        validateBlockText(block, diagnostics, range);
        // integers() sizes its list one larger, leaving room for the block string.
        ArrayList<BlueprintExpressionNode> arguments = integers(position, range);
        arguments.add(string(block, range));
        return new MethodCallNode(RECEIVER, "block", arguments, range);
    }

    private MethodCallNode parseRangeBlock(String type, JsonObject operation, List<BlueprintDiagnostic> diagnostics,
            SourceRange range) {
        if (!exactFields(operation, Set.of("type", "from", "to", "block"), diagnostics, range)) return null;
        int[] from = position(operation, "from", diagnostics, range);
        int[] to = position(operation, "to", diagnostics, range);
        String block = requiredString(operation, "block", diagnostics, range);
        if (from == null || to == null || block == null) return null;
        validateBlockText(block, diagnostics, range);
        if ("line".equals(type)) {
            // Counts the axes that differ. From (0,64,0) to (5,64,0) changes one axis and passes,
            // (5,65,0) changes two and is rejected, and identical points change none and pass.
            int changedAxes = (from[0] == to[0] ? 0 : 1) + (from[1] == to[1] ? 0 : 1) + (from[2] == to[2] ? 0 : 1);
            if (changedAxes > 1) {
                error(diagnostics, range, "OCK-JSON-DIAGONAL-LINE", "line operations may change on only one axis.",
                        "Use block operations or multiple axis-aligned lines.");
                return null;
            }
        }
        ArrayList<BlueprintExpressionNode> arguments = integers(from, range);
        arguments.addAll(integers(to, range));
        arguments.add(string(block, range));
        return new MethodCallNode(RECEIVER, type, arguments, range);
    }

    /**
     * Builds floor(x1, y, z1, x2, z2, block). The shared Y appears once, so the Y of to is dropped
     * after the equality check.
     */
    private MethodCallNode parseFloor(JsonObject operation, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        if (!exactFields(operation, Set.of("type", "from", "to", "block"), diagnostics, range)) return null;
        int[] from = position(operation, "from", diagnostics, range);
        int[] to = position(operation, "to", diagnostics, range);
        String block = requiredString(operation, "block", diagnostics, range);
        if (from == null || to == null || block == null) return null;
        // Runs before validateBlockText, so a floor with unequal Y values gets no block-text
        // error.
        if (from[1] != to[1]) {
            error(diagnostics, range, "OCK-JSON-FLOOR-Y", "floor from/to positions must use the same Y coordinate.", null);
            return null;
        }
        validateBlockText(block, diagnostics, range);
        return call("floor", range, integer(from[0], range), integer(from[1], range), integer(from[2], range),
                integer(to[0], range), integer(to[2], range), string(block, range));
    }

    /**
     * Builds pillar(x, y1, z, y2, block), keeping the shared X and Z once. For example, from
     * (2,60,3) to (2,70,3) gives pillar(2, 60, 3, 70, block).
     */
    private MethodCallNode parsePillar(JsonObject operation, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        if (!exactFields(operation, Set.of("type", "from", "to", "block"), diagnostics, range)) return null;
        int[] from = position(operation, "from", diagnostics, range);
        int[] to = position(operation, "to", diagnostics, range);
        String block = requiredString(operation, "block", diagnostics, range);
        if (from == null || to == null || block == null) return null;
        if (from[0] != to[0] || from[2] != to[2]) {
            error(diagnostics, range, "OCK-JSON-PILLAR-AXIS", "pillar from/to positions must keep X and Z equal.", null);
            return null;
        }
        validateBlockText(block, diagnostics, range);
        return call("pillar", range, integer(from[0], range), integer(from[1], range), integer(from[2], range),
                integer(to[1], range), string(block, range));
    }

    /**
     * Has two shapes: with a position key it becomes clear(x, y, z); otherwise it needs from and
     * to and becomes clear with six integers. Supplying position together with from or to fails
     * the single-position field check.
     */
    private MethodCallNode parseClear(JsonObject operation, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        if (operation.has("position")) {
            if (!exactFields(operation, Set.of("type", "position"), diagnostics, range)) return null;
            int[] position = position(operation, "position", diagnostics, range);
            return position == null ? null : new MethodCallNode(RECEIVER, "clear", integers(position, range), range);
        }
        if (!exactFields(operation, Set.of("type", "from", "to"), diagnostics, range)) return null;
        int[] from = position(operation, "from", diagnostics, range);
        int[] to = position(operation, "to", diagnostics, range);
        if (from == null || to == null) return null;
        ArrayList<BlueprintExpressionNode> arguments = integers(from, range);
        arguments.addAll(integers(to, range));
        return new MethodCallNode(RECEIVER, "clear", arguments, range);
    }

    /**
     * Absent, non-array and wrong-length values share one error. Coordinates are checked in order,
     * and only the first non-integer one is reported.
     */
    private int[] position(JsonObject object, String field, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 3) {
            error(diagnostics, range, "OCK-JSON-POSITION", field + " must be an array of exactly three integers.", null);
            return null;
        }
        int[] coordinates = new int[3];
        for (int index = 0; index < 3; index++) {
            Integer coordinate = integer(value.getAsJsonArray().get(index));
            if (coordinate == null) {
                error(diagnostics, range, "OCK-JSON-COORDINATE", field + " coordinate " + index + " must be an integer.", null);
                return null;
            }
            coordinates[index] = coordinate;
        }
        return coordinates;
    }

    private void validateBlockText(String block, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        validateStringLength(block, "block", diagnostics, range);
        // Only the prefix is checked here. The length error and this one can both be reported for
        // the same value.
        if (!block.startsWith("minecraft:")) {
            error(diagnostics, range, "OCK-JSON-BLOCK-NAMESPACE", "Block values must start with 'minecraft:'.", null);
        }
    }

    /**
     * Unlike rejectUnknownFields, it also reports missing keys and returns false for either kind.
     * Every problem is reported before it returns.
     */
    private boolean exactFields(JsonObject object, Set<String> expected, List<BlueprintDiagnostic> diagnostics,
            SourceRange range) {
        boolean valid = true;
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (!expected.contains(field.getKey())) {
                // type is a string here because parseOperation already read it with requiredString
                // before dispatching.
                error(diagnostics, range, "OCK-JSON-UNSUPPORTED-FIELD", "Operation type '" + object.get("type").getAsString()
                        + "' does not support field '" + field.getKey() + "'.", null);
                valid = false;
            }
        }
        for (String field : expected) {
            if (!object.has(field)) {
                error(diagnostics, range, "OCK-JSON-MISSING-FIELD", "Operation is missing required field '" + field + "'.", null);
                valid = false;
            }
        }
        return valid;
    }

    private void rejectUnknownFields(JsonObject object, Set<String> supported, String context,
            List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (!supported.contains(field.getKey())) {
                error(diagnostics, range, "OCK-JSON-UNSUPPORTED-FIELD", "Unsupported " + context + " field '" + field.getKey() + "'.", null);
            }
        }
    }

    /**
     * Null, numbers, booleans, arrays and objects all fail. Any JSON string passes, blank ones
     * included, so callers check blankness where it matters.
     */
    private String requiredString(JsonObject object, String field, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        JsonElement value = object.get(field);
        if (value instanceof JsonPrimitive primitive && primitive.isString()) {
            return primitive.getAsString();
        }
        error(diagnostics, range, "OCK-JSON-STRING", field + " must be a JSON string.", null);
        return null;
    }

    /**
     * Returns the array, or null after recording an OCK-JSON-ARRAY error.
     */
    private JsonArray requiredArray(JsonObject object, String field, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        JsonElement value = object.get(field);
        if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        error(diagnostics, range, "OCK-JSON-ARRAY", field + " must be a JSON array.", null);
        return null;
    }

    /**
     * Measures String.length in UTF-16 units, unlike the byte-based source limit. A null value is
     * ignored.
     */
    private void validateStringLength(String value, String field, List<BlueprintDiagnostic> diagnostics, SourceRange range) {
        if (value != null && value.length() > config.maximumStringLength()) {
            error(diagnostics, range, "OCK-JSON-STRING-LIMIT", field + " exceeds the configured string-length limit.", null);
        }
    }

    /**
     * Parses through BigDecimal, so 3.0 or 3e0 become 3, while 3.5 or 3000000000 make
     * intValueExact throw and yield null.
     */
    private static Integer integer(JsonElement value) {
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isNumber()) return null;
        try {
            return new BigDecimal(primitive.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            return null;
        }
    }

    private static MethodCallNode stringCall(String method, SourceRange range, String value) {
        return call(method, range, string(value, range));
    }

    /**
     * Wraps the arguments in an unmodifiable list on the shared receiver.
     */
    private static MethodCallNode call(String method, SourceRange range, BlueprintExpressionNode... arguments) {
        return new MethodCallNode(RECEIVER, method, List.of(arguments), range);
    }

    private static ArrayList<BlueprintExpressionNode> integers(int[] values, SourceRange range) {
        ArrayList<BlueprintExpressionNode> result = new ArrayList<>(values.length + 1);
        for (int value : values) {
            result.add(integer(value, range));
        }
        return result;
    }

    /**
     * Wraps an already validated int as a literal node.
     */
    private static IntegerLiteralNode integer(int value, SourceRange range) {
        return new IntegerLiteralNode(value, range);
    }

    private static StringLiteralNode string(String value, SourceRange range) {
        return new StringLiteralNode(value, range);
    }

    private static SourceRange sourceRange(String source) {
        int line = 1;
        int column = 1;
        for (int index = 0; index < source.length(); index++) {
            if (source.charAt(index) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new SourceRange(SourcePosition.START, new SourcePosition(source.length(), line, column));
    }

    /**
     * Every diagnostic this parser creates is an ERROR, so each call here makes parse return no
     * AST.
     */
    private static void error(List<BlueprintDiagnostic> diagnostics, SourceRange range, String code, String message, String suggestion) {
        diagnostics.add(new BlueprintDiagnostic(DiagnosticSeverity.ERROR, code, message, range, suggestion));
    }

    /**
     * Falls back to the simple class name when the exception message is null or blank.
     */
    private static String readableMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
