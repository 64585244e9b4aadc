/*
 * Drives the placement screen, its materials report and the in-world key bindings end to end by
 * sending text commands to the host function from Launcher.boot and asserting on the text it
 * replies with. Each test starts with load, which points the host at a fresh temporary config
 * directory, joins a world, imports the editor's example or a given source as a hologram anchored
 * at 0 64 0, and closes the screens. The tests then press keys or "click <label>" and read the
 * result back with "screen", "render", "hud", "messages" or "clipboard". In the screen dump, lines
 * starting "| " are status or report text and "[button]" marks a button label.
 */
package com.valrafen.blueprint.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** The placement screen, its material views and the in-world key bindings, driven through the launcher's host. */
class PlacementJobsTest {
    /**
     * A three-block row along +X (stone, an X-axis log, east-facing stairs), chosen so the
     * rotation test can check that both positions and directional block states turn with the
     * placement.
     */
    private static final String LINE = "{\"formatVersion\":1,\"name\":\"Line\",\"author\":\"me\",\"description\":\"a line\","
            + "\"minecraftVersion\":\"1.21.11\",\"sections\":[{\"name\":\"Main\",\"operations\":["
            + "{\"type\":\"block\",\"position\":[0,0,0],\"block\":\"minecraft:stone\"},"
            + "{\"type\":\"block\",\"position\":[1,0,0],\"block\":\"minecraft:oak_log[axis=x]\"},"
            + "{\"type\":\"block\",\"position\":[2,0,0],\"block\":\"minecraft:oak_stairs[facing=east]\"}]}]}";

    /**
     * JUnit gives each test a new empty directory, so settings or placements saved by one test
     * never reach another.
     */
    @TempDir
    Path config;

    /** Joins a world facing the block at 0 63 0 and loads a hologram from the editor (the example when source is null). */
    private Function<String, String> load(String source) {
        // The property is set before Launcher.boot so the booted host uses this test's directory.
        System.setProperty("standin.configDir", config.toString());
        Function<String, String> host = Launcher.boot();
        host.apply("world test");
        host.apply("tick 5");
        // Standing five blocks north of the origin and looking at 0 63 0 is what makes the loaded
        // hologram's origin come out as 0, 64, 0, the value the tests assert first.
        host.apply("player 0 64 -5 0");
        host.apply("look 0 63 0");
        // B opens the import screen, and the next click opens the JSON editor inside it.
        host.apply("key B");
        host.apply("click Load / Edit Blueprint JSON");
        if (source == null) {
            host.apply("click Example");
        } else {
            // Clear empties the editor, and clicking the editor field focuses it so the following
            // type command enters the source there.
            host.apply("click Clear");
            host.apply("click Blueprint source editor");
            host.apply("type " + source);
        }
        // The wait gives validation time to finish before Load hologram is clicked; an empty reply
        // from that click is the host's sign that the click succeeded.
        host.apply("click Validate");
        host.apply("wait 1000");
        assertEquals("", host.apply("click Load hologram"));
        host.apply("click Done");
        // Twenty ticks let the mod process the newly loaded hologram before a test starts
        // asserting on it.
        host.apply("tick 20");
        return host;
    }

    /**
     * Failing on a non-empty reply means a missing or unclickable label fails at the click itself,
     * not at a later content check.
     */
    private static String click(Function<String, String> host, String label) {
        assertEquals("", host.apply("click " + label));
        return host.apply("screen");
    }

