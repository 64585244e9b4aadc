/*
 * Turns one lexed blueprint script into a BlueprintAst made of a single declaration and the calls
 * made on its variable. It reports every problem as an ERROR diagnostic instead of throwing, and
 * recovers by skipping to the next semicolon. The String constructors lex first. parse() reads the
 * leading declaration, then loops over statements with parseMethodCall, which parses literal
 * arguments and checks them against METHOD_SIGNATURES. All methods share one cursor, current, over
 * an EOF-terminated token list. The invalidArgument flag carries state from parseArgument to
 * validateMethodCall within one call. parse() consumes the cursor, so its result is cached and
 * reused.
 */
package com.valrafen.blueprint.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Parses a single blueprint script into a typed AST. The parser intentionally accepts only one
 * {@code Blueprint} declaration followed by direct method calls on the declared variable.
 */
public final class BlueprintParser {
    /**
     * Serves as both the declared type name and the constructor name, and it is what marks the
     * start of the declaration statement.
     */
    private static final String BLUEPRINT_TYPE = "Blueprint";
    /**
     * Names the same fifteen methods that are keys of METHOD_SIGNATURES; the map decides validity,
     * while this list drives the unknown-method hint, and its order breaks ties in nearestMethod
     * because an earlier entry is kept on equal distance.
     */
    private static final List<String> APPROVED_METHODS = List.of(
            "author", "description", "minecraftVersion", "section", "block", "clear", "line", "fill",
            "floor", "wall", "pillar",
            "hollowBox", "outlineBox", "replace", "ignoreProperty");
    /**
     * Checked only against IDENTIFIER tokens at a statement start, so words such as 'if' get the
     * unsupported-syntax error instead of being read as a receiver and failing later with
     * 'expected .'.
     */
    private static final Set<String> UNSUPPORTED_JAVA_KEYWORDS = Set.of(
            "import", "package", "class", "interface", "record", "enum", "if", "else", "switch",
            "case", "for", "while", "do", "try", "catch", "finally", "throw", "throws", "return",
            "break", "continue", "synchronized");
    /**
     * Each method maps to one or more alternatives that differ by argument count, and
     * validateMethodCall takes the first alternative whose count matches, so two alternatives of
     * equal length would make the second unreachable; for example clear(1, 2, 3) matches the
     * three-integer form and clear(1, 2, 3, 4, 5, 6) the box form.
     */
    private static final Map<String, List<MethodSignature>> METHOD_SIGNATURES = Map.ofEntries(
            Map.entry("author", signatures(signature(ArgumentKind.STRING))),
            Map.entry("description", signatures(signature(ArgumentKind.STRING))),
            Map.entry("minecraftVersion", signatures(signature(ArgumentKind.STRING))),
            Map.entry("section", signatures(signature(ArgumentKind.STRING))),
            Map.entry("block", signatures(signature(
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.STRING))),
            Map.entry("clear", signatures(
                    signature(ArgumentKind.INTEGER, ArgumentKind.INTEGER, ArgumentKind.INTEGER),
                    signature(ArgumentKind.INTEGER, ArgumentKind.INTEGER, ArgumentKind.INTEGER,
                            ArgumentKind.INTEGER, ArgumentKind.INTEGER, ArgumentKind.INTEGER))),
            Map.entry("line", signatures(coordinateBoxAndStateSignature())),
            Map.entry("fill", signatures(coordinateBoxAndStateSignature())),
            Map.entry("hollowBox", signatures(coordinateBoxAndStateSignature())),
            Map.entry("outlineBox", signatures(coordinateBoxAndStateSignature())),
            Map.entry("wall", signatures(coordinateBoxAndStateSignature())),
            Map.entry("floor", signatures(signature(
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.STRING))),
            Map.entry("pillar", signatures(signature(
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.INTEGER,
                    ArgumentKind.STRING))),
            Map.entry("replace", signatures(signature(
                    ArgumentKind.STRING,
                    ArgumentKind.STRING))),
            Map.entry("ignoreProperty", signatures(signature(
                    ArgumentKind.STRING,
                    ArgumentKind.STRING))));

