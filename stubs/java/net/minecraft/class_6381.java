// Stand-in for Minecraft 1.21.11 (not the real game): narration part.
package net.minecraft;

public enum class_6381 {
    /** Title. */
    field_33788,
    /** Usage hint. */
    field_33791
}
