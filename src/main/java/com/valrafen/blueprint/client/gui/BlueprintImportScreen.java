/*
 * Keeps an OCK blueprint source in a code editor, compiles it away from the screen's callbacks,
 * lists the diagnostics as clickable buttons and hands a successful result to the blueprint
 * manager and progress tracker as a preview hologram. Every edit bumps a revision counter and
 * drops the last result, so a compile that finishes after an edit is discarded, and loading,
 * exporting and saving each need a fresh successful validation. The draft is mirrored between the
 * editor and a field. It is autosaved through the storage service after a tick delay, when a
 * hologram is loaded and on close, and it is read back when the screen is constructed. Export and
 * save turn the current editor text into JSON with BlueprintJsonWriter before it is written.
 */
package com.valrafen.blueprint.client.gui;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.blueprint.BlueprintBounds;
import com.valrafen.blueprint.blueprint.CompiledBlueprint;
import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.BlueprintCompilationService;
import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.client.input.BlueprintPlacementController;
import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.progress.BlueprintComparisonPolicy;
import com.valrafen.blueprint.progress.BlueprintProgressTracker;
import com.valrafen.blueprint.script.BlueprintCompilationResult;
import com.valrafen.blueprint.script.BlueprintDiagnostic;
import com.valrafen.blueprint.script.BlueprintJsonWriter;
import com.valrafen.blueprint.script.DiagnosticSeverity;
import com.valrafen.blueprint.storage.BlueprintStorageService;
import com.valrafen.blueprint.transform.BlueprintTransform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import net.minecraft.class_7923;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class BlueprintImportScreen extends class_437 {
    /**
     * Vertical space kept free at the bottom for the status and summary lines; both the editor
     * height and the diagnostic row count subtract it.
     */
    private static final int FOOTER_HEIGHT = 88;
    /**
     * Pixel step between footer text lines in the render method.
     */
    private static final int FOOTER_LINE_HEIGHT = 10;
    /**
     * Classpath resource read by the Example button through readResource.
     */
    private static final String EXAMPLE_RESOURCE = "/assets/ock_blueprint_builder/blueprints/small_oak_house.ockbp";
    private static final String PROMPT_RESOURCE =
            "/assets/ock_blueprint_builder/prompts/external_ai_prompt.txt";

    /**
     * Screen switched to on close; it is the only constructor argument not checked for null.
     */
    private final class_437 parent;
    private final BlueprintManager manager;
    private final BlueprintProgressTracker tracker;
    private final BlueprintStorageService storage;
    private final Supplier<BlueprintConfig> config;
    private final BlueprintPlacementController placement;
    private final Consumer<BlueprintImportScreen> libraryOpener;
    private final Runnable settingsOpener;
    /**
     * Recreated on every widget rebuild; its state is carried across through snapshotState when
     * the text still matches draft.
     */
    private BlueprintCodeEditor editor;
    private class_4185 loadButton;
    private class_4185 saveExistingButton;
    /**
     * Last known editor text, kept equal to the editor value by the value listener; it is the
     * source passed to the manager and to autosave.
     */
    private String draft;
    /**
     * Latest compile result for the current text, or null when there is none or the text changed
     * since; null hides the diagnostics and the footer summary.
     */
    private BlueprintCompilationResult result;
    private String status = "Paste or import an OCK JSON blueprint, then validate it.";
    /**
     * Guards against overlapping validations; it is set before the compile starts and cleared only
     * in the completion callback.
     */
    private boolean compiling;
    /**
     * Marks unsaved changes; while set, the tick handler and the close paths write the autosave.
     */
    private boolean dirty;
    /**
     * Counts ticks while dirty; it goes back to zero only when it reaches 100 and autosave runs,
     * so later edits do not restart the count.
     */
    private int autosaveTicks;
    /**
     * Bumped on every edit or source replacement; a validation compares its own snapshot against
     * it to discard stale results.
     */
    private long sourceRevision;
    /**
     * File the source is tied to, or null; non-null enables Save file and makes the save shortcut
     * overwrite instead of export.
     */
    private String sourceFilename;
    /**
     * Index of the first diagnostic shown; clamped on rebuild and on scroll to the range 0 to size
     * minus visible rows.
     */
    private int diagnosticScroll;
    /**
     * Diagnostic rows that fit below the buttons, recorded at build time for scroll clamping.
     */
    private int visibleDiagnosticRows;
    /**
     * Up to four "id count" strings for the most common block types; emptied whenever the result
     * is cleared.
     */
    private List<String> materialPreview = List.of();

    /**
     * The draft is read from the "autosave" slot here, before any widgets exist, so a failed read
     * leaves an error status and an empty draft.
     */
    public BlueprintImportScreen(class_437 parent, BlueprintManager manager,
            BlueprintProgressTracker tracker, BlueprintStorageService storage,
            Supplier<BlueprintConfig> config, BlueprintPlacementController placement,
            Consumer<BlueprintImportScreen> libraryOpener, Runnable settingsOpener) {
        super(class_2561.method_43471("screen.ock_blueprint_builder.import.title"));
        this.parent = parent;
        this.manager = Objects.requireNonNull(manager);
        this.tracker = Objects.requireNonNull(tracker);
        this.storage = Objects.requireNonNull(storage);
        this.config = Objects.requireNonNull(config);
        this.placement = Objects.requireNonNull(placement);
        this.libraryOpener = Objects.requireNonNull(libraryOpener);
        this.settingsOpener = Objects.requireNonNull(settingsOpener);
        this.draft = loadAutosave();
    }

    /**
     * Replaces the source without tying it to a file, which disables Save file.
     */
    public void replaceEditorSource(String source) {
        replaceEditorSource(source, null);
    }

    /**
     * A null source becomes an empty string. The result and material preview are dropped, the
     * editor is updated if it exists, and the revision is bumped so a validation of the old text
     * still in flight is discarded when it completes.
     */
    public void replaceEditorSource(String source, String filename) {
        this.draft = Objects.requireNonNullElse(source, "");
        this.result = null;
        this.materialPreview = List.of();
        if (editor != null) {
            editor.setValue(draft);
        }
        this.sourceFilename = filename;
        if (saveExistingButton != null) {
            saveExistingButton.field_22763 = sourceFilename != null;
        }
        dirty = true;
        sourceRevision++;
        status = "Imported source. Validate before loading.";
    }

    /**
     * Validates and, if the compile succeeds and the text is unchanged when it completes, loads
     * the hologram at once.
     */
    public void validateAndLoad() {
        validateSource(true);
    }

    /**
     * Rebuilds every widget from the current window size and can run more than once on the same
     * instance, so the draft, result and scroll live in fields. With width 900: panelWidth =
     * max(230, 300) = 300, editorWidth = max(180, 900 - 300 - 36) = 564, and the button column
     * starts at x = 24 + 564 = 588.
     */
    @Override
    protected void method_25426() {
        BlueprintCodeEditor.EditorState editorState = editor == null
                ? null
                : editor.snapshotState();
        int margin = 12;
        int panelWidth = Math.max(230, field_22789 / 3);
        int editorWidth = Math.max(180, field_22789 - panelWidth - margin * 3);
        // The editor starts at y 34 and ends 4 pixels above the footer; at height 480 that is 480
        // - 34 - 88 - 4 = 354, and it is never less than 100.
        int editorHeight = Math.max(100, field_22790 - 34 - FOOTER_HEIGHT - 4);
        editor = method_37063(new BlueprintCodeEditor(field_22793, margin, 34,
                editorWidth, editorHeight));
        // The limit is read from config on each rebuild, so a changed limit takes effect at the
        // next rebuild.
        editor.setCharacterLimit(config.get().maximumSourceSizeBytes());
        // The previous editor state is restored only when its text still equals draft; otherwise
        // the draft text is set fresh.
        if (editorState != null && editorState.value().equals(draft)) {
            editor.restoreState(editorState);
        } else {
            editor.setValue(draft);
        }
        // Each edit drops the compile result, bumps the revision and turns off the Load button's
        // flag until a new successful validation; the diagnostic buttons stay until the next
        // rebuild.
        editor.setValueListener(value -> {
            draft = value;
            result = null;
            materialPreview = List.of();
            dirty = true;
            sourceRevision++;
            if (loadButton != null) {
                loadButton.field_22763 = false;
            }
        });

        int x = margin * 2 + editorWidth;
        // Two buttons per row share the panel with a 6-pixel gap; at panelWidth 300 each is (300 -
        // 6) / 2 = 147 wide, and never under 90 even if that runs past the panel.
        int half = Math.max(90, (panelWidth - 6) / 2);
        int y = 34;
        addButton("Paste", x, y, half, () -> editor.setValueUndoably(
                field_22787.field_1774.method_1460()));
        addButton("Copy", x + half + 6, y, half,
                () -> field_22787.field_1774.method_1455(editor.value()));
        y += 24;
        addButton("Validate", x, y, half, () -> validateSource(false));
        loadButton = addButton("Load hologram", x + half + 6, y, half, this::loadHologram);
        // On only if a successful result survived from before this rebuild.
        loadButton.field_22763 = result != null && result.successful();
        y += 24;
        addButton("Import .ockbp", x, y, half, () -> libraryOpener.accept(this));
        addButton("Export .ockbp", x + half + 6, y, half, this::exportBlueprint);
        y += 24;
        addButton("Example", x, y, half, this::loadExample);
        addButton("Clear", x + half + 6, y, half, () -> editor.setValueUndoably(""));
        y += 24;
        // The last row holds three buttons and two 6-pixel gaps, and Settings takes the remainder:
        // at 300, third = 96 and Settings gets 300 - 192 - 12 = 96.
        int third = Math.max(60, (panelWidth - 12) / 3);
        saveExistingButton = addButton("Save file", x, y, third, this::requestSaveExisting);
        saveExistingButton.field_22763 = sourceFilename != null;
        addButton("Prompt help", x + third + 6, y, third, this::openPromptHelp);
        addButton("Settings", x + (third + 6) * 2, y, panelWidth - third * 2 - 12,
                settingsOpener);
        y += 30;
        // Diagnostics appear only after a validation, one 22-pixel row each, starting below the
        // buttons at y 160.
        if (result != null) {
            // Rows that fit between y and the footer; at height 480: (480 - 88 - 160 - 4) / 22 =
            // 228 / 22 = 10 rows.
            int availableRows = Math.max(0, (field_22790 - FOOTER_HEIGHT - y - 4) / 22);
            visibleDiagnosticRows = availableRows;
            List<BlueprintDiagnostic> diagnostics = result.diagnostics();
            // Clamps the scroll so the last page stays full: with 15 diagnostics and 10 rows the
            // offset is at most 5.
            diagnosticScroll = Math.max(0, Math.min(diagnosticScroll,
                    Math.max(0, diagnostics.size() - availableRows)));
            // The bound covers lists shorter than a page and the empty list, for which no rows are
            // added.
            for (int i = 0; i < Math.min(availableRows,
                    diagnostics.size() - diagnosticScroll); i++) {
                BlueprintDiagnostic diagnostic = diagnostics.get(diagnosticScroll + i);
                // Any severity other than ERROR or WARNING is shown as I.
                String prefix = diagnostic.severity() == DiagnosticSeverity.ERROR ? "E"
                        : diagnostic.severity() == DiagnosticSeverity.WARNING ? "W" : "I";
                String label = prefix + " " + diagnostic.code() + " L"
                        + diagnostic.line() + ":" + diagnostic.column()
                        + " " + diagnostic.message();
                // Labels over 46 characters are cut to 43 plus an ellipsis, so the shown text is
                // at most 46 characters.
                if (label.length() > 46) {
                    label = label.substring(0, 43) + "...";
                }
                // Clicking a row moves the editor to the start offset of the diagnostic's range.
                class_4185 diagnosticButton = addButton(label, x, y + i * 22,
                        panelWidth, () -> editor.goToOffset(
                                diagnostic.range().start().offset()));
                // The tooltip carries the untruncated message with line, column, offsets, length
                // and an optional suggestion line.
                String details = diagnostic.severity() + " " + diagnostic.code() + "\n"
                        + diagnostic.message() + "\nLine " + diagnostic.line()
                        + ", column " + diagnostic.column()
                        + "; source offsets " + diagnostic.range().start().offset()
                        + "-" + diagnostic.range().end().offset()
                        + " (length " + diagnostic.length() + ")"
                        + diagnostic.suggestionOptional()
                                .map(suggestion -> "\nSuggestion: " + suggestion).orElse("");
                diagnosticButton.method_47400(class_7919.method_47407(class_2561.method_43470(details)));
            }
        } else {
            visibleDiagnosticRows = 0;
        }
        method_48265(editor);
    }

    /**
     * Builds a 20-pixel-high button that runs the action, passes it to method_37063 and returns it
     * so callers can change its field_22763 flag.
     */
    private class_4185 addButton(String label, int x, int y, int width, Runnable action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(label),
                button -> action.run()).method_46434(x, y, width, 20).method_46431());
    }

    private void validateSource() {
        validateSource(false);
    }

    /**
     * Compiles on snapshots of the text, revision and config, then applies the outcome inside
     * field_22787.execute. Material counting runs in the same async stage as the compile, so the
     * callback only sorts and formats.
     */
    private void validateSource(boolean loadWhenValid) {
        // A request made while one is running is ignored, not queued.
        if (compiling) {
            return;
        }
        compiling = true;
        status = "Validating safely...";
        String sourceSnapshot = editor.value();
        long revisionSnapshot = sourceRevision;
        BlueprintConfig configSnapshot = config.get();
        BlueprintCompilationService.compile(sourceSnapshot, configSnapshot)
                .thenApply(compiled -> new ValidationWork(compiled, countMaterials(compiled)))
                .whenComplete((work, failure) -> field_22787.execute(() -> {
            compiling = false;
            // The outcome is thrown away if the revision moved or the text differs, whether the
            // compile succeeded or threw; the status asks for a new validation.
            if (revisionSnapshot != sourceRevision
                    || !sourceSnapshot.equals(editor.value())) {
                status = "Source changed while validation was running; validate the current text again.";
                result = null;
                method_41843();
                return;
            }
            // An exception thrown by the compile or by counting lands here, as opposed to a
            // compile that merely reports errors.
            if (failure != null) {
                OckBlueprintBuilder.LOGGER.error("Blueprint compilation failed", failure);
                status = "Validation failed unexpectedly; see the game log.";
                result = null;
                materialPreview = List.of();
            } else {
                BlueprintCompilationResult compiled = work.result();
                result = compiled;
                materialPreview = buildMaterialPreview(work.materialCounts());
                // Errors and warnings are counted apart; the error count appears only in the
                // failure message.
                long errors = compiled.diagnostics().stream()
                        .filter(d -> d.severity() == DiagnosticSeverity.ERROR)
                        .count();
                long warnings = compiled.diagnostics().stream()
                        .filter(d -> d.severity() == DiagnosticSeverity.WARNING)
                        .count();
                status = compiled.successful()
                        ? "Valid: " + compiled.blueprint().totalBlockCount()
                                + " blocks, "
                                + compiled.expandedPositionCount()
                                + " expanded positions, "
                                + compiled.blueprint().sections().size()
                                + " sections, " + warnings + " warnings."
                        : "Validation found " + errors + " errors and "
                                + warnings + " warnings.";
                // A successful result whose target version is non-blank and differs replaces the
                // success status; because that text does not start with "Valid:", the render
                // method shows it in the neutral colour.
                if (compiled.successful()
                        && !compiled.targetMinecraftVersion().isBlank()
                        && !"1.21.11".equals(compiled.targetMinecraftVersion())) {
                    status = "Valid with compatibility warning: targets Minecraft "
                            + compiled.targetMinecraftVersion()
                            + "; running 1.21.11.";
                }
            }
            // With loadWhenValid, loadHologram closes the screen instead; otherwise method_41843
            // is called so the diagnostics and Load button reflect the new result.
            if (loadWhenValid && result != null && result.successful()) {
                loadHologram();
            } else {
                method_41843();
            }
        }));
    }

    /**
     * Carries the compile result and block counts from the async stage to the completion callback.
     */
    @Environment(EnvType.CLIENT)
    private record ValidationWork(BlueprintCompilationResult result,
            Map<class_2248, Integer> materialCounts) {
    }

    /**
     * A failed result yields an empty map. Each entry counts once for the block of its expected
     * state, and Math::addExact throws on int overflow, which reaches the callback as a failure.
     */
    private static Map<class_2248, Integer> countMaterials(BlueprintCompilationResult compiled) {
        if (!compiled.successful()) {
            return Map.of();
        }
        Map<class_2248, Integer> grouped = new HashMap<>();
        compiled.blueprint().entries().values().forEach(entry ->
                grouped.merge(entry.expectedState().method_26204(), 1, Math::addExact));
        return Map.copyOf(grouped);
    }

    /**
     * Sorts by count, highest first, breaks ties by registry id string, keeps four and formats
     * each as "id count". Counts {oak_planks 40, oak_log 12, glass 12} give planks first, then
     * glass before oak_log because "minecraft:glass" sorts first.
     */
    private static List<String> buildMaterialPreview(Map<class_2248, Integer> grouped) {
        return grouped.entrySet().stream()
                .sorted(Map.Entry.<class_2248, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(entry -> class_7923.field_41175.method_10221(entry.getKey()).toString()))
                .limit(4)
                .map(entry -> class_7923.field_41175.method_10221(entry.getKey()) + " " + entry.getValue())
                .toList();
    }

    /**
     * Needs a successful result. Loads it with an identity transform at the preview origin,
     * together with the draft, default display mode and file name, then sets the tracker policy
     * and requests a full rescan so progress is measured against the new blueprint.
     */
    private void loadHologram() {
        if (result == null || !result.successful()) {
            return;
        }
        BlueprintTransform transform = BlueprintTransform.identity(
                BlueprintPlacementController.previewOrigin(field_22787));
        ActiveBlueprint active = manager.load(result.blueprint(), draft, transform,
                config.get().defaultDisplayMode(), sourceFilename);
        tracker.setPolicy(new BlueprintComparisonPolicy(
                config.get().exactStateMatching(), mergedIgnoredProperties()));
        tracker.requestFullRescan();
        active.setLocked(false);
        status = "Blueprint loaded in preview mode.";
        // Autosave runs before closing and clears dirty when it succeeds, so the close handler
        // does not write again.
        saveAutosave();
        method_25419();
    }

    /**
     * Starts from copies of the config's ignored property lists and appends the blueprint's own
     * per key; duplicates are kept, and config keys stay ahead of new ones.
     */
    private Map<String, Collection<String>> mergedIgnoredProperties() {
        LinkedHashMap<String, Collection<String>> merged = new LinkedHashMap<>();
        config.get().ignoredProperties().forEach((key, value) ->
                merged.put(key, new ArrayList<>(value)));
        if (result != null) {
            result.ignoredProperties().forEach((key, value) ->
                    merged.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(value));
        }
        return merged;
    }

    /**
     * Converts the current editor text to JSON and opens the export screen; its callback adopts
     * the JSON as the source under the chosen file name and marks it clean.
     */
    private void exportBlueprint() {
        if (result == null || !result.successful()) {
            status = "Validate the blueprint successfully before exporting JSON.";
            return;
        }
        final String jsonSource;
        try {
            jsonSource = BlueprintJsonWriter.write(editor.value(), result, config.get());
        } catch (RuntimeException exception) {
            status = "JSON conversion failed: " + readableMessage(exception);
            OckBlueprintBuilder.LOGGER.warn("Could not convert blueprint to JSON", exception);
            return;
        }
        String suggested = sourceFilename != null
                ? sourceFilename
                : result.blueprint().name();
        String validationSummary = "Valid JSON, "
                + result.blueprint().totalBlockCount() + " blocks";
        field_22787.method_1507(new BlueprintExportScreen(this, storage, jsonSource,
                suggested, validationSummary, path -> {
                    // Replacing the source clears the result and bumps the revision, so the
                    // exported text must be validated again before another load or save.
                    replaceEditorSource(jsonSource, path.getFileName().toString());
                    // Set after replaceEditorSource, which would otherwise leave its own "Imported
                    // source" message.
                    status = "Exported: " + sourceFilename;
                    dirty = false;
                }));
    }

    private void loadExample() {
        String source = readResource(EXAMPLE_RESOURCE, "example blueprint");
        if (source == null) {
            return;
        }
        replaceEditorSource(source);
    }

    /**
     * The file name is captured before the confirmation opens; either answer returns to this same
     * instance, and saving happens only on confirm.
     */
    private void requestSaveExisting() {
        if (sourceFilename == null) {
            status = "Open a managed library file first, or use Export to create a new file.";
            return;
        }
        String filename = sourceFilename;
        field_22787.method_1507(new class_410(confirmed -> {
            field_22787.method_1507(this);
            if (confirmed) {
                saveExisting(filename);
            }
        }, class_2561.method_43470("Overwrite blueprint file?"),
                class_2561.method_43470("Replace " + filename + " with the current editor source?"),
                class_2561.method_43470("Overwrite"), class_2561.method_43470("Cancel")));
    }

    /**
     * Refuses if the file tie changed while the confirmation was open, then requires a successful
     * result before writing the JSON.
     */
    private void saveExisting(String filename) {
        if (!Objects.equals(filename, sourceFilename)) {
            status = "The edited file changed while confirmation was open; save was cancelled.";
            return;
        }
        try {
            if (result == null || !result.successful()) {
                status = "Validate successfully before saving the JSON file.";
                return;
            }
            String jsonSource = BlueprintJsonWriter.write(editor.value(), result,
                    config.get());
            Path path = storage.saveBlueprint(filename, jsonSource, true);
            // replaceEditorSource marks the text dirty and drops the result; the lines after it
            // restore the name and the clean state.
            replaceEditorSource(jsonSource, path.getFileName().toString());
            sourceFilename = path.getFileName().toString();
            dirty = false;
            status = "Saved existing file: " + sourceFilename;
            if (saveExistingButton != null) {
                saveExistingButton.field_22763 = true;
            }
        } catch (IOException | IllegalArgumentException exception) {
            status = "Save failed: " + readableMessage(exception);
            OckBlueprintBuilder.LOGGER.warn("Could not overwrite blueprint {}",
                    filename, exception);
        }
    }

    private void openPromptHelp() {
        String prompt = readResource(PROMPT_RESOURCE, "external-AI prompt");
        if (prompt != null) {
            field_22787.method_1507(new BlueprintPromptHelpScreen(this, prompt));
        }
    }

    private void copyPrompt() {
        String prompt = readResource(PROMPT_RESOURCE, "external-AI prompt");
        if (prompt == null) {
            return;
        }
        field_22787.field_1774.method_1455(prompt);
        status = "External-AI blueprint prompt copied to the clipboard.";
    }

    /**
     * Reads a classpath resource as UTF-8; a missing resource becomes an IOException, so both
     * cases log, set the status and return null.
     */
    private String readResource(String path, String label) {
        try (InputStream input = BlueprintImportScreen.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IOException("missing bundled resource " + path);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            OckBlueprintBuilder.LOGGER.warn("Could not read bundled resource {}", path,
                    exception);
            status = "Could not load the bundled " + label + ": "
                    + readableMessage(exception);
            return null;
        }
    }

    /**
     * Runs from the constructor; an absent draft gives an empty string.
     */
    private String loadAutosave() {
        try {
            return storage.loadDraft("autosave").orElse("");
        } catch (IOException exception) {
            OckBlueprintBuilder.LOGGER.warn("Could not load editor autosave", exception);
            status = "Could not load the editor draft: " + readableMessage(exception);
            return "";
        }
    }

    /**
     * Skipped when autosave is off; dirty is cleared only after a successful write, so a failure
     * leaves it set and the tick handler tries again after another 100 ticks.
     */
    private void saveAutosave() {
        if (!config.get().autosaveEditorDraft()) {
            return;
        }
        try {
            storage.saveDraft("autosave", draft);
            dirty = false;
        } catch (IOException exception) {
            OckBlueprintBuilder.LOGGER.warn("Could not save editor autosave", exception);
            status = "Draft autosave failed: " + readableMessage(exception);
        }
    }

    /**
     * Falls back to the simple class name when the message is null or blank.
     */
    private static String readableMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank()
                ? throwable.getClass().getSimpleName()
                : message;
    }

    @Override
    public void method_25393() {
        // Short-circuiting means the counter only advances while dirty and autosave is on; the
        // draft is written when it reaches 100.
        if (dirty && config.get().autosaveEditorDraft() && ++autosaveTicks >= 100) {
            autosaveTicks = 0;
            saveAutosave();
        }
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Modified Enter validates the source
        if (event.method_74240() && event.comp_4795() == GLFW.GLFW_KEY_ENTER) {
            validateSource();
            return true;
        }
        // Modified S saves the current file, or exports when none is open
        if (event.method_74240() && event.comp_4795() == GLFW.GLFW_KEY_S) {
            if (sourceFilename == null) {
                exportBlueprint();
            } else {
                requestSaveExisting();
            }
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Takes the first path ending in .ockbp, ignoring case, and ignores the rest. It must be a
     * regular file no larger than the configured limit in bytes, and it is loaded without a file
     * name, so Save file stays off.
     */
    public void method_29638(List<Path> paths) {
        paths.stream()
                .filter(path -> path.getFileName().toString().toLowerCase()
                        .endsWith(".ockbp"))
                .findFirst()
                .ifPresent(path -> {
                    try {
                        if (!Files.isRegularFile(path)
                                || Files.size(path) > config.get().maximumSourceSizeBytes()) {
                            throw new IOException("file is not regular or exceeds "
                                    + "the configured source limit");
                        }
                        replaceEditorSource(Files.readString(path,
                                StandardCharsets.UTF_8));
                    } catch (IOException exception) {
                        status = "Import failed: " + exception.getMessage();
                    }
                });
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal,
            double vertical) {
        if (result != null && mouseX > field_22789 * 2.0 / 3.0
                && result.diagnostics().size() > visibleDiagnosticRows && vertical != 0.0) {
            int maximum = Math.max(0, result.diagnostics().size() - visibleDiagnosticRows);
            diagnosticScroll = Math.max(0,
                    Math.min(maximum, diagnosticScroll + (vertical < 0.0 ? 1 : -1)));
            method_41843();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFFFF);
        int footerY = field_22790 - FOOTER_HEIGHT + 3;
        graphics.method_51433(field_22793, "Line " + editor.cursorLine()
                + ", column " + editor.cursorColumn(), 14, footerY, 0xFFB7C7D9, false);
        footerY += FOOTER_LINE_HEIGHT;
        // The status is trimmed to the width minus 28 and shown green only for the plain success
        // and loaded messages.
        graphics.method_51433(field_22793,
                field_22793.method_27523(status, field_22789 - 28), 14, footerY,
                status.startsWith("Valid:") || status.startsWith("Blueprint loaded")
                        ? 0xFF77DD88 : 0xFFE6EDF3, false);
        footerY += FOOTER_LINE_HEIGHT;
        if (result != null && result.successful()) {
            CompiledBlueprint blueprint = result.blueprint();
            BlueprintBounds bounds = blueprint.bounds();
            List<String> details = List.of(
                    "Blueprint: " + blueprint.name(),
                    "Dimensions: " + bounds.width() + " x " + bounds.height()
                            + " x " + bounds.length()
                            + "  |  Total blocks: " + blueprint.totalBlockCount(),
                    "Bounds: (" + bounds.minX() + ", " + bounds.minY() + ", "
                            + bounds.minZ() + ") to (" + bounds.maxX() + ", "
                            + bounds.maxY() + ", " + bounds.maxZ() + ")",
                    "Expanded positions: " + result.expandedPositionCount()
                            + "  |  Sections: " + blueprint.sections().size());
            for (String detail : details) {
                graphics.method_51433(field_22793,
                        field_22793.method_27523(detail, field_22789 - 28), 14, footerY,
                        0xFF8FD3FF, false);
                footerY += FOOTER_LINE_HEIGHT;
            }
            String materials = materialPreview.isEmpty()
                    ? "Materials: none"
                    : "Materials: " + String.join(", ", materialPreview);
            // Stops after three wrapped lines, or once a line would start within 7 pixels of the
            // bottom.
            int materialLines = 0;
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(materials), field_22789 - 28)) {
                if (materialLines++ >= 3 || footerY > field_22790 - 7) {
                    break;
                }
                graphics.method_51430(field_22793, line, 14, footerY, 0xFFB8D8C8, false);
                footerY += FOOTER_LINE_HEIGHT;
            }
        }
    }

    @Override
    public void method_25419() {
        if (dirty) {
            saveAutosave();
        }
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        if (dirty) {
            saveAutosave();
        }
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