    /**
     * Always ends with an EOF token, which acts as the sentinel that lets peek and isAtEnd work
     * without bounds checks.
     */
    private final List<BlueprintToken> tokens;
    private final BlueprintScriptLimits limits;
    /**
     * Holds the lexer's diagnostics first, then the parser's, so one result reports both stages.
     */
    private final DiagnosticCollector diagnostics;
    /**
     * Index of the next unread token; advance never moves it past the EOF index.
     */
    private int current;
    /**
     * Reset at the start of each argument list and set when an argument is dropped, so it
     * describes only the call currently being parsed.
     */
    private boolean invalidArgument;
    /**
     * Lets a repeated parse() return the same result instead of reparsing from an exhausted
     * cursor.
     */
    private BlueprintParseResult cachedResult;

    public BlueprintParser(String source) {
        this(source, BlueprintScriptLimits.DEFAULT);
    }

    public BlueprintParser(String source, BlueprintScriptLimits limits) {
        // Lexes with the same limits that the parser later applies to the command count and
        // diagnostic count.
        this(new BlueprintLexer(source, limits).lex(), limits);
    }

    public BlueprintParser(BlueprintLexResult lexResult) {
        this(lexResult, BlueprintScriptLimits.DEFAULT);
    }

    public BlueprintParser(BlueprintLexResult lexResult, BlueprintScriptLimits limits) {
        Objects.requireNonNull(lexResult, "lexResult");
        this.limits = Objects.requireNonNull(limits, "limits");
        // The EOF check below guards every later peek: without a trailing EOF, the cursor could
        // run past the list end.
        this.tokens = List.copyOf(lexResult.tokens());
        if (tokens.isEmpty() || tokens.get(tokens.size() - 1).type() != BlueprintTokenType.EOF) {
            throw new IllegalArgumentException("token stream must end with EOF");
        }
        // The collector is built with maximumDiagnosticCount, and lexer diagnostics are added
        // before any parser ones.
        this.diagnostics = new DiagnosticCollector(limits.maximumDiagnosticCount());
        this.diagnostics.addAll(lexResult.diagnostics());
    }

    public static BlueprintParseResult parseSource(String source) {
        return new BlueprintParser(source).parse();
    }

    public BlueprintParseResult parse() {
        if (cachedResult != null) {
            return cachedResult;
        }

        // A null declaration does not stop parsing: calls are still checked so their errors are
        // reported, but with no declared receiver the receiver-mismatch check is skipped.
        BlueprintDeclarationNode declaration = parseLeadingDeclaration();
        List<MethodCallNode> calls = new ArrayList<>();
        int commandCount = 0;

        while (!isAtEnd()) {
            // Each stray semicolon is reported on its own, so ';;' yields two errors.
            if (match(BlueprintTokenType.SEMICOLON)) {
                error(previous(), "OCK-PARSE-EMPTY-STATEMENT", "Empty statements are not supported.",
                        "Remove the extra semicolon.");
                continue;
            }
            // An INVALID token gets no new diagnostic here; it and the rest of its statement up to
            // ';' are discarded.
            if (check(BlueprintTokenType.INVALID)) {
                advance();
                synchronizeStatement();
                continue;
            }
            // Only 'Blueprint' followed by an identifier counts as a second declaration;
            // 'Blueprint.x' falls through to the method-call path.
            if (looksLikeBlueprintDeclaration()) {
                error(peek(), "OCK-PARSE-DUPLICATE-DECLARATION",
                        "A blueprint file must contain exactly one Blueprint declaration.",
                        "Remove this additional declaration.");
                synchronizeStatement();
                continue;
            }

            MethodCallNode call = parseMethodCall(declaration == null ? null : declaration.variableName());
            // A null call was already reported and resynchronized inside parseMethodCall.
            if (call == null) {
                continue;
            }
            // Every returned call counts, including ones with argument or receiver errors; with a
            // limit of 2, the third call triggers the error and is not added, so calls holds two.
            commandCount++;
            if (commandCount > limits.maximumCommandCount()) {
                error(call.source(), "OCK-PARSE-COMMAND-LIMIT",
                        "Blueprint contains more than " + limits.maximumCommandCount() + " method calls.",
                        "Shorten the blueprint or split it into multiple files.");
                // Jumping to the EOF index ends the loop and skips the rest of the source, and it
                // also makes peek() below return EOF for the range end.
                current = tokens.size() - 1;
                break;
            }
            calls.add(call);
        }

        // An AST is built whenever a declaration parsed, even if calls had errors; the diagnostics
        // snapshot travels with it in the result.
        BlueprintAst ast = null;
        if (declaration != null) {
            // peek() is the EOF token here, so the range runs from the declaration's start to the
            // end of input.
            SourceRange fullRange = new SourceRange(declaration.source().start(), peek().range().end());
            ast = new BlueprintAst(declaration, calls, fullRange);
        }
        cachedResult = new BlueprintParseResult(ast, diagnostics.snapshot());
        return cachedResult;
    }

