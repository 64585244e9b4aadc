/*
 * Fills the blueprint folder with copies of the bundled small oak house and a few other files,
 * boots the host and opens the library through the editor's Import .ockbp, then checks listing,
 * paging, details, refresh, load, edit, duplicate, rename and delete. openLibrary also sets the
 * folder and house fields that the tests read afterwards, so each test calls it first. The
 * expected listing leaves out __active-x and notes.txt, orders names without regard to case, and
 * shows five names per page, so these tests depend on that order.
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

/** The blueprint library's jobs, run through the editor's "Import .ockbp" over a folder of more than one page. */
class LibraryJobsTest {
    @TempDir
    Path config;

    /**
     * The blueprint folder under the temporary config, set by openLibrary and used by tests to
     * check files on disk.
     */
    private Path folder;
    /**
     * Text of the bundled house file, compared with duplicated files and with what Edit puts on
     * the clipboard.
     */
    private String house;

    /** Fills the folder (7 listed files, an internal one and a non-blueprint file) and opens the library. */
    private Function<String, String> openLibrary() throws IOException {
        folder = config.resolve("ock_blueprint_builder/blueprints");
        Files.createDirectories(folder);
        try (InputStream in = getClass().getResourceAsStream("/assets/ock_blueprint_builder/blueprints/small_oak_house.ockbp")) {
            house = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Six copies are written, but __active-x is not listed, so with cabin and broken the
        // library shows 7 blueprints.
        for (String name : new String[] {"Alpha", "beta", "delta", "Echo", "fort", "__active-x"}) {
            Files.writeString(folder.resolve(name + ".ockbp"), house);
        }
        // Cabin gets its own name and author so its details can be told apart from the plain
        // copies.
        Files.writeString(folder.resolve("cabin.ockbp"), house.replace("\"Small Oak House\"", "\"Cabin One\"")
                .replace("\"OCK Blueprint Builder\"", "\"Tester\""));
        // The cut-off JSON is still listed, but selecting or loading it reports a validation
        // failure.
        Files.writeString(folder.resolve("broken.ockbp"), "{ \"formatVersion\": 1,\n");
        Files.writeString(folder.resolve("notes.txt"), "not a blueprint");
        System.setProperty("standin.configDir", config.toString());
        Function<String, String> host = Launcher.boot();
        host.apply("world test");
        host.apply("tick 5");
        host.apply("player 0 64 -5 0");
        host.apply("look 0 63 0");
        host.apply("key B");
        host.apply("click Load / Edit Blueprint JSON");
        host.apply("click Import .ockbp");
        // The wait lets the library finish listing the folder before tests read the screen.
        host.apply("wait 1000");
        return host;
    }

    @Test
    void listsInPagesSelectsShowsDetailsRefreshesAndOpensFolder() throws IOException {
        Function<String, String> host = openLibrary();
        String first = host.apply("screen");
        assertTrue(first.startsWith("BlueprintLibraryScreen: OCK Blueprint Library"), first);
        // Page 1 holds the first five of Alpha, beta, broken, cabin, delta, Echo and fort, and its
        // back button is disabled.
        assertTrue(first.contains("  [button] Alpha\n  [button] beta\n  [button] broken\n  [button] cabin\n  [button] delta\n"
                + "  [button] < (disabled)"), first);
        assertTrue(first.contains("| 7 local blueprint(s)") && first.contains("| Page 1 / 2"), first);
        assertFalse(first.contains("__active") || first.contains("notes"), first);
        host.apply("click >");
        String second = host.apply("screen");
        assertTrue(second.contains("  [button] Echo\n  [button] fort\n  [button] <\n") && second.contains("| Page 2 / 2"), second);
        assertTrue(second.contains("[button] > (disabled)"), second);
        host.apply("click <");
        host.apply("click cabin");
        String selected = host.apply("screen");
        assertTrue(selected.contains("[button] ▶ cabin") && selected.contains("[button] Load\n"), selected);
        assertTrue(selected.contains("| Name: Cabin One   Author: Tester"), selected);
        assertTrue(selected.contains("| Compatibility: Minecraft 1.21.11"), selected);
        host.apply("click broken");
        assertTrue(host.apply("screen").contains("| Blueprint validation failed: Invalid JSON"));
        // A file added after opening appears only after Refresh, taking the count from 7 to 8.
        Files.writeString(folder.resolve("garden.ockbp"), house);
        host.apply("click Refresh");
        host.apply("wait 1000");
        String refreshed = host.apply("screen");
        assertTrue(refreshed.contains("| Library refreshed: 8 blueprint(s)"), refreshed);
        // The Open Folder answer carries the normalized absolute folder path; trim drops any
        // whitespace around it.
        assertEquals("open folder: " + folder.toAbsolutePath().normalize(), host.apply("click Open Folder").trim());
        assertTrue(host.apply("screen").contains("| Opened folder. Paste .ockbp files there, then click Refresh."));
    }

    @Test
    void loadValidatesIntoHologramAndKeepsAnInvalidFileWithItsDiagnostics() throws IOException {
        Function<String, String> host = openLibrary();
        host.apply("click cabin");
        host.apply("click Load");
        host.apply("wait 1000");
        String main = host.apply("screen");
        assertTrue(main.startsWith("BlueprintMainScreen") && main.contains("| Loaded hologram: Cabin One"), main);
        // Loading the valid cabin returns to the main screen with a hologram of the house, so all
        // 98 of its blocks are missing.
        assertTrue(host.apply("hud").contains("Correct: 0   Missing: 98"));
        host.apply("click Load / Edit Blueprint JSON");
        host.apply("click Import .ockbp");
        // Loading the broken file opens the import editor with its text and syntax error instead
        // of a hologram.
        host.apply("click broken");
        host.apply("click Load");
        host.apply("wait 1000");
        String editor = host.apply("screen");
        assertTrue(editor.startsWith("BlueprintImportScreen"), editor);
        assertTrue(editor.contains("| { \"formatVersion\": 1,"), editor);
        assertTrue(editor.contains("[button] E OCK-JSON-SYNTAX L1:1 Invalid JSON"), editor);
        assertTrue(editor.contains("| Validation found 1 errors and 0 warnings."), editor);
    }

    @Test
    void editPutsTheFileTextInTheEditorUnvalidatedWithSaveFileEnabled() throws IOException {
        Function<String, String> host = openLibrary();
        // Fort is on page 2, so the test moves to that page before selecting it.
        host.apply("click >");
        host.apply("click fort");
        host.apply("click Edit");
        host.apply("wait 500");
        String editor = host.apply("screen");
        assertTrue(editor.contains("| Imported source. Validate before loading."), editor);
        assertTrue(editor.contains("[button] Load hologram (disabled)") && editor.contains("[button] Save file\n"), editor);
        host.apply("click Copy");
        // Edit puts the file text into the editor unchanged apart from surrounding whitespace.
        assertEquals(house.strip(), host.apply("clipboard"));
    }

    @Test
    void duplicateUsesTheTypedNameOrACopyNameAndRefusesAnExistingOne() throws IOException {
        Function<String, String> host = openLibrary();
        host.apply("click cabin");
        // With the name box empty, Duplicate creates cabin Copy.ockbp with the same content and
        // selects it.
        host.apply("click Duplicate");
        String copied = host.apply("screen");
        assertTrue(copied.contains("| Created cabin Copy.ockbp") && copied.contains("[button] ▶ cabin Copy"), copied);
        assertEquals(Files.readString(folder.resolve("cabin.ockbp")), Files.readString(folder.resolve("cabin Copy.ockbp")));
        host.apply("click New blueprint filename");
        host.apply("type Zed");
        host.apply("click Duplicate");
        assertTrue(host.apply("screen").contains("| Created Zed.ockbp"));
        assertTrue(Files.exists(folder.resolve("Zed.ockbp")));
        host.apply("click beta");
        host.apply("click New blueprint filename");
        host.apply("type delta");
        host.apply("click Duplicate");
        assertTrue(host.apply("screen").contains("| A blueprint with that filename already exists."));
        // The refused duplicate leaves delta.ockbp with its original content.
        assertEquals(house, Files.readString(folder.resolve("delta.ockbp")));
    }

    @Test
    void renameUsesTheTypedNameAndReportsBlankExistingAndRefusedNames() throws IOException {
        Function<String, String> host = openLibrary();
        host.apply("click delta");
        host.apply("click Rename");
        // A blank name box is refused before any file changes.
        assertTrue(host.apply("screen").contains("| Enter a new filename before renaming."));
        host.apply("click New blueprint filename");
        host.apply("type cabin");
        host.apply("click Rename");
        assertTrue(host.apply("screen").contains("| A blueprint with that filename already exists."));
        host.apply("click New blueprint filename");
        // The box still holds cabin, so typing /x makes it cabin/x, which is refused as a path.
        host.apply("type /x");
        host.apply("click Rename");
        assertTrue(host.apply("screen").contains("| Could not rename blueprint: Expected a filename, not a path"));
        host.apply("click New blueprint filename");
        // Two BACKSPACEs remove /x, and _Two then gives cabin_Two, which is free, so the rename
        // goes through.
        host.apply("key BACKSPACE");
        host.apply("key BACKSPACE");
        host.apply("type _Two");
        host.apply("click Rename");
        String renamed = host.apply("screen");
        assertTrue(renamed.contains("| Renamed blueprint to cabin_Two.ockbp") && renamed.contains("[button] ▶ cabin_Two"), renamed);
        assertTrue(Files.exists(folder.resolve("cabin_Two.ockbp")) && Files.notExists(folder.resolve("delta.ockbp")));
    }

    @Test
    void deleteAsksFirstCancelKeepsAndDeleteRemovesTheFile() throws IOException {
        Function<String, String> host = openLibrary();
        host.apply("click beta");
        // Delete first asks for confirmation; Cancel returns to the library with beta still
        // selected and its file kept.
        host.apply("click Delete");
        String ask = host.apply("screen");
        assertTrue(ask.contains("| Delete beta.ockbp? This cannot be undone."), ask);
        host.apply("click Cancel");
        String kept = host.apply("screen");
        assertTrue(kept.startsWith("BlueprintLibraryScreen") && kept.contains("[button] ▶ beta"), kept);
        assertTrue(Files.exists(folder.resolve("beta.ockbp")));
        host.apply("click Delete");
        // The first click opens the confirmation again and the second confirms it.
        host.apply("click Delete");
        String deleted = host.apply("screen");
        assertTrue(deleted.contains("| Deleted beta.ockbp"), deleted);
        assertFalse(deleted.contains("[button] beta") || Files.exists(folder.resolve("beta.ockbp")), deleted);
        // With beta gone the names move up, so Echo moves onto page 1.
        assertTrue(deleted.contains("  [button] broken\n  [button] cabin\n  [button] delta\n  [button] Echo\n"), deleted);
    }
}
