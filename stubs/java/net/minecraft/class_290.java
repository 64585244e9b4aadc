// Stand-in for Minecraft 1.21.11 (not the real game): the vanilla vertex formats.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public final class class_290 {
    /** The block vertex format. */
    public static final VertexFormat field_1590 = new VertexFormat();

    private class_290() {
    }
}
