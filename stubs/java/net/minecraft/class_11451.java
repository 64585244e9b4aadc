// Stand-in for Minecraft 1.21.11 (not the real game): the camera state of a rendered frame.
package net.minecraft;

public class class_11451 {
    /** Camera position. */
    public class_243 field_63078;
}
