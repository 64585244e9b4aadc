/*
 * Turns blueprint script source, or an already parsed command tree, into a CompiledBlueprint plus
 * diagnostics. parse builds limits from BlueprintConfig and hands them to BlueprintParser. compile
 * then walks each MethodCallNode in order through compileCall, whose handlers check coordinates,
 * resolve state literals through the StateResolver, reserve expansion budget and write into one
 * CompilationContext. That context is the shared mutable state of a single run: the
 * position-to-entry map, current section, metadata, ignored properties, diagnostics and work
 * counters. Afterwards the entries are wrapped in a CompiledBlueprint and passed to
 * BlueprintValidator, and an error anywhere leaves the result's blueprint null.
 * requiredBlockStateStrings and withResolvedStates let a caller gather the state literals ahead of
 * time, resolve them elsewhere and compile against that fixed lookup.
 */
package com.valrafen.blueprint.script;

import com.valrafen.blueprint.blueprint.BlueprintEntry;
import com.valrafen.blueprint.blueprint.CompiledBlueprint;
import com.valrafen.blueprint.blueprint.RelativeBlockPos;
import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.validation.BlockStateParser;
import com.valrafen.blueprint.validation.BlueprintValidator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compiles the typed command tree into the runtime {@link CompiledBlueprint} model.
 *
 * <p>Geometry commands are rasterized into relative position maps, block states are resolved
 * through a state resolver, section labels are attached to every affected relative
 * position, script-local block replacements are applied, and the Blueprint partner
 * validator is executed before success.</p>
 */
public final class BlueprintCompiler {

    /**
     * Multiplier for the replace() budget: all replace() calls together may inspect this many
     * times maximumExpandedBlockCount entries, i.e. as many full scans of a map at its maximum
     * size.
     */
    private static final int MAXIMUM_FULL_MAP_REPLACEMENT_PASSES = 16;
    /**
     * Lower and upper bounds that maximumUniqueRegistryLookups uses to clamp the diagnostic budget
     * into a lookup limit.
     */
    private static final int MINIMUM_UNIQUE_REGISTRY_LOOKUPS = 128;
    private static final int MAXIMUM_UNIQUE_REGISTRY_LOOKUPS = 2_000;

    private final BlueprintConfig config;
    /**
     * Turns a trimmed literal into a ParseResult; every state and block ID the compiler sees goes
     * through it via parseState.
     */
    private final StateResolver stateResolver;
    private final BlueprintValidator validator;

    /**
     * Uses BlueprintConfig.DEFAULT and a fresh BlockStateParser.
     */
    public BlueprintCompiler() {
        this(BlueprintConfig.DEFAULT);
    }

    public BlueprintCompiler(BlueprintConfig config) {
        // The method reference binds one new BlockStateParser now, so every compile on this
        // compiler shares it. The null check in the third argument makes a null config fail with
        // the "config" message before the validator is built.
        this(config, new BlockStateParser()::parse,
                new BlueprintValidator(Objects.requireNonNull(config, "config")
                        .maximumDiagnosticsDisplayed()));
    }

    public BlueprintCompiler(BlockStateParser blockStateParser, BlueprintConfig config) {
        // requireNonNull before ::parse makes a null parser fail at construction with a named
        // message.
        this(config, Objects.requireNonNull(blockStateParser, "blockStateParser")::parse,
                new BlueprintValidator(Objects.requireNonNull(config, "config")
                        .maximumDiagnosticsDisplayed()));
    }

    public BlueprintCompiler(BlueprintConfig config, BlockStateParser blockStateParser) {
        // Same as the other parser constructor, with the arguments swapped.
        this(blockStateParser, config);
    }