    public BlueprintAst parseOrThrow() throws BlueprintParseException {
        return parse().requireAst();
    }

    /**
     * Skips whole statements until one starts with the identifier Blueprint; only the first
     * skipped statement gets DECLARATION-FIRST and later ones get UNSUPPORTED-BEFORE-DECLARATION.
     * For example, 'x; y; Blueprint b = ...' gives two errors. Reaching EOF this way returns null
     * with only those errors.
     */
    private BlueprintDeclarationNode parseLeadingDeclaration() {
        // Only a stream holding just EOF reaches this branch, which covers empty and
        // whitespace-only sources.
        if (isAtEnd()) {
            error(peek(), "OCK-PARSE-MISSING-DECLARATION",
                    "Blueprint source is empty; a Blueprint declaration is required.",
                    declarationExample());
            return null;
        }

        boolean first = true;
        while (!isAtEnd() && !checkIdentifier(BLUEPRINT_TYPE)) {
            error(peek(), first ? "OCK-PARSE-DECLARATION-FIRST"
                            : "OCK-PARSE-UNSUPPORTED-BEFORE-DECLARATION",
                    first ? "A blueprint must begin with exactly one Blueprint declaration."
                            : "Unsupported statement before the Blueprint declaration.",
                    declarationExample());
            first = false;
            synchronizeStatement();
        }
        return isAtEnd() ? null : parseDeclaration();
    }

    /**
     * Each expect reports a mismatch without consuming, so one malformed declaration can produce
     * several errors in a row. Only a missing variable or name yields null; a missing '=', 'new',
     * parenthesis or semicolon still produces a node.
     */
    private BlueprintDeclarationNode parseDeclaration() {
        // The caller only gets here when the current token is the identifier Blueprint.
        BlueprintToken start = advance(); // Blueprint
        BlueprintToken variable = expect(BlueprintTokenType.IDENTIFIER,
                "OCK-PARSE-EXPECTED-VARIABLE",
                "Expected a blueprint variable name after Blueprint.",
                "For example: Blueprint build = new Blueprint(\"Name\");");
        expect(BlueprintTokenType.EQUALS, "OCK-PARSE-EXPECTED-EQUALS",
                "Expected '=' after the blueprint variable name.", declarationExample());
        expect(BlueprintTokenType.NEW, "OCK-PARSE-EXPECTED-NEW",
                "Expected 'new' in the Blueprint declaration.", declarationExample());
        // A wrong identifier such as 'new Foo(' is consumed, so '(' still lines up with the next
        // expect.
        expectIdentifierValue(BLUEPRINT_TYPE, "OCK-PARSE-EXPECTED-CONSTRUCTOR",
                "Only new Blueprint(\"name\") is allowed in the declaration.", declarationExample());
        expect(BlueprintTokenType.LEFT_PAREN, "OCK-PARSE-EXPECTED-LEFT-PAREN",
                "Expected '(' before the blueprint name.", declarationExample());
        BlueprintToken name = expect(BlueprintTokenType.STRING, "OCK-PARSE-EXPECTED-NAME",
                "Expected one string literal containing the blueprint name.", declarationExample());
        expect(BlueprintTokenType.RIGHT_PAREN, "OCK-PARSE-EXPECTED-RIGHT-PAREN",
                "Expected ')' after the blueprint name.", declarationExample());
        BlueprintToken semicolon = expect(BlueprintTokenType.SEMICOLON, "OCK-PARSE-EXPECTED-SEMICOLON",
                "Expected ';' after the Blueprint declaration.", declarationExample());

        if (variable == null || name == null) {
            return null;
        }

        // Without a semicolon, the range ends at the last token consumed so far.
        SourcePosition end = semicolon != null ? semicolon.range().end() : previous().range().end();
        return new BlueprintDeclarationNode(
                variable.value(),
                name.value(),
                new SourceRange(start.range().start(), end));
    }

