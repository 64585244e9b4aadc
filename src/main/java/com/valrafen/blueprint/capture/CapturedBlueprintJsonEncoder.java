/*
 * Turns a captured box of palette indexes into a JSON blueprint source string, packing cells of
 * the same state into as few box commands as a greedy scan finds. encode first validates its
 * inputs and counts the blocks, then walks the cells in y, z, x order. At each unclaimed non-empty
 * cell it grows a box along X, then Z, then Y using available and planeAvailable, marks the box in
 * a shared BitSet through claim, and turns it into one JSON command through operation. All
 * commands go into a single section, and the serialised text is checked against the byte limit
 * before the metrics are returned.
 */
package com.valrafen.blueprint.capture;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valrafen.blueprint.script.BlueprintJsonParser;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

/**
 * Builds portable JSON for a selected capture.
 */
public final class CapturedBlueprintJsonEncoder {
    /**
     * Default Gson settings produce compact JSON without pretty printing, which keeps sourceBytes
     * small.
     */
    private static final Gson GSON = new Gson();

    private CapturedBlueprintJsonEncoder() {}

    /** Encoded capture source and compression metrics. */
    public record EncodedBlueprint(String source, int operationCount, int blockCount, int sourceBytes) {}

    /**
     * Greedily compresses a local palette volume into 3D block, line, floor, wall, and fill commands.
     *
     * @param cells indexes aligned from the selection's minimum X/Y/Z corner; 0 means no block
     * @return command and source-size metrics
     */
    public static EncodedBlueprint encode(String name, String description, int width, int height, int length,
            List<String> palette, int[] cells, int maximumCommands, int maximumSourceBytes)
    {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("name must not be blank");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(palette, "palette");
        Objects.requireNonNull(cells, "cells");
        if (width < 1 || height < 1 || length < 1) throw new IllegalArgumentException("capture dimensions must be positive");
        // Multiplying in long with multiplyExact makes an oversized product throw
        // ArithmeticException instead of wrapping to a value that could match cells.length.
        long expectedCells = Math.multiplyExact(Math.multiplyExact((long) width, height), length);
        if (expectedCells != cells.length) throw new IllegalArgumentException("cell count does not match capture dimensions");
        // The floor of five commands leaves room for at least one operation under the limit check
        // inside the scan loop.
        if (maximumCommands < 5 || maximumSourceBytes < 1) throw new IllegalArgumentException("capture limits are too small");
        for (String state : palette) {
            if (state == null || !state.startsWith("minecraft:")) {
                throw new IllegalArgumentException("captured states must use the minecraft namespace");
            }
        }
        JsonArray operations = new JsonArray();
        // Bits mark cells already covered by an emitted box, indexed the same way as cells.
        BitSet claimed = new BitSet(cells.length);
        int blockCount = 0;
        for (int cell : cells) {
            // Palette indexes are one-based with 0 meaning empty, so the valid range is 0 through
            // palette.size() inclusive; a palette of three states accepts 0 to 3.
            if (cell < 0 || cell > palette.size()) throw new IllegalArgumentException("cell palette index is outside the palette");
            if (cell != 0) blockCount++;
        }
        if (blockCount == 0) throw new IllegalArgumentException("selected area contains no blocks");
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    int startIndex = index(x, y, z, width, length);
                    int paletteIndex = cells[startIndex];
                    // Empty cells and cells inside an earlier box start nothing; because of the
                    // scan order, the current cell is the lowest corner of any new box.
                    if (paletteIndex == 0 || claimed.get(startIndex)) continue;
                    // The box grows along X first over unclaimed cells with the same palette
                    // index, then along Z one whole row at a time, then along Y one whole X-Z
                    // plane at a time, so it only ever holds matching cells.
                    int maxX = x;
                    while (maxX + 1 < width && available(maxX + 1, y, z, paletteIndex, width, length, cells, claimed)) maxX++;
                    int maxZ = z;
                    while (maxZ + 1 < length && planeAvailable(x, maxX, y, y, maxZ + 1, maxZ + 1,
                            paletteIndex, width, length, cells, claimed)) maxZ++;
                    int maxY = y;
                    while (maxY + 1 < height && planeAvailable(x, maxX, maxY + 1, maxY + 1, z, maxZ,
                            paletteIndex, width, length, cells, claimed)) maxY++;
                    claim(x, maxX, y, maxY, z, maxZ, width, length, claimed);
                    // Palette entries are looked up one-based, hence the minus one.
                    operations.add(operation(x, y, z, maxX, maxY, maxZ, palette.get(paletteIndex - 1)));
                    // Four command slots stay free: with a limit of 5 the first operation passes
                    // (1 + 4 = 5) and a second one throws.
                    if (operations.size() + 4 > maximumCommands) {
                        throw new IllegalArgumentException("captured build needs more operations than the configured command limit");
                    }
                }
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", BlueprintJsonParser.FORMAT_VERSION);
        root.addProperty("name", name);
        root.addProperty("author", "Example Studio");
        root.addProperty("description", description);
        root.addProperty("minecraftVersion", "1.21.11");
        JsonObject section = new JsonObject();
        section.addProperty("name", "Captured Build");
        section.add("operations", operations);
        JsonArray sections = new JsonArray();
        sections.add(section);
        root.add("sections", sections);
        // The trailing line separator is counted in sourceBytes, so the byte total depends on the
        // platform separator.
        String source = GSON.toJson(root) + System.lineSeparator();
        int sourceBytes = source.getBytes(StandardCharsets.UTF_8).length;
        if (sourceBytes > maximumSourceBytes) {
            throw new IllegalArgumentException("captured JSON exceeds the configured source-size limit after compression");
        }
        return new EncodedBlueprint(source, operations.size(), blockCount, sourceBytes);
    }
    /**
     * Checks every cell of an inclusive box; encode pins one coordinate, so each call tests a
     * single row or plane.
     */
    private static boolean planeAvailable(int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
            int paletteIndex, int width, int length, int[] cells, BitSet claimed)
    {
        for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
            if (!available(x, y, z, paletteIndex, width, length, cells, claimed)) return false;
        }
        return true;
    }

    private static boolean available(int x, int y, int z, int paletteIndex, int width, int length, int[] cells, BitSet claimed) {
        int index = index(x, y, z, width, length);
        return !claimed.get(index) && cells[index] == paletteIndex;
    }

    /**
     * X is the fastest-varying term of index, so each row of the box is one contiguous bit range;
     * minX 2 to maxX 4 sets three bits, from start up to start plus 3 exclusive.
     */
    private static void claim(int minX, int maxX, int minY, int maxY, int minZ, int maxZ, int width, int length, BitSet claimed) {
        for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            int start = index(minX, y, z, width, length);
            claimed.set(start, start + maxX - minX + 1);
        }
    }

    private static JsonObject operation(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, String block) {
        JsonObject operation = new JsonObject();
        // Counts how many axes span more than one cell, which decides the command kind.
        int changedAxes = (minX == maxX ? 0 : 1) + (minY == maxY ? 0 : 1) + (minZ == maxZ ? 0 : 1);
        final String type;
        if (changedAxes == 0) {
            type = "block";
            operation.addProperty("type", type);
            operation.add("position", position(minX, minY, minZ));
        } else {
            // One varying axis gives a line, two with constant Y a floor, two with varying Y a
            // wall, and all three a fill. A 3x1x4 box is a floor and a 3x2x1 box is a wall.
            type = changedAxes == 1 ? "line" : minY == maxY ? "floor" : changedAxes == 2 ? "wall" : "fill";
            operation.addProperty("type", type);
            operation.add("from", position(minX, minY, minZ));
            operation.add("to", position(maxX, maxY, maxZ));
        }
        operation.addProperty("block", block);
        return operation;
    }

    private static JsonArray position(int x, int y, int z) {
        JsonArray position = new JsonArray();
        position.add(x); position.add(y); position.add(z);
        return position;
    }

    /**
     * X varies fastest, then Z, then Y; in a volume 4 wide and 3 long, cell (1,2,2) sits at
     * (2*3+2)*4+1 = 33.
     */
    private static int index(int x, int y, int z, int width, int length) { return (y * length + z) * width + x; }
}