    @Test
    void placementScreenMovesRotatesMirrorsResetsCentersAndLocks() {
        // From origin 0,64,0, Move X +, Y - and Z + give 1,63,1; the opposite moves return it to
        // 0,64,0 before rotating and mirroring.
        Function<String, String> host = load(null);
        host.apply("key P");
        String screen = host.apply("screen");
        assertTrue(screen.startsWith("BlueprintPlacementScreen: OCK Blueprint Placement"), screen);
        assertTrue(screen.contains("| Origin: 0, 64, 0   Rotation: 0 degrees"), screen);
        host.apply("click Move X +");
        host.apply("click Move Y -");
        screen = click(host, "Move Z +");
        assertTrue(screen.contains("| Origin: 1, 63, 1   Rotation: 0 degrees"), screen);
        assertTrue(screen.contains("| Placement updated."), screen);
        host.apply("click Move X -");
        host.apply("click Move Y +");
        host.apply("click Move Z -");
        host.apply("click Rotate right");
        screen = click(host, "Mirror X");
        assertTrue(screen.contains("| Origin: 0, 64, 0   Rotation: 90 degrees"), screen);
        assertTrue(screen.contains("| Mirror X: true   Mirror Z: false"), screen);
        // The exact view shows the door turned to the east with its hinge flipped.
        host.apply("click View: grouped blocks");
        screen = click(host, "Refresh materials");
        assertTrue(screen.contains("| Oak Door - facing=east,half=lower,hinge=right"), screen);
        // Rotating left from 90 degrees gives 0, and Mirror Z is added while Mirror X stays on.
        host.apply("click Rotate left");
        screen = click(host, "Mirror Z");
        assertTrue(screen.contains("Rotation: 0 degrees"), screen);
        assertTrue(screen.contains("| Mirror X: true   Mirror Z: true"), screen);
        // Reset is checked for rotation and both mirrors, because the origin is already 0,64,0 at
        // this point.
        screen = click(host, "Reset");
        assertTrue(screen.contains("| Origin: 0, 64, 0   Rotation: 0 degrees"), screen);
        assertTrue(screen.contains("| Mirror X: false   Mirror Z: false"), screen);
        // Center takes the looked-at block itself, 10,63,10, as the new origin.
        host.apply("look 10 63 10");
        screen = click(host, "Center");
        assertTrue(screen.contains("| Origin: 10, 63, 10"), screen);

        screen = click(host, "Lock");
        assertTrue(screen.contains("[button] Unlock") && screen.contains("| Placement locked."), screen);
        // Every transform button is tried while locked; each must report the unlock message and
        // leave origin and rotation at 10,63,10 and 0 degrees.
        for (String transform : new String[] {"Move X +", "Rotate right", "Mirror X", "Mirror Z", "Reset", "Center"}) {
            screen = click(host, transform);
            assertTrue(screen.contains("| Unlock the placement before transforming it."), transform + "\n" + screen);
            assertTrue(screen.contains("| Origin: 10, 63, 10   Rotation: 0 degrees"), transform + "\n" + screen);
        }
        screen = click(host, "Unlock");
        assertTrue(screen.contains("| Placement unlocked."), screen);
    }

    @Test
    void placementScreenViewButtonsAndDeleteAfterConfirmation() {
        Function<String, String> host = load(null);
        host.apply("key P");
        String screen = click(host, "Mode: all");
        assertTrue(screen.contains("[button] Mode: current layer") && screen.contains("| Display mode: current layer"), screen);
        // The layer label shows the selected layer: Next from 0 and 1 reaches 2, and three
        // Previous steps go 2, 1, 0 and then wrap to 4, the last of five layers.
        host.apply("click Next layer (0)");
        screen = click(host, "Next layer (1)");
        assertTrue(screen.contains("[button] Next layer (2)"), screen);
        host.apply("click Previous layer");
        host.apply("click Previous layer");
        screen = click(host, "Previous layer");
        assertTrue(screen.contains("[button] Next layer (4)"), screen);
        screen = click(host, "Section: Floor");
        assertTrue(screen.contains("[button] Section: Walls"), screen);
        screen = click(host, "Mismatch info: on");
        assertTrue(screen.contains("[button] Mismatch info: off")
                && screen.contains("| Property mismatch details hidden."), screen);
        screen = click(host, "Full rescan");
        assertTrue(screen.contains("| Full blueprint rescan queued."), screen);
        // This click cycles the mode on from current layer; render still draws quads afterwards,
        // so the later "nothing drawn" comes from the visibility toggle, not the mode.
        host.apply("click Mode: current layer");
        assertTrue(host.apply("render").contains("quads="));
        screen = click(host, "Toggle hologram");
        assertTrue(screen.contains("| Hologram visibility toggled."), screen);
        assertEquals("render: nothing drawn", host.apply("render"));

        // Delete first opens a confirmation screen, and Cancel must return to the placement screen
        // with the placement intact.
        screen = click(host, "Delete active");
        assertTrue(screen.startsWith("class_410: Remove active blueprint?"), screen);
        screen = click(host, "Cancel");
        assertTrue(screen.contains("| Origin: 0, 64, 0"), screen);
        host.apply("click Delete active");
        screen = click(host, "Remove");
        assertTrue(screen.contains("| No active blueprint. Press B to import one.")
                && screen.contains("| Active blueprint removed."), screen);
        // With no active blueprint, transform buttons answer with a message instead of acting.
        screen = click(host, "Move X +");
        assertTrue(screen.contains("| No active blueprint."), screen);
    }

