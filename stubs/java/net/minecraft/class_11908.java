// Stand-in for Minecraft 1.21.11 (not the real game): key event (GLFW key, scancode, modifier bits).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
    /** Control held. */
    public boolean method_74240() {
        return (comp_4797 & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    /** Shift held. */
    public boolean method_74239() {
        return (comp_4797 & GLFW.GLFW_MOD_SHIFT) != 0;
    }
}
