/*
 * Turns blueprint source text into a BlueprintCompilationResult off the calling thread. Parsing
 * runs on a shared pool of two daemon threads. If parsing reports errors, or the source needs more
 * unique block-state strings than the configured limit, compilation finishes on that pool with the
 * diagnostics. Otherwise each required string is parsed on the client thread, and the resolved map
 * goes back to the pool, where a compiler built from those states compiles the parse result. Any
 * exception during the client-thread step completes the returned future exceptionally.
 */
package com.valrafen.blueprint.client;

import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.script.BlueprintCompilationResult;
import com.valrafen.blueprint.script.BlueprintCompiler;
import com.valrafen.blueprint.script.BlueprintDiagnostic;
import com.valrafen.blueprint.script.BlueprintParseResult;
import com.valrafen.blueprint.script.BlueprintSourceParser;
import com.valrafen.blueprint.script.DiagnosticSeverity;
import com.valrafen.blueprint.validation.BlockStateParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Asynchronous blueprint compiler. Parsing and compiling run on worker threads; block-state
 * lookups run on the client thread.
 */
@Environment(EnvType.CLIENT)
public final class BlueprintCompilationService {
    /**
     * Two daemon threads shared by all compile calls; being daemon threads, they do not keep the
     * JVM alive.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "ock-blueprint-compiler");
        thread.setDaemon(true);
        return thread;
    });

    private BlueprintCompilationService() {}

    public static CompletableFuture<BlueprintCompilationResult> compile(String source, BlueprintConfig config) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(config, "config");
        // This compiler, built without resolved states, is used only on the early-exit paths.
        BlueprintCompiler compiler = new BlueprintCompiler(config);
        return CompletableFuture.supplyAsync(() -> BlueprintSourceParser.parse(source, config), WORKERS)
                .thenComposeAsync(parsed -> continueCompilation(compiler, parsed, config), WORKERS);
    }

    private static CompletableFuture<BlueprintCompilationResult> continueCompilation(
            BlueprintCompiler compiler, BlueprintParseResult parsed, BlueprintConfig config) {
        // With parse errors, block-state lookups are skipped and the compiler reports on the parse
        // result as it is.
        if (parsed.hasErrors()) {
            return CompletableFuture.completedFuture(compiler.compile(parsed));
        }
        int maximumLookups = BlueprintCompiler.maximumUniqueRegistryLookups(config);
        var required = BlueprintCompiler.requiredBlockStateStrings(parsed, maximumLookups);
        // When the limit is exceeded, no lookups run; an error diagnostic is added and the
        // compiler reports on the amended result.
        if (required.limitExceeded()) {
            BlueprintParseResult rejected = withRegistryLookupLimitDiagnostic(parsed, required, maximumLookups);
            return CompletableFuture.completedFuture(compiler.compile(rejected));
        }
        // Lookups hop to the client thread, then compilation returns to the worker pool with a
        // compiler built from the resolved states.
        return onClientThread(() -> resolve(parsed, required.states()))
                .thenApplyAsync(
                        resolved -> BlueprintCompiler.withResolvedStates(config, resolved.states())
                                .compile(resolved.parseResult()),
                        WORKERS);
    }

    private static BlueprintParseResult withRegistryLookupLimitDiagnostic(
            BlueprintParseResult parsed, BlueprintCompiler.RequiredBlockStates required, int maximumLookups) {
        // The existing diagnostics are copied and one error is appended at
        // required.limitExceededAt(); the AST is reused unchanged.
        ArrayList<BlueprintDiagnostic> diagnostics = new ArrayList<>(parsed.diagnostics());
        diagnostics.add(new BlueprintDiagnostic(
                DiagnosticSeverity.ERROR,
                "OCK-COMPILE-REGISTRY-LOOKUP-LIMIT",
                "Blueprint requires more than " + maximumLookups + " unique block-state registry lookups.",
                required.limitExceededAt(),
                "Reuse block-state strings or split the blueprint into smaller files."));
        return new BlueprintParseResult(parsed.ast(), diagnostics);
    }

    private static ResolvedParse resolve(BlueprintParseResult parsed, Set<String> requiredStates) {
        BlockStateParser stateParser = new BlockStateParser();
        Map<String, BlockStateParser.ParseResult> states = new LinkedHashMap<>();
        // Each required string is parsed exactly once; the LinkedHashMap keeps the order of
        // requiredStates.
        for (String source : requiredStates) {
            states.put(source, stateParser.parse(source));
        }
        return new ResolvedParse(parsed, states);
    }

    /**
     * Bridges the client thread's executor to a future. The catch ensures a throwing supplier
     * fails the future rather than leaving it pending forever.
     */
    private static <T> CompletableFuture<T> onClientThread(Supplier<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        class_310.method_1551().execute(() -> {
            try {
                future.complete(work.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    @Environment(EnvType.CLIENT)
    private record ResolvedParse(
            BlueprintParseResult parseResult,
            Map<String, BlockStateParser.ParseResult> states) {
        /**
         * Map.copyOf returns an unmodifiable map that rejects null keys and values, and it does
         * not keep the insertion order.
         */
        private ResolvedParse {
            states = Map.copyOf(states);
        }
    }
}
