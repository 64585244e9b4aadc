/*
 * Runs a client-side area capture: useBlock records two corners clicked while
 * class_1802.field_8600 is held, startCapture checks the box and allocates a flat cell array, and
 * tick reads a bounded number of block states per call into that array through a palette. Once
 * every cell is read, finishCapture snapshots the data, encodes it on a CompletableFuture, and
 * publishes a CapturedArea through minecraft.execute. Phase gates which step may run. Revision is
 * bumped by begin, cancel and fail so that a late async result can be recognised and dropped.
 * register hooks useBlock into the event, and tick must be driven repeatedly for capture to
 * advance.
 */
package com.valrafen.blueprint.client.capture;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.blueprint.BlueprintEntry;
import com.valrafen.blueprint.blueprint.CompiledBlueprint;
import com.valrafen.blueprint.blueprint.RelativeBlockPos;
import com.valrafen.blueprint.capture.CapturedBlueprintJsonEncoder;
import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.script.BlueprintCompiler;
import com.valrafen.blueprint.script.SourcePosition;
import com.valrafen.blueprint.script.SourceRange;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_638;

/**
 * Client-side state machine for stick-based area selection and capture.
 */
@Environment(EnvType.CLIENT)
public final class AreaSelectionController {

    private final Supplier<BlueprintConfig> config;
    private Phase phase = Phase.INACTIVE;
    /**
     * Corners as clicked. fail does not clear them, so they stay visible after a failure until
     * begin or cancel runs.
     */
    private class_2338 first;
    private class_2338 second;
    /**
     * Per-axis min and max of the two corners, computed in startCapture; minimum is the origin
     * that local cell coordinates are offset from.
     */
    private class_2338 minimum;
    private class_2338 maximum;
    private class_638 captureLevel;
    private int width;
    private int height;
    private int length;
    /**
     * Flattened box with x varying fastest, then z, then y. Each entry is a 1-based palette id,
     * and 0 means the cell was skipped (Java zero-fills the array).
     */
    private int[] cells;
    private int captureIndex;
    /**
     * Keyed by reference identity, so only the same state instance maps to the same id; ids are
     * 1-based so that 0 stays free for skipped cells.
     */
    private final IdentityHashMap<class_2680, Integer> paletteIds = new IdentityHashMap<>();
    private final ArrayList<class_2680> paletteStates = new ArrayList<>();
    private CapturedArea captured;
    private String failure;
    /**
     * Generation counter compared by the async completion in finishCapture; any begin, cancel or
     * fail in between makes the stored snapshot differ and the result is ignored.
     */
    private long revision;

