/*
 * A screen that saves a fixed source text as a blueprint file through BlueprintStorageService,
 * with a filename field, an open-folder toggle, and Export, Open Folder and Done buttons. export
 * saves without overwriting first; when the file exists it shows a confirmation screen whose
 * confirm path returns here and calls export(true). Results appear in a status line colored by
 * statusIsError. A successful save passes the path to exportedCallback, and Done returns to
 * parent.
 */
package com.valrafen.blueprint.client.gui;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.storage.BlueprintStorageService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;

@Environment(EnvType.CLIENT)
public final class BlueprintExportScreen extends class_437
{
    private final class_437 parent;
    private final BlueprintStorageService storage;
    /**
     * The exact text written on export; the size line reports its UTF-8 byte count.
     */
    private final String source;
    private final String validationSummary;
    private final Consumer<Path> exportedCallback;

    /**
     * Kept in step with the field through its responder, so widgets rebuilt by method_25426 are
     * seeded with the typed name. After a successful save it becomes the stored file's name.
     */
    private String requestedFilename;
    private boolean openFolderAfterExport = true;
    private class_2561 status = class_2561.method_43473();
    private boolean statusIsError;

    private class_342 filenameInput;

    public BlueprintExportScreen(
            class_437 parent,
            BlueprintStorageService storage,
            String source,
            String suggestedFilename,
            String validationSummary,
            Consumer<Path> exportedCallback)
    {
        super(class_2561.method_43470("Export OCK Blueprint"));
        this.parent = Objects.requireNonNull(parent, "parent");
        this.storage = Objects.requireNonNull(storage, "storage");
        this.source = Objects.requireNonNull(source, "source");
        // A null suggested name becomes "blueprint" and a null summary becomes "Not validated".
        this.requestedFilename = Objects.requireNonNullElse(suggestedFilename, "blueprint");
        this.validationSummary = Objects.requireNonNullElse(validationSummary, "Not validated");
        this.exportedCallback = Objects.requireNonNull(exportedCallback, "exportedCallback");
    }

    @Override
    protected void method_25426()
    {
        // Panel width is the screen width minus 32, clamped to 260..460; a 400-px screen gives
        // 368. The render method repeats the same layout math, so the two must stay in step.
        int panelWidth = Math.min(460, Math.max(260, this.field_22789 - 32));
        int left = (this.field_22789 - panelWidth) / 2;
        int top = Math.max(46, this.field_22790 / 2 - 82);

        filenameInput = this.method_37063(new class_342(this.field_22793, left, top + 25, panelWidth, 20,
                class_2561.method_43470("Blueprint filename")));
        // Filenames are capped at 120 characters in the field.
        filenameInput.method_1880(120);
        filenameInput.method_1852(requestedFilename);
        filenameInput.method_47404(class_2561.method_43470("File name; .ockbp is added automatically"));
        filenameInput.method_1863(value -> requestedFilename = value);

        this.method_37063(class_5676.method_32614(openFolderAfterExport)
                .method_32617(left, top + 51, panelWidth, 20,
                        class_2561.method_43470("Open blueprint folder after export"),
                        (button, value) -> openFolderAfterExport = value));

        int gap = 6;
        // Three buttons share the panel with two 6-px gaps, and the last takes the remainder: a
        // 368-px panel gives 118, 118 and 120.
        int buttonWidth = (panelWidth - gap * 2) / 3;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Export"), button -> export(false))
                .method_46434(left, top + 79, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Open Folder"), button -> openFolder())
                .method_46434(left + buttonWidth + gap, top + 79, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left + (buttonWidth + gap) * 2, top + 79,
                        panelWidth - buttonWidth * 2 - gap * 2, 20)
                .method_46431());

        this.method_48265(filenameInput);
    }

