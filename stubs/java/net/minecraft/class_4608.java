// Stand-in for Minecraft 1.21.11 (not the real game): overlay texture values.
package net.minecraft;

public final class class_4608 {
    /** No overlay. */
    public static final int field_21444 = 0;

    private class_4608() {
    }
}
