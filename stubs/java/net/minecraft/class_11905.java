// Stand-in for Minecraft 1.21.11 (not the real game): typed-character event (code point, modifier bits).
package net.minecraft;

public record class_11905(int codepoint, int modifiers) {
    /** Whether the character can be typed into text (not a control character). */
    public boolean method_74227() {
        return Character.isValidCodePoint(codepoint) && !Character.isISOControl(codepoint)
                && Character.getType(codepoint) != Character.SURROGATE;
    }

    /** The character as text. */
    public String method_74226() {
        return Character.toString(codepoint);
    }
}
