// Stand-in for Minecraft 1.21.11 (not the real game): text formatting codes.
package net.minecraft;

public enum class_124 {
    /** Green. */
    field_1060,
    /** Red. */
    field_1061
}
