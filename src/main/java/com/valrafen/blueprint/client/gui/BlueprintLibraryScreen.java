/*
 * Shows the blueprint files held by a BlueprintStorageService as a paged list, leaving out names
 * that start with "__active-", and lets the user pick one and run Load, Edit, Duplicate, Rename or
 * Delete on it. Each file's details are built off the UI path: the source is read on a shared
 * background thread, compiled through BlueprintCompilationService, turned into a LibraryMetadata
 * record, and then stored in the metadata map inside a field_22787.execute callback. A generation
 * counter drops results that finish after a Refresh has cleared the cache. method_25426 rebuilds
 * every widget from files, page and selectedFilename, while method_25394 draws the status line,
 * per-row details and the selected file's summary. All actions report through the shared status
 * and statusIsError fields.
 */
package com.valrafen.blueprint.client.gui;

import com.valrafen.blueprint.blueprint.BlueprintBounds;
import com.valrafen.blueprint.blueprint.CompiledBlueprint;
import com.valrafen.blueprint.client.BlueprintCompilationService;
import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.script.BlueprintCompilationResult;
import com.valrafen.blueprint.script.BlueprintDiagnostic;
import com.valrafen.blueprint.storage.BlueprintFileInfo;
import com.valrafen.blueprint.storage.BlueprintStorageService;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class BlueprintLibraryScreen extends class_437 {
    /**
     * Spacing for both the row buttons and the text drawn beside them; the fixed offsets in
     * method_25394 (52 for row text, +9 for the page label) assume this value.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Caps the list at five rows even when the window height would allow more.
     */
    private static final int MAXIMUM_ROWS_PER_PAGE = 5;
    /**
     * Compared exactly with the version a compiled blueprint declares; any other non-blank value
     * produces the compatibility warning in readMetadata.
     */
    private static final String TARGET_MINECRAFT = "1.21.11";
    /**
     * One static thread shared by every instance of this screen, so source reads run one at a time
     * in request order; it is a daemon thread, so it does not keep the JVM alive on exit.
     */
    private static final ExecutorService METADATA_EXECUTOR = Executors.newSingleThreadExecutor(
            task -> {
                Thread thread = new Thread(task, "ock-blueprint-library-metadata");
                thread.setDaemon(true);
                return thread;
            }
    );
    /**
     * The zone lets the pattern's date and time fields be resolved for a value that carries no
     * zone of its own, shown in the machine's default zone.
     */
    private static final DateTimeFormatter MODIFIED_TIME_FORMAT = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd HH:mm",
            Locale.ROOT
    ).withZone(ZoneId.systemDefault());

    private final class_437 parent;
    private final BlueprintStorageService storage;
    private final Consumer<BlueprintFileInfo> loadCallback;
    private final Consumer<BlueprintFileInfo> editCallback;
    /**
     * Replaced as a whole on each refresh, with a new ArrayList on success or the empty List.of()
     * after a read failure.
     */
    private List<BlueprintFileInfo> files = List.of();
    /**
     * Cache of compiled details keyed by filename; the async pipeline writes to it only inside the
     * field_22787.execute callback, never from the executor thread.
     */
    private final Map<String, LibraryMetadata> metadata = new HashMap<>();
    /**
     * Filenames that have a request in flight, so a second refresh does not queue a duplicate
     * compile for the same file.
     */
    private final Set<String> metadataLoading = new HashSet<>();
    /**
     * Bumped only by a full Refresh; each request captures the value it started with, and its
     * result is dropped if the counter has moved on since.
     */
    private int metadataGeneration;
    /**
     * The selection is kept by filename rather than by object, so it survives re-listing;
     * refreshFiles clears it when no listed file matches.
     */
    private String selectedFilename;
    private int page;
    /**
     * Stops method_25426 from re-reading storage every time it runs, for example on return from
     * the delete confirmation screen.
     */
    private boolean loaded;
    private class_2561 status = class_2561.method_43473();
    private boolean statusIsError;
    private class_342 nameInput;

    /**
     * With these no-op callbacks, Load and Edit succeed silently without doing anything.
     */
    public BlueprintLibraryScreen(class_437 parent, BlueprintStorageService storage) {
        this(parent, storage, ignored -> {}, ignored -> {});
    }

    public BlueprintLibraryScreen(
            class_437 parent,
            BlueprintStorageService storage,
            Consumer<BlueprintFileInfo> loadCallback,
            Consumer<BlueprintFileInfo> editCallback
    ) {
        super(class_2561.method_43470("OCK Blueprint Library"));
        this.parent = parent;
        // The storage and both callbacks must be non-null; parent is not checked and is simply
        // handed back by method_25419.
        this.storage = Objects.requireNonNull(storage, "storage");
        this.loadCallback = Objects.requireNonNull(loadCallback, "loadCallback");
        this.editCallback = Objects.requireNonNull(editCallback, "editCallback");
    }

    @Override
    protected void method_25426() {
        if (!loaded) {
            refreshFiles(false);
            loaded = true;
        }

        // Content width is clamped to 280..760; for example, a width of 400 gives 376 and a left
        // edge of 12, and a width of 1000 gives 760 and a left edge of 120.
        int contentWidth = Math.min(760, Math.max(280, field_22789 - 24));
        int contentLeft = (field_22789 - contentWidth) / 2;
        int listTop = 46;
        int rowsPerPage = rowsPerPage();
        // The rows set everything below them. With 5 rows the page controls sit at 46+120+3=169,
        // the name field at 192 and the action row at 216.
        int pageControlsY = listTop + rowsPerPage * ROW_HEIGHT + 3;
        int nameY = pageControlsY + 23;
        int actionsY = nameY + 24;
        List<BlueprintFileInfo> visible = visibleFiles(rowsPerPage);
        // A third of the content width, clamped to 100..220: 760 gives 220 and 376 gives 125. The
        // rest of each row is left for the metadata text drawn in method_25394.
        int nameButtonWidth = Math.max(100, Math.min(220, contentWidth / 3));

        for (int index = 0; index < visible.size(); index++) {
            BlueprintFileInfo file = visible.get(index);
            int rowY = listTop + index * ROW_HEIGHT;
            boolean selected = file.filename().equals(selectedFilename);
            class_2561 label = class_2561.method_43470((selected ? "▶ " : "") + displayName(file.filename()));
            // Each row button captures its own file, so clicking it selects that exact entry even
            // if the page changes afterwards.
            method_37063(class_4185.method_46430(label, button -> select(file))
                    .method_46434(contentLeft, rowY, nameButtonWidth, 20)
                    .method_46431());
        }

        int pageCount = pageCount(rowsPerPage);
        class_4185 previous = method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
            page = Math.max(0, page - 1);
            method_41843();
        }).method_46434(contentLeft, pageControlsY, 30, 20).method_46431());
        // field_22763 is set from whether an earlier page exists; the click handler clamps at 0
        // anyway.
        previous.field_22763 = page > 0;

        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> {
            refreshFiles(true);
            method_41843();
        }).method_46434(contentLeft + 34, pageControlsY, 72, 20).method_46431());

        method_37063(class_4185.method_46430(
                class_2561.method_43470("Open Folder"),
                button -> openFolder()
        ).method_46434(contentLeft + contentWidth - 104, pageControlsY, 104, 20).method_46431());

        class_4185 next = method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
            // The page count is computed again at click time rather than taken from layout, so a
            // list that shrank since layout still clamps correctly.
            page = Math.min(pageCount(rowsPerPage) - 1, page + 1);
            method_41843();
        }).method_46434(contentLeft + 110, pageControlsY, 30, 20).method_46431());
        next.field_22763 = page + 1 < pageCount;

        // The text field object is recreated on every layout, so the typed text is read from the
        // old one first and written back into the new one.
        String typedName = nameInput == null ? "" : nameInput.method_1882();
        nameInput = method_37063(new class_342(
                field_22793,
                contentLeft,
                nameY,
                contentWidth,
                20,
                class_2561.method_43470("New blueprint filename")
        ));
        nameInput.method_1880(120);
        nameInput.method_1852(typedName);
        // Duplicate uses a blank field to build its own "<name> Copy" name, while Rename refuses a
        // blank field.
        nameInput.method_47404(class_2561.method_43470("New name for Rename, or blank for an automatic Copy name"));

        int gap = 4;
        int actionCount = 6;
        // Six equal buttons with 4 px gaps: (760-20)/6 gives 123 and (376-20)/6 gives 59, never
        // below 42.
        int actionWidth = Math.max(42, (contentWidth - gap * (actionCount - 1)) / actionCount);
        Optional<BlueprintFileInfo> selected = selectedFile();
        class_4185 load = actionButton("Load", contentLeft, actionsY, actionWidth, chosen ->
                runCallback(loadCallback, chosen, "Load"));
        class_4185 edit = actionButton("Edit", contentLeft + (actionWidth + gap), actionsY, actionWidth, chosen ->
                runCallback(editCallback, chosen, "Edit"));
        class_4185 duplicate = actionButton("Duplicate", contentLeft + 2 * (actionWidth + gap), actionsY, actionWidth,
                this::duplicateSelected);
        class_4185 rename = actionButton("Rename", contentLeft + 3 * (actionWidth + gap), actionsY, actionWidth,
                this::renameSelected);
        class_4185 delete = actionButton("Delete", contentLeft + 4 * (actionWidth + gap), actionsY, actionWidth,
                this::requestDeleteConfirmation);
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(contentLeft + 5 * (actionWidth + gap), actionsY, actionWidth, 20)
                .method_46431());

        // Only the five selection actions depend on a selection; Done is always left as built.
        boolean hasSelection = selected.isPresent();
        load.field_22763 = hasSelection;
        edit.field_22763 = hasSelection;
        duplicate.field_22763 = hasSelection;
        rename.field_22763 = hasSelection;
        delete.field_22763 = hasSelection;
    }

    /**
     * The action looks up the selection when clicked, not at layout time, so if the selected file
     * has left the list the click does nothing.
     */
    private class_4185 actionButton(
            String label,
            int x,
            int y,
            int buttonWidth,
            Consumer<BlueprintFileInfo> action
    ) {
        return method_37063(class_4185.method_46430(
                class_2561.method_43470(label),
                button -> selectedFile().ifPresent(action)
        ).method_46434(x, y, buttonWidth, 20).method_46431());
    }

    /**
     * Clears any earlier success or error message, so the status line falls back to the file
     * count.
     */
    private void select(BlueprintFileInfo file) {
        selectedFilename = file.filename();
        status = class_2561.method_43473();
        statusIsError = false;
        method_41843();
    }

    private void runCallback(
            Consumer<BlueprintFileInfo> callback,
            BlueprintFileInfo file,
            String actionName
    ) {
        // Only RuntimeException is caught, since a Consumer cannot throw checked exceptions; the
        // failure becomes a red status instead of escaping the click handler.
        try {
            callback.accept(file);
        } catch (RuntimeException exception) {
            setError(actionName + " failed: " + readableMessage(exception));
        }
    }

    private void duplicateSelected(BlueprintFileInfo file) {
        String requested = nameInput == null ? "" : nameInput.method_1882().trim();
        // With no typed name, for example "castle.ockbp" becomes the requested name "castle Copy";
        // storage decides the final filename.
        if (requested.isEmpty()) {
            requested = displayName(file.filename()) + " Copy";
        }

        try {
            // The returned path's filename becomes the new selection, so the copy is highlighted
            // after the list is re-read.
            Path duplicate = storage.duplicateBlueprint(file.filename(), requested);
            selectedFilename = duplicate.getFileName().toString();
            setSuccess("Created " + selectedFilename);
            nameInput.method_1852("");
            // A non-announcing refresh keeps the cached details, and the new file gets a metadata
            // request because it is neither cached nor loading.
            refreshFiles(false);
            method_41843();
        } catch (FileAlreadyExistsException exception) {
            setError("A blueprint with that filename already exists.");
        } catch (IOException | IllegalArgumentException exception) {
            setError("Could not duplicate blueprint: " + readableMessage(exception));
        }
    }

    private void renameSelected(BlueprintFileInfo file) {
        String requested = nameInput == null ? "" : nameInput.method_1882().trim();
        if (requested.isEmpty()) {
            // Rename has no automatic name, so a blank field stops here without touching storage.
            setError("Enter a new filename before renaming.");
            return;
        }

        try {
            Path renamed = storage.renameBlueprint(file.filename(), requested);
            // The selection follows the file to its new name; the old name disappears from the
            // list on the refresh below.
            selectedFilename = renamed.getFileName().toString();
            setSuccess("Renamed blueprint to " + selectedFilename);
            nameInput.method_1852("");
            refreshFiles(false);
            method_41843();
        } catch (FileAlreadyExistsException exception) {
            setError("A blueprint with that filename already exists.");
        } catch (IOException | IllegalArgumentException exception) {
            setError("Could not rename blueprint: " + readableMessage(exception));
        }
    }

    private void requestDeleteConfirmation(BlueprintFileInfo file) {
        // The confirmation callback shows this screen again before deleting. Because loaded is
        // already true, re-showing it does not re-read the list, so deleteAfterConfirmation
        // refreshes on its own.
        field_22787.method_1507(new class_410(
                confirmed -> {
                    field_22787.method_1507(this);
                    if (confirmed) {
                        deleteAfterConfirmation(file);
                    }
                },
                class_2561.method_43470("Delete blueprint?"),
                class_2561.method_43470("Delete " + file.filename() + "? This cannot be undone."),
                class_2561.method_43470("Delete"),
                class_2561.method_43470("Cancel")
        ));
    }

    private void deleteAfterConfirmation(BlueprintFileInfo file) {
        try {
            boolean deleted = storage.deleteBlueprint(file.filename(), true);
            // A false result is reported as the file already being gone, and the list is still
            // re-read so the stale row disappears.
            if (deleted) {
                selectedFilename = null;
                setSuccess("Deleted " + file.filename());
            } else {
                setError("Blueprint no longer exists: " + file.filename());
            }
            refreshFiles(false);
            method_41843();
        } catch (IOException | IllegalArgumentException exception) {
            setError("Could not delete blueprint: " + readableMessage(exception));
        }
    }

    private void refreshFiles(boolean announceSuccess) {
        try {
            // A user Refresh also discards every cached and in-flight result so edited files are
            // compiled again; internal refreshes keep the cache.
            if (announceSuccess) {
                metadataGeneration++;
                metadata.clear();
                metadataLoading.clear();
            }
            // Entries whose names start with "__active-" are never shown or selectable.
            files = storage.listBlueprints().stream()
                    .filter(file -> !file.filename().startsWith("__active-"))
                    .collect(Collectors.toCollection(ArrayList::new));
            if (selectedFilename != null && files.stream().noneMatch(file -> file.filename().equals(selectedFilename))) {
                selectedFilename = null;
            }
            int rows = rowsPerPage();
            // Keeps the page in range after the list changes: 11 files at 5 rows give 3 pages, so
            // page 4 becomes 2; an empty list still counts as one page, so page becomes 0.
            page = Math.max(0, Math.min(page, pageCount(rows) - 1));
            if (announceSuccess) {
                setSuccess("Library refreshed: " + files.size() + " blueprint(s)");
            }
            // Runs on every successful refresh, but only files that are neither cached nor loading
            // get a new request.
            scheduleMetadata(metadataGeneration);
        } catch (IOException | RuntimeException exception) {
            // A failed listing leaves an empty list and no selection, so every selection action
            // finds nothing to act on.
            files = List.of();
            selectedFilename = null;
            page = 0;
            setError("Could not read blueprint library: " + readableMessage(exception));
        }
    }

    private void scheduleMetadata(int generation) {
        for (BlueprintFileInfo file : files) {
            // Set.add returns false when the file is already loading, which skips it in the same
            // check as the cache test.
            if (metadata.containsKey(file.filename()) || !metadataLoading.add(file.filename())) {
                continue;
            }

            // The read runs on METADATA_EXECUTOR, its source is passed to compile, and the result
            // becomes LibraryMetadata; whichever way the chain ends, the outcome is handed to
            // field_22787.execute.
            CompletableFuture.supplyAsync(
                    () -> loadSourceForMetadata(file),
                    METADATA_EXECUTOR
            ).thenCompose(source -> BlueprintCompilationService.compile(
                    source,
                    BlueprintConfig.DEFAULT
            )).thenApply(this::readMetadata).whenComplete((details, failure) ->
                    field_22787.execute(() -> {
                        // A result from an older generation is ignored; the Refresh that bumped
                        // the counter has already cleared metadataLoading.
                        if (generation != metadataGeneration) {
                            return;
                        }
                        metadataLoading.remove(file.filename());
                        if (failure != null) {
                            // A failure at any stage, including a read wrapped by
                            // loadSourceForMetadata, is cached as an invalid entry, so the file is
                            // not retried until the next Refresh.
                            metadata.put(file.filename(), LibraryMetadata.invalid(readableMessage(failure)));
                        } else {
                            metadata.put(file.filename(), details);
                        }
                    })
            );
        }

        // Drop metadata for files that are no longer listed.
        metadata.keySet().removeIf(filename -> files.stream().noneMatch(
                entry -> entry.filename().equals(filename)
        ));
        // In-flight markers for files no longer listed are dropped too; if such a request finishes
        // later, it still writes its entry, and the next schedule pass prunes it.
        metadataLoading.removeIf(filename -> files.stream().noneMatch(
                entry -> entry.filename().equals(filename)
        ));
    }

    private void openFolder() {
        try {
            // storage.initialize() runs before the directory path is passed on, and any failure in
            // either call is shown as an error.
            storage.initialize();
            class_156.method_668().method_60932(storage.blueprintsDirectory());
            setSuccess("Opened folder. Paste .ockbp files there, then click Refresh.");
        } catch (IOException | RuntimeException exception) {
            setError("Could not open blueprint folder: " + readableMessage(exception));
        }
    }

    /**
     * The supplier cannot throw checked exceptions, so read failures are wrapped in an unchecked
     * exception that fails the future with the filename in its message.
     */
    private String loadSourceForMetadata(BlueprintFileInfo file) {
        try {
            return storage.loadBlueprint(file.filename());
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Could not read " + file.filename(), exception);
        }
    }

    private LibraryMetadata readMetadata(BlueprintCompilationResult result) {
        try {
            if (!result.successful()) {
                // A failed compile shows only its first diagnostic, or "invalid blueprint" when
                // there are none.
                String error = result.diagnostics().stream()
                        .findFirst()
                        .map(BlueprintDiagnostic::message)
                        .orElse("invalid blueprint");
                return LibraryMetadata.invalid(error);
            }

            CompiledBlueprint blueprint = result.blueprint();
            BlueprintBounds bounds = blueprint.bounds();
            String version = result.targetMinecraftVersion();
            // A blank declared version counts as compatible; for example "1.20.1" gives the orange
            // warning text, and a blank version gives the "no minecraftVersion declared" text.
            boolean compatible = version.isBlank() || TARGET_MINECRAFT.equals(version);
            String compatibility = version.isBlank()
                    ? "Compatibility: no minecraftVersion declared (running " + TARGET_MINECRAFT + ")"
                    : compatible
                    ? "Compatibility: Minecraft " + version
                    : "Compatibility warning: targets Minecraft " + version + ", running " + TARGET_MINECRAFT;
            // Valid entries carry an empty error, and the bounds are preformatted, for example "12
            // x 8 x 20".
            return new LibraryMetadata(
                    true,
                    blueprint.name(),
                    blueprint.author(),
                    blueprint.description(),
                    blueprint.totalBlockCount(),
                    bounds.width() + " x " + bounds.height() + " x " + bounds.length(),
                    compatible,
                    compatibility,
                    ""
            );
        } catch (RuntimeException exception) {
            return LibraryMetadata.invalid(readableMessage(exception));
        }
    }

    private static String blankAs(String value, String fallback) {
        // Null and whitespace-only values both get the fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    private Optional<BlueprintFileInfo> selectedFile() {
        if (selectedFilename == null) {
            return Optional.empty();
        }

        // Returns empty when the selected name is no longer in the list, which is what lets the
        // action buttons and the details panel ignore a stale selection.
        return files.stream().filter(file -> file.filename().equals(selectedFilename)).findFirst();
    }

    private List<BlueprintFileInfo> visibleFiles(int rowsPerPage) {
        // Both bounds are clamped to the list size, so a page past the end yields an empty view.
        // For example, 11 files on page 2 at 5 rows gives indices 10 to 11, one row.
        int start = Math.min(files.size(), page * rowsPerPage);
        int end = Math.min(files.size(), start + rowsPerPage);
        return files.subList(start, end);
    }

    private int rowsPerPage() {
        // Leaves 154 px for the header and the controls below the list: a height of 240 gives
        // 86/24, which is 3 rows, and 400 gives 10, capped to 5. At least one row is always shown.
        int availableHeight = Math.max(ROW_HEIGHT, field_22790 - 154);
        return Math.max(1, Math.min(MAXIMUM_ROWS_PER_PAGE, availableHeight / ROW_HEIGHT));
    }

    private int pageCount(int rowsPerPage) {
        // Ceiling division with a floor of 1: 11 files at 5 rows gives (11+4)/5=3, and 0 files
        // gives 1.
        return Math.max(1, (files.size() + rowsPerPage - 1) / rowsPerPage);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFFFF);
        // An empty status line shows the file count in grey instead.
        if (!status.getString().isEmpty()) {
            graphics.method_27534(
                    field_22793,
                    status,
                    field_22789 / 2,
                    27,
                    statusIsError ? 0xFFFF6060 : 0xFF80E080
            );
        } else {
            graphics.method_27534(
                    field_22793,
                    class_2561.method_43470(files.size() + " local blueprint(s)"),
                    field_22789 / 2,
                    27,
                    0xFFB0B0B0
            );
        }

        int contentWidth = Math.min(760, Math.max(280, field_22789 - 24));
        int contentLeft = (field_22789 - contentWidth) / 2;
        int rows = rowsPerPage();
        int nameButtonWidth = Math.max(100, Math.min(220, contentWidth / 3));
        // Row text starts 8 px right of the name buttons, and its width is kept at least 1.
        int metadataX = contentLeft + nameButtonWidth + 8;
        int metadataWidth = Math.max(1, contentWidth - nameButtonWidth - 8);
        List<BlueprintFileInfo> visible = visibleFiles(rows);
        for (int index = 0; index < visible.size(); index++) {
            BlueprintFileInfo file = visible.get(index);
            // This local shadows the metadata field, which is why the cache is read as
            // this.metadata below.
            String metadata = file.filename()
                    + "  •  "
                    + MODIFIED_TIME_FORMAT.format(file.lastModified())
                    + "  •  "
                    + formatSize(file.sizeBytes());
            LibraryMetadata details = this.metadata.get(file.filename());
            // While compilation is pending, only the filename, time and size are shown.
            if (details != null) {
                metadata += details.valid()
                        ? "  •  " + details.name()
                        + "  •  " + details.blocks() + " blocks"
                        + "  •  " + details.bounds()
                        : "  •  invalid: " + details.error();
            }
            String clipped = field_22793.method_27523(metadata, metadataWidth);
            // 52 is the list top of 46 plus 6, which puts the text inside the 20 px high row
            // button.
            graphics.method_51433(field_22793, clipped, metadataX, 52 + index * ROW_HEIGHT, 0xFFB8B8B8, false);
        }

        int pages = pageCount(rows);
        // Matches the page controls at listTop + rows*ROW_HEIGHT + 3, moved down 6 px so the label
        // lines up with the buttons.
        int pageY = 46 + rows * ROW_HEIGHT + 9;
        graphics.method_51439(
                field_22793,
                class_2561.method_43470("Page " + (page + 1) + " / " + pages),
                contentLeft + 148,
                pageY,
                0xFFA0A0A0,
                false
        );

        // Nothing is drawn here until the selected file's details are cached.
        selectedFile()
                .map(file -> this.metadata.get(file.filename()))
                .ifPresent(details -> {
                    // With the action row at +50 and buttons 20 px high, +76 starts the summary 6
                    // px below the buttons.
                    int detailsY = 46 + rows * ROW_HEIGHT + 76;
                    if (details.valid()) {
                        graphics.method_51433(
                                field_22793,
                                "Name: " + details.name()
                                        + "   Author: " + blankAs(details.author(), "not specified"),
                                contentLeft,
                                detailsY,
                                0xFFE6EDF3,
                                false
                        );
                        graphics.method_51433(
                                field_22793,
                                field_22793.method_27523(
                                        "Description: "
                                                + blankAs(details.description(), "not specified"),
                                        contentWidth
                                ),
                                contentLeft,
                                detailsY + 13,
                                0xFFB8C8D8,
                                false
                        );
                        // Green when compatible and orange for a version mismatch, following
                        // readMetadata's compatibility flag.
                        graphics.method_51433(
                                field_22793,
                                details.compatibility(),
                                contentLeft,
                                detailsY + 26,
                                details.compatible() ? 0xFF80E080 : 0xFFFFB060,
                                false
                        );
                    } else {
                        graphics.method_51433(
                                field_22793,
                                "Blueprint validation failed: " + details.error(),
                                contentLeft,
                                detailsY,
                                0xFFFF6060,
                                false
                        );
                    }
                });

        // Placed below the three 13 px summary lines that start at +76; it is drawn whether or not
        // a file is selected.
        int folderY = 46 + rows * ROW_HEIGHT + 119;
        graphics.method_51433(
                field_22793,
                field_22793.method_27523(
                        "Folder: " + storage.blueprintsDirectory(),
                        contentWidth
                ),
                contentLeft,
                folderY,
                0xFFAAB8C8,
                false
        );
        graphics.method_51433(
                field_22793,
                field_22793.method_27523(
                        "Paste .ockbp files here, then click Refresh to import them.",
                        contentWidth
                ),
                contentLeft,
                folderY + 13,
                0xFF80C8A0,
                false
        );
    }

    @Override
    public void method_25419() {
        // Returns to the screen passed to the constructor.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void setSuccess(String message) {
        status = class_2561.method_43470(message);
        statusIsError = false;
    }

    private void setError(String message) {
        status = class_2561.method_43470(message);
        statusIsError = true;
    }

    private static String displayName(String filename) {
        // Only the suffix test is case-insensitive; the original case is kept, so "Tower.OCKBP"
        // shows as "Tower".
        String lower = filename.toLowerCase(Locale.ROOT);
        return lower.endsWith(".ockbp")
                ? filename.substring(0, filename.length() - ".ockbp".length())
                : filename;
    }

    /**
     * Uses 1024-based units with one decimal: 1023 gives "1023 B" and 1536 gives "1.5 KiB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        } else if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        } else {
            return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024.0));
        }
    }

    private static String readableMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank, so
        // status text is never empty.
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Cached per filename; bounds and compatibility are stored as finished display strings, and
     * error is used only when valid is false.
     */
    @Environment(EnvType.CLIENT)
    private record LibraryMetadata(
            boolean valid,
            String name,
            String author,
            String description,
            int blocks,
            String bounds,
            boolean compatible,
            String compatibility,
            String error
    ) {
        private static LibraryMetadata invalid(String error) {
            // Invalid entries have empty fields, zero blocks and compatible false; only the error
            // is shown.
            return new LibraryMetadata(false, "", "", "", 0, "", false, "", error);
        }
    }
}
