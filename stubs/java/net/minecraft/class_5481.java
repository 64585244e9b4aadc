// Stand-in for Minecraft 1.21.11 (not the real game): one wrapped line of text.
package net.minecraft;

public final class class_5481 {
    final String text;

    class_5481(String text) {
        this.text = text;
    }
}
