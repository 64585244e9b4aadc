/*
 * Shows the configured ignored block-state properties as editable text and turns the edited text
 * back into a map. The constructor renders the initial map, normalized through BlueprintConfig,
 * one rule per line. The setup method rebuilds the editor and four buttons, and a value listener
 * copies each edit into the source field. Validate and Apply both run parse on that field. Apply
 * passes the map to the callback and returns to the parent screen only when the callback does not
 * throw; every failure is reported in the status line drawn under the editor.
 */
package com.valrafen.blueprint.client.gui;

import com.valrafen.blueprint.config.BlueprintConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Editor for ignored block-state property rules. One rule occupies one line:
 * {@code namespace:block=prop1,prop2}.
 */
@Environment(EnvType.CLIENT)
public final class BlueprintIgnoredPropertiesScreen extends class_437 {
    /**
     * Character limit given to the editor: 64 * 1024 = 65536 characters.
     */
    private static final int MAXIMUM_TEXT_LENGTH = 64 * 1024;

    private final class_437 parent;
    private final Consumer<Map<String, List<String>>> applyCallback;

    private BlueprintCodeEditor editor;
    /**
     * Current editor text. Parse reads it, and a rebuilt editor is refilled from it.
     */
    private String source;
    private String status = "One rule per line. Empty input clears all configured ignored properties.";
    private boolean statusIsError;

    public BlueprintIgnoredPropertiesScreen(
            final class_437 parent,
            final Map<String, List<String>> initialProperties,
            final Consumer<Map<String, List<String>>> applyCallback) {
        super(class_2561.method_43470("Ignored Block-State Properties"));

        this.parent = Objects.requireNonNull(parent, "parent");
        this.applyCallback = Objects.requireNonNull(applyCallback, "applyCallback");
        this.source = format(BlueprintConfig.immutableIgnoredProperties(initialProperties));
    }

