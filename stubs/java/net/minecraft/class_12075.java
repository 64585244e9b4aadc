// Stand-in for Minecraft 1.21.11 (not the real game): the world state of a rendered frame.
package net.minecraft;

public class class_12075 {
    /** Camera state. */
    public class_11451 field_63082 = new class_11451();
}
