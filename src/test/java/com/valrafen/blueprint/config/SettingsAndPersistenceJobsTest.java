/*
 * Tests the settings screen, ignored-property rules, loading of config.json and the autosaved
 * placement by booting the launcher host on the temporary directory and reading back the files the
 * mod writes under ock_blueprint_builder. A second boot on the same directory acts as a restart
 * and reads what the first host saved. bootLog captures standard output during boot so warnings
 * about the config file can be asserted. Most tests first load the editor's example through
 * loadExample and then change settings through the screens opened by openSettings.
 */
package com.valrafen.blueprint.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Settings, ignored properties, config.json and placement persistence, driven through the launcher host. */
class SettingsAndPersistenceJobsTest {
    /**
     * JUnit supplies a new temporary directory per test, so config.json and placement files start
     * absent.
     */
    @TempDir
    Path config;

    /**
     * The system property is process-wide, so each call decides the directory for the host it
     * boots, and a later call replaces it.
     */
    private Function<String, String> boot(Path dir) {
        System.setProperty("standin.configDir", dir.toString());
        return Launcher.boot();
    }

    /**
     * Only bootLog assigns this field; the config-file test uses it, while the other tests keep
     * their hosts in locals.
     */
    private Function<String, String> host;

    /** Boots with the given config dir into {@link #host} and returns what the mod logged while starting. */
    private String bootLog(Path dir) {
        // Standard output is redirected with autoflush during boot and restored in finally, so a
        // failing boot cannot leave System.out pointing at the buffer; the buffer is decoded with
        // the same UTF-8 charset it was written with.
        PrintStream systemOut = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            host = boot(dir);
        } finally {
            System.setOut(systemOut);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** Joins world "test" and loads the editor's example as a hologram at 0 64 0, no screen left open. */
    private static void loadExample(Function<String, String> host) {
        // Escape closes the screens here instead of Done, and the final ticks let tracking start
        // before a test checks the HUD.
        for (String command : List.of("world test", "tick 5", "player 0 64 -5 0", "look 0 63 0", "key B",
                "click Load / Edit Blueprint JSON", "click Example", "click Validate", "wait 1500", "click Load hologram",
                "key ESCAPE", "tick 5")) {
            host.apply(command);
        }
    }

    private static void openSettings(Function<String, String> host) {
        host.apply("key B");
        host.apply("click Load / Edit Blueprint JSON");
        host.apply("click Settings");
    }

    /**
     * Reads the file that the settings screen's Save writes; it throws if Save has not created it
     * yet.
     */
    private String configJson() throws IOException {
        return Files.readString(config.resolve("ock_blueprint_builder/config.json"));
    }

    private Path placements() {
        return config.resolve("ock_blueprint_builder/placements");
    }

    /**
     * Files.list holds the directory open, so the stream is closed by try-with-resources.
     */
    private static List<String> names(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(path -> path.getFileName().toString()).toList();
        }
    }

