/*
 * Drives the blueprint editor screen through the launcher's host as a player would, typing source,
 * pressing keys and clicking buttons, then reading the screen, HUD, clipboard or written files.
 * openEditor boots a world and opens Load / Edit Blueprint JSON; validate clicks Validate and
 * waits a second before reading the screen; retype empties the editor and refocuses the source box
 * before typing. The tests cover diagnostics and jumping to them, loading a hologram, the bundled
 * example, editing keys and clipboard buttons, export and overwrite of .ockbp files, prompt help,
 * file drops, draft autosave and JSON format rules. Each test gets a fresh @TempDir, so no file
 * carries over between tests.
 */
package com.valrafen.blueprint.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** The blueprint editor's jobs, run through the launcher's host as a player runs them. */
class EditorJobsTest {
    /**
     * A script with two sections that the export test types in, validates to 29 blocks and saves
     * under its blueprint name as Tiny Hut.ockbp.
     */
    private static final String HUT = "Blueprint b = new Blueprint(\"Tiny Hut\");\\n"
            + "b.section(\"Base\");\\nb.floor(0, 0, 0, 2, 2, \"minecraft:stone\");\\n"
            + "b.section(\"Walls\");\\nb.hollowBox(0, 1, 0, 2, 2, 2, \"minecraft:oak_planks\");\\n"
            + "b.clear(1, 1, 1);\\nb.pillar(3, 0, 0, 2, \"minecraft:oak_log\");";

    @TempDir
    Path config;

    /**
     * The configDir property is set before Launcher.boot so the booted host reads and writes under
     * this test's folder.
     */
    private Function<String, String> boot() {
        System.setProperty("standin.configDir", config.toString());
        Function<String, String> host = Launcher.boot();
        host.apply("world test");
        host.apply("tick 5");
        return host;
    }

    private Function<String, String> openEditor() {
        Function<String, String> host = boot();
        host.apply("key B");
        host.apply("click Load / Edit Blueprint JSON");
        return host;
    }

    /**
     * The one-second wait comes before reading the screen so the result of the validation is
     * shown.
     */
    private static String validate(Function<String, String> host) {
        host.apply("click Validate");
        host.apply("wait 1000");
        return host.apply("screen");
    }

    /**
     * Clear is followed by a click on the source editor, so the typed text lands in an empty,
     * focused source box.
     */
    private static void retype(Function<String, String> host, String source) {
        host.apply("click Clear");
        host.apply("click Blueprint source editor");
        host.apply("type " + source);
    }

    @Test
    void validateReportsTheResultOrOneRowPerDiagnostic() {
        Function<String, String> host = openEditor();
        String screen = validate(host);
        assertTrue(screen.contains("| Validation found 1 errors and 0 warnings."), screen);
        assertTrue(screen.contains("[button] E OCK-PARSE-MISSING-DECLARATION L1:1"), screen);

        retype(host, "Blueprint b = new Blueprint(\"Door test\");\\nb.block(0, 0, 0, \"minecraft:stone\");\\n"
                + "b.block(0, 1, 0, \"minecraft:oak_door[half=lower]\");");
        // Ctrl+ENTER validates as the Validate button does, so the same one-second wait follows.
        host.apply("key ENTER ctrl");
        host.apply("wait 1000");
        screen = host.apply("screen");
        assertTrue(screen.contains("| Valid: 2 blocks, 2 expanded positions, 0 sections, 1 warnings."), screen);
        assertTrue(screen.contains("[button] W OCK-VALIDATE-DOOR-MISSING L3:1"), screen);
        assertTrue(screen.contains("| Blueprint: Door test"), screen);
        assertTrue(screen.contains("| Dimensions: 1 x 2 x 1  |  Total blocks: 2"), screen);
        assertTrue(screen.contains("| Bounds: (0, 0, 0) to (0, 1, 0)"), screen);
        assertTrue(screen.contains("| Materials: minecraft:oak_door 1, minecraft:stone 1"), screen);
        // A drag selects the first line; after the jump, typed text goes in at line 3 and replaces nothing.
        host.apply("click Blueprint source editor");
        host.apply("drag 40 48");
        assertEquals("", host.apply("click W OCK-VALIDATE-DOOR-MISSING L3:1 Door lower..."));
        assertTrue(host.apply("screen").contains("| Line 3, column 1"));
        host.apply("key TAB");
        host.apply("type Z");
        screen = host.apply("screen");
        assertTrue(screen.contains("| Blueprint b = new Blueprint(\"Door test\");")
                && screen.contains("| Zb.block(0, 1, 0, \"minecraft:oak_door[half=lower]\");"), screen);
    }

