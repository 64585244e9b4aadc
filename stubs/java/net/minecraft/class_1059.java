// Stand-in for Minecraft 1.21.11 (not the real game): the texture atlas locations.
package net.minecraft;

public final class class_1059 {
    /** The block atlas. */
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");

    private class_1059() {
    }
}
