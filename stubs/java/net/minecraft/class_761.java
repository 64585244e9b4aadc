// Stand-in for Minecraft 1.21.11 (not the real game): the level renderer, holding the frame's frustum.
package net.minecraft;

import java.util.Objects;

public class class_761 {
    private final class_4604 frustum;

    /** Host-facing: a level renderer for a frame seen through {@code frustum}. */
    public class_761(class_4604 frustum) {
        this.frustum = Objects.requireNonNull(frustum, "frustum");
    }

    public class_4604 method_62222() {
        return frustum;
    }
}
