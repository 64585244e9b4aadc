// Stand-in for Minecraft 1.21.11 (not the real game): a voxel shape made of boxes in block-local coordinates.
package net.minecraft;

import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    /** Host/render helper: the boxes of this shape. */
    public List<class_238> boxes() {
        return boxes;
    }
}
