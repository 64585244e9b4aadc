// Stand-in for Minecraft 1.21.11 (not the real game): a hand.
package net.minecraft;

public enum class_1268 {
    /** The main hand. */
    field_5808
}
