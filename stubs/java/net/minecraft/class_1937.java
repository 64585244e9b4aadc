// Stand-in for Minecraft 1.21.11 (not the real game): a level (common side).
package net.minecraft;

public abstract class class_1937 {
    /** True for a client-side level. */
    public abstract boolean method_8608();
}
