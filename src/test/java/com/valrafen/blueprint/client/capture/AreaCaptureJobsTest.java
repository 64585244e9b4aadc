/*
 * Captures an area of the world into a blueprint through the launcher's host, using text commands
 * for keys, clicks, held items, right-clicks, ticks and waits. boot can write a config.json before
 * the host starts, so a test can lower limits such as the expanded block count or command count;
 * build places a fixed 29-block box; select runs Select Area, right-clicks both corners with a
 * stick and returns the chat messages. The tests cover a good capture and its drawing, refusals
 * that leave nothing selected, copying to a hologram, saving and reimporting an .ockbp file, and a
 * capture spread over ticks that can fail.
 */
package com.valrafen.blueprint.client.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Area selection and capture from the main menu, driven through the launcher's host. */
class AreaCaptureJobsTest {
    @TempDir
    Path config;

    /**
     * The config file is written before Launcher.boot so the booted host starts with those
     * settings; null keeps the defaults.
     */
    private Function<String, String> boot(String configJson) throws IOException {
        if (configJson != null) {
            Path file = config.resolve("ock_blueprint_builder/config.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, configJson);
        }
        System.setProperty("standin.configDir", config.toString());
        Function<String, String> host = Launcher.boot();
        host.apply("world test");
        host.apply("tick 5");
        // The player stands at z -6, just north of the box that build places at z 0 to 4.
        host.apply("player 0 64 -6 0");
        return host;
    }

    /** A 5 x 3 x 5 box: a stone floor, an east-facing stair, both halves of a door and a chest: 29 blocks. */
    private static void build(Function<String, String> host) {
        // The floor gives 5 × 5 = 25 stone blocks; the stair, the two door halves and the chest
        // bring the total to 29.
        host.apply("fill 0 64 0 4 64 4 minecraft:stone");
        host.apply("setblock 1 65 1 minecraft:oak_stairs[facing=east]");
        host.apply("setblock 2 65 1 minecraft:oak_door[half=lower,facing=south]");
        host.apply("setblock 2 66 1 minecraft:oak_door[half=upper,facing=south]");
        host.apply("setblock 3 65 3 minecraft:chest[facing=west]");
    }

    /**
     * Starts a fresh Select Area from the main menu each time; the two ticks and the one-second
     * wait let the capture finish before the chat messages are read, so callers check the outcome
     * in the returned text.
     */
    private static String select(Function<String, String> host, String first, String second) {
        host.apply("key B");
        host.apply("click Select Area");
        host.apply("item minecraft:stick");
        host.apply("use " + first);
        host.apply("use " + second);
        host.apply("tick 2");
        host.apply("wait 1000");
        return host.apply("messages");
    }

    @Test
    void selectAreaCapturesTheBoxAndDrawsIt() throws IOException {
        Function<String, String> host = boot(null);
        build(host);
        host.apply("key B");
        host.apply("click Select Area");
        assertEquals("no screen", host.apply("screen"));
        assertTrue(host.apply("hud").contains("Hold a stick and right-click Corner 1"));
        host.apply("item minecraft:stick");
        host.apply("use 0 64 0");
        assertTrue(host.apply("hud").contains("Corner 1: 0, 64, 0\nRight-click Corner 2 with the stick"));
        host.apply("use 4 66 4");
        host.apply("tick 2");
        host.apply("wait 1000");
        // Corners 0 64 0 and 4 66 4 span 5 × 3 × 5 = 75 positions, but only the 29 non-air blocks
        // are counted.
        assertTrue(host.apply("hud").contains("SELECTED BUILD READY\n29 blocks"));
        String messages = host.apply("messages");
        assertTrue(messages.contains("Corner 1: 0, 64, 0"), messages);
        assertTrue(messages.contains("Corner 2: 4, 66, 4"), messages);
        host.apply("key B");
        String screen = host.apply("screen");
        assertTrue(screen.contains("| Selection ready: 29 blocks"), screen);
        assertTrue(screen.contains("[button] Copy Selected Build\n"), screen);
        String render = host.apply("render");
        assertTrue(render.contains("#FF55FF55 x12, #FFFFD84D x12, #FF55E880 x12"), render);
    }

    @Test
    void refusalsSelectNothing() throws IOException {
        // With a limit of 100, the selection 0 64 0 to 4 68 4 of 5 × 5 × 5 = 125 positions is
        // refused by the second select below.
        Function<String, String> host = boot("{\"maximumExpandedBlockCount\": 100}");
        build(host);
        host.apply("key B");
        host.apply("click Select Area");
        // Right-clicking while holding dirt is refused and the HUD keeps asking for Corner 1.
        host.apply("item minecraft:dirt");
        host.apply("use 0 64 0");
        assertTrue(host.apply("messages").contains("hold a stick and right-click the requested corner"));
        assertTrue(host.apply("hud").contains("Hold a stick and right-click Corner 1"));

        // The box from y 70 to 72 lies above every block that build places, so it holds only air.
        assertTrue(select(host, "0 70 0", "3 72 3").contains("The selected area contains only air."));
        assertTrue(select(host, "0 64 0", "4 68 4").contains("Selected volume is 125 blocks; configured limit is 100."));
        host.apply("chunk unload -1 0");
        // Chunk -1 0 spans x from -16 to -1, so corner -1 64 1 lies in the unloaded chunk.
        assertTrue(select(host, "0 64 0", "-1 64 1").contains("The complete selected area must be loaded before capture."));

        // For each of a new world, another dimension and a server join made after the first
        // corner, the pending selection must vanish from both the HUD and the render.
        for (String join : new String[] {"world other", "world other minecraft:the_nether", "server example.org"}) {
            host.apply("key B");
            host.apply("click Select Area");
            host.apply("use 0 64 0");
            host.apply(join);
            assertEquals("(nothing drawn)", host.apply("hud"), join);
            assertTrue(host.apply("render").contains("nothing drawn"), join);
        }
        host.apply("key B");
        assertTrue(host.apply("screen").contains("| Choose a task"));
    }

    @Test
    void copySelectedBuildKeepsStatesInTheHologram() throws IOException {
        Function<String, String> host = boot(null);
        build(host);
        host.apply("key B");
        // Before any selection exists the copy button is disabled.
        assertTrue(host.apply("screen").contains("[button] Copy Selected Build (disabled)"));
        host.apply("click Done");
        host.apply("look 0 63 0");
        select(host, "0 64 0", "4 66 4");
        host.apply("key B");
        host.apply("click Copy Selected Build");
        assertEquals("no screen", host.apply("screen"));
        assertTrue(host.apply("messages").contains("Copied selected build to a movable hologram"));
        // Three ticks let the hologram compare itself with the world before the HUD is read.
        host.apply("tick 3");
        // Laid over the captured blocks with exact state matching, every block is correct.
        String hud = host.apply("hud");
        assertTrue(hud.contains("Correct: 29   Missing: 0"), hud);
        assertTrue(hud.contains("Incorrect state: 0"), hud);
        host.apply("key P");
        host.apply("click View: grouped blocks");
        String screen = host.apply("screen");
        // The copied hologram's origin is the selection's minimum corner 0 64 0, which is why it
        // lies exactly over the captured blocks.
        assertTrue(screen.contains("Origin: 0, 64, 0"), screen);
        assertTrue(screen.contains("Oak Stairs - facing=east"), screen);
        assertTrue(screen.contains("Oak Door - facing=south,half=lower"), screen);
        assertTrue(screen.contains("Oak Door - facing=south,half=upper"), screen);
    }

    @Test
    void saveSelectedBuildExportsAFileThatValidatesToTheSameCount() throws IOException {
        Function<String, String> host = boot(null);
        build(host);
        select(host, "0 64 0", "4 66 4");
        host.apply("key B");
        host.apply("click Save Selected Build");
        String screen = host.apply("screen");
        assertTrue(screen.startsWith("BlueprintExportScreen"), screen);
        // Five operations are consistent with one floor for the 25 stone blocks plus one each for
        // the stair, the two door halves and the chest.
        assertTrue(screen.contains("Validation: 29 captured blocks, 5 compressed operations"), screen);
        host.apply("click Export");
        assertTrue(host.apply("messages").contains("Saved captured blueprint: captured-build.ockbp"));
        String saved = Files.readString(config.resolve("ock_blueprint_builder/blueprints/captured-build.ockbp"));
        // The floor is saved from [0,0,0] to [4,0,4], so positions are relative to the minimum
        // corner 0 64 0.
        assertTrue(saved.contains("\"type\":\"floor\",\"from\":[0,0,0],\"to\":[4,0,4],\"block\":\"minecraft:stone\""), saved);
        host.apply("click Done");
        // Reimporting the saved file through the library and validating it gives back the same 29
        // blocks, with both door halves counted under oak_door.
        host.apply("click Load / Edit Blueprint JSON");
        host.apply("click Import .ockbp");
        host.apply("click captured-build");
        host.apply("click Edit");
        host.apply("click Validate");
        host.apply("wait 1000");
        screen = host.apply("screen");
        assertTrue(screen.contains("Valid: 29 blocks, 29 expanded positions"), screen);
        assertTrue(screen.contains("oak_door 2"), screen);
    }

    @Test
    void captureRunsWithinItsBudgetAndFailsWhenAChunkUnloadsOrOperationsRunOut() throws IOException {
        // A command limit of 6 caps the number of operations a capture may be encoded into.
        Function<String, String> host = boot("{\"maximumCommandCount\": 6}");
        host.apply("fill 0 64 0 19 64 19 minecraft:stone");
        host.apply("key B");
        host.apply("click Select Area");
        host.apply("item minecraft:stick");
        host.apply("use 0 64 0");
        // Corners 0 64 0 and 19 83 19 give 20 × 20 × 20 = 8000 positions; after one tick only 4096
        // are done, so capture runs over several ticks.
        host.apply("use 19 83 19");
        host.apply("tick 1");
        String hud = host.apply("hud");
        assertTrue(hud.contains("4096 / 8000 positions"), hud);
        // Chunk 1 1 spans x and z from 16 to 31, inside the selection, so unloading it while
        // capture runs makes the job fail.
        host.apply("chunk unload 1 1");
        host.apply("tick 1");
        String messages = host.apply("messages");
        assertTrue(messages.contains("A selected chunk unloaded during capture."), messages);
        host.apply("chunk load 1 1");

        // Four kinds of runs and a single block need more operations than the limit of 6 allows.
        host.apply("fill 0 65 0 0 68 5 minecraft:cobblestone");
        host.apply("fill 2 65 2 4 67 4 minecraft:dirt");
        host.apply("fill 5 65 0 5 68 0 minecraft:oak_log[axis=y]");
        host.apply("setblock 3 68 3 minecraft:glass");
        // The area from 0 64 0 to 5 68 5 holds the stone floor plus the cobblestone, dirt, log and
        // glass placed above, which needs more than six operations.
        messages = select(host, "0 64 0", "5 68 5");
        assertTrue(messages.contains("Capture encoding failed: captured build needs more operations"), messages);
        host.apply("key B");
        // A capture that failed to encode leaves the save button disabled.
        assertTrue(host.apply("screen").contains("[button] Save Selected Build (disabled)"));
    }
}
