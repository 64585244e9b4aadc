// Stand-in for Minecraft 1.21.11 (not the real game): keyboard handler holding the clipboard text.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public class_309() {
    }

    /** Sets the clipboard. */
    public void method_1455(String text) {
        clipboard = text == null ? "" : text;
    }

    /** The clipboard. */
    public String method_1460() {
        return clipboard;
    }
}
