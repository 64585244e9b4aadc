/*
 * Turns a blueprint that has already compiled successfully into pretty-printed strict JSON text. A
 * source that is already JSON is only re-parsed and reformatted. Any other source is parsed again
 * with BlueprintCompiler, and its calls are walked in order: a section call opens a new section,
 * metadata calls are skipped, and every other call becomes an operation object in the current
 * section. The top-level metadata comes from the compilation result rather than from the source
 * calls.
 */
package com.valrafen.blueprint.script;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrafen.blueprint.config.BlueprintConfig;

import java.util.Objects;

public final class BlueprintJsonWriter {
    /**
     * HTML escaping is off, so characters such as < and = are written literally rather than as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private BlueprintJsonWriter() {}

    public static String write(String source, BlueprintCompilationResult result, BlueprintConfig config) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(config, "config");
        // Only a successful result may be exported, so the conversion below can assume the calls
        // already passed compilation checks.
        if (!result.successful()) throw new IllegalArgumentException("Only a validated blueprint can be exported as JSON");
        // For JSON input, the result only gates the export; the output is the source tree
        // reformatted, with no field rewritten or defaulted.
        if (BlueprintSourceParser.isJson(source)) return GSON.toJson(JsonParser.parseString(source)) + System.lineSeparator();
        BlueprintParseResult syntax = new BlueprintCompiler(config).parse(source);
        if (syntax.ast() == null || syntax.hasErrors()) throw new IllegalArgumentException("Legacy blueprint source could not be converted to JSON");
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", BlueprintJsonParser.FORMAT_VERSION);
        root.addProperty("name", result.blueprint().name());
        // A blank author or target version is replaced by a fixed default value in the output.
        root.addProperty("author", result.blueprint().author().isBlank() ? "OCK" : result.blueprint().author());
        root.addProperty("description", result.blueprint().description());
        root.addProperty("minecraftVersion", result.targetMinecraftVersion().isBlank() ? "1.21.11" : result.targetMinecraftVersion());
        JsonArray sections = new JsonArray();
        root.add("sections", sections);
        SectionBuilder current = null;
        // Example: the calls block, section("Roof"), fill give the sections General[block] and
        // Roof[fill].
        for (MethodCallNode call : syntax.ast().calls()) {
            if ("section".equals(call.methodName())) {
                current = new SectionBuilder(string(call, 0));
                sections.add(current.json());
                continue;
            }
            // Metadata and ignoreProperty calls neither emit an operation nor open the implicit
            // General section.
            if (isMetadata(call.methodName()) || "ignoreProperty".equals(call.methodName())) continue;
            // Operations before the first explicit section go into an implicit one
            if (current == null) {
                current = new SectionBuilder("General");
                sections.add(current.json());
            }
            current.operations().add(operation(call));
        }
        // This is reached only when the source has no section call and no operation call.
        if (sections.isEmpty()) throw new IllegalArgumentException("Blueprint contains no exportable operation sections");
        return GSON.toJson(root) + System.lineSeparator();
    }

    private static boolean isMetadata(String method) {
        return "author".equals(method) || "description".equals(method) || "minecraftVersion".equals(method);
    }

    private static JsonObject operation(MethodCallNode call) {
        JsonObject operation = new JsonObject();
        operation.addProperty("type", call.methodName());
        // An unsupported method name reaches the default branch and aborts the whole export, so
        // the output never holds a partial section list.
        switch (call.methodName()) {
            case "block" -> {
                operation.add("position", position(call, 0, 1, 2));
                operation.addProperty("block", string(call, 3));
            }
            case "line", "fill", "wall", "hollowBox", "outlineBox" -> {
                operation.add("from", position(call, 0, 1, 2));
                operation.add("to", position(call, 3, 4, 5));
                operation.addProperty("block", string(call, 6));
            }
            case "floor" -> {
                // floor(x1, y, z1, x2, z2, block): both corners share the same y
                operation.add("from", position(call, 0, 1, 2));
                // Example: floor(0, 64, 0, 5, 5, "stone") gives from [0,64,0] and to [5,64,5].
                operation.add("to", position(call, 3, 1, 4));
                operation.addProperty("block", string(call, 5));
            }
            case "pillar" -> {
                // pillar(x, y1, z, y2, block): both ends share the same x and z
                operation.add("from", position(call, 0, 1, 2));
                // Example: pillar(2, 60, 3, 70, "oak_log") gives from [2,60,3] and to [2,70,3].
                operation.add("to", position(call, 0, 3, 2));
                operation.addProperty("block", string(call, 4));
            }
            case "clear" -> {
                // Exactly three arguments means a single position. Any other count is read as six
                // corner coordinates.
                if (call.arguments().size() == 3) operation.add("position", position(call, 0, 1, 2));
                else {
                    operation.add("from", position(call, 0, 1, 2));
                    operation.add("to", position(call, 3, 4, 5));
                }
            }
            default -> throw new IllegalArgumentException("Legacy operation cannot be represented in strict JSON: " + call.methodName());
        }
        return operation;
    }

    private static JsonArray position(MethodCallNode call, int x, int y, int z) {
        JsonArray position = new JsonArray();
        position.add(integer(call, x));
        position.add(integer(call, y));
        position.add(integer(call, z));
        return position;
    }

    private static int integer(MethodCallNode call, int index) {
        // Arguments are read by fixed index and cast directly. A non-integer argument throws
        // ClassCastException, and too few arguments throws IndexOutOfBoundsException.
        return ((IntegerLiteralNode) call.arguments().get(index)).value();
    }

    private static String string(MethodCallNode call, int index) {
        return ((StringLiteralNode) call.arguments().get(index)).value();
    }

    /**
     * Pairs a section object with its operations array. Operations added later still appear in the
     * section, which is already in the sections array.
     */
    private record SectionBuilder(JsonObject json, JsonArray operations) {
        private SectionBuilder(String name) {
            this(new JsonObject(), new JsonArray());
            // The name is added before the operations array, so Gson prints it first.
            json.addProperty("name", name);
            json.add("operations", operations);
        }
    }
}
