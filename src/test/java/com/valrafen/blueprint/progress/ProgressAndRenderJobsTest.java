/*
 * Checks movement mode, the tracker's per-block verdicts and its per-tick comparison budget, the
 * HUD panel's layout, and ghost and outline rendering under different settings and display modes.
 * Each boot uses its own subdirectory of the temporary directory, optionally seeded with a
 * config.json first, so one test can start several hosts with different settings. load either
 * imports the editor's example or first builds the world so each ROW position gets a different
 * verdict. Render output is read as quad and line counts followed by colour tallies of the form
 * "#colour xN".
 */
package com.valrafen.blueprint.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Movement mode, progress verdicts, the HUD elements and hologram rendering, run through the launcher host. */
class ProgressAndRenderJobsTest {
    /** A row: stairs, stone, a log, stone, and one more stone in chunk 1. */
    private static final String ROW = "{\"formatVersion\": 1, \"name\": \"Verdicts\", \"author\": \"me\","
            + " \"description\": \"verdicts\", \"minecraftVersion\": \"1.21.11\", \"sections\": [{\"name\": \"Row\","
            + " \"operations\": ["
            + "{\"type\": \"block\", \"position\": [0, 0, 0], \"block\": \"minecraft:oak_stairs[facing=east,half=bottom]\"},"
            + "{\"type\": \"block\", \"position\": [1, 0, 0], \"block\": \"minecraft:stone\"},"
            + "{\"type\": \"block\", \"position\": [2, 0, 0], \"block\": \"minecraft:oak_log[axis=x]\"},"
            + "{\"type\": \"block\", \"position\": [3, 0, 0], \"block\": \"minecraft:stone\"},"
            + "{\"type\": \"block\", \"position\": [20, 0, 0], \"block\": \"minecraft:stone\"}]}]}";

    /**
     * JUnit gives each test a new directory; boot nests one subdirectory per name inside it.
     */
    @TempDir
    Path config;

    /** Boots with the given config.json (or none) in its own directory and stands south-facing before (0, 64, 0). */
    private Function<String, String> boot(String name, String configJson) throws Exception {
        // The config file is written before Launcher.boot so the host starts with those settings;
        // the player stands at a block centre facing south toward 0 63 0.
        Path dir = config.resolve(name);
        if (configJson != null) {
            Files.createDirectories(dir.resolve("ock_blueprint_builder"));
            Files.writeString(dir.resolve("ock_blueprint_builder/config.json"), configJson);
        }
        System.setProperty("standin.configDir", dir.toString());
        Function<String, String> host = Launcher.boot();
        run(host, "world test", "tick 5", "player 0.5 64 -5.5 0", "look 0 63 0");
        return host;
    }

    /** Loads the editor's example, or the row blueprint after building it with one block of each verdict. */
    private static void load(Function<String, String> host, boolean row) {
        // The world is built so the five ROW positions give five verdicts: matching stairs
        // (correct), cobblestone for stone (incorrect block), a Z log for an X log (incorrect
        // state), tall grass for stone (missing) and position 20, in unloaded chunk 1, unloaded.
        if (row) {
            run(host, "setblock 0 64 0 minecraft:oak_stairs[facing=east,half=bottom]",
                    "setblock 1 64 0 minecraft:cobblestone", "setblock 2 64 0 minecraft:oak_log[axis=z]",
                    "setblock 3 64 0 minecraft:tall_grass", "chunk unload 1 0");
        }
        run(host, "key B", "click Load / Edit Blueprint JSON");
        if (row) {
            // The row source reaches the editor through the clipboard and Paste.
            run(host, "clipboard set " + ROW, "click Paste");
        } else {
            run(host, "click Example");
        }
        run(host, "click Validate", "wait 1000");
        assertEquals("", host.apply("click Load hologram"));
        run(host, "click Done");
    }