    /**
     * Parses 'receiver . method ( args ) ;'. Structural errors before '(' return null after
     * resynchronizing. Once '(' is matched, a node is always returned even if ')' or ';' is
     * missing, so it counts toward the command limit.
     */
    private MethodCallNode parseMethodCall(String declaredReceiver) {
        if (check(BlueprintTokenType.IDENTIFIER) && UNSUPPORTED_JAVA_KEYWORDS.contains(peek().value())) {
            BlueprintToken unsupported = advance();
            error(unsupported, "OCK-PARSE-UNSUPPORTED-SYNTAX",
                    "Unsupported syntax. OCK blueprints may contain only the Blueprint declaration "
                            + "and approved blueprint method calls.",
                    callExample(declaredReceiver));
            synchronizeStatement();
            return null;
        }

        if (!check(BlueprintTokenType.IDENTIFIER)) {
            // Consuming the offending token before resynchronizing guarantees progress even when
            // it is directly followed by ';'.
            BlueprintToken unsupported = advance();
            error(unsupported, "OCK-PARSE-UNSUPPORTED-SYNTAX",
                    "Unsupported syntax. OCK blueprints may contain only the Blueprint declaration "
                            + "and approved blueprint method calls.",
                    callExample(declaredReceiver));
            synchronizeStatement();
            return null;
        }

        BlueprintToken receiver = advance();
        if (!match(BlueprintTokenType.DOT)) {
            error(peek(), "OCK-PARSE-EXPECTED-DOT",
                    "Expected '.' after the blueprint variable name.", callExample(declaredReceiver));
            synchronizeStatement();
            return null;
        }
        BlueprintToken method = expect(BlueprintTokenType.IDENTIFIER, "OCK-PARSE-EXPECTED-METHOD",
                "Expected an approved blueprint method name after '.'.", callExample(declaredReceiver));
        if (method == null) {
            synchronizeStatement();
            return null;
        }
        if (!match(BlueprintTokenType.LEFT_PAREN)) {
            error(peek(), "OCK-PARSE-EXPECTED-LEFT-PAREN",
                    "Expected '(' after method name '" + method.value() + "'.",
                    "Write " + receiver.value() + "." + method.value() + "(...);");
            synchronizeStatement();
            return null;
        }

        List<BlueprintExpressionNode> arguments = parseArguments();
        BlueprintToken closeParen = expect(BlueprintTokenType.RIGHT_PAREN,
                "OCK-PARSE-EXPECTED-RIGHT-PAREN",
                "Expected ')' after the method arguments.",
                "Close the argument list with ')'.");
        // A missing ';' does not trigger resynchronization, so in 'b.a(1) b.c(2);' the second call
        // still parses after one semicolon error.
        BlueprintToken semicolon = expect(BlueprintTokenType.SEMICOLON,
                "OCK-PARSE-EXPECTED-SEMICOLON",
                "Expected ';' after the method call.",
                "End the call with ');'.");

        // The range ends at the last closer that actually matched: the semicolon, else ')', else
        // the last consumed token.
        SourcePosition end;
        if (semicolon != null) {
            end = semicolon.range().end();
        } else if (closeParen != null) {
            end = closeParen.range().end();
        } else {
            end = previous().range().end();
        }
        MethodCallNode call = new MethodCallNode(
                receiver.value(),
                method.value(),
                arguments,
                new SourceRange(receiver.range().start(), end));

        // A mismatched receiver is reported but the call is still validated, returned and added to
        // the AST.
        if (declaredReceiver != null && !receiver.value().equals(declaredReceiver)) {
            error(receiver, "OCK-PARSE-RECEIVER-MISMATCH",
                    "Unknown receiver '" + receiver.value()
                            + "'; calls must use the declared blueprint variable '"
                            + declaredReceiver + "'.",
                    "Replace '" + receiver.value() + "' with '" + declaredReceiver + "'.");
        }
        validateMethodCall(call, method);
        return call;
    }