    @Test
    void loadHologramPlacesTheValidBlueprintBesideTheCrosshairFace() {
        Function<String, String> host = boot();
        host.apply("player 0 64 -5 0");
        // Looking up at the top of the block at 3 63 2 puts the hologram's origin at 3 64 2, so
        // the stone placed there is the one correct block of the 2 × 2 pad and the other 3 are
        // missing.
        host.apply("look 3 63 2 up");
        host.apply("key B");
        host.apply("click Load / Edit Blueprint JSON");
        host.apply("type Blueprint b = new Blueprint(\"Pad\");\\nb.floor(0, 0, 0, 1, 1, \"minecraft:stone\");");
        // Loading stays disabled until a validation succeeds, and the host answers a click on a
        // disabled button with an error string.
        assertEquals("error: 'Load hologram' is disabled", host.apply("click Load hologram"));
        validate(host);
        host.apply("click Load hologram");
        assertTrue(host.apply("screen").contains("| Loaded hologram: Pad"));
        host.apply("setblock 3 64 2 minecraft:stone");
        host.apply("tick 20");
        String hud = host.apply("hud");
        assertTrue(hud.contains("Correct: 1   Missing: 3"), hud);
    }

    @Test
    void exampleIsASmallOakHouseWithNoDiagnostics() {
        Function<String, String> host = openEditor();
        host.apply("click Example");
        String screen = validate(host);
        // The example's 98 blocks match the Missing: 98 count seen elsewhere once it is loaded as
        // a hologram.
        assertTrue(screen.contains("| Valid: 98 blocks, 160 expanded positions, 4 sections, 0 warnings."), screen);
        assertTrue(screen.contains("| Blueprint: Small Oak House"), screen);
        assertFalse(screen.contains("[button] E ") || screen.contains("[button] W "), screen);
    }

    @Test
    void editorKeysAndClipboardButtonsEditTheSource() {
        Function<String, String> host = openEditor();
        // Two TABs and then shift+TAB leave four spaces between ab and c, so shift+TAB takes back
        // part of what TAB inserted.
        host.apply("type ab");
        host.apply("key TAB");
        host.apply("key TAB");
        host.apply("key TAB shift");
        host.apply("type c");
        assertTrue(host.apply("screen").contains("| ab    c\n"));
        host.apply("key Z ctrl");
        host.apply("key Z ctrl");
        // Two ctrl+Z steps leave the caret at column 11 and one ctrl+Y then leaves it at column 7,
        // so undo and redo also move the caret.
        assertTrue(host.apply("screen").contains("| Line 1, column 11\n"));
        host.apply("key Y ctrl");
        assertTrue(host.apply("screen").contains("| Line 1, column 7\n"));
        host.apply("clipboard set hello world");
        host.apply("click Paste");
        String screen = host.apply("screen");
        // Column 12 is the caret just after the 11 characters of hello world.
        assertTrue(screen.contains("| hello world") && screen.contains("| Line 1, column 12"), screen);
        host.apply("clipboard set other");
        host.apply("click Copy");
        // The clipboard was set to other just before, so reading hello world shows that Copy
        // replaced it with the editor text.
        assertEquals("hello world", host.apply("clipboard"));
        host.apply("click Clear");
        assertFalse(host.apply("screen").contains("| hello world"));
    }

