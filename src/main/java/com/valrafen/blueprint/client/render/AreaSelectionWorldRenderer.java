/*
 * Registers an AFTER_ENTITIES world-render callback that outlines the AreaSelectionController's
 * saved corners and, once both exist, a cage around the whole span between them. Drawing is
 * skipped when the client has no field_1687 or no first corner is set. Each corner is drawn as a
 * class_259.method_1077 shape at its own coordinates. The cage is a box that starts at zero and is
 * drawn at the per-axis minimum, so the order in which the corners were chosen doesn't matter.
 * Runtime failures are caught inside the callback and logged at most once per five-second window.
 */
package com.valrafen.blueprint.client.render;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.client.capture.AreaSelectionController;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_9974;

/**
 * Draws the saved area-selection corners, and the box spanning them once both are set, after
 * entity rendering.
 */
@Environment(EnvType.CLIENT)
public final class AreaSelectionWorldRenderer {
    private static final int FIRST_CORNER_COLOR = 0xFF55FF55;
    private static final int SECOND_CORNER_COLOR = 0xFFFFD84D;
    private static final int CAGE_COLOR = 0xFF55E880;

    private final AreaSelectionController selection;
    /**
     * Stores the System.nanoTime value of the last logged failure. It is compared by subtraction,
     * as nanoTime values must be.
     */
    private long lastFailureLogNanos;

    public AreaSelectionWorldRenderer(AreaSelectionController selection) {
        this.selection = Objects.requireNonNull(selection, "selection");
    }

    public void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            try {
                render(context);
            } catch (RuntimeException exception) {
                long now = System.nanoTime();
                // 5_000_000_000 ns is five seconds. Failures inside that window are swallowed
                // without logging, and that frame draws no selection.
                if (now - lastFailureLogNanos > 5_000_000_000L) {
                    lastFailureLogNanos = now;
                    OckBlueprintBuilder.LOGGER.warn("Area selection outline rendering failed", exception);
                }
            }
        });
    }

    private void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        class_2338 first = selection.first().orElse(null);
        if (client.field_1687 == null || first == null) return;

        class_2338 second = selection.second().orElse(null);
        // Corner positions are absolute, so the pose is translated by the negated camera position.
        // The push and pop sit in try/finally so the stack is restored even when submission
        // throws.
        class_243 camera = context.worldState().field_63082.field_63078;
        class_4587 matrices = context.matrices();
        matrices.method_22903();
        try {
            matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
            context.commandQueue().method_73483(
                    matrices,
                    BlueprintRenderTypes.lines(true),
                    (pose, consumer) -> {
                        // A new class_4587 is seeded with the pose passed to the callback, because
                        // method_62296 takes a class_4587 rather than the raw pose.
                        class_4587 lineMatrices = new class_4587();
                        lineMatrices.method_23760().method_66521(pose);
                        class_9974.method_62296(
                                lineMatrices, consumer, class_259.method_1077(),
                                first.method_10263(), first.method_10264(), first.method_10260(),
                                FIRST_CORNER_COLOR, 3.0F);
                        // With only the first corner set, drawing stops after its outline.
                        if (second == null) return;
                        class_9974.method_62296(
                                lineMatrices, consumer, class_259.method_1077(),
                                second.method_10263(), second.method_10264(), second.method_10260(),
                                SECOND_CORNER_COLOR, 3.0F);

                        // Per-axis min and max normalise the corners. For example, x values 5 and
                        // 2 give minX=2, maxX=5 and a box width of (5-2)+1 = 4, so both end
                        // positions fall inside the cage.
                        int minX = Math.min(first.method_10263(), second.method_10263());
                        int minY = Math.min(first.method_10264(), second.method_10264());
                        int minZ = Math.min(first.method_10260(), second.method_10260());
                        int maxX = Math.max(first.method_10263(), second.method_10263());
                        int maxY = Math.max(first.method_10264(), second.method_10264());
                        int maxZ = Math.max(first.method_10260(), second.method_10260());
                        // The box spans from zero and is placed at (minX, minY, minZ) by the draw
                        // call, with line width 2.0 against the corners' 3.0.
                        class_9974.method_62296(
                                lineMatrices, consumer,
                                class_259.method_1078(new class_238(
                                        0.0, 0.0, 0.0,
                                        (maxX - minX) + 1.0,
                                        (maxY - minY) + 1.0,
                                        (maxZ - minZ) + 1.0)),
                                minX, minY, minZ, CAGE_COLOR, 2.0F);
                    });
        } finally {
            matrices.method_22909();
        }
    }
}
