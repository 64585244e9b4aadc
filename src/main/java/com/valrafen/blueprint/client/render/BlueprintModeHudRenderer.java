/*
 * Draws a centred status panel at the top of the HUD on each HUD render pass once register() has
 * run. Each frame it reads the phase, corners, progress, sizes and failure text from the selection
 * controller. It adds movement hints when the hologram controller reports active, and it collects
 * everything into one list of lines. An empty list draws nothing. The panel grows with the widest
 * line and the line count, and a failed capture switches the accent colour from green to red.
 */
package com.valrafen.blueprint.client.render;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.client.capture.AreaSelectionController;
import com.valrafen.blueprint.client.input.HologramEditController;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Shows the current selection state and local movement controls while the
 * hologram is active.
 */
@Environment(EnvType.CLIENT)
public final class BlueprintModeHudRenderer {
    private final AreaSelectionController selection;
    private final HologramEditController hologramEdit;

    /**
     * Both controllers are required; a null argument fails here with a NullPointerException naming
     * it, rather than on the first rendered frame.
     */
    public BlueprintModeHudRenderer(
            final AreaSelectionController selection,
            final HologramEditController hologramEdit
    ) {
        this.selection = Objects.requireNonNull(selection, "selection");
        this.hologramEdit = Objects.requireNonNull(hologramEdit, "hologramEdit");
    }

    /**
     * Call once; the panel is added last in the registry's element order, and the lambda ignores
     * the frame delta because the panel has no animation.
     */
    public void register() {
        HudElementRegistry.addLast(
                OckBlueprintBuilder.id("mode_hud"),
                (graphics, delta) -> this.render(graphics)
        );
    }

    private void render(final class_332 graphics) {
        final class_310 minecraft = class_310.method_1551();
        // Skips the whole frame while field_1724 is null, before either controller is read.
        if (minecraft.field_1724 == null) {
            return;
        }

        final List<String> lines = new ArrayList<>();
        // Set only in the FAILED case; it later selects the red border and heading colour.
        boolean error = false;

        // Each listed phase puts its heading first, and the first line is the one tinted with the
        // border colour; any other phase adds nothing here, leaving only hologram hints, if any.
        switch (this.selection.phase()) {
            case SELECTING_FIRST -> {
                lines.add("AREA SELECTION ACTIVE");
                lines.add("Hold a stick and right-click Corner 1");
            }
            case SELECTING_SECOND -> {
                lines.add("AREA SELECTION ACTIVE");
                // With no stored first corner, position() prints "not set" instead of failing.
                lines.add("Corner 1: " + position(this.selection.first().orElse(null)));
                lines.add("Right-click Corner 2 with the stick");
            }
            case CAPTURING -> {
                lines.add("CAPTURING SELECTED BUILD");
                lines.add(this.selection.captureProgress() + " / " + this.selection.captureTotal() + " positions");
                lines.add(dimensions());
            }
            case PROCESSING -> {
                lines.add("OPTIMIZING CAPTURED BLUEPRINT");
                lines.add(dimensions());
            }
            case READY -> {
                // In READY with no captured result present, this phase adds no lines at all.
                this.selection.captured().ifPresent(captured -> {
                    lines.add("SELECTED BUILD READY");
                    lines.add(captured.blockCount()
                            + " blocks, "
                            + captured.operationCount()
                            + " compressed operations");
                    lines.add("Press B to copy or save");
                });
            }
            case FAILED -> {
                error = true;
                lines.add("AREA CAPTURE NEEDS ATTENTION");
                // Falls back to a generic message when the controller holds no failure text.
                lines.add(this.selection.failure().orElse("Capture failed"));
                lines.add("Press B and choose Select Area to retry");
            }
            default -> {
            }
        }

        if (this.hologramEdit.active()) {
            // The blank spacer appears only after selection lines; on its own, the hologram
            // heading becomes the first, tinted line.
            if (!lines.isEmpty()) {
                lines.add("");
            }
            lines.add("HOLOGRAM MOVEMENT ACTIVE");
            lines.add("Arrows: move   Page Up/Down: rotate 90°");
            lines.add("Movement follows the direction you are facing");
        }

        if (lines.isEmpty()) {
            return;
        }

        final class_327 font = minecraft.field_1772;
        // Pixel width of the widest line as measured by method_1727, so the panel fits the longest
        // message.
        final int contentWidth = lines.stream()
                .mapToInt(font::method_1727)
                .max()
                .orElse(160);
        final int lineHeight = font.field_2000 + 2;
        final int paddingX = 8;
        final int paddingY = 5;
        final int panelWidth = contentWidth + paddingX * 2;
        final int panelHeight = lines.size() * lineHeight + paddingY * 2;
        final int left = (graphics.method_51421() - panelWidth) / 2;
        final int top = 8;
        // The border colour also tints the heading line.
        final int border = error ? 0xFFE35D6A : 0xFF55E880;

        // Fill first, outline second and text last, so later draws sit on top; the 0xC0 alpha
        // leaves the fill partly see-through.
        graphics.method_25294(
                left,
                top,
                left + panelWidth,
                top + panelHeight,
                0xC0142018
        );
        graphics.method_73198(
                left,
                top,
                panelWidth,
                panelHeight,
                border
        );

        for (int i = 0; i < lines.size(); i++) {
            // Only the heading uses the accent colour; every later line uses the same near-white.
            final int color = i == 0
                    ? border
                    : 0xFFF0FFF4;
            // x is the screen centre, matching the centred panel, so each line is centred on its
            // own; y steps down by lineHeight from the top padding.
            graphics.method_25300(
                    font,
                    lines.get(i),
                    graphics.method_51421() / 2,
                    top + paddingY + i * lineHeight,
                    color
            );
        }
    }

    /**
     * Order is width, height, length, for example "Size: 5 x 3 x 7".
     */
    private String dimensions() {
        return "Size: "
                + this.selection.width()
                + " x "
                + this.selection.height()
                + " x "
                + this.selection.length();
    }

    /**
     * Formats x, y and z as, for example, "10, 64, -3"; null means that corner has not been chosen
     * yet.
     */
    private static String position(final class_2338 position) {
        if (position == null) {
            return "not set";
        }
        return position.method_10263()
                + ", "
                + position.method_10264()
                + ", "
                + position.method_10260();
    }
}
