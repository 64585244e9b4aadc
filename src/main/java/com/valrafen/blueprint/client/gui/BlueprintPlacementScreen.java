/*
 * A client-only control panel for the active blueprint: the left column holds rows of three
 * buttons that move, rotate, mirror, lock, delete and change display options through the placement
 * controller and the ActiveBlueprint, while the right column shows a paged material report. A
 * transform that succeeds requests a full rescan from the progress tracker. The material report is
 * cached together with the ActiveBlueprint instance, blueprint id, transform revision and progress
 * revision it was computed from. Rendering compares these values to flag the report as changed,
 * but the report is only recalculated on refresh, on copy, or when the buttons are rebuilt for a
 * different blueprint. Button labels that depend on state are built once with the buttons, so
 * every action that changes such a label ends with method_41843.
 */
package com.valrafen.blueprint.client.gui;

import com.valrafen.blueprint.blueprint.BlueprintBounds;
import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.client.input.BlueprintPlacementController;
import com.valrafen.blueprint.config.BlueprintDisplayMode;
import com.valrafen.blueprint.progress.BlueprintMaterialCalculator;
import com.valrafen.blueprint.progress.BlueprintProgressTracker;
import com.valrafen.blueprint.progress.MaterialBlockRequirement;
import com.valrafen.blueprint.progress.MaterialReport;
import com.valrafen.blueprint.progress.MaterialStateRequirement;
import com.valrafen.blueprint.transform.BlueprintTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class BlueprintPlacementScreen extends class_437 {
    private static final int BUTTON_HEIGHT = 20;

    private final class_437 parent;
    private final BlueprintManager manager;
    private final BlueprintPlacementController placement;
    private final BlueprintProgressTracker progress;
    /**
     * Created per screen instance and used only by refreshMaterialsWithoutRebuild.
     */
    private final BlueprintMaterialCalculator materialCalculator = new BlueprintMaterialCalculator();
    /**
     * Cached report; null means no active blueprint was present at the last calculation, and
     * renderMaterials then draws a placeholder.
     */
    private MaterialReport materials;
    /**
     * Snapshot of what materials was computed from; materialsStale compares each of these with the
     * current values, and -1 marks that no snapshot exists, as restored by clearMaterials.
     */
    private ActiveBlueprint materialsActive;
    private UUID materialsBlueprintId;
    private long materialsTransformRevision = -1L;
    private long materialsProgressRevision = -1L;
    /**
     * Chooses between the exactStates and groupedBlocks lists; materialPage is a page index into
     * whichever list is selected.
     */
    private boolean exactMaterials;
    private int materialPage;
    /**
     * Starts empty, and method_25394 draws it only when it is not empty.
     */
    private class_2561 status = class_2561.method_43473();

    public BlueprintPlacementScreen(class_437 parent,
                                    BlueprintManager manager,
                                    BlueprintPlacementController placement,
                                    BlueprintProgressTracker progress) {
        super(class_2561.method_43470("OCK Blueprint Placement"));
        this.parent = parent;
        this.manager = Objects.requireNonNull(manager, "manager");
        this.placement = Objects.requireNonNull(placement, "placement");
        this.progress = Objects.requireNonNull(progress, "progress");
    }

    @Override
    protected void method_25426() {
        // The panel is the screen width minus 24, clamped to 300..760, and is split into two
        // columns with a 12-pixel gap; a 500-wide screen gives panel 476, left 12, columns of 232
        // and a material column starting at x 256.
        int panelWidth = Math.min(760, Math.max(300, this.field_22789 - 24));
        int panelLeft = (this.field_22789 - panelWidth) / 2;
        int columnWidth = (panelWidth - 12) / 2;
        int materialLeft = panelLeft + columnWidth + 12;
        // Rows are spaced 23 pixels apart, with a 27-pixel step before the display rows, giving
        // rows at y 34, 57, 80, 103, 126, 153 and 176.
        int y = 34;
        addThree(panelLeft, y, columnWidth, "Move X -", () -> move(-1, 0, 0),
                "Move X +", () -> move(1, 0, 0), "Move Y -", () -> move(0, -1, 0));
        y += 23;
        addThree(panelLeft, y, columnWidth, "Move Y +", () -> move(0, 1, 0),
                "Move Z -", () -> move(0, 0, -1), "Move Z +", () -> move(0, 0, 1));
        y += 23;
        addThree(panelLeft, y, columnWidth, "Rotate left", this::rotateLeft,
                "Rotate right", this::rotateRight, "Mirror X", this::mirrorX);
        y += 23;
        addThree(panelLeft, y, columnWidth, "Mirror Z", this::mirrorZ,
                "Reset", this::reset, "Center", this::center);
        y += 23;
        // lockLabel, modeLabel, layerLabel, sectionLabel and mismatchDetailsLabel are read only
        // here, so their text reflects the state at the time the buttons are built.
        addThree(panelLeft, y, columnWidth, lockLabel(), this::toggleLock,
                "Delete active", this::requestDelete, "Full rescan", this::rescan);
        y += 27;
        addThree(panelLeft, y, columnWidth, modeLabel(), this::nextMode,
                layerLabel(), this::nextLayer, "Previous layer", this::previousLayer);
        y += 23;
        addThree(panelLeft, y, columnWidth, sectionLabel(), this::nextSection,
                "Toggle hologram", this::toggleHologram,
                mismatchDetailsLabel(), this::toggleMismatchDetails);
        int materialY = 34;
        // The view label is likewise fixed when built, which is why toggleMaterialView ends with
        // method_41843.
        addPair(materialLeft, materialY, columnWidth,
                exactMaterials ? "View: exact states" : "View: grouped blocks", this::toggleMaterialView,
                "Refresh materials", this::refreshMaterials);
        materialY += 24;
        addPair(materialLeft, materialY, columnWidth, "Copy material list", this::copyMaterials,
                "Full rescan", this::rescan);
        // Done sits in the top-right corner, 64 wide and 8 pixels from the right edge.
        int doneButtonY = 8;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(this.field_22789 - 72, doneButtonY, 64, BUTTON_HEIGHT)
                .method_46431());
        // A cached report is reused across rebuilds unless the blueprint instance or id changed. A
        // changed transform or progress revision does not trigger recalculation here; it is only
        // shown as "changed - refresh".
        ActiveBlueprint active = manager.active().orElse(null);
        if (active == null) {
            clearMaterials();
        } else if (materials == null
                || active != materialsActive
                || !active.blueprint().id().equals(materialsBlueprintId)) {
            refreshMaterialsWithoutRebuild();
        }
    }

    private void addPair(int x, int y, int width, String first, Runnable firstAction,
                         String second, Runnable secondAction) {
        // Each button gets (width - 4) / 2 and the second takes the remainder, so odd widths still
        // fill the row: 233 gives 114 and 115.
        int half = (width - 4) / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470(first), button -> firstAction.run())
                .method_46434(x, y, half, BUTTON_HEIGHT).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(second), button -> secondAction.run())
                .method_46434(x + half + 4, y, width - half - 4, BUTTON_HEIGHT).method_46431());
    }

    private void addThree(int x, int y, int width, String first, Runnable firstAction,
                          String second, Runnable secondAction, String third, Runnable thirdAction) {
        int gap = 3;
        // Each button gets (width - 6) / 3 and the third absorbs the rounding: 232 gives 75, 75
        // and 76.
        int columnWidth = (width - gap * 2) / 3;
        this.method_37063(class_4185.method_46430(class_2561.method_43470(first), button -> firstAction.run())
                .method_46434(x, y, columnWidth, BUTTON_HEIGHT).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(second), button -> secondAction.run())
                .method_46434(x + columnWidth + gap, y, columnWidth, BUTTON_HEIGHT).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(third), button -> thirdAction.run())
                .method_46434(x + (columnWidth + gap) * 2, y,
                        width - columnWidth * 2 - gap * 2, BUTTON_HEIGHT).method_46431());
    }

    private void move(int x, int y, int z) {
        changed(placement.move(x, y, z));
    }

    private void rotateLeft() {
        changed(placement.rotateCounterClockwise());
    }

    private void rotateRight() {
        changed(placement.rotateClockwise());
    }

    private void mirrorX() {
        changed(placement.mirrorX());
    }

    private void mirrorZ() {
        changed(placement.mirrorZ());
    }

    private void reset() {
        changed(placement.reset());
    }

    private void center() {
        changed(placement.centerAtTarget(this.field_22787));
    }

    /**
     * A successful transform requests a full progress rescan. A false result shows why, through
     * lockedOrMissingMessage. Both paths end with method_41843 so labels are rebuilt.
     */
    private void changed(boolean changed) {
        status = class_2561.method_43470(changed ? "Placement updated." : lockedOrMissingMessage());
        if (changed) {
            progress.requestFullRescan();
        }
        method_41843();
    }

    /**
     * A false result is blamed on the lock only when the active blueprint is locked; otherwise the
     * message stays generic.
     */
    private String lockedOrMissingMessage() {
        return manager.active()
                .map(active -> active.locked() ? "Unlock the placement before transforming it." : "Placement was not changed.")
                .orElse("No active blueprint.");
    }

    /**
     * The toggle's own result is not used; the status reads locked() after the toggle, so it
     * reports the new state.
     */
    private void toggleLock() {
        placement.toggleLock();
        status = class_2561.method_43470(manager.active()
                .map(active -> active.locked() ? "Placement locked." : "Placement unlocked.")
                .orElse("No active blueprint."));
        method_41843();
    }

    /**
     * The early return skips method_41843; the new status still appears because method_25394 reads
     * status every frame.
     */
    private void requestDelete() {
        if (manager.active().isEmpty()) {
            status = class_2561.method_43470("No active blueprint.");
            return;
        }
        // The confirm callback first reopens this same screen through method_1507(this), then
        // deletes only when confirmed, so cancelling simply returns here with no change.
        this.field_22787.method_1507(new class_410(confirmed -> {
            this.field_22787.method_1507(this);
            if (confirmed) {
                placement.deleteActive();
                status = class_2561.method_43470("Active blueprint removed.");
                method_41843();
            }
        }, class_2561.method_43470("Remove active blueprint?"),
                class_2561.method_43470("This removes only the local hologram; no world blocks are changed."),
                class_2561.method_43470("Remove"), class_2561.method_43470("Cancel")));
    }

    private void nextMode() {
        manager.active().ifPresent(active -> {
            BlueprintDisplayMode[] modes = BlueprintDisplayMode.values();
            // Cycles through BlueprintDisplayMode in declaration order, wrapping from the last
            // constant back to the first.
            active.setDisplayMode(modes[(active.displayMode().ordinal() + 1) % modes.length]);
            status = class_2561.method_43470("Display mode: " + readable(active.displayMode().name()));
        });
        method_41843();
    }

    private void nextLayer() {
        manager.active().ifPresent(ActiveBlueprint::nextLayer);
        method_41843();
    }

    private void previousLayer() {
        manager.active().ifPresent(ActiveBlueprint::previousLayer);
        method_41843();
    }

    private void nextSection() {
        manager.active().ifPresent(active -> {
            // Order follows the keySet of sections. With no sections the selection is cleared;
            // otherwise this button never clears it again.
            List<String> sections = new ArrayList<>(active.blueprint().sections().keySet());
            if (sections.isEmpty()) {
                active.setSelectedSection(null);
                return;
            }
            String current = active.selectedSection().orElse(null);
            // No current selection, or one missing from the list (indexOf -1, plus 1), starts at
            // index 0; with three sections and index 2 selected, (2 + 1) % 3 wraps back to 0.
            int next = current == null ? 0 : (sections.indexOf(current) + 1) % sections.size();
            active.setSelectedSection(sections.get(Math.max(0, next)));
        });
        method_41843();
    }

    private void toggleMaterialView() {
        exactMaterials = !exactMaterials;
        // The page is reset because the other list may have fewer pages than the current index.
        materialPage = 0;
        method_41843();
    }

    private void refreshMaterials() {
        refreshMaterialsWithoutRebuild();
        status = class_2561.method_43470("Material totals refreshed from the player inventory.");
        method_41843();
    }

    private void refreshMaterialsWithoutRebuild() {
        ActiveBlueprint active = manager.active().orElse(null);
        if (active == null) {
            clearMaterials();
        } else if (this.field_22787.field_1724 != null) {
            materials = materialCalculator.calculate(active, progress, this.field_22787.field_1724);
        } else {
            materials = materialCalculator.calculate(active, progress);
        }
        // The snapshot is recorded only for a real blueprint; with none, clearMaterials has
        // already reset it to the empty markers.
        if (active != null) {
            materialsActive = active;
            materialsBlueprintId = active.blueprint().id();
            materialsTransformRevision = active.transformRevision();
            materialsProgressRevision = progress.resultsRevision();
        }
    }

    private void clearMaterials() {
        materials = null;
        materialsActive = null;
        materialsBlueprintId = null;
        materialsTransformRevision = -1L;
        materialsProgressRevision = -1L;
    }

    private boolean materialsStale() {
        ActiveBlueprint active = manager.active().orElse(null);
        // A missing report is never stale; it is only flagged when a report exists and any
        // recorded value differs from the current blueprint or tracker state.
        return active != null
                && materials != null
                && (active != materialsActive
                || !active.blueprint().id().equals(materialsBlueprintId)
                || active.transformRevision() != materialsTransformRevision
                || progress.resultsRevision() != materialsProgressRevision);
    }

    private void copyMaterials() {
        // Recalculates first so the clipboard text matches the current state and not an
        // out-of-date cached report.
        refreshMaterialsWithoutRebuild();
        if (materials == null) {
            status = class_2561.method_43470("No active blueprint.");
            return;
        }
        this.field_22787.field_1774.method_1455(materials.toClipboardText());
        status = class_2561.method_43470("Material list copied to the clipboard.");
    }

    /**
     * Only queues the scan and updates status; no labels depend on it, so nothing is rebuilt.
     */
    private void rescan() {
        progress.requestFullRescan();
        status = class_2561.method_43470("Full blueprint rescan queued.");
    }

    private void toggleHologram() {
        // The status is set even when there is no active blueprint and nothing was toggled.
        manager.active().ifPresent(ActiveBlueprint::toggleHologramVisible);
        status = class_2561.method_43470("Hologram visibility toggled.");
    }

    private void toggleMismatchDetails() {
        manager.active().ifPresent(ActiveBlueprint::togglePropertyMismatchDetails);
        status = class_2561.method_43470(manager.active()
                .map(active -> "Property mismatch details "
                        + (active.propertyMismatchDetailsVisible() ? "enabled." : "hidden."))
                .orElse("No active blueprint."));
        method_41843();
    }

    private String lockLabel() {
        return manager.active()
                .map(active -> active.locked() ? "Unlock" : "Lock")
                .orElse("Lock / unlock");
    }

    private String modeLabel() {
        return manager.active()
                .map(active -> "Mode: " + readable(active.displayMode().name()))
                .orElse("Display mode");
    }

    private String layerLabel() {
        return manager.active()
                .map(active -> "Next layer (" + active.selectedLayer() + ")")
                .orElse("Next layer");
    }

    private String sectionLabel() {
        return manager.active()
                .flatMap(ActiveBlueprint::selectedSection)
                .map(section -> "Section: " + section)
                .orElse("Next section");
    }

    private String mismatchDetailsLabel() {
        return manager.active()
                .map(active -> "Mismatch info: " + (active.propertyMismatchDetailsVisible() ? "on" : "off"))
                .orElse("Mismatch info");
    }

    /**
     * Turns an enum name into lower-case words, for example "A_B" into "a b", using ROOT so the
     * result does not depend on the default locale.
     */
    private static String readable(String value) {
        return value.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling is captured only over the right half of the screen and only when a report
        // exists; scrolling down (negative vertical) moves to the next page.
        if (mouseX >= this.field_22789 / 2.0 && materials != null && vertical != 0.0) {
            int rows = materialRows();
            int count = exactMaterials ? materials.exactStates().size() : materials.groupedBlocks().size();
            // Ceiling division with at least one page: 17 rows of data at 8 per page gives 3
            // pages, so materialPage stays within 0..2, and returning true consumes the event.
            int pages = Math.max(1, (count + rows - 1) / rows);
            materialPage = Math.max(0, Math.min(pages - 1, materialPage + (vertical < 0.0 ? 1 : -1)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2,
                13, 0xFFFFFFFF);
        // Repeats the layout arithmetic from method_25426; both must stay in step or the text
        // drifts away from the buttons.
        int panelWidth = Math.min(760, Math.max(300, this.field_22789 - 24));
        int left = (this.field_22789 - panelWidth) / 2;
        int columnWidth = (panelWidth - 12) / 2;
        int materialLeft = left + columnWidth + 12;

        ActiveBlueprint active = manager.active().orElse(null);
        // The two info lines sit at height - 38 and height - 25, leaving height - 12 for the
        // status line.
        int infoY = this.field_22790 - 38;
        if (active == null) {
            context.method_51433(this.field_22793,
                    "No active blueprint. Press B to import one.", left, infoY,
                    0xFFFFAA66, false);
        } else {
            BlueprintTransform transform = active.transform();
            // The bounds shown come from transformBounds applied to the blueprint bounds, not from
            // the raw blueprint bounds.
            BlueprintBounds bounds = transform.transformBounds(active.blueprint().bounds());
            context.method_51433(this.field_22793,
                    "Origin: " + transform.origin().method_10263() + ", " + transform.origin().method_10264()
                            + ", " + transform.origin().method_10260()
                            + "   Rotation: " + transform.rotation().degrees() + " degrees",
                    left, infoY, 0xFFE6EDF3, false);
            context.method_51433(this.field_22793,
                    "Mirror X: " + transform.mirrorX()
                            + "   Mirror Z: " + transform.mirrorZ()
                            + "   Bounds: " + bounds.width() + " x " + bounds.height()
                            + " x " + bounds.length()
                            + "   Blocks: " + active.blueprint().totalBlockCount(),
                    left, infoY + 13, 0xFFE6EDF3, false);
        }
        renderMaterials(context, materialLeft, 90, columnWidth);
        if (!status.getString().isEmpty()) {
            context.method_27534(this.field_22793, status, this.field_22789 / 2,
                    this.field_22790 - 12, 0xFF9FD3FF);
        }
    }

    private void renderMaterials(class_332 context, int x, int y, int width) {
        if (materials == null) {
            context.method_51433(this.field_22793, "No material report available.", x, y, 0xFFAAAAAA, false);
            return;
        }
        // materialsStale is evaluated twice per frame, once for the suffix text and once for the
        // warning color.
        String summary = "Required " + materials.total()
                + " | correct " + materials.correct()
                + " | remaining " + materials.remaining()
                + (materialsStale() ? " | changed - refresh" : "");
        // The summary is trimmed to the column width so long totals cannot spill into the left
        // column.
        context.method_51433(this.field_22793, this.field_22793.method_27523(summary, width),
                x, y, materialsStale() ? 0xFFFFC66D : 0xFFE6EDF3, false);
        context.method_51433(this.field_22793,
                "Inventory " + materials.availableInInventory()
                        + " | shortage " + materials.inventoryShortage(),
                x, y + 13, 0xFFE6EDF3, false);
        context.method_51433(this.field_22793,
                "T total  C correct  R remaining  I inventory  S shortage",
                x, y + 26, 0xFF8996A5, false);
        int rows = materialRows();
        // If the list has shrunk below start after a refresh, end is clamped to count and no rows
        // are drawn.
        int start = materialPage * rows;
        int count = exactMaterials ? materials.exactStates().size() : materials.groupedBlocks().size();
        int end = Math.min(count, start + rows);
        // Rows start 40 pixels below the summary and advance 14 pixels each, the same height
        // materialRows divides by.
        int rowY = y + 40;
        for (int index = start; index < end; index++) {
            String row;
            if (exactMaterials) {
                MaterialStateRequirement item = materials.exactStates().get(index);
                row = item.displayName()
                        + (item.propertySummary().isEmpty() ? "" : " - " + item.propertySummary())
                        + ": T" + item.total()
                        + " C" + item.correct()
                        + " R" + item.remaining()
                        + " I" + item.availableInInventory()
                        + " S" + item.inventoryShortage();
            } else {
                MaterialBlockRequirement item = materials.groupedBlocks().get(index);
                row = item.displayName()
                        + ": T" + item.total()
                        + " C" + item.correct()
                        + " R" + item.remaining()
                        + " I" + item.availableInInventory()
                        + " S" + item.inventoryShortage();
            }
            context.method_51433(this.field_22793, this.field_22793.method_27523(row, width),
                    x, rowY, 0xFFCCCCCC, false);
            rowY += 14;
        }
        // Same ceiling division as the scroll handler, so an empty list still shows page 1 / 1.
        int pages = Math.max(1, (count + rows - 1) / rows);
        context.method_51433(this.field_22793,
                "Material page " + (materialPage + 1) + " / " + pages + " (scroll here)",
                x, rowY + 3, 0xFF888888, false);
    }

    private int materialRows() {
        // Rows that fit below the fixed top area, clamped to 2..8: a 300-high screen gives (300 -
        // 185) / 14 = 8, and a 240-high screen gives 3.
        return Math.max(2, Math.min(8, (this.field_22790 - 185) / 14));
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