    @Test
    void settingsChangeEveryControlSaveAppliesAtOnceResetAndCancel() throws IOException {
        Function<String, String> host = boot(config);
        loadExample(host);
        // An open door where the example expects a closed one is counted as an incorrect state.
        host.apply("setblock 2 65 0 minecraft:oak_door[facing=north,half=lower,hinge=left,open=true]");
        host.apply("tick 3");
        assertTrue(host.apply("hud").contains("Incorrect state: 1"));
        openSettings(host);
        // Each click flips or cycles one control, and an empty reply confirms every label was
        // found.
        for (String click : List.of("Render through walls: OFF", "Show outlines: ON", "Show completed outlines: OFF",
                "Hide correct blocks: ON", "Hologram render limit: Unlimited", "HUD corner: Top Left", "Exact states: ON",
                "Default display mode: All", "Autosave editor draft: ON", "Autosave placement: ON")) {
            assertEquals("", host.apply("click " + click), click);
        }
        // A slider at 1 takes its maximum and at 0 its minimum, as the labels below show: opacity
        // 100%, distance 1024 blocks, 500,000 comparisons, radius 1 block, HUD scale 0.50x.
        host.apply("slide Hologram opacity 1");
        host.apply("slide Render distance 1");
        host.apply("slide Comparisons per tick 1");
        host.apply("slide Nearby radius 0");
        host.apply("slide HUD scale 0");
        String screen = host.apply("screen");
        for (String label : List.of("Hologram opacity: 100%", "Render distance: 1024 blocks", "Render through walls: ON",
                "Show outlines: OFF", "Show completed outlines: ON", "Hide correct blocks: OFF",
                "Hologram render limit: 50,000 blocks", "Comparisons per tick: 500,000", "Nearby radius: 1 blocks",
                "HUD corner: Top Right", "HUD scale: 0.50x", "Exact states: OFF", "Default display mode: Current Layer",
                "Autosave editor draft: OFF", "Autosave placement: OFF")) {
            assertTrue(screen.contains("] " + label), label + "\n" + screen);
        }
        // Save both writes config.json and applies the values to the running mod.
        host.apply("click Save");
        assertTrue(host.apply("screen").contains("| Settings saved."));
        String json = configJson();
        assertTrue(json.contains("\"exactStateMatching\": false") && json.contains("\"hudCorner\": \"TOP_RIGHT\"")
                && json.contains("\"maximumRenderedBlocks\": 50000") && json.contains("\"renderDistance\": 1024"), json);
        // The running mod uses the saved values at once: exact states off, through walls, outlines only for the completed block.
        host.apply("tick 3");
        // With exact states off, the open door now counts as correct; render draws all 98 blocks
        // at 6 quads each (588), since correct blocks are no longer hidden, and one 12-line box
        // for the completed block.
        assertTrue(host.apply("hud").contains("Correct: 1   Missing: 97"));
        String render = host.apply("render");
        assertTrue(render.contains("ock_blueprint_ghost_through_walls quads=588")
                && render.contains("ock_blueprint_lines_through_walls lines=12 "), render);

        // Reset defaults only fills the screen; Cancel then returns to the import screen and
        // leaves config.json byte for byte as saved, and reopening still shows the saved OFF.
        host.apply("click Reset defaults");
        screen = host.apply("screen");
        assertTrue(screen.contains("] Exact states: ON") && screen.contains("] HUD corner: Top Left")
                && screen.contains("| Defaults loaded. Choose Save to persist them."), screen);
        host.apply("click Cancel");
        assertTrue(host.apply("screen").startsWith("BlueprintImportScreen"));
        assertEquals(json, configJson());
        host.apply("click Settings");
        assertTrue(host.apply("screen").contains("] Exact states: OFF"));
        // Reset followed by Save is what actually persists the defaults.
        host.apply("click Reset defaults");
        host.apply("click Save");
        assertTrue(configJson().contains("\"exactStateMatching\": true"));
    }

    @Test
    void ignoredPropertiesValidateApplyAndClear() throws IOException {
        Function<String, String> host = boot(config);
        loadExample(host);
        // This door differs from the example in both hinge and open, so it stays wrong until both
        // properties are ignored.
        host.apply("setblock 2 65 0 minecraft:oak_door[facing=north,half=lower,hinge=right,open=true]");
        openSettings(host);
        host.apply("click Ignored properties: 0");
        host.apply("type # door rules\\nminecraft:oak_door=open\\nstone");
        host.apply("click Validate");
        assertTrue(host.apply("screen").contains("| Line 3: expected namespace:block_id=property,property"));
        // Apply with an invalid rule keeps the ignored-properties screen open.
        host.apply("click Apply");
        assertTrue(host.apply("screen").startsWith("BlueprintIgnoredPropertiesScreen"));
        host.apply("click Clear");
        assertFalse(host.apply("screen").contains("| # door rules"));
        host.apply("click Blueprint source editor");
        // Comment lines starting with # are skipped; two rules name three properties in all: open,
        // hinge and waterlogged.
        host.apply("type # door rules\\nminecraft:oak_door=open, hinge\\nminecraft:chest=waterlogged");
        host.apply("click Validate");
        assertTrue(host.apply("screen").contains("| Valid: 2 block rule(s), 3 ignored property name(s)."));
        host.apply("click Apply");
        String screen = host.apply("screen");
        assertTrue(screen.startsWith("BlueprintSettingsScreen") && screen.contains("] Ignored properties: 3"), screen);
        host.apply("click Save");
        // The saved list is sorted, hinge before open, though open was typed first.
        assertTrue(configJson().contains("\"minecraft:oak_door\": [\n      \"hinge\",\n      \"open\"\n    ]"), configJson());
        host.apply("tick 3");
        assertTrue(host.apply("hud").contains("Correct: 1   Missing: 97"));
        // Rules taken out of the settings stop applying once saved.
        host.apply("click Ignored properties: 3");
        host.apply("click Clear");
        host.apply("click Apply");
        host.apply("click Save");
        host.apply("tick 3");
        assertTrue(host.apply("hud").contains("Incorrect state: 1"));
    }

