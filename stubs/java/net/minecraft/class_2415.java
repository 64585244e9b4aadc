// Stand-in for Minecraft 1.21.11 (not the real game): a mirror that flips one horizontal axis.
package net.minecraft;

public enum class_2415 {
    /** Flips the X axis (east and west swap). */
    field_11301(true),
    /** Flips the Z axis (north and south swap). */
    field_11300(false);

    final boolean flipsX;

    class_2415(boolean flipsX) {
        this.flipsX = flipsX;
    }
}
