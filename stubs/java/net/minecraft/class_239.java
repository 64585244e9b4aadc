// Stand-in for Minecraft 1.21.11 (not the real game): a crosshair hit result.
package net.minecraft;

public abstract class class_239 {
    public abstract class_240 method_17783();

    /** What the crosshair hit. */
    public enum class_240 {
        field_1333,
        field_1332
    }
}