    @Override
    protected void method_25426() {
        // Takes a snapshot of the previous editor before replacing it, so a rebuild does not lose
        // the editor's state; it is null on the first run.
        final BlueprintCodeEditor.EditorState editorState = this.editor == null ? null : this.editor.snapshotState();
        final int margin = 16;
        final int editorY = 48;
        // The editor takes the screen height minus 108, with a floor of 80; for a height of 240
        // this gives 132.
        final int editorHeight = Math.max(80, this.field_22790 - 108);

        this.editor = this.method_37063(new BlueprintCodeEditor(
                this.field_22793,
                margin,
                editorY,
                Math.max(120, this.field_22789 - margin * 2),
                editorHeight
        ));
        this.editor.setCharacterLimit(MAXIMUM_TEXT_LENGTH);
        // The snapshot is restored only when its text still matches source; otherwise the editor
        // is reset from source.
        if (editorState != null && editorState.value().equals(this.source)) {
            this.editor.restoreState(editorState);
        } else {
            this.editor.setValue(this.source);
        }
        this.editor.setValueListener(value -> this.source = value);

        final int gap = 4;
        final int availableWidth = Math.max(200, this.field_22789 - margin * 2);
        // Four buttons share the width, with three gaps between them. For an available width of
        // 400 each button is (400 - 12) / 4 = 97.
        final int buttonWidth = (availableWidth - gap * 3) / 4;
        final int buttonY = this.field_22790 - 27;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Validate"), button -> this.validateOnly())
                .method_46434(margin, buttonY, buttonWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), button -> this.apply())
                .method_46434(margin + buttonWidth + gap, buttonY, buttonWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), button -> this.editor.setValueUndoably(""))
                .method_46434(margin + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .method_46431());
        // Cancel takes whatever width is left, so rounding does not leave a gap. For a width of
        // 401 the first three buttons are 97 wide and Cancel is 98.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> this.method_25419())
                .method_46434(margin + (buttonWidth + gap) * 3, buttonY, availableWidth - buttonWidth * 3 - gap * 3, 20)
                .method_46431());

        this.method_48265(this.editor);
    }

    private void validateOnly() {
        final ParseResult result = parse(this.source);
        if (result.errors().isEmpty()) {
            // Sums the lengths of the normalized lists, so it counts property names after
            // normalization, not as typed.
            final int propertyCount = result.properties().values().stream().mapToInt(List::size).sum();
            this.setSuccess("Valid: " + result.properties().size() + " block rule(s), "
                    + propertyCount + " ignored property name(s).");
        } else {
            // Only the first error is shown, even when several lines failed.
            this.setError(result.errors().getFirst());
        }
    }

    private void apply() {
        final ParseResult result = parse(this.source);
        if (!result.errors().isEmpty()) {
            this.setError(result.errors().getFirst());
            return;
        }

        // If the callback throws a RuntimeException, the screen stays open and shows the message
        // instead of returning to the parent.
        try {
            this.applyCallback.accept(result.properties());
            this.field_22787.method_1507(this.parent);
        } catch (RuntimeException exception) {
            this.setError("Could not apply ignored properties: " + readableMessage(exception));
        }
    }

    private static ParseResult parse(final String source) {
        final LinkedHashMap<String, List<String>> merged = new LinkedHashMap<>();
        final List<String> errors = new ArrayList<>();
        // Splits on any line-break sequence. The -1 limit keeps trailing empty lines, so the
        // 1-based line numbers in the messages match the editor's lines.
        final String[] lines = source.split("\\R", -1);

        for (int index = 0; index < lines.length; index++) {
            final String line = lines[index].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            final int equals = line.indexOf('=');
            // Rejects a line with no '=', a line that starts with '=' (empty block id), and a line
            // with two or more '=', such as "a:b=x=y".
            if (equals <= 0 || equals != line.lastIndexOf('=')) {
                errors.add("Line " + (index + 1) + ": expected namespace:block_id=property,property");
                continue;
            }

            final String blockId = line.substring(0, equals).trim();
            final String propertyText = line.substring(equals + 1).trim();
            if (propertyText.isEmpty()) {
                errors.add("Line " + (index + 1) + ": provide at least one property after '='.");
                continue;
            }

            final List<String> properties = new ArrayList<>();
            boolean emptyProperty = false;
            // The -1 limit keeps a trailing empty part, so "a:b=x," is reported as an empty
            // property name instead of being silently trimmed.
            for (final String part : propertyText.split(",", -1)) {
                final String property = part.trim();
                if (property.isEmpty()) {
                    emptyProperty = true;
                } else {
                    properties.add(property);
                }
            }
            if (emptyProperty) {
                errors.add("Line " + (index + 1) + ": property names cannot be empty.");
                continue;
            }

            // Each line is normalized on its own so that any exception can be tied to its line
            // number. A null or empty result means normalization kept none of the names.
            try {
                final Map<String, List<String>> normalized =
                        BlueprintConfig.immutableIgnoredProperties(Map.of(blockId, properties));
                final List<String> accepted = normalized.get(blockId);
                if (accepted == null || accepted.isEmpty()) {
                    errors.add("Line " + (index + 1) + ": provide at least one valid property name.");
                    continue;
                }
                // Rules for the same block id on different lines are appended, not replaced:
                // "a:b=x" followed by "a:b=y" yields [x, y].
                merged.computeIfAbsent(blockId, ignored -> new ArrayList<>()).addAll(accepted);
            } catch (IllegalArgumentException | NullPointerException exception) {
                errors.add("Line " + (index + 1) + ": " + readableMessage(exception));
            }
        }

        // A single bad line discards the whole map, so a partly valid input never reaches the
        // callback.
        if (!errors.isEmpty()) {
            return new ParseResult(Map.of(), List.copyOf(errors));
        }

        // The merged map is normalized once more. Errors raised here have no line to point at, so
        // the message is passed on as it is.
        try {
            return new ParseResult(BlueprintConfig.immutableIgnoredProperties(merged), List.of());
        } catch (IllegalArgumentException | NullPointerException exception) {
            return new ParseResult(Map.of(), List.of(readableMessage(exception)));
        }
    }

    /**
     * Joins rules with the platform line separator, which parse's \R split accepts again.
     */
    private static String format(final Map<String, List<String>> properties) {
        return properties.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + String.join(",", entry.getValue()))
                .collect(Collectors.joining(System.lineSeparator()));
    }

    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float deltaTicks) {
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        // Title at y 10, format hint at y 25, and status 42 pixels above the bottom, just above
        // the buttons at height minus 27.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFFFFFFF);
        context.method_27534(
                this.field_22793,
                class_2561.method_43470("Format: namespace:block_id=property,property   (# starts a comment)"),
                this.field_22789 / 2,
                25,
                0xFFB8D8FF
        );
        context.method_27534(
                this.field_22793,
                class_2561.method_43470(this.status),
                this.field_22789 / 2,
                this.field_22790 - 42,
                this.statusIsError ? 0xFFFF6060 : 0xFF80E080
        );
    }

    private void setSuccess(final String message) {
        this.status = message;
        this.statusIsError = false;
    }

    private void setError(final String message) {
        this.status = message;
        this.statusIsError = true;
    }

    private static String readableMessage(final Throwable throwable) {
        final String message = throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank, so
        // the status line is never empty.
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Environment(EnvType.CLIENT)
    private record ParseResult(Map<String, List<String>> properties, List<String> errors) {
        /**
         * Both collections are copied, so a ParseResult does not change if the caller's map or
         * list is later modified.
         */
        private ParseResult {
            properties = Map.copyOf(properties);
            errors = List.copyOf(errors);
        }
    }
}