    /**
     * '()' returns an empty list at once. The loop stops at ';' or EOF, so a missing ')' cannot
     * swallow the next statement. A trailing comma is reported and leaves ')' for the caller's
     * expect.
     */
    private List<BlueprintExpressionNode> parseArguments() {
        List<BlueprintExpressionNode> arguments = new ArrayList<>();
        invalidArgument = false;
        if (check(BlueprintTokenType.RIGHT_PAREN)) {
            return arguments;
        }

        while (!isAtEnd() && !check(BlueprintTokenType.SEMICOLON)) {
            BlueprintExpressionNode argument = parseArgument();
            if (argument != null) {
                arguments.add(argument);
            }
            // Without a comma, the list ends and whatever follows, normally ')', is left for the
            // caller.
            if (!match(BlueprintTokenType.COMMA)) {
                break;
            }
            if (check(BlueprintTokenType.RIGHT_PAREN)) {
                error(peek(), "OCK-PARSE-TRAILING-COMMA",
                        "Trailing commas are not supported in method calls.",
                        "Remove the comma immediately before ')'.");
                break;
            }
        }
        return arguments;
    }

    private BlueprintExpressionNode parseArgument() {
        if (match(BlueprintTokenType.STRING)) {
            BlueprintToken token = previous();
            return new StringLiteralNode(token.value(), token.range());
        }
        if (match(BlueprintTokenType.INTEGER)) {
            BlueprintToken token = previous();
            try {
                // Integer.parseInt fails beyond the 32-bit range, for example on 3000000000; a 0
                // placeholder keeps the argument count and types intact, so signature checks still
                // run for that call.
                return new IntegerLiteralNode(Integer.parseInt(token.value()), token.range());
            } catch (NumberFormatException ignored) {
                error(token, "OCK-PARSE-INTEGER-RANGE",
                        "Integer literal is outside the supported 32-bit range.",
                        "Use a value from -2147483648 through 2147483647.");
                return new IntegerLiteralNode(0, token.range());
            }
        }

        // Any other token, such as an identifier or an operator, is reported once at its first
        // token; the argument is then skipped and omitted from the list.
        BlueprintToken invalid = peek();
        error(invalid, "OCK-PARSE-ARGUMENT-TYPE",
                "Method arguments must be integer or string literals; expressions are not allowed.",
                "Replace this expression with a literal integer or quoted string.");
        invalidArgument = true;
        skipInvalidArgument();
        return null;
    }

    /**
     * Stops before the comma, ')' or ';' without consuming it, so parseArguments can still see the
     * separator.
     */
    private void skipInvalidArgument() {
        while (!isAtEnd()
                && !check(BlueprintTokenType.COMMA)
                && !check(BlueprintTokenType.RIGHT_PAREN)
                && !check(BlueprintTokenType.SEMICOLON)) {
            advance();
        }
    }

    /**
     * Unknown names get a close-match hint or the full method list. Known names are matched by
     * argument count, and then each position is type-checked, with one error per mismatched
     * position; for example block(0, 0, "0", "x") reports that argument 3 must be an integer.
     */
    private void validateMethodCall(MethodCallNode call, BlueprintToken methodToken) {
        List<MethodSignature> alternatives = METHOD_SIGNATURES.get(call.methodName());
        if (alternatives == null) {
            String nearest = nearestMethod(call.methodName());
            error(methodToken, "OCK-PARSE-UNKNOWN-METHOD",
                    "Unknown blueprint method '" + call.methodName() + "'.",
                    nearest == null
                            ? "Use one of: " + String.join(", ", APPROVED_METHODS) + "."
                            : "Did you mean '" + nearest + "'?");
            return;
        }
        // A dropped argument would make the count and types below misleading.
        if (invalidArgument) {
            return;
        }

        // For example, clear with four arguments matches neither alternative, and the message
        // lists 'clear(integer, integer, integer) or clear(integer, integer, integer, integer,
        // integer, integer)'.
        MethodSignature sameArity = alternatives.stream()
                .filter(candidate -> candidate.arguments().size() == call.arguments().size())
                .findFirst()
                .orElse(null);
        if (sameArity == null) {
            error(call.source(), "OCK-PARSE-ARGUMENT-COUNT",
                    "Method '" + call.methodName() + "' has " + call.arguments().size()
                            + " argument(s), but its supported signature is "
                            + formatAlternatives(call.methodName(), alternatives) + ".",
                    "Use " + formatAlternatives(call.methodName(), alternatives) + ".");
            return;
        }

        for (int i = 0; i < sameArity.arguments().size(); i++) {
            ArgumentKind expected = sameArity.arguments().get(i);
            BlueprintExpressionNode actual = call.arguments().get(i);
            if (!expected.matches(actual)) {
                error(actual.source(), "OCK-PARSE-ARGUMENT-TYPE",
                        "Argument " + (i + 1) + " of '" + call.methodName() + "' must be a "
                                + expected.displayName() + ".",
                        "Use " + formatSignature(call.methodName(), sameArity) + ".");
            }
        }
    }

