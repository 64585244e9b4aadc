/*
 * Boots the mod in the launcher's host with a temporary config folder and drives it by text
 * commands, each answered with a string. Each test calls boot first, then either opens and closes
 * the main screen or loads the example blueprint as a hologram and checks that a placed block and
 * a chunk unload and reload reach the HUD counts.
 */
package com.valrafen.blueprint.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Boots the mod from fabric.mod.json through the launcher's host, with its mixins applied. */
class ClientStartTest {
    @TempDir
    Path config;

    private Function<String, String> boot() {
        System.setProperty("standin.configDir", config.toString());
        Function<String, String> host = Launcher.boot();
        host.apply("world test");
        host.apply("tick 5");
        return host;
    }

    @Test
    void keyBOpensTheMainScreen() {
        Function<String, String> host = boot();
        host.apply("key B");
        String screen = host.apply("screen");
        assertTrue(screen.startsWith("BlueprintMainScreen: OCK Blueprint Builder"), screen);
        assertTrue(screen.contains("| Choose a task"), screen);
        host.apply("click Done");
        assertEquals("no screen", host.apply("screen"));
    }

    @Test
    void mixinsQueueChangedBlocksAndChunksForTheTracker() {
        Function<String, String> host = boot();
        host.apply("player 0 64 -5 0");
        host.apply("look 0 63 0");
        host.apply("key B");
        host.apply("click Load / Edit Blueprint JSON");
        host.apply("click Example");
        host.apply("click Validate");
        host.apply("wait 500");
        host.apply("click Load hologram");
        host.apply("tick 20");
        // Nothing is built yet, so all 98 blocks of the example are missing; the cobblestone at 0
        // 64 0 then moves one to correct, 1 + 97 = 98.
        assertTrue(host.apply("hud").contains("Correct: 0   Missing: 98"));
        host.apply("setblock 0 64 0 minecraft:cobblestone");
        host.apply("tick 2");
        assertTrue(host.apply("hud").contains("Correct: 1   Missing: 97"));
        host.apply("chunk unload 0 0");
        host.apply("tick 2");
        // With chunk 0 0 unloaded all 98 positions count as unloaded; once it loads again the
        // counts must return to 1 correct and 97 missing.
        assertTrue(host.apply("hud").contains("Unloaded: 98"));
        host.apply("chunk load 0 0");
        host.apply("tick 2");
        assertTrue(host.apply("hud").contains("Correct: 1   Missing: 97"));
    }
}
