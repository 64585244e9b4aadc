// Stand-in for Minecraft 1.21.11 (not the real game): how a text cursor move is measured.
package net.minecraft;

public enum class_7533 {
    /** An absolute offset into the text. */
    field_39535
}