    @Test
    void configFileDefaultsInvalidValueAndBrokenJson() throws IOException {
        // A first boot on an empty directory writes the default config.json without any warning.
        Path fresh = config.resolve("fresh");
        assertFalse(bootLog(fresh).contains("WARN"));
        assertTrue(Files.readString(fresh.resolve("ock_blueprint_builder/config.json")).contains("\"renderDistance\": 128"));

        Path invalid = config.resolve("invalid");
        Files.createDirectories(invalid.resolve("ock_blueprint_builder"));
        // SIDEWAYS is not a valid corner, so only hudCorner is named in the log and falls back to
        // Top Left, while the valid render distance and exact-state values are kept.
        Files.writeString(invalid.resolve("ock_blueprint_builder/config.json"),
                "{\"renderDistance\": 64, \"hudCorner\": \"SIDEWAYS\", \"exactStateMatching\": false}");
        String log = bootLog(invalid);
        assertTrue(log.contains("Ignored invalid blueprint configuration values at ") && log.contains(": hudCorner"), log);
        // B only works inside a world, so the host joins one before opening settings.
        host.apply("world test");
        openSettings(host);
        String screen = host.apply("screen");
        assertTrue(screen.contains("] Render distance: 64 blocks") && screen.contains("] Exact states: OFF")
                && screen.contains("] HUD corner: Top Left"), screen);

        Path broken = config.resolve("broken");
        Files.createDirectories(broken.resolve("ock_blueprint_builder"));
        // Truncated JSON can't be parsed at all, so a warning is logged and every value, render
        // distance included, stays at its default.
        Files.writeString(broken.resolve("ock_blueprint_builder/config.json"), "{\"renderDistance\": 64,");
        log = bootLog(broken);
        assertTrue(log.contains("WARN") && log.contains("Could not read blueprint configuration"), log);
        host.apply("world test");
        openSettings(host);
        assertTrue(host.apply("screen").contains("] Render distance: 128 blocks"));
    }

    @Test
    void placementAutosavesRestoresAfterRestartAndIsDeletedWithTheHologram() throws IOException {
        Function<String, String> host = boot(config);
        loadExample(host);
        host.apply("key R");
        host.apply("key L");
        // A hundred ticks give the autosave time to write active.json with the rotation, lock and
        // world identity.
        host.apply("tick 100");
        String saved = Files.readString(placements().resolve("active.json"));
        assertTrue(saved.contains("\"quarterTurnsClockwise\": 1") && saved.contains("\"locked\": true")
                && saved.contains("\"worldIdentity\": \"singleplayer:test\""), saved);
        host.apply("key PAGE_UP");
        host.apply("tick 1");
        // Quitting saves the latest state: relative layer 1 is the HUD's layer 2.
        host.apply("quit");
        assertTrue(Files.readString(placements().resolve("active.json")).contains("\"selectedRelativeLayer\": 1"));

        // Booting again on the same directory and rejoining the same world restores the layer and
        // the lock.
        host = boot(config);
        host.apply("world test");
        host.apply("tick 2");
        host.apply("wait 1000");
        String hud = host.apply("hud");
        assertTrue(hud.contains("Layer: 2 / 5") && hud.contains("Placement: Locked"), hud);
        // The restored hologram's source is kept as a copy whose name starts with "__active-".
        String source = names(config.resolve("ock_blueprint_builder/blueprints")).getFirst();
        assertTrue(source.startsWith("__active-"), source);
        host.apply("key P");
        // Removing the active blueprint deletes both the placement file and that source copy.
        host.apply("click Delete active");
        host.apply("click Remove");
        host.apply("tick 2");
        assertTrue(host.apply("hud").startsWith("(nothing drawn)"));
        assertEquals(List.of(), names(placements()));
        assertEquals(List.of(), names(config.resolve("ock_blueprint_builder/blueprints")));
    }

    @Test
    void placementIsNotRestoredElsewhereAndADimensionChangeDetachesIt() throws IOException {
        Function<String, String> host = boot(config);
        loadExample(host);
        host.apply("quit");
        host = boot(config);
        // A different world, a server of the same name and the same world in the nether must all
        // leave the hologram unrestored.
        for (String join : List.of("world other", "server test",
                "world test minecraft:the_nether")) {
            host.apply(join);
            host.apply("tick 2");
            host.apply("wait 1000");
            assertTrue(host.apply("hud").startsWith("(nothing drawn)"), join);
        }
        host.apply("world test");
        host.apply("tick 2");
        host.apply("wait 1000");
        assertTrue(host.apply("hud").startsWith("Small Oak House"));
        // Moving to another dimension hides the hologram but keeps the saved placement bound to
        // the overworld, so returning restores it.
        host.apply("world test minecraft:the_nether");
        host.apply("tick 2");
        assertTrue(host.apply("hud").startsWith("(nothing drawn)"));
        assertTrue(Files.readString(placements().resolve("active.json")).contains("\"dimensionId\": \"minecraft:overworld\""));
        host.apply("world test");
        host.apply("tick 2");
        host.apply("wait 1000");
        assertTrue(host.apply("hud").startsWith("Small Oak House"));
    }
}