    public AreaSelectionController(Supplier<BlueprintConfig> config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public void register() {
        UseBlockCallback.EVENT.register(this::useBlock);
    }

    public void begin(class_310 minecraft) {
        Objects.requireNonNull(minecraft, "minecraft");
        // Bumped first so that an encoding still running from an earlier capture cannot publish
        // into this new session.
        revision++;
        resetCaptureData();
        clearSelectionGeometry();
        captured = null;
        failure = null;
        // With no world or player the controller goes straight to FAILED with a message and never
        // enters the selecting phases.
        if (minecraft.field_1687 == null || minecraft.field_1724 == null) {
            phase = Phase.FAILED;
            failure = "Join a world before selecting an area.";
            return;
        }
        phase = Phase.SELECTING_FIRST;
        notify(minecraft, "Area selection active: hold a stick and right-click Corner 1");
    }

    public void cancel() {
        revision++;
        phase = Phase.INACTIVE;
        clearSelectionGeometry();
        captured = null;
        failure = null;
        resetCaptureData();
    }

    /**
     * Only does work in CAPTURING. Each call advances captureIndex by at most the budget, so a
     * large box spreads over many ticks; finishCapture runs on the call that reaches the last
     * cell.
     */
    public void tick(class_310 minecraft) {
        if (phase != Phase.CAPTURING) {
            return;
        }
        // Compared by reference to the level captured in startCapture, so switching to a different
        // level object aborts rather than mixing blocks from two worlds.
        if (minecraft.field_1687 == null || minecraft.field_1687 != captureLevel) {
            fail(minecraft, "Area capture stopped because the world or dimension changed.");
            return;
        }
        BlueprintConfig settings = config.get();
        // Twice comparisonBudgetPerTick, clamped to 4,096..32,768: a setting of 1,000 gives 4,096,
        // 10,000 gives 20,000, and 20,000 is capped at 32,768.
        int budget = Math.min(32_768, Math.max(4_096, settings.comparisonBudgetPerTick() * 2));
        class_2338.class_2339 position = new class_2338.class_2339();
        int stop = Math.min(cells.length, captureIndex + budget);
        while (captureIndex < stop) {
            // Inverts index = x + width * (z + length * y). With width 3 and length 4, index 17
            // gives x = 2, remainder 5, z = 1, y = 1, and 2 + 3 * (1 + 4 * 1) = 17.
            int localX = captureIndex % width;
            int remainder = captureIndex / width;
            int localZ = remainder % length;
            int localY = remainder / length;
            int worldX = minimum.method_10263() + localX;
            int worldY = minimum.method_10264() + localY;
            int worldZ = minimum.method_10260() + localZ;
            // Rechecked for every cell because chunks loaded at start can unload between ticks; >>
            // 4 floor-divides by 16, so x = -1 maps to chunk -1, not 0.
            if (!captureLevel.method_8393(worldX >> 4, worldZ >> 4)) {
                fail(minecraft, "A selected chunk unloaded during capture. Move closer and select again.");
                return;
            }
            position.method_10103(worldX, worldY, worldZ);
            class_2680 state = captureLevel.method_8320(position);
            // States that pass the method_26215 check are left as 0 in cells and never enter the
            // palette; finishCapture fails if nothing else was found.
            if (!state.method_26215()) {
                Integer paletteIndex = paletteIds.get(state);
                if (paletteIndex == null) {
                    paletteStates.add(state);
                    // Size after the add, so the first state gets id 1 and id n refers to
                    // paletteStates.get(n - 1).
                    paletteIndex = paletteStates.size();
                    paletteIds.put(state, paletteIndex);
                }
                cells[captureIndex] = paletteIndex;
            }
            captureIndex++;
        }
        if (captureIndex == cells.length) {
            finishCapture(minecraft, settings);
        }
    }

    /**
     * Acts only when level.method_8608() is true and a corner is awaited; otherwise it returns
     * field_5811 and does nothing. A recorded corner returns field_5814.
     */
    private class_1269 useBlock(class_1657 player, class_1937 level, class_1268 hand, class_3965 hit) {
        if (!level.method_8608() || phase != Phase.SELECTING_FIRST && phase != Phase.SELECTING_SECOND) {
            return class_1269.field_5811;
        }
        if (!player.method_5998(hand).method_31574(class_1802.field_8600)) {
            // Without the required item, the hint is sent only when hand is field_5808, and the
            // click is still returned as field_5811.
            if (hand == class_1268.field_5808) {
                player.method_7353(class_2561.method_43470(
                        "Area selection: hold a stick and right-click the requested corner")
                        .method_27692(class_124.field_1060), true);
            }
            return class_1269.field_5811;
        }
        class_310 minecraft = class_310.method_1551();
        class_2338 selected = hit.method_17777().method_10062();
        if (phase == Phase.SELECTING_FIRST) {
            first = selected;
            phase = Phase.SELECTING_SECOND;
            notify(minecraft, "Corner 1: " + shortPosition(first) + " — right-click Corner 2 with the stick");
        } else {
            second = selected;
            notify(minecraft, "Corner 2: " + shortPosition(second) + " — capturing selected build");
            // The second click starts capture at once; there is no separate confirm step.
            startCapture(minecraft);
        }
        return class_1269.field_5814;
    }

    private void startCapture(class_310 minecraft) {
        if (minecraft.field_1687 == null || first == null || second == null) {
            fail(minecraft, "The selected area is no longer available.");
            return;
        }
        minimum = new class_2338(
                Math.min(first.method_10263(), second.method_10263()),
                Math.min(first.method_10264(), second.method_10264()),
                Math.min(first.method_10260(), second.method_10260()));
        maximum = new class_2338(
                Math.max(first.method_10263(), second.method_10263()),
                Math.max(first.method_10264(), second.method_10264()),
                Math.max(first.method_10260(), second.method_10260()));
        try {
            // Extents are taken in long arithmetic and narrowed with toIntExact, so huge
            // coordinate gaps raise ArithmeticException instead of wrapping.
            width = Math.toIntExact((long) maximum.method_10263() - minimum.method_10263() + 1L);
            height = Math.toIntExact((long) maximum.method_10264() - minimum.method_10264() + 1L);
            length = Math.toIntExact((long) maximum.method_10260() - minimum.method_10260() + 1L);
            // A 10 x 5 x 20 box gives volume 1,000. The configured limit is checked before any
            // chunk scan or allocation, so an oversized box never allocates cells.
            long volume = Math.multiplyExact(Math.multiplyExact((long) width, height), length);
            BlueprintConfig settings = config.get();
            if (volume > settings.maximumExpandedBlockCount()) {
                fail(minecraft, "Selected volume is " + volume + " blocks; configured limit is "
                        + settings.maximumExpandedBlockCount() + ".");
                return;
            }
            // Largest relative coordinate is extent minus one, so a 64-wide box needs
            // maximumCoordinate of at least 63.
            int maximumRelative = Math.max(width - 1, Math.max(height - 1, length - 1));
            if (maximumRelative > settings.maximumCoordinate()) {
                fail(minecraft, "A selected dimension exceeds the configured relative-coordinate limit.");
                return;
            }
            // Checks up front every chunk column covered by the x and z range; tick repeats the
            // check per cell in case one unloads later.
            for (int chunkX = minimum.method_10263() >> 4; chunkX <= maximum.method_10263() >> 4; chunkX++) {
                for (int chunkZ = minimum.method_10260() >> 4; chunkZ <= maximum.method_10260() >> 4; chunkZ++) {
                    if (!minecraft.field_1687.method_8393(chunkX, chunkZ)) {
                        fail(minecraft, "The complete selected area must be loaded before capture.");
                        return;
                    }
                }
            }
            cells = new int[Math.toIntExact(volume)];
        } catch (ArithmeticException exception) {
            fail(minecraft, "Selected area dimensions are too large.");
            return;
        }
        captureLevel = minecraft.field_1687;
        captureIndex = 0;
        paletteIds.clear();
        paletteStates.clear();
        captured = null;
        failure = null;
        phase = Phase.CAPTURING;
    }

    /**
     * Called from tick with the palette complete. It rejects an all-skipped box or one with more
     * unique states than BlueprintCompiler allows, then serialises each state with
     * class_2259.method_9685 in palette order so list position n - 1 matches id n.
     */
    private void finishCapture(class_310 minecraft, BlueprintConfig settings) {
        if (paletteStates.isEmpty()) {
            fail(minecraft, "The selected area contains only air.");
            return;
        }
        int maximumStates = BlueprintCompiler.maximumUniqueRegistryLookups(settings);
        if (paletteStates.size() > maximumStates) {
            fail(minecraft, "Captured build contains " + paletteStates.size()
                    + " unique block states; configured validation limit is " + maximumStates + ".");
            return;
        }
        ArrayList<String> serializedPalette = new ArrayList<>(paletteStates.size());
        for (class_2680 state : paletteStates) {
            serializedPalette.add(class_2259.method_9685(state));
        }
        // Locals hold the capture before resetCaptureData nulls cells and clears the palette
        // lists. The cells array survives because only the field is cleared, and the states list
        // is copied because paletteStates itself is emptied.
        int[] capturedCells = cells;
        List<class_2680> capturedStates = List.copyOf(paletteStates);
        class_2338 capturedMinimum = minimum.method_10062();
        class_2338 capturedMaximum = maximum.method_10062();
        int capturedWidth = width;
        int capturedHeight = height;
        int capturedLength = length;
        long captureRevision = revision;
        // PROCESSING is set before the future starts; the completion accepts its result only if
        // the phase is still PROCESSING and the revision is unchanged.
        phase = Phase.PROCESSING;
        resetCaptureData();
        CompletableFuture.supplyAsync(() -> buildCapturedArea(capturedMinimum, capturedMaximum,
                capturedWidth, capturedHeight, capturedLength, serializedPalette,
                capturedStates, capturedCells, settings))
                .whenComplete((result, throwable) -> minecraft.execute(() -> {
                    if (captureRevision != revision || phase != Phase.PROCESSING) {
                        return;
                    }
                    if (throwable != null) {
                        OckBlueprintBuilder.LOGGER.warn("Could not encode captured area", throwable);
                        fail(minecraft, "Capture encoding failed: " + readableMessage(throwable));
                        return;
                    }
                    captured = result;
                    phase = Phase.READY;
                    notify(minecraft, "Build captured: " + result.blockCount()
                            + " blocks. Press B to copy or save it.");
                }));
    }

    /**
     * Runs off the client tick: the encoder produces the JSON source and counts, and the same
     * cells are decoded again, with the same x/z/y order as tick, into a relative-position map
     * that skips 0 cells and resolves id n to paletteStates.get(n - 1).
     */
    private static CapturedArea buildCapturedArea(class_2338 minimum, class_2338 maximum, int width, int height,
            int length, List<String> serializedPalette, List<class_2680> paletteStates, int[] cells,
            BlueprintConfig settings) {
        String description = "Captured " + width + " x " + height + " x " + length
                + " build from the client world.";
        CapturedBlueprintJsonEncoder.EncodedBlueprint encoded = CapturedBlueprintJsonEncoder.encode(
                "Captured Build", description, width, height, length, serializedPalette, cells,
                settings.maximumCommandCount(), settings.maximumSourceSizeBytes());
        SourceRange source = SourceRange.at(SourcePosition.START);
        LinkedHashMap<RelativeBlockPos, BlueprintEntry> entries = new LinkedHashMap<>();
        for (int index = 0; index < cells.length; index++) {
            int paletteIndex = cells[index];
            if (paletteIndex == 0) {
                continue;
            }
            int x = index % width;
            int remainder = index / width;
            int z = remainder % length;
            int y = remainder / length;
            entries.put(new RelativeBlockPos(x, y, z), new BlueprintEntry(
                    paletteStates.get(paletteIndex - 1), "Captured Build", source));
        }
        CompiledBlueprint blueprint = new CompiledBlueprint("Captured Build", "OCK", description, entries);
        return new CapturedArea(minimum, maximum, width, height, length, encoded.blockCount(),
                encoded.operationCount(), encoded.sourceBytes(), encoded.source(), blueprint);
    }

    /**
     * Bumps revision so any pending encoding is discarded. It clears capture buffers but keeps the
     * corners.
     */
    private void fail(class_310 minecraft, String message) {
        revision++;
        failure = message;
        captured = null;
        phase = Phase.FAILED;
        resetCaptureData();
        notify(minecraft, message);
    }

    /**
     * Leaves captureProgress and captureTotal at 0; must not run before finishCapture has taken
     * its local references.
     */
    private void resetCaptureData() {
        captureLevel = null;
        cells = null;
        captureIndex = 0;
        paletteIds.clear();
        paletteStates.clear();
    }

    private void clearSelectionGeometry() {
        first = null;
        second = null;
        minimum = null;
        maximum = null;
        width = 0;
        height = 0;
        length = 0;
    }

    public Phase phase() {
        return phase;
    }

    /**
     * True while corners are being chosen or a capture is reading or encoding; READY, FAILED and
     * INACTIVE report false.
     */
    public boolean selectionActive() {
        return phase == Phase.SELECTING_FIRST || phase == Phase.SELECTING_SECOND
                || phase == Phase.CAPTURING || phase == Phase.PROCESSING;
    }

    public boolean hasVisibleSelection() {
        return first != null;
    }

    public Optional<class_2338> first() {
        return Optional.ofNullable(first);
    }

    public Optional<class_2338> second() {
        return Optional.ofNullable(second);
    }

    public Optional<CapturedArea> captured() {
        return Optional.ofNullable(captured);
    }

    public Optional<String> failure() {
        return Optional.ofNullable(failure);
    }

    /**
     * Together with captureTotal this gives progress during CAPTURING; both read 0 once capture
     * buffers are reset.
     */
    public int captureProgress() {
        return captureIndex;
    }

    public int captureTotal() {
        return cells == null ? 0 : cells.length;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int length() {
        return length;
    }

    private static void notify(class_310 minecraft, String text) {
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_7353(class_2561.method_43470(text)
                    .method_27692(class_124.field_1060), true);
        }
    }

    private static String shortPosition(class_2338 position) {
        return position.method_10263() + ", " + position.method_10264() + ", " + position.method_10260();
    }

    /**
     * Walks to the deepest cause, so a wrapper around an exception with message "too big" yields
     * "too big"; a null or blank message falls back to the exception's simple class name.
     */
    private static String readableMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    @Environment(EnvType.CLIENT)
    public enum Phase {
        INACTIVE,
        SELECTING_FIRST,
        SELECTING_SECOND,
        CAPTURING,
        PROCESSING,
        READY,
        FAILED
    }

    @Environment(EnvType.CLIENT)
    public record CapturedArea(
            class_2338 minimum,
            class_2338 maximum,
            int width,
            int height,
            int length,
            int blockCount,
            int operationCount,
            int sourceBytes,
            String source,
            CompiledBlueprint blueprint) {
        /**
         * Rejects null corners, source and blueprint, and stores minimum and maximum after passing
         * them through method_10062.
         */
        public CapturedArea {
            minimum = Objects.requireNonNull(minimum, "minimum").method_10062();
            maximum = Objects.requireNonNull(maximum, "maximum").method_10062();
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(blueprint, "blueprint");
        }
    }
}
