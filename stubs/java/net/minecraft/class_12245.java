// Stand-in for Minecraft 1.21.11 (not the real game): a layering option of a render setup (kept, not interpreted).
package net.minecraft;

public enum class_12245 {
    field_63976
}