    /**
     * Consumes only on a match; on a mismatch it reports at the current token, leaves the cursor
     * in place and returns null, and the caller decides whether to resynchronize.
     */
    private BlueprintToken expect(BlueprintTokenType type, String code, String message, String suggestion) {
        if (check(type)) {
            return advance();
        }
        error(peek(), code, message, suggestion);
        return null;
    }

    /**
     * A non-identifier is left unconsumed, but a wrong identifier is consumed so the following
     * tokens stay aligned.
     */
    private BlueprintToken expectIdentifierValue(String value, String code, String message, String suggestion) {
        if (check(BlueprintTokenType.IDENTIFIER)) {
            BlueprintToken token = advance();
            if (token.value().equals(value)) {
                return token;
            }
            error(token, code, message, suggestion);
            return null;
        }
        error(peek(), code, message, suggestion);
        return null;
    }

    private boolean looksLikeBlueprintDeclaration() {
        // peek(1) is clamped to EOF, so this lookahead is safe at the end of input.
        return checkIdentifier(BLUEPRINT_TYPE) && peek(1).type() == BlueprintTokenType.IDENTIFIER;
    }

    private boolean checkIdentifier(String value) {
        return check(BlueprintTokenType.IDENTIFIER) && peek().value().equals(value);
    }

    /**
     * Consumes up to and including the next ';', or stops at EOF; when already on ';' it consumes
     * just that token.
     */
    private void synchronizeStatement() {
        while (!isAtEnd()) {
            if (match(BlueprintTokenType.SEMICOLON)) {
                return;
            }
            advance();
        }
    }

    private boolean match(BlueprintTokenType type) {
        if (!check(type)) {
            return false;
        }
        advance();
        return true;
    }

    private boolean check(BlueprintTokenType type) {
        return peek().type() == type;
    }

    /**
     * At EOF the cursor stays put and the token before EOF is returned.
     */
    private BlueprintToken advance() {
        if (!isAtEnd()) {
            current++;
        }
        return previous();
    }

    private boolean isAtEnd() {
        return peek().type() == BlueprintTokenType.EOF;
    }

    private BlueprintToken peek() {
        return tokens.get(current);
    }

    private BlueprintToken peek(int distance) {
        // Distances past the end are clamped to the EOF index.
        int target = Math.min(current + distance, tokens.size() - 1);
        return tokens.get(target);
    }

    private BlueprintToken previous() {
        // Clamped at 0, so before any advance it returns the first token.
        return tokens.get(Math.max(0, current - 1));
    }

    private void error(BlueprintToken token, String code, String message, String suggestion) {
        error(token.range(), code, message, suggestion);
    }

    /**
     * Every parser diagnostic is an ERROR.
     */
    private void error(SourceRange range, String code, String message, String suggestion) {
        diagnostics.add(new BlueprintDiagnostic(
                DiagnosticSeverity.ERROR, code, message, range, suggestion));
    }

    private static String declarationExample() {
        return "Start with: Blueprint build = new Blueprint(\"Structure Name\");";
    }