    @Test
    void materialsGroupedAndExactRefreshCopyAndPages() {
        Function<String, String> host = load(null);
        // Placing the expected cobblestone at the origin makes exactly one of the 98 blocks
        // correct.
        host.apply("setblock 0 64 0 minecraft:cobblestone");
        host.apply("tick 5");
        host.apply("key P");
        String screen = host.apply("screen");
        assertTrue(screen.contains("| Required 98 | correct 1 | remaining 97"), screen);
        assertTrue(screen.contains("| Cobblestone: T25 C1 R24 I0 S24"), screen);
        // After Refresh, inventory counts are capped at what is still needed: 30 cobblestone held
        // but only 24 remaining gives I24, and 24 plus the one door gives inventory 25; shortage
        // is 97 - 25 = 72.
        host.apply("give minecraft:cobblestone 30");
        host.apply("give minecraft:oak_door 1");
        screen = click(host, "Refresh materials");
        assertTrue(screen.contains("| Inventory 25 | shortage 72"), screen);
        assertTrue(screen.contains("| Cobblestone: T25 C1 R24 I24 S0"), screen);
        // The door needs two blocks (T2) but one item is held, so shortage 1.
        assertTrue(screen.contains("| Oak Door: T2 C0 R2 I1 S1"), screen);
        // The exact view lists each state; the one door item is counted for one state only.
        screen = click(host, "View: grouped blocks");
        assertTrue(screen.contains("[button] View: exact states"), screen);
        assertTrue(screen.contains("| Oak Door - facing=north,half=lower,hinge=left,open"), screen);
        screen = click(host, "Copy material list");
        assertTrue(screen.contains("| Material list copied to the clipboard."), screen);
        // The clipboard text carries a header with the totals, then per-state lines with full
        // block states, then the grouped lines.
        String clipboard = host.apply("clipboard");
        assertTrue(clipboard.startsWith("OCK Blueprint Materials - Small Oak House\nTotal expected: 98\n"
                + "Correctly placed: 1\nRemaining: 97\nAvailable in player inventory: 25\n"
                + "Missing from player inventory: 72\n"), clipboard);
        assertTrue(clipboard.contains("- Oak Door [minecraft:oak_door[facing=north,half=lower,hinge=left,open=false,"
                + "powered=false]]: total 1, correct 0, remaining 1, inventory 1, shortage 0"), clipboard);
        assertTrue(clipboard.contains("- Oak Door [minecraft:oak_door[facing=north,half=upper,hinge=left,open=false,"
                + "powered=false]]: total 1, correct 0, remaining 1, inventory 0, shortage 1"), clipboard);
        assertTrue(clipboard.contains("Grouped blocks:\n- Cobblestone [minecraft:cobblestone]: total 25, correct 1,"
                + " remaining 24, inventory 24, shortage 0\n"), clipboard);

        // Shrinking the window to 640 by 220 splits the material list into four pages.
        host.apply("size 640 220");
        screen = host.apply("screen");
        assertTrue(screen.contains("| Material page 1 / 4 (scroll here)") && screen.contains("| Glass: T3"), screen);
        // Five scrolls of -1 from page 1 would pass the end, yet the page stops at 4, so paging is
        // clamped to the last page.
        for (int i = 0; i < 5; i++) {
            host.apply("scroll -1");
        }
        screen = host.apply("screen");
        assertTrue(screen.contains("| Material page 4 / 4") && screen.contains("| Oak Slab - type=bottom"), screen);
        assertFalse(screen.contains("| Glass: T3"), screen);
        host.apply("scroll 1");
        assertTrue(host.apply("screen").contains("| Material page 3 / 4"));
        // A transform outdates the report until it is refreshed.
        screen = click(host, "Move X +");
        // The counts shown are still the pre-move 98/1/97.
        assertTrue(screen.contains("| Required 98 | correct 1 | remaining 97 | changed -"), screen);
    }

