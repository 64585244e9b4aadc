/*
 * A client-only menu that lays out six stacked buttons in a centered column and forwards each
 * press to a Runnable supplied by the caller, so the screen itself performs no selection, copying,
 * saving or editing. Every frame it first recomputes which buttons are enabled from the selection
 * controller's captured result and the manager's active blueprint. It then draws the title, a
 * status line chosen from the hologram-edit and selection state, and two fixed help lines. Closing
 * hands control back to the parent screen given at construction.
 */
package com.valrafen.blueprint.client.gui;

import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.client.capture.AreaSelectionController;
import com.valrafen.blueprint.client.input.HologramEditController;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class BlueprintMainScreen extends class_437 {
    /**
     * The only constructor argument not checked for null; it is passed unchanged to method_1507
     * when the screen closes.
     */
    private final class_437 parent;
    private final BlueprintManager manager;
    private final AreaSelectionController selection;
    private final HologramEditController hologramEdit;
    /**
     * Button actions supplied by the caller; the screen never sees their outcome, so any effect
     * reaches the status line only through the controllers that statusLine reads.
     */
    private final Runnable selectArea;
    private final Runnable copySelection;
    private final Runnable saveSelection;
    private final Runnable openBlueprintEditor;
    private final Runnable editHologramMovement;

    /**
     * Kept so updateButtons can switch them on and off; they stay null until method_25426 builds
     * them, which is why updateButtons checks each one.
     */
    private class_4185 copyButton;
    private class_4185 saveButton;
    private class_4185 editButton;

    public BlueprintMainScreen(class_437 parent,
                               BlueprintManager manager,
                               AreaSelectionController selection,
                               HologramEditController hologramEdit,
                               Runnable selectArea,
                               Runnable copySelection,
                               Runnable saveSelection,
                               Runnable openBlueprintEditor,
                               Runnable editHologramMovement) {
        super(class_2561.method_43470("OCK Blueprint Builder"));
        this.parent = parent;
        this.manager = Objects.requireNonNull(manager, "manager");
        this.selection = Objects.requireNonNull(selection, "selection");
        this.hologramEdit = Objects.requireNonNull(hologramEdit, "hologramEdit");
        this.selectArea = Objects.requireNonNull(selectArea, "selectArea");
        this.copySelection = Objects.requireNonNull(copySelection, "copySelection");
        this.saveSelection = Objects.requireNonNull(saveSelection, "saveSelection");
        this.openBlueprintEditor = Objects.requireNonNull(openBlueprintEditor, "openBlueprintEditor");
        this.editHologramMovement = Objects.requireNonNull(editHologramMovement, "editHologramMovement");
    }

    @Override
    protected void method_25426() {
        // Column width is the screen width minus 80, clamped to 220..320: a 300-wide screen gives
        // 220, 360 gives 280 and 500 gives 320, and left then centers that column.
        int width = Math.min(320, Math.max(220, this.field_22789 - 80));
        int left = (this.field_22789 - width) / 2;
        // Stays at least 54 so the buttons sit below the title (y 18) and status line (y 34); on a
        // 400-high screen top is 400 / 2 - 80 = 120.
        int top = Math.max(54, this.field_22790 / 2 - 80);
        int row = 24;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Select Area"), button -> selectArea.run())
                .method_46434(left, top, width, 20)
                .method_46431());
        this.copyButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Copy Selected Build"),
                        button -> copySelection.run())
                .method_46434(left, top + row, width, 20)
                .method_46431());
        this.saveButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Save Selected Build"),
                        button -> saveSelection.run())
                .method_46434(left, top + row * 2, width, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Load / Edit Blueprint JSON"),
                        button -> openBlueprintEditor.run())
                .method_46434(left, top + row * 3, width, 20)
                .method_46431());
        this.editButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Edit Hologram Movement"),
                        button -> editHologramMovement.run())
                .method_46434(left, top + row * 4, width, 20)
                .method_46431());
        // Done is set 6 pixels below the regular 24-pixel rhythm, at top + 126, to separate it
        // from the task buttons.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(left, top + row * 5 + 6, width, 20)
                .method_46431());

        // Run once here so the enabled state is already right before the first frame is drawn.
        updateButtons();
    }

    private void updateButtons() {
        // Copy and save need a captured selection, while movement editing needs a loaded
        // blueprint; the two checks are independent.
        boolean captured = selection.captured().isPresent();
        if (copyButton != null) {
            copyButton.field_22763 = captured;
        }
        if (saveButton != null) {
            saveButton.field_22763 = captured;
        }
        if (editButton != null) {
            editButton.field_22763 = manager.active().isPresent();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTick) {
        // Repeated every frame so buttons follow state changes while the screen stays open, for
        // example a capture finishing.
        updateButtons();
        super.method_25394(context, mouseX, mouseY, partialTick);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2,
                18, 0xFFFFFFFF);

        String status = statusLine();
        // Red is used only for FAILED; every other phase, including active hologram movement mode,
        // draws in green.
        int color = selection.phase() == AreaSelectionController.Phase.FAILED
                ? 0xFFFF7070
                : 0xFF70E890;
        context.method_25300(this.field_22793, status, this.field_22789 / 2, 34, color);

        // Uses the same top formula as method_25426 plus 156, placing the help text 10 pixels
        // below the 20-high Done button at top + 126; both must change together.
        int footerY = Math.max(54, this.field_22790 / 2 - 80) + 156;
        context.method_25300(this.field_22793,
                "Selection tool: stick + right-click Corner 1, then Corner 2",
                this.field_22789 / 2, footerY, 0xFFB8C8D8);
        context.method_25300(this.field_22793,
                "Movement mode leaves normal walking controls unchanged",
                this.field_22789 / 2, footerY + 13, 0xFFB8C8D8);
    }

    private String statusLine() {
        // Hologram movement mode takes priority over whatever phase the selection controller is
        // in.
        if (hologramEdit.active()) {
            return "Hologram movement mode is active";
        }
        return switch (selection.phase()) {
            case SELECTING_FIRST -> "Area selection active: choose Corner 1";
            case SELECTING_SECOND -> "Corner 1 selected: choose Corner 2";
            case CAPTURING -> "Capturing selected blocks without freezing the client";
            case PROCESSING -> "Compressing captured blocks into OCK JSON";
            // READY without a captured result falls back to the plain message instead of a block
            // count.
            case READY -> selection.captured()
                    .map(captured -> "Selection ready: " + captured.blockCount() + " blocks")
                    .orElse("Selection ready");
            case FAILED -> selection.failure().orElse("Area capture failed");
            case INACTIVE -> manager.active()
                    .map(active -> "Loaded hologram: " + active.blueprint().name())
                    .orElse("Choose a task");
        };
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
