// Stand-in for Minecraft 1.21.11 (not the real game): low-level input helpers (which keys the host holds down).
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_3675 {
    private static final Set<Integer> HELD = new HashSet<>();

    public static boolean method_15987(class_1041 window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Host-only: hold a key down or release it. */
    public static void setHeld(int key, boolean down) {
        synchronized (HELD) {
            if (down) {
                HELD.add(key);
            } else {
                HELD.remove(key);
            }
        }
    }

    /** Input type of a key mapping. */
    public enum class_307 {
        /** A keyboard key code. */
        field_1668
    }
}