    @Test
    void exportWritesTheConvertedJsonIntoTheBlueprintFolder() throws IOException {
        Function<String, String> host = openEditor();
        host.apply("type " + HUT);
        host.apply("click Export .ockbp");
        // Export before a successful validation only shows a message and writes nothing.
        assertTrue(host.apply("screen").contains("| Validate the blueprint successfully before exporting JSON."));
        validate(host);
        // Ctrl+S opens the export screen here; the filename comes from the blueprint name, and the
        // saved file holds the converted JSON with a hollowBox operation rather than the script.
        host.apply("key S ctrl");
        host.apply("click Open blueprint folder after export: ON");
        host.apply("click Export");
        Path folder = config.resolve("ock_blueprint_builder/blueprints");
        assertTrue(Files.readString(folder.resolve("Tiny Hut.ockbp")).contains("\"type\": \"hollowBox\""));
        host.apply("click Done");
        // After Done the editor still holds the same source, which validates again to 29 blocks.
        String screen = validate(host);
        assertTrue(screen.contains("| Valid: 29 blocks,"), screen);

        host.apply("click Export .ockbp");
        host.apply("click Export");
        // Exporting the same name again asks before replacing, and Replace answers with the
        // open-folder string because the folder toggle stays on.
        assertTrue(host.apply("screen").contains("| Tiny Hut.ockbp already exists in the blueprint folder."));
        assertEquals("open folder: " + folder.toAbsolutePath(), host.apply("click Replace"));
        // One BACKSPACE per character of Tiny Hut.ockbp, 14 in all, empties the filename box.
        for (int i = 0; i < "Tiny Hut.ockbp".length(); i++) {
            host.apply("key BACKSPACE");
        }
        host.apply("click Export");
        assertTrue(host.apply("screen").contains("| Enter a filename before exporting."));
        host.apply("click Blueprint filename");
        host.apply("type a/b");
        host.apply("click Export");
        // A name holding a slash is refused as a path, and nothing is written.
        assertTrue(host.apply("screen").contains("| Export failed: Expected a filename, not a path"));
        assertTrue(host.apply("click Open Folder").startsWith("open folder: " + folder.toAbsolutePath()));
    }

    @Test
    void saveFileOverwritesTheOpenedLibraryFileAfterConfirmation() throws IOException {
        Path file = config.resolve("ock_blueprint_builder/blueprints/shed.ockbp");
        Files.createDirectories(file.getParent());
        // The library file starts as script text; after Save file and Overwrite it holds JSON with
        // "block": "minecraft:dirt", so saving writes the converted JSON form.
        Files.writeString(file, "Blueprint b = new Blueprint(\"Shed\");\nb.floor(0, 0, 0, 1, 1, \"minecraft:dirt\");\n");
        Function<String, String> host = openEditor();
        // Save file stays disabled until a file is opened from the library.
        assertTrue(host.apply("screen").contains("[button] Save file (disabled)"));
        host.apply("click Import .ockbp");
        host.apply("click shed");
        host.apply("click Edit");
        // With a library file open, ctrl+S asks to replace that file, and Cancel leaves it as it
        // was.
        host.apply("key S ctrl");
        assertTrue(host.apply("screen").contains("| Replace shed.ockbp with the current editor source?"));
        host.apply("click Cancel");
        // Saving twice shows that a second overwrite behaves like the first and that each save
        // disables Load hologram again.
        for (int save = 0; save < 2; save++) {
            validate(host);
            host.apply("click Save file");
            host.apply("click Overwrite");
            String screen = host.apply("screen");
            assertTrue(screen.contains("| Saved existing file: shed.ockbp"), screen);
            assertTrue(screen.contains("[button] Load hologram (disabled)"), screen);
            assertTrue(Files.readString(file).contains("\"block\": \"minecraft:dirt\""));
        }
    }