    /**
     * Every reply is checked for a leading "error", so a rejected command fails with the command
     * and reply in the message.
     */
    private static void run(Function<String, String> host, String... commands) {
        for (String command : commands) {
            String out = host.apply(command);
            assertFalse(out.startsWith("error"), command + " -> " + out);
        }
    }

    /**
     * Opens the placement screen, reads it and closes it again, returning the Origin line, or the
     * whole screen if none appears, so the failure message shows what was there.
     */
    private static String origin(Function<String, String> host) {
        run(host, "key P");
        String screen = host.apply("screen");
        run(host, "key ESCAPE");
        return screen.lines().filter(line -> line.contains("Origin:")).findFirst().orElse(screen);
    }

    @Test
    void movementModeMovesByFacingRotatesAndEndsWithARescan() throws Exception {
        Function<String, String> host = boot("move", null);
        load(host, false);
        run(host, "key B", "click Edit Hologram Movement");
        assertTrue(host.apply("messages").contains("Hologram movement active"));
        assertTrue(host.apply("hud").contains("HOLOGRAM MOVEMENT ACTIVE\nArrows: move   Page Up/Down: rotate 90°"));

        run(host, "hold UP 1");                                  // facing south: one block south
        assertTrue(origin(host).contains("Origin: 0, 64, 1   Rotation: 0 degrees"));
        run(host, "player 0.5 64 -5.5 90", "hold LEFT 1");       // facing west: left is south
        assertTrue(origin(host).contains("Origin: 0, 64, 2"));
        run(host, "hold UP 12");                                 // one step, then repeats at ticks 10 and 12
        assertTrue(origin(host).contains("Origin: -3, 64, 2"));
        run(host, "hold PAGE_UP 1");                             // rotates; the layer binding is not used
        assertTrue(origin(host).contains("Origin: -3, 64, 2   Rotation: 90 degrees"));
        String hud = host.apply("hud");
        assertTrue(hud.contains("Layer: 1 / 5"), hud);
        run(host, "key L");
        assertTrue(host.apply("messages").contains("Leave hologram movement mode before locking"));

        // Turning movement off triggers a rescan: after three ticks all 98 example blocks are
        // compared, none yet built.
        run(host, "key B", "click Edit Hologram Movement", "tick 3");
        assertTrue(host.apply("messages").contains("Hologram movement disabled"));
        hud = host.apply("hud");
        assertFalse(hud.contains("HOLOGRAM MOVEMENT"), hud);
        assertTrue(hud.contains("Correct: 0   Missing: 98"), hud);

        // Leaving the world ends movement mode, so rejoining shows no movement banner.
        run(host, "key B", "click Edit Hologram Movement", "leave", "world test", "tick 5");
        assertFalse(host.apply("hud").contains("HOLOGRAM MOVEMENT"));
    }

    @Test
    void trackerGivesEachVerdictWithinTheComparisonBudgetOfEachTick() throws Exception {
        // With two comparisons per tick, the first tick judges only the stairs and the
        // cobblestone, and the three positions not yet compared appear under Unloaded.
        Function<String, String> host = boot("budget", "{\"comparisonBudgetPerTick\": 2}");
        load(host, true);
        run(host, "tick 1");
        String hud = host.apply("hud");
        assertTrue(hud.contains("Scanning blueprint: 2 / 5"), hud);
        assertTrue(hud.contains("Correct: 1   Missing: 0\nIncorrect block: 1\nIncorrect state: 0   Unloaded: 3"), hud);
        // Two more ticks allow four comparisons, enough for the other three; progress is 1 correct
        // of 5 total, 20.0%.
        run(host, "tick 2");
        hud = host.apply("hud");
        assertTrue(hud.contains("Correct: 1   Missing: 1\nIncorrect block: 1\nIncorrect state: 1   Unloaded: 1\n"
                + "Total: 5   Progress: 20.0%\nLayer: 1 / 1   Section: Row"), hud);
        assertFalse(hud.contains("Scanning"), hud);
    }