    @Test
    void worldKeyBindingsToggleLockLayerRotateMirrorAndSelectMissing() {
        Function<String, String> host = load(null);
        // Before the H toggle the hologram draws quads, so the later "nothing drawn" is caused by
        // H alone.
        assertTrue(host.apply("render").contains("quads="));
        host.apply("key H");
        assertEquals("render: nothing drawn", host.apply("render"));
        host.apply("key H");
        assertTrue(host.apply("render").contains("quads="));

        // Two Page Ups from layer 1 reach layer 3 of 5, and one Page Down goes back to 2.
        host.apply("key PAGE_UP");
        host.apply("key PAGE_UP");
        assertTrue(host.apply("hud").contains("Layer: 3 / 5"));
        host.apply("key PAGE_DOWN");
        assertTrue(host.apply("hud").contains("Layer: 2 / 5"));

        host.apply("key L");
        assertEquals("[action bar] Blueprint placement locked", host.apply("messages"));
        // R and M are pressed while locked; the screen check below shows they changed nothing.
        host.apply("key R");
        host.apply("key M");
        host.apply("key L");
        assertEquals("[action bar] Blueprint placement unlocked", host.apply("messages"));
        host.apply("key P");
        String screen = host.apply("screen");
        assertTrue(screen.contains("Rotation: 0 degrees") && screen.contains("Mirror X: false   Mirror Z: false"), screen);
        // Escape closes the placement screen before the next key presses.
        host.apply("key ESCAPE");
        // R turns 90 degrees clockwise, and shift with M mirrors Z rather than X.
        host.apply("key R");
        host.apply("key M shift");
        host.apply("key P");
        screen = host.apply("screen");
        assertTrue(screen.contains("Rotation: 90 degrees") && screen.contains("Mirror X: false   Mirror Z: true"), screen);
        host.apply("key ESCAPE");
        // Two shifted R presses turn back 90 degrees each, 90 to 0 to 270, and plain M adds Mirror
        // X to the Mirror Z already set.
        host.apply("key R shift");
        host.apply("key R shift");
        host.apply("key M");
        host.apply("key P");
        screen = host.apply("screen");
        assertTrue(screen.contains("Rotation: 270 degrees") && screen.contains("Mirror X: true   Mirror Z: true"), screen);
        host.apply("key ESCAPE");

        host.apply("tick 20");
        // No message means N found a missing block near the player and shows its position on the
        // HUD; from 100 64 100 nothing scanned is in the radius, so N reports that instead.
        host.apply("key N");
        assertEquals("(no messages)", host.apply("messages"));
        assertTrue(host.apply("hud").contains("Position: "));
        host.apply("player 100 64 100");
        host.apply("key N");
        assertEquals("[action bar] No scanned missing block is within the nearby radius", host.apply("messages"));
    }

    @Test
    void rotatedAndMirroredHologramExpectsTurnedStatesAtTurnedPositions() {
        Function<String, String> host = load(LINE);
        // One clockwise turn maps offsets (1,0,0) and (2,0,0) to (0,0,1) and (0,0,2), the log axis
        // x to z, and the stairs east to south, so the three blocks placed next match all three
        // expectations.
        host.apply("key R");
        host.apply("setblock 0 64 0 minecraft:stone");
        host.apply("setblock 0 64 1 minecraft:oak_log[axis=z]");
        host.apply("setblock 0 64 2 minecraft:oak_stairs[facing=south]");
        host.apply("tick 5");
        assertTrue(host.apply("hud").contains("Correct: 3   Missing: 0"));
        host.apply("key P");
        assertTrue(host.apply("screen").contains("Bounds: 1 x 1 x 3   Blocks: 3"));
        // After Mirror X the log and stairs are expected at z -1 and -2, with the stairs facing
        // north; the stone at the origin stays correct, giving three correct again.
        host.apply("click Mirror X");
        host.apply("key ESCAPE");
        host.apply("setblock 0 64 -1 minecraft:oak_log[axis=z]");
        host.apply("setblock 0 64 -2 minecraft:oak_stairs[facing=north]");
        host.apply("tick 5");
        assertTrue(host.apply("hud").contains("Correct: 3   Missing: 0"));
    }
}