    private static String callExample(String receiver) {
        // Falls back to 'build' when no declaration parsed or its name is blank.
        String safeReceiver = receiver == null || receiver.isBlank() ? "build" : receiver;
        return "For example: " + safeReceiver + ".block(0, 0, 0, \"minecraft:stone\");";
    }

    private static List<MethodSignature> signatures(MethodSignature... signatures) {
        return List.of(signatures);
    }

    private static MethodSignature signature(ArgumentKind... arguments) {
        return new MethodSignature(List.of(arguments));
    }

    /**
     * Shared by line, fill, hollowBox, outlineBox and wall: six integers followed by a string.
     */
    private static MethodSignature coordinateBoxAndStateSignature() {
        return signature(
                ArgumentKind.INTEGER,
                ArgumentKind.INTEGER,
                ArgumentKind.INTEGER,
                ArgumentKind.INTEGER,
                ArgumentKind.INTEGER,
                ArgumentKind.INTEGER,
                ArgumentKind.STRING);
    }

    /**
     * Joins forms with ' or '; an empty list would give 'name()'.
     */
    private static String formatAlternatives(String methodName, List<MethodSignature> alternatives) {
        return alternatives.stream()
                .map(signature -> formatSignature(methodName, signature))
                .reduce((left, right) -> left + " or " + right)
                .orElse(methodName + "()");
    }

    /**
     * For example, replace renders as 'replace(string, string)'.
     */
    private static String formatSignature(String methodName, MethodSignature signature) {
        return methodName + "(" + signature.arguments().stream()
                .map(ArgumentKind::displayName)
                .reduce((left, right) -> left + ", " + right)
                .orElse("") + ")";
    }

    /**
     * Each candidate is measured against a bound one below the best distance so far, so only
     * strictly closer candidates replace it and ties keep the earlier list entry; the start value
     * 4 admits matches up to distance 3. For example, 'blok' finds 'block' at distance 1.
     */
    private static String nearestMethod(String requested) {
        String nearest = null;
        int nearestDistance = 4;
        for (String candidate : APPROVED_METHODS) {
            int distance = boundedEditDistance(requested, candidate, nearestDistance - 1);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearestDistance <= 3 ? nearest : null;
    }

    /**
     * Levenshtein distance over two rolling rows, with maximum + 1 meaning 'too far'. It exits
     * early when the lengths differ by more than maximum, or when a whole row's minimum exceeds
     * it, because row minima never decrease in this recurrence. For example, 'fil' and 'fill' give
     * 1.
     */
    private static int boundedEditDistance(String left, String right, int maximum) {
        if (Math.abs(left.length() - right.length()) > maximum) {
            return maximum + 1;
        }
        int[] previous = new int[right.length() + 1];
        int[] current = new int[right.length() + 1];
        for (int j = 0; j <= right.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= left.length(); i++) {
            current[0] = i;
            int rowMinimum = current[0];
            for (int j = 1; j <= right.length(); j++) {
                int substitution = previous[j - 1]
                        + (left.charAt(i - 1) == right.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), substitution);
                rowMinimum = Math.min(rowMinimum, current[j]);
            }
            if (rowMinimum > maximum) {
                return maximum + 1;
            }
            // After the swap, previous holds the latest row; for an empty left string the loop
            // never runs and the result is right.length().
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[right.length()];
    }

    /**
     * Tells integer and string literal nodes apart by class; displayName is the word used in
     * diagnostic messages.
     */
    private enum ArgumentKind {
        INTEGER("integer") {
            @Override
            boolean matches(BlueprintExpressionNode node) {
                return node instanceof IntegerLiteralNode;
            }
        },
        STRING("string") {
            @Override
            boolean matches(BlueprintExpressionNode node) {
                return node instanceof StringLiteralNode;
            }
        };

        private final String displayName;

        ArgumentKind(String displayName) {
            this.displayName = displayName;
        }

        String displayName() {
            return displayName;
        }

        abstract boolean matches(BlueprintExpressionNode node);
    }

    private record MethodSignature(List<ArgumentKind> arguments) {
        private MethodSignature {
            // List.copyOf stores an unmodifiable list, so a signature cannot change after the
            // static table is built.
            arguments = List.copyOf(arguments);
        }
    }
}