    @Test
    void hudShowsProgressInTheConfiguredCornerAndScaleWithTheTitleInsideThePanel() throws Exception {
        // HUD scale 2 doubles every offset, so the panel's 8-pixel margin becomes 16 GUI pixels
        // from each edge.
        Function<String, String> host = boot("hud", "{\"hudCorner\": \"BOTTOM_RIGHT\", \"hudScale\": 2.0}");
        load(host, true);
        run(host, "tick 3");
        // The progress panel's outline ends 8 scaled pixels (16 GUI pixels) from the bottom-right corner.
        List<String> drawn = hudDrawing(host);
        // Splitting on space and comma turns "outline X,Y to ..." into parts where indexes 1 and 2
        // are the panel's top-left corner.
        String[] panel = drawn.stream().filter(line -> line.startsWith("outline ") && line.endsWith(" to 624,344 #AA65C7FF"))
                .findFirst().orElseThrow().split("[ ,]");
        // The title sits 6 by 5 scaled pixels inside the panel.
        String title = "text " + (Integer.parseInt(panel[1]) + 12) + "," + (Integer.parseInt(panel[2]) + 10) + " #FFFFFFFF Verdicts";
        assertTrue(drawn.contains(title), title + " in " + drawn);
    }

    /** One HUD frame drawn by the host's HUD registry, with positions: the host's {@code hud} prints text only. */
    @SuppressWarnings("unchecked")
    private static List<String> hudDrawing(Function<String, String> host) throws Exception {
        // The client, font and graphics types are looked up by name through the loader that
        // defined the host and used by reflection, so the test has no compile-time link to them.
        ClassLoader loader = host.getClass().getClassLoader();
        Class<?> clientType = loader.loadClass("net.minecraft.class_310");
        Class<?> fontType = loader.loadClass("net.minecraft.class_327");
        Class<?> graphicsType = loader.loadClass("net.minecraft.class_332");
        // The client comes from a static no-argument method, and the graphics object is built from
        // its font field and GUI width and height.
        Object client = clientType.getMethod("method_1551").invoke(null);
        Object graphics = graphicsType.getConstructor(fontType, int.class, int.class).newInstance(
                clientType.getField("field_1772").get(client), clientType.getField("guiWidth").get(client),
                clientType.getField("guiHeight").get(client));
        // Every registered HUD element draws into that graphics object, which records each call as
        // a line that drawing returns.
        loader.loadClass("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry")
                .getMethod("renderAll", graphicsType).invoke(null, graphics);
        return (List<String>) graphicsType.getMethod("drawing").invoke(graphics);
    }

    @Test
    void renderDrawsGhostsByDisplayModeTintedByStatusWithinTheLimit() throws Exception {
        Function<String, String> host = boot("render", null);
        load(host, true);
        run(host, "tick 3");
        // Incorrect block and state red, missing white; the correct block hidden, the unloaded one skipped.
        assertDrawn(host.apply("render"), "render: translucent quads=18 ", "#A6FF3838 x12", "#73FFFFFF x6",
                "render: lines lines=36 ", "#E6FF1F1F x24", "#A633D9FF x12");
        // A second blueprint loaded in another chunk is drawn at once: the 26 surface blocks of a solid cube.
        run(host, "player 40.5 64 35.5 0", "look 40 63 40", "key B", "click Load / Edit Blueprint JSON",
                "clipboard set Blueprint c = new Blueprint(\"Cube\"); c.fill(0, 0, 0, 2, 2, 2, \"minecraft:stone\");",
                "click Paste", "click Validate", "wait 1000", "click Load hologram", "click Done", "tick 3");
        String cube = host.apply("render");
        // 156 quads is 26 blocks at 6 quads each, one fewer than the 27 blocks filled.
        assertTrue(cube.startsWith("render: translucent quads=156 "), cube);

        host = boot("walls", "{\"renderThroughWalls\": true, \"hideCorrectBlocks\": false,"
                + " \"showCompletedOutlines\": true}");
        load(host, true);
        run(host, "tick 3");
        // The correct stairs are a green ghost with one two-box outline.
        assertDrawn(host.apply("render"), "render: ock_blueprint_ghost_through_walls quads=24 ", "#A6FF3838 x12",
                "#73FFFFFF x6", "#2E59FF59 x6", "render: ock_blueprint_lines_through_walls lines=60 ", "#E6FF1F1F x24",
                "#A633D9FF x12", "#4033FF4D x24");

        // A limit of 2 blocks draws 12 quads, and the HUD reports that the limit was hit.
        host = boot("limit", "{\"maximumRenderedBlocks\": 2, \"showOutlines\": false}");
        load(host, true);
        run(host, "tick 3");
        String render = host.apply("render");
        assertTrue(render.startsWith("render: translucent quads=12 ") && !render.contains("lines"), render);
        assertTrue(host.apply("hud").contains("Render limit reached"));
    }

