// Stand-in for Minecraft 1.21.11 (not the real game): an output target of a render setup (kept, not interpreted).
package net.minecraft;

public enum class_12246 {
    field_63983
}