    private void export(boolean overwrite)
    {
        // The name is read directly from the field and trimmed; the stored value is used only
        // before the field exists.
        requestedFilename = filenameInput == null ? requestedFilename : filenameInput.method_1882().trim();
        if (requestedFilename.isBlank())
        {
            setError("Enter a filename before exporting.");
            return;
        }

        try
        {
            // The overwrite flag is false on the first attempt and true only after the user
            // confirms.
            Path exported = storage.saveBlueprint(requestedFilename, source, overwrite);
            requestedFilename = exported.getFileName().toString();
            exportedCallback.accept(exported);
            setSuccess("Exported " + exported.getFileName());
            if (openFolderAfterExport)
            {
                openFolder();
            }
        }
        catch (FileAlreadyExistsException exception)
        {
            // FileAlreadyExistsException is an IOException, so this catch must stay before the
            // IOException one; it leads to the confirmation screen instead of an error.
            requestOverwrite();
        }
        catch (IOException | IllegalArgumentException exception)
        {
            setError("Export failed: " + readableMessage(exception));
            OckBlueprintBuilder.LOGGER.warn("Could not export blueprint", exception);
        }
        catch (RuntimeException exception)
        {
            // Any other RuntimeException, including one thrown by exportedCallback, is reported
            // with the "Exported, but" message.
            setError("Exported, but the editor could not update: " + readableMessage(exception));
            OckBlueprintBuilder.LOGGER.warn("Blueprint export callback failed", exception);
        }
    }

    /**
     * Shows the sanitized name the storage layer would use. The confirmation callback reopens this
     * screen first, then retries with overwrite only when confirmed; cancel just returns.
     */
    private void requestOverwrite()
    {
        String safeFilename = BlueprintStorageService.sanitizeBlueprintFilename(requestedFilename);
        this.field_22787.method_1507(new class_410(confirmed ->
        {
            this.field_22787.method_1507(this);
            if (confirmed)
            {
                export(true);
            }
        }, class_2561.method_43470("Replace existing blueprint?"),
                class_2561.method_43470(safeFilename + " already exists in the blueprint folder."),
                class_2561.method_43470("Replace"), class_2561.method_43470("Cancel")));
    }

    private void openFolder()
    {
        try
        {
            // storage.initialize runs before the folder is opened, and failures from either call
            // become an error status.
            storage.initialize();
            class_156.method_668().method_60932(storage.blueprintsDirectory());
            setSuccess("Opened the blueprint folder.");
        }
        catch (IOException | RuntimeException exception)
        {
            setError("Could not open blueprint folder: " + readableMessage(exception));
            OckBlueprintBuilder.LOGGER.warn("Could not open blueprint folder", exception);
        }
    }

    @Override
    public void method_25394(
            class_332 graphics,
            int mouseX,
            int mouseY,
            float partialTick)
    {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        int panelWidth = Math.min(460, Math.max(260, this.field_22789 - 32));
        int left = (this.field_22789 - panelWidth) / 2;
        int top = Math.max(46, this.field_22790 / 2 - 82);

        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);
        graphics.method_51433(this.field_22793, "Filename", left, top + 12, 0xFFE6EDF3, false);
        // Each info line is cut to the panel width with method_27523, so long paths or summaries
        // do not spill past the panel.
        graphics.method_51433(this.field_22793, this.field_22793.method_27523(
                "Validation: " + validationSummary, panelWidth), left, top + 107, 0xFFB8D8FF, false);
        graphics.method_51433(this.field_22793, this.field_22793.method_27523(
                "Source size: " + source.getBytes(StandardCharsets.UTF_8).length + " bytes", panelWidth),
                left, top + 120, 0xFFB8C8D8, false);
        graphics.method_51433(this.field_22793, this.field_22793.method_27523(
                "Folder: " + storage.blueprintsDirectory(), panelWidth), left, top + 133, 0xFFAAB8C8, false);
        // The status starts empty, so nothing is drawn until an action sets a message.
        if (!status.getString().isEmpty())
        {
            graphics.method_27534(
                    this.field_22793,
                    status,
                    this.field_22789 / 2,
                    top + 151,
                    statusIsError ? 0xFFFF6060 : 0xFF80E080);
        }
    }

    @Override
    public void method_25419()
    {
        // Leaving the screen returns to the screen that opened it.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }

    private void setSuccess(String message)
    {
        status = class_2561.method_43470(message);
        statusIsError = false;
    }

    private void setError(String message)
    {
        status = class_2561.method_43470(message);
        statusIsError = true;
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank.
     */
    private static String readableMessage(Throwable throwable)
    {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
