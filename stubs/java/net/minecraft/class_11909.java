// Stand-in for Minecraft 1.21.11 (not the real game): mouse click event (position and modifier bits).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public record class_11909(double comp_4798, double comp_4799, int modifiers) {
    /** Shift held. */
    public boolean method_74239() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }
}