    @Test
    void promptHelpShowsAndCopiesTheBundledPrompt() throws IOException {
        String prompt;
        // The bundled prompt resource is read directly so the clipboard can be compared with it
        // after stripping surrounding whitespace.
        try (InputStream in = EditorJobsTest.class.getResourceAsStream(
                "/assets/ock_blueprint_builder/prompts/external_ai_prompt.txt")) {
            prompt = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Function<String, String> host = openEditor();
        host.apply("click Prompt help");
        String screen = host.apply("screen");
        assertTrue(screen.startsWith("BlueprintPromptHelpScreen: OCK Blueprint Prompt Help"), screen);
        assertTrue(screen.contains("| - \"formatVersion\": the integer 1."), screen);
        host.apply("click Copy prompt");
        assertEquals(prompt.strip(), host.apply("clipboard"));
    }

    @Test
    void droppingAnOckbpFilePutsItsTextInTheEditor() throws IOException {
        Path note = Files.writeString(config.resolve("note.txt"), "not a blueprint");
        Path line = Files.writeString(config.resolve("line.ockbp"),
                "Blueprint b = new Blueprint(\"Dropped\");\nb.line(0, 0, 0, 4, 0, 0, \"minecraft:glass\");\n");
        Function<String, String> host = openEditor();
        host.apply("drop " + note);
        // A dropped file without the .ockbp extension leaves the editor unchanged.
        assertFalse(host.apply("screen").contains("not a blueprint"));
        host.apply("drop " + line);
        String screen = validate(host);
        assertTrue(screen.contains("| b.line(0, 0, 0, 4, 0, 0, \"minecraft:glass\");"), screen);
        // The dropped script replaces the source and its line from x 0 to x 4 gives 5 blocks.
        assertTrue(screen.contains("| Valid: 5 blocks,"), screen);
    }

    @Test
    void draftSurvivesClosingAndARestartOnlyWhenAutosaveIsOn() throws IOException {
        Function<String, String> host = openEditor();
        // ESCAPE closes the editor; the next openEditor boots the host again, and the draft is
        // still there while autosave is on.
        host.apply("type Blueprint d = new Blueprint(\"Draft\");");
        host.apply("key ESCAPE");
        host = openEditor();
        assertTrue(host.apply("screen").contains("| Blueprint d = new Blueprint(\"Draft\");"));

        Path settings = config.resolve("ock_blueprint_builder/config.json");
        // The edit turns autosaveEditorDraft off in the config file the host wrote, so after the
        // next boot text typed in the editor is gone once it closes and the host restarts.
        Files.writeString(settings, Files.readString(settings)
                .replace("\"autosaveEditorDraft\": true", "\"autosaveEditorDraft\": false"));
        host = openEditor();
        host.apply("click Clear");
        host.apply("click Blueprint source editor");
        host.apply("type Blueprint e = new Blueprint(\"Lost\");");
        host.apply("key ESCAPE");
        host = openEditor();
        String screen = host.apply("screen");
        assertFalse(screen.contains("Lost"), screen);
    }

    @Test
    void jsonFormatRulesAndPartnerWarnings() throws IOException {
        // The file breaks several rules at once, among them format version 2, an empty name, an
        // extra field, a block id with no namespace and an unknown operation type; together they
        // give seven errors.
        Path bad = Files.writeString(config.resolve("bad.ockbp"), """
                {"formatVersion": 2, "name": "", "author": "a", "minecraftVersion": "1.21.11", "extra": 1,
                 "sections": [{"name": "S", "operations": [
                  {"type": "line", "from": [0, 0, 0], "to": [1, 1, 0], "block": "minecraft:stone"},
                  {"type": "floor", "from": [0, 0, 0], "to": [1, 1, 0], "block": "stone"},
                  {"type": "spiral"}]}]}
                """);
        // Each double chest, bed and tall grass is given as two matching halves, so the file is
        // valid with no warnings.
        Path pairs = Files.writeString(config.resolve("pairs.ockbp"), """
                {"formatVersion": 1, "name": "Pairs", "author": "", "description": "", "minecraftVersion": "1.21.11",
                 "sections": [{"name": "S", "operations": [
                  {"type": "block", "position": [0, 0, 0], "block": "minecraft:chest[facing=north,type=left]"},
                  {"type": "block", "position": [1, 0, 0], "block": "minecraft:chest[facing=north,type=right]"},
                  {"type": "block", "position": [0, 0, 3], "block": "minecraft:red_bed[facing=south,part=foot]"},
                  {"type": "block", "position": [0, 0, 4], "block": "minecraft:red_bed[facing=south,part=head]"},
                  {"type": "block", "position": [3, 0, 0], "block": "minecraft:tall_grass[half=lower]"},
                  {"type": "block", "position": [3, 1, 0], "block": "minecraft:tall_grass[half=upper]"}]}]}
                """);
        Function<String, String> host = openEditor();
        host.apply("drop " + bad);
        String screen = validate(host);
        assertTrue(screen.contains("| Validation found 7 errors and 0 warnings."), screen);
        assertTrue(screen.contains("[button] E OCK-JSON-UNSUPPORTED-FIELD L1:1"), screen);

        host.apply("drop " + pairs);
        screen = validate(host);
        assertTrue(screen.contains("| Valid: 6 blocks, 6 expanded positions, 1 sections, 0 warnings."), screen);

        // Making both chest halves left and turning the bed head to face north breaks both pairs,
        // so a chest warning and a bed warning appear.
        Files.writeString(pairs, Files.readString(pairs).replace("type=right", "type=left")
                .replace("facing=south,part=head", "facing=north,part=head"));
        host.apply("drop " + pairs);
        screen = validate(host);
        assertTrue(screen.contains("[button] W OCK-VALIDATE-CHEST-MISMATCH"), screen);
        assertTrue(screen.contains("[button] W OCK-VALIDATE-BED-MISMATCH"), screen);
    }
}