    @Test
    void displayModesLayersSectionsAndNearbyRadiusChooseTheGhosts() throws Exception {
        // All counts are 6 quads per block; under ALL, 582 is 97 of the 98 example blocks, the
        // matching cobblestone being hidden, and MISSING_ONLY's 576 and INCORRECT_ONLY's 6 split
        // those into 96 missing and 1 wrong.
        String[][] cases = {
                // mode, quads on layer 1, quads on layer 3 (after two Page Ups)
                {"ALL", "582", "582"},
                {"CURRENT_LAYER", "144", "96"},
                {"CURRENT_LAYER_AND_BELOW", "144", "336"},
                {"CURRENT_SECTION", "144", "144"},
                {"MISSING_ONLY", "576", "576"},
                {"INCORRECT_ONLY", "6", "6"},
                {"NEARBY", "168", "168"},
                {"SINGLE_BLOCK", null, null},
        };
        // Each mode boots a new host in a directory named after it, and the same two blocks are
        // placed before counting layer 1 and then layer 3.
        for (String[] mode : cases) {
            Function<String, String> host = boot(mode[0], "{\"defaultDisplayMode\": \"" + mode[0] + "\","
                    + " \"nearbyModeRadius\": 8, \"showOutlines\": false}");
            load(host, false);
            run(host, "setblock 0 64 0 minecraft:stone", "setblock 1 64 0 minecraft:cobblestone", "tick 3");
            assertQuads(mode[0], mode[1], host.apply("render"));
            run(host, "key PAGE_UP", "key PAGE_UP");
            assertTrue(host.apply("hud").contains("Layer: 3 / 5"));
            assertQuads(mode[0], mode[2], host.apply("render"));
        }
        // A single block shows only the block that N selects.
        Function<String, String> host = boot("single", "{\"defaultDisplayMode\": \"SINGLE_BLOCK\"}");
        load(host, false);
        run(host, "tick 3", "key N");
        assertTrue(host.apply("hud").contains("Next: minecraft:cobblestone\nPosition: 0, 64, 0"));
        assertEquals("render: translucent quads=6 colours={#73FFFFFF x6}\n"
                + "render: lines lines=12 colours={#FFFFFF1A x12}", host.apply("render"));
    }

    /**
     * Each part is checked on its own, so their order in the render output doesn't matter.
     */
    private static void assertDrawn(String render, String... parts) {
        for (String part : parts) {
            assertTrue(render.contains(part), part + " in " + render);
        }
    }

    /**
     * The space after the count keeps an expected "quads=58" from matching "quads=582"; a null
     * count expects the translucent pass to draw nothing.
     */
    private static void assertQuads(String mode, String quads, String render) {
        assertTrue(render.startsWith(quads == null ? "render: translucent nothing drawn"
                : "render: translucent quads=" + quads + " "), mode + ": " + render);
    }
}