    /**
     * Package-private entry point that takes any StateResolver; withResolvedStates uses it to swap
     * in a map lookup.
     */
    BlueprintCompiler(BlueprintConfig config, StateResolver stateResolver,
                      BlueprintValidator validator) {
        this.config = Objects.requireNonNull(config, "config");
        this.stateResolver = Objects.requireNonNull(stateResolver, "stateResolver");
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    /**
     * Parses and compiles a source string. Parser and compiler diagnostics are combined.
     */
    public BlueprintCompilationResult compile(String source) {
        // Parse diagnostics are carried into the compile result, and compilation stops there if
        // parsing failed.
        return compile(parse(source));
    }

    /**
     * Parses a source string without performing semantic compilation.
     */
    public BlueprintParseResult parse(String source) {
        Objects.requireNonNull(source, "source");
        // The token budget is derived from the command limit, so a larger maximumCommandCount also
        // raises the number of tokens the parser accepts.
        BlueprintScriptLimits limits = new BlueprintScriptLimits(
                config.maximumSourceSizeBytes(), config.maximumCommandCount(),
                config.maximumIdentifierLength(), config.maximumStringLength(),
                config.maximumDiagnosticsDisplayed(),
                BlueprintScriptLimits.maximumTokenCountForCommands(config.maximumCommandCount()));
        return new BlueprintParser(source, limits).parse();
    }

    /**
     * Compiles an already-parsed command tree.
     */
    public BlueprintCompilationResult compile(BlueprintParseResult parseResult) {
        Objects.requireNonNull(parseResult, "parseResult");
        // A fresh context per call, so the compiler keeps no state between compilations.
        CompilationContext context = new CompilationContext();
        context.diagnostics.addAll(parseResult.diagnostics());
        // Parse errors end compilation before any command runs; the result still carries an empty
        // minecraftVersion and the config's ignored properties.
        if (parseResult.ast() == null || parseResult.hasErrors()) {
            return context.result(null);
        }

        BlueprintAst ast = parseResult.ast();
        context.name = ast.declaration().blueprintName();
        // A blank name is recorded without returning, so command errors are still collected in the
        // same pass.
        if (context.name.isBlank()) {
            context.error(ast.declaration().source(), "OCK-COMPILE-EMPTY-NAME",
                    "Blueprint name must not be blank.",
                    "Give the Blueprint constructor a descriptive non-empty name.");
        }

        // Commands run in source order against the shared context: a later command overwrites or
        // removes positions written earlier, section() affects only later commands, and replace()
        // sees only the entries that exist when it runs.
        for (MethodCallNode call : ast.calls()) {
            compileCall(call, context);
        }

        // Checked after every clear() has run, so a script whose clears remove every block fails
        // here.
        if (context.entries.isEmpty()) {
            context.error(ast.source(), "OCK-COMPILE-EMPTY",
                    "Blueprint contains no expected blocks after all commands are applied.",
                    "Add at least one block-producing command, or remove a clear() that empties it.");
        }
        // Any error so far, from the name, a command or the empty check, stops before
        // CompiledBlueprint is built.
        if (context.diagnostics.hasErrors()) {
            return context.result(null);
        }

        CompiledBlueprint compiledBlueprint;
        try {
            // An IllegalArgumentException from the constructor becomes an OCK-COMPILE-RESULT
            // diagnostic instead of escaping.
            compiledBlueprint = new CompiledBlueprint(context.name, context.author,
                    context.description, context.entries);
        } catch (IllegalArgumentException runtimeValidationFailure) {
            context.error(ast.source(), "OCK-COMPILE-RESULT",
                    "Could not create the compiled blueprint: " + runtimeValidationFailure.getMessage(),
                    "Correct the reported blueprint metadata or entry errors.");
            return context.result(null);
        }
        try {
            // Validator diagnostics are merged here; if any of them is an error, the blueprint is
            // withheld below.
            context.diagnostics.addAll(validator.validate(compiledBlueprint));
        } catch (RuntimeException validatorFailure) {
            // A failing partner validator only yields a warning; the compiled blueprint is kept.
            context.diagnostics.add(new BlueprintDiagnostic(DiagnosticSeverity.WARNING,
                    "OCK-VALIDATE-SKIPPED",
                    "Partner consistency validation could not be completed: "
                            + validatorFailure.getMessage(), ast.source(),
                    "The blueprint can still load; verify multi-block structures manually."));
        }
        // The only path that returns a non-null blueprint: no parse, compile or validator error
        // was recorded.
        return context.result(context.diagnostics.hasErrors() ? null : compiledBlueprint);
    }

    /**
     * Creates a compiler from already-resolved block states. Block state literals are looked up
     * in the given map; an unresolved literal yields a diagnostic.
     */
    public static BlueprintCompiler withResolvedStates(BlueprintConfig config,
                                                       Map<String, BlockStateParser.ParseResult> resolvedStates) {
        // Keys are trimmed before storing; when two keys trim to the same text, the one iterated
        // last wins.
        LinkedHashMap<String, BlockStateParser.ParseResult> normalized = new LinkedHashMap<>();
        resolvedStates.forEach((source, result) -> normalized.put(
                Objects.requireNonNull(source, "resolved state source").trim(),
                Objects.requireNonNull(result, "resolved state result")));
        // Map.copyOf freezes the lookup, so later changes to resolvedStates do not reach this
        // compiler.
        Map<String, BlockStateParser.ParseResult> frozen = Map.copyOf(normalized);
        return new BlueprintCompiler(config, source -> {
            // The lookup text is trimmed too, so whitespace around a literal does not prevent a
            // match.
            BlockStateParser.ParseResult resolved = frozen.get(source.trim());
            // A missing literal becomes an OCK-BLOCK-REGISTRY error result with no suggestion,
            // which parseState reports at the literal's source.
            return resolved != null ? resolved : BlockStateParser.ParseResult.error(
                    "OCK-BLOCK-REGISTRY",
                    "Block state was not resolved during the registry handoff: '" + source + "'",
                    null);
        }, new BlueprintValidator(config.maximumDiagnosticsDisplayed()));
    }

    /**
     * Collects every conventional state literal used by a parsed command tree.
     */
    public static Set<String> requiredBlockStateStrings(BlueprintParseResult parseResult) {
        // Passes Integer.MAX_VALUE as the limit and keeps only the set.
        return requiredBlockStateStrings(parseResult, Integer.MAX_VALUE).states();
    }

    /**
     * Collects up to {@code maximumUnique} distinct state literals in source/argument order.
     */
    public static RequiredBlockStates requiredBlockStateStrings(BlueprintParseResult parseResult,
                                                                int maximumUnique) {
        // At least one literal must be allowed.
        if (maximumUnique < 1) throw new IllegalArgumentException("maximumUnique must be positive");
        if (parseResult == null || parseResult.ast() == null) {
            // A missing tree gives an empty, not-exceeded result rather than an exception.
            return new RequiredBlockStates(Set.of(), false, null);
        }

        LinkedHashSet<String> required = new LinkedHashSet<>();
        for (MethodCallNode call : parseResult.ast().calls()) {
            // These indexes mirror the argument positions the compile handlers read with
            // stringNode, so the set covers every literal that parseState or resolveBlockId will
            // look up; clear, section and the metadata commands contribute none.
            int[] stateIndexes = switch (call.methodName()) {
                case "block" -> new int[]{3};
                case "line", "fill", "wall", "hollowBox", "outlineBox" -> new int[]{6};
                case "floor" -> new int[]{5};
                case "pillar" -> new int[]{4};
                case "replace" -> new int[]{0, 1};
                // Property names are validated from the registered block definition
                // during command execution; only the owning block ID is registry work.
                case "ignoreProperty" -> new int[]{0};
                default -> new int[0];
            };
            for (int index : stateIndexes) {
                // Absent or non-string arguments are skipped here; the compile handlers deal with
                // them.
                if (index >= call.arguments().size()) continue;
                if (!(call.arguments().get(index) instanceof StringLiteralNode stringLiteral)) continue;
                // Trimmed like parseState's input, so " a" and "a" count as one literal.
                String literal = stringLiteral.value().trim();
                // Only a new literal can trip the limit; repeats of collected ones pass. With
                // maximumUnique 2 and literals a, b, a, c: a and b are collected, the second a is
                // a repeat, and c returns {a, b} as exceeded at c's source.
                if (!required.contains(literal) && required.size() >= maximumUnique) {
                    return new RequiredBlockStates(required, true, stringLiteral.source());
                }
                required.add(literal);
            }
        }
        return new RequiredBlockStates(required, false, null);
    }

    /** Per-build registry lookup limit derived from the configured diagnostic budget. */
    public static int maximumUniqueRegistryLookups(BlueprintConfig config) {
        Objects.requireNonNull(config, "config");
        // Clamps the diagnostic budget into 128 through 2000: a budget of 50 gives 128, 500 gives
        // 500, and 5000 gives 2000.
        return Math.max(MINIMUM_UNIQUE_REGISTRY_LOOKUPS,
                Math.min(MAXIMUM_UNIQUE_REGISTRY_LOOKUPS, config.maximumDiagnosticsDisplayed()));
    }

    private void compileCall(MethodCallNode call, CompilationContext context) {
        switch (call.methodName()) {
            // author and description are stored as given, with no blank check; a repeated call
            // replaces the earlier value.
            case "author" -> context.author = stringArgument(call, 0);
            case "description" -> context.description = stringArgument(call, 0);
            case "minecraftVersion" -> compileMinecraftVersion(call, context);
            case "section" -> compileSection(call, context);
            case "block" -> compileBlock(call, context);
            case "clear" -> compileClear(call, context);
            case "line" -> compileLine(call, context);
            case "fill" -> compileFilledBox(call, context, boxFromSixCoordinates(call));
            case "floor" -> compileFloor(call, context);
            case "wall" -> compileWall(call, context);
            case "pillar" -> compilePillar(call, context);
            case "hollowBox" -> compileHollowBox(call, context);
            case "outlineBox" -> compileOutlineBox(call, context);
            case "replace" -> compileReplace(call, context);
            case "ignoreProperty" -> compileIgnoreProperty(call, context);
            // An unknown name is reported and compilation continues with the next command.
            default -> context.error(call.source(), "OCK-COMPILE-UNKNOWN-COMMAND",
                    "Unsupported blueprint command '" + call.methodName() + "'.",
                    "Use an approved OCK blueprint command.");
        }
    }

    private void compileMinecraftVersion(MethodCallNode call, CompilationContext context) {
        String value = stringArgument(call, 0);
        if (value.isBlank()) {
            context.error(call.arguments().get(0).source(), "OCK-COMPILE-EMPTY-VERSION",
                    "minecraftVersion() must not contain a blank version.",
                    "Use the intended Minecraft version, for example \"1.21.11\".");
            return;
        }
        // Only a non-blank value replaces the stored version, so the last valid minecraftVersion()
        // wins.
        context.minecraftVersion = value;
    }

    private void compileSection(MethodCallNode call, CompilationContext context) {
        String value = stringArgument(call, 0);
        if (value.isBlank()) {
            context.error(call.arguments().get(0).source(), "OCK-COMPILE-EMPTY-SECTION",
                    "Section name must not be blank.",
                    "Give the section a descriptive name such as \"Foundation\".");
            return;
        }
        // Becomes the section label of every entry written by later commands until the next valid
        // section() call.
        context.currentSection = value;
    }

    private void compileBlock(MethodCallNode call, CompilationContext context) {
        // Coordinates are checked before the state is parsed, so a call with an out-of-range
        // coordinate reports no state errors.
        if (!validateCoordinateArguments(call, context, 0, 1, 2)) return;
        net.minecraft.class_2680 state = parseState(stringNode(call, 3), context);
        // The state is checked first, so a bad literal does not consume expansion budget.
        if (state == null || !context.reserve(1, call)) return;
        context.put(integerArgument(call, 0), integerArgument(call, 1), integerArgument(call, 2),
                state, call.source());
    }

    private void compileClear(MethodCallNode call, CompilationContext context) {
        // Three arguments clear one position; any other count is treated as a six-coordinate box.
        if (call.arguments().size() == 3) {
            // Budget is reserved even when the position holds no entry, so clear() counts toward
            // maximumExpandedBlockCount like a placement.
            if (!validateCoordinateArguments(call, context, 0, 1, 2)
                    || !context.reserve(1, call)) return;
            context.entries.remove(new RelativeBlockPos(integerArgument(call, 0),
                    integerArgument(call, 1), integerArgument(call, 2)));
            return;
        }
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3, 4, 5)) return;
        CoordinateBox box = boxFromSixCoordinates(call);
        Long requested = calculateCount(call, context, box::volume);
        if (requested == null || !context.reserve(requested, call)) return;
        // Removing a position that holds no entry does nothing.
        forEachFilled(box, (x, y, z) -> context.entries.remove(new RelativeBlockPos(x, y, z)));
    }

    private void compileLine(MethodCallNode call, CompilationContext context) {
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3, 4, 5)) return;
        int x1 = integerArgument(call, 0), y1 = integerArgument(call, 1),
                z1 = integerArgument(call, 2);
        int x2 = integerArgument(call, 3), y2 = integerArgument(call, 4),
                z2 = integerArgument(call, 5);
        // Counts how many axes differ between the endpoints: zero means a single block, one means
        // a straight line.
        int changedAxes = (x1 == x2 ? 0 : 1) + (y1 == y2 ? 0 : 1) + (z1 == z2 ? 0 : 1);
        if (changedAxes > 1) {
            context.error(call.source(), "OCK-COMPILE-DIAGONAL-LINE",
                    "line() must be axis-aligned and may change on only one axis.",
                    "Use multiple line() calls or explicit block() calls for a diagonal shape.");
            return;
        }
        // Parsed only after the diagonal check, so a diagonal line reports no state error.
        net.minecraft.class_2680 state = parseState(stringNode(call, 6), context);
        // Only one axis can differ, so the count is the longest inclusive span: (0,0,0) to
        // (0,0,-3) gives spans 1, 1 and 4, so 4 positions.
        long count = Math.max(Math.max(inclusiveLength(x1, x2), inclusiveLength(y1, y2)),
                inclusiveLength(z1, z2));
        if (state == null || !context.reserve(count, call)) return;

        // Each step is -1, 0 or 1 toward the second endpoint; from (0,0,0) to (0,0,-3) it is
        // (0,0,-1), visiting z = 0, -1, -2, -3.
        int stepX = Integer.compare(x2, x1), stepY = Integer.compare(y2, y1),
                stepZ = Integer.compare(z2, z1);
        int x = x1, y = y1, z = z1;
        while (true) {
            context.put(x, y, z, state, call.source());
            // The end test comes after put, so both endpoints are written and a line with equal
            // endpoints writes exactly one block.
            if (x == x2 && y == y2 && z == z2) break;
            x += stepX;
            y += stepY;
            z += stepZ;
        }
    }

    private void compileFilledBox(MethodCallNode call, CompilationContext context,
                                  CoordinateBox box) {
        // Shared by fill() and wall(); for wall() the coordinates were already checked, so this
        // check passes silently.
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3, 4, 5)) return;
        net.minecraft.class_2680 state = parseState(stringNode(call, 6), context);
        // calculateCount reports overflow itself; a null count ends the command without placing
        // anything.
        Long count = calculateCount(call, context, box::volume);
        if (state == null || count == null || !context.reserve(count, call)) return;
        forEachFilled(box, (x, y, z) -> context.put(x, y, z, state, call.source()));
    }

    private void compileFloor(MethodCallNode call, CompilationContext context) {
        // floor() takes five coordinates, x1, y, z1, x2 and z2, with index 1 as the shared height.
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3, 4)) return;
        int y = integerArgument(call, 1);
        // A one-layer box at that height, so its volume is the x span times the z span.
        CoordinateBox box = CoordinateBox.between(integerArgument(call, 0), y,
                integerArgument(call, 2), integerArgument(call, 3), y, integerArgument(call, 4));
        net.minecraft.class_2680 state = parseState(stringNode(call, 5), context);
        Long count = calculateCount(call, context, box::volume);
        if (state == null || count == null || !context.reserve(count, call)) return;
        forEachFilled(box, (x, blockY, z) -> context.put(x, blockY, z, state, call.source()));
    }

    private void compileWall(MethodCallNode call, CompilationContext context) {
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3, 4, 5)) return;
        int x1 = integerArgument(call, 0), y1 = integerArgument(call, 1),
                z1 = integerArgument(call, 2);
        int x2 = integerArgument(call, 3), y2 = integerArgument(call, 4),
                z2 = integerArgument(call, 5);
        // Rejected only when all three axes differ; a point or a line passes and is filled like
        // any box. For (0,0,0) to (4,3,0), z is fixed and 5 by 4 by 1 gives 20 positions.
        if (x1 != x2 && y1 != y2 && z1 != z2) {
            context.error(call.source(), "OCK-COMPILE-WALL-NOT-FLAT",
                    "wall() requires a flat axis-aligned plane.",
                    "Make one axis equal at both endpoints, or use fill() for a 3D region.");
            return;
        }
        compileFilledBox(call, context, CoordinateBox.between(x1, y1, z1, x2, y2, z2));
    }

    private void compilePillar(MethodCallNode call, CompilationContext context) {
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3)) return;
        int x = integerArgument(call, 0), y1 = integerArgument(call, 1),
                z = integerArgument(call, 2);
        int y2 = integerArgument(call, 3);
        net.minecraft.class_2680 state = parseState(stringNode(call, 4), context);
        // Only y varies; x and z stay fixed, and y1 may be above y2.
        long count = inclusiveLength(y1, y2);
        if (state == null || !context.reserve(count, call)) return;
        int minimumY = Math.min(y1, y2), maximumY = Math.max(y1, y2);
        for (int y = minimumY; y <= maximumY; y++) {
            context.put(x, y, z, state, call.source());
        }
    }

    private void compileHollowBox(MethodCallNode call, CompilationContext context) {
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3, 4, 5)) return;
        CoordinateBox box = boxFromSixCoordinates(call);
        net.minecraft.class_2680 state = parseState(stringNode(call, 6), context);
        // hollowCount equals the number of positions forEachHollow visits, so the reserved budget
        // matches the writes.
        Long count = calculateCount(call, context, box::hollowCount);
        if (state == null || count == null || !context.reserve(count, call)) return;
        forEachHollow(box, (x, y, z) -> context.put(x, y, z, state, call.source()));
    }

    private void compileOutlineBox(MethodCallNode call, CompilationContext context) {
        if (!validateCoordinateArguments(call, context, 0, 1, 2, 3, 4, 5)) return;
        CoordinateBox box = boxFromSixCoordinates(call);
        net.minecraft.class_2680 state = parseState(stringNode(call, 6), context);
        // outlineCount equals the number of positions forEachOutline visits.
        Long count = calculateCount(call, context, box::outlineCount);
        if (state == null || count == null || !context.reserve(count, call)) return;
        forEachOutline(box, (x, y, z) -> context.put(x, y, z, state, call.source()));
    }

    private void compileReplace(MethodCallNode call, CompilationContext context) {
        // The first argument must be a bare block ID. Both arguments are resolved even if the
        // first fails, so both errors are reported.
        ResolvedBlockId existing = resolveBlockId(stringNode(call, 0), context);
        net.minecraft.class_2680 replacement = parseState(stringNode(call, 1), context);
        // The whole map size is charged, matched or not, so each replace() costs the current entry
        // count.
        if (existing == null || replacement == null
                || !context.reserveReplacementScan(context.entries.size(), call)) return;
        // setValue changes values without a structural change, so editing while iterating entrySet
        // is allowed.
        for (Map.Entry<RelativeBlockPos, BlueprintEntry> mapEntry : context.entries.entrySet()) {
            BlueprintEntry previousEntry = mapEntry.getValue();
            // Matching compares, by identity, method_26204() of the entry's state with the value
            // taken from the ID's parsed default state; the full state is not compared.
            if (previousEntry.expectedState().method_26204() == existing.block()) {
                // The replacement keeps the old section label but points its source at this
                // replace() call.
                mapEntry.setValue(new BlueprintEntry(replacement, previousEntry.sectionName(),
                        call.source()));
            }
        }
    }

    private void compileIgnoreProperty(MethodCallNode call, CompilationContext context) {
        ResolvedBlockId resolved = resolveBlockId(stringNode(call, 0), context);
        if (resolved == null) return;
        // Trimmed before lookup, and the trimmed name is what gets stored.
        String propertyName = stringArgument(call, 1).trim();
        net.minecraft.class_2769<?> property = resolved.block().method_9595().method_11663(propertyName);
        if (property == null) {
            // Builds the suggestion from method_11659(): each name from method_11899, sorted and
            // joined with ", ", or "none" when there are none.
            String available = resolved.block().method_9595().method_11659().stream()
                    .map(net.minecraft.class_2769::method_11899).sorted()
                    .reduce((left, right) -> left + ", " + right).orElse("none");
            context.error(call.arguments().get(1).source(), "OCK-COMPILE-IGNORE-PROPERTY",
                    "Block '" + resolved.id() + "' has no property '" + propertyName + "'.",
                    "Available properties: " + available + ".");
            return;
        }
        // Keyed by the trimmed ID text as written and merged with any config entries; the TreeSet
        // drops duplicate names and keeps them sorted.
        context.ignoredProperties.computeIfAbsent(resolved.id(), ignored -> new TreeSet<>())
                .add(propertyName);
    }

    private net.minecraft.class_2680 parseState(StringLiteralNode literal, CompilationContext context) {
        BlockStateParser.ParseResult result;
        try {
            // Trimmed so whitespace around a literal does not affect resolution.
            result = stateResolver.parse(literal.value().trim());
        } catch (RuntimeException exception) {
            context.error(literal.source(), "OCK-BLOCK-REGISTRY",
                    "Minecraft block registry lookup failed: " + exception.getMessage(),
                    "Validate blueprints only after Minecraft registries have initialized.");
            return null;
        }
        if (result.successful()) return result.state();
        // A resolver suggestion is phrased as a question; without one the diagnostic carries no
        // suggestion.
        String suggestion = result.suggestion() == null
                ? null : "Did you mean '" + result.suggestion() + "'?";
        context.error(literal.source(), result.code(), result.message(), suggestion);
        return null;
    }

    private ResolvedBlockId resolveBlockId(StringLiteralNode literal, CompilationContext context) {
        String text = literal.value().trim();
        // Any square bracket marks a state with properties, which callers of this method do not
        // accept.
        if (text.indexOf('[') >= 0 || text.indexOf(']') >= 0) {
            context.error(literal.source(), "OCK-COMPILE-EXPECTED-BLOCK-ID",
                    "Expected a block ID without state properties, but found '" + text + "'.",
                    "Use a namespaced ID such as \"minecraft:oak_planks\".");
            return null;
        }
        // The bare ID is parsed as a state literal; a new node carries the trimmed text with the
        // original source range.
        net.minecraft.class_2680 defaultState = parseState(
                new StringLiteralNode(text, literal.source()), context);
        if (defaultState == null) return null;
        net.minecraft.class_2248 block = defaultState.method_26204();
        return new ResolvedBlockId(text, block);
    }

    private boolean validateCoordinateArguments(MethodCallNode call, CompilationContext context,
                                                int... argumentIndexes) {
        boolean valid = true;
        for (int argumentIndex : argumentIndexes) {
            int value = integerArgument(call, argumentIndex);
            // The range is inclusive at both ends.
            if (value < config.minimumCoordinate() || value > config.maximumCoordinate()) {
                context.error(call.arguments().get(argumentIndex).source(),
                        "OCK-COMPILE-COORDINATE-RANGE",
                        "Coordinate " + value + " is outside the configured range "
                                + config.minimumCoordinate() + " through " + config.maximumCoordinate() + ".",
                        "Use a relative coordinate within the configured safety range.");
                // Checking continues, so every out-of-range coordinate in the call gets its own
                // diagnostic.
                valid = false;
            }
        }
        return valid;
    }

    private static Long calculateCount(MethodCallNode call, CompilationContext context,
                                       CountCalculation calculation) {
        try {
            // ArithmeticException comes from Math.multiplyExact or Math.addExact in CoordinateBox
            // when a result leaves long range.
            long result = calculation.calculate();
            // A non-positive size is reported under the same code as overflow.
            if (result < 1L) throw new ArithmeticException("non-positive expansion size");
            return result;
        } catch (ArithmeticException exception) {
            context.error(call.source(), "OCK-COMPILE-EXPANSION-OVERFLOW",
                    "Command dimensions overflow safe expansion arithmetic.",
                    "Use a smaller coordinate range.");
            // Null tells the caller the error is already recorded.
            return null;
        }
    }

    private static CoordinateBox boxFromSixCoordinates(MethodCallNode call) {
        return CoordinateBox.between(integerArgument(call, 0), integerArgument(call, 1),
                integerArgument(call, 2), integerArgument(call, 3), integerArgument(call, 4),
                integerArgument(call, 5));
    }

    private static int integerArgument(MethodCallNode call, int index) {
        // Relies on the argument at this index being an IntegerLiteralNode; otherwise the cast
        // throws ClassCastException.
        return ((IntegerLiteralNode) call.arguments().get(index)).value();
    }

    private static String stringArgument(MethodCallNode call, int index) {
        return stringNode(call, index).value();
    }

    private static StringLiteralNode stringNode(MethodCallNode call, int index) {
        return (StringLiteralNode) call.arguments().get(index);
    }

    private static long inclusiveLength(int first, int second) {
        // The long cast keeps the difference from overflowing int: from Integer.MIN_VALUE to
        // Integer.MAX_VALUE the length is 4294967296.
        return Math.abs((long) second - first) + 1L;
    }

    private static void forEachFilled(CoordinateBox box, PositionAction action) {
        // Visits every position from min to max on each axis, with z innermost.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    action.accept(x, y, z);
                }
            }
        }
    }

    private static void forEachHollow(CoordinateBox box, PositionAction action) {
        // X planes first, then the remaining Y caps, then the remaining Z faces, without
        // revisiting positions already covered by earlier passes.
        for (int x : boundaryValues(box.minX(), box.maxX())) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    action.accept(x, y, z);
                }
            }
        }
        // Skips the x boundary planes already written and covers only the y caps for interior x;
        // with an x span of 1 or 2 this loop runs zero times.
        for (int x = box.minX() + 1; x <= box.maxX() - 1; x++) {
            for (int y : boundaryValues(box.minY(), box.maxY())) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    action.accept(x, y, z);
                }
            }
        }
        // Covers only positions with interior x and y, on the z faces, so no position is visited
        // twice.
        for (int x = box.minX() + 1; x <= box.maxX() - 1; x++) {
            for (int y = box.minY() + 1; y <= box.maxY() - 1; y++) {
                for (int z : boundaryValues(box.minZ(), box.maxZ())) {
                    action.accept(x, y, z);
                }
            }
        }
    }

    private static void forEachOutline(CoordinateBox box, PositionAction action) {
        // Exactly the 12 edges of a box: four X-direction, four Y-direction and four Z-direction
        // segments. No face fill is emitted implicitly.
        for (int x : boundaryValues(box.minX(), box.maxX())) {
            for (int y : boundaryValues(box.minY(), box.maxY())) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    action.accept(x, y, z);
                }
            }
        }
        // Leaves out the y end values, which the first pass already wrote at each x and z corner.
        for (int x : boundaryValues(box.minX(), box.maxX())) {
            for (int y = box.minY() + 1; y <= box.maxY() - 1; y++) {
                for (int z : boundaryValues(box.minZ(), box.maxZ())) {
                    action.accept(x, y, z);
                }
            }
        }
        // Leaves out the x end values, which the first two passes already wrote.
        for (int x = box.minX() + 1; x <= box.maxX() - 1; x++) {
            for (int y : boundaryValues(box.minY(), box.maxY())) {
                for (int z : boundaryValues(box.minZ(), box.maxZ())) {
                    action.accept(x, y, z);
                }
            }
        }
    }

    private static int[] boundaryValues(int minimum, int maximum) {
        // A single value when minimum equals maximum, so a flat side is visited once rather than
        // twice; the count formulas mirror this with min(2, size).
        return minimum == maximum ? new int[]{minimum} : new int[]{minimum, maximum};
    }

    @FunctionalInterface
    private interface PositionAction {
        void accept(int x, int y, int z);
    }

    @FunctionalInterface
    interface StateResolver {
        BlockStateParser.ParseResult parse(String source);
    }

    @FunctionalInterface
    private interface CountCalculation {
        long calculate();
    }

    /**
     * Pairs the trimmed bare ID with method_26204() of its parsed default state.
     */
    private record ResolvedBlockId(String id, net.minecraft.class_2248 block) {
    }

    /**
     * Unique state literals reachable by command arguments, with a bounded early-stop result for
     * registry-resolution budgeting.
     */
    public record RequiredBlockStates(Set<String> states, boolean limitExceeded,
                                      SourceRange limitExceededAt) {
        public RequiredBlockStates {
            // Copies into a new ordered set, so later changes to the caller's set do not reach
            // this record and iteration order is kept.
            states = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(states, "states")));
            // limitExceeded is true exactly when a location is given.
            if (limitExceeded != (limitExceededAt != null)) {
                throw new IllegalArgumentException("limitExceededAt must be present exactly when the limit is exceeded");
            }
        }
    }

    private record CoordinateBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        static CoordinateBox between(int x1, int y1, int z1, int x2, int y2, int z2) {
            // Orders each axis so min is at most max, whichever endpoint came first.
            return new CoordinateBox(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                    Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        }

        long xSize() {
            return inclusiveLength(minX, maxX);
        }

        long ySize() {
            return inclusiveLength(minY, maxY);
        }

        long zSize() {
            return inclusiveLength(minZ, maxZ);
        }

        long volume() {
            return multiplyExact(xSize(), ySize(), zSize());
        }

        long hollowCount() {
            // For a 3x3x3 box: x planes 2*3*3 = 18, y caps at interior x 1*2*3 = 6, z faces at
            // interior x and y 1*1*2 = 2, total 26, i.e. the 27 positions minus the one inside.
            long boundaryX = Math.min(2L, xSize());
            long boundaryY = Math.min(2L, ySize());
            long boundaryZ = Math.min(2L, zSize());
            long interiorX = Math.max(0L, xSize() - 2L);
            long interiorY = Math.max(0L, ySize() - 2L);
            return Math.addExact(Math.addExact(
                    multiplyExact(boundaryX, ySize(), zSize()),
                    multiplyExact(interiorX, boundaryY, zSize())),
                    multiplyExact(interiorX, interiorY, boundaryZ));
        }

        long outlineCount() {
            // For a 3x3x3 box: 2*2*3 = 12 along z, 2*1*2 = 4 along y, 1*2*2 = 4 along x, total 20;
            // the min(2, size) terms collapse shared edges in flat or thin boxes.
            long boundaryX = Math.min(2L, xSize());
            long boundaryY = Math.min(2L, ySize());
            long boundaryZ = Math.min(2L, zSize());
            long interiorX = Math.max(0L, xSize() - 2L);
            long interiorY = Math.max(0L, ySize() - 2L);
            return Math.addExact(Math.addExact(
                    multiplyExact(boundaryX, boundaryY, zSize()),
                    multiplyExact(boundaryX, interiorY, boundaryZ)),
                    multiplyExact(interiorX, boundaryY, boundaryZ));
        }

        private static long multiplyExact(long first, long second, long third) {
            // Overflow throws ArithmeticException, which calculateCount turns into a diagnostic.
            return Math.multiplyExact(Math.multiplyExact(first, second), third);
        }
    }

    /**
     * Non-static so it can read the compiler's config for limits and defaults.
     */
    private final class CompilationContext {

        /**
         * Insertion-ordered; overwriting a position keeps that position's original place in the
         * order.
         */
        private final LinkedHashMap<RelativeBlockPos, BlueprintEntry> entries = new LinkedHashMap<>();
        private final LinkedHashMap<String, TreeSet<String>> ignoredProperties = new LinkedHashMap<>();
        private final DiagnosticCollector diagnostics =
                new DiagnosticCollector(config.maximumDiagnosticsDisplayed());
        private String name = "";
        private String author = "";
        private String description = "";
        private String minecraftVersion = "";
        /**
         * Null until the first valid section() call, so entries written before it carry a null
         * section name.
         */
        private String currentSection;
        /**
         * Running total of positions reserved by every expanding command, clear() included; it is
         * returned in the result.
         */
        private long expandedPositionCount;
        /**
         * Running total of entries inspected by all replace() calls.
         */
        private long replacementScanCount;

        private CompilationContext() {
            // Seeds ignored properties from config; ignoreProperty() calls then add to these sets.
            config.ignoredProperties().forEach((blockId, properties) ->
                    ignoredProperties.put(blockId, new TreeSet<>(properties)));
        }

        private boolean reserve(long count, MethodCallNode call) {
            // Example: with a limit of 1000 and 990 used, a 20-position fill sees remaining 10, is
            // rejected and places nothing, and the counter stays at 990.
            long remaining = config.maximumExpandedBlockCount() - expandedPositionCount;
            if (count > remaining) {
                error(call.source(), "OCK-COMPILE-EXPANSION-LIMIT",
                        "Command would expand to " + count
                                + " positions, exceeding the remaining limit of " + remaining + ".",
                        "Reduce this command's dimensions or increase the configured limit safely.");
                return false;
            }
            expandedPositionCount += count;
            return true;
        }

        private boolean reserveReplacementScan(long count, MethodCallNode call) {
            // One budget across all replace() calls, not per call.
            long maximum = Math.multiplyExact(
                    (long) config.maximumExpandedBlockCount(),
                    MAXIMUM_FULL_MAP_REPLACEMENT_PASSES);
            long remaining = maximum - replacementScanCount;
            if (count > remaining) {
                error(call.source(), "OCK-COMPILE-REPLACE-WORK-LIMIT",
                        "replace() would inspect " + count
                                + " entries, exceeding the remaining replacement-work budget of "
                                + remaining + ".",
                        "Consolidate replacement commands or split the blueprint into smaller files.");
                return false;
            }
            replacementScanCount += count;
            return true;
        }

        private void put(int x, int y, int z, net.minecraft.class_2680 state, SourceRange source) {
            // Stamps the current section label; a later put at the same position replaces this
            // entry.
            entries.put(new RelativeBlockPos(x, y, z),
                    new BlueprintEntry(state, currentSection, source));
        }

        private void error(SourceRange range, String code, String message, String suggestion) {
            diagnostics.add(new BlueprintDiagnostic(DiagnosticSeverity.ERROR,
                    code, message, range, suggestion));
        }

        private BlueprintCompilationResult result(CompiledBlueprint blueprint) {
            // Each TreeSet becomes an immutable list in sorted order.
            LinkedHashMap<String, List<String>> ignoredCopy = new LinkedHashMap<>();
            ignoredProperties.forEach((blockId, properties) ->
                    ignoredCopy.put(blockId, List.copyOf(properties)));
            // Built on every path, failures included, with the version and expanded count reached
            // so far.
            return new BlueprintCompilationResult(blueprint, minecraftVersion,
                    Collections.unmodifiableMap(ignoredCopy), expandedPositionCount,
                    diagnostics.snapshot());
        }
    }
}
