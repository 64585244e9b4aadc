// Stand-in for Minecraft 1.21.11 (not the real game): a quarter-turn rotation around the vertical axis.
package net.minecraft;

public enum class_2470 {
    field_11467(0),
    field_11463(1),
    field_11464(2),
    field_11465(3);

    /** Clockwise quarter turns seen from above. */
    final int quarterTurns;

    class_2470(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }
}
