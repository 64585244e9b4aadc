// Stand-in for Minecraft 1.21.11 (not the real game): a door (two halves, hinge, open).
package net.minecraft;

public class class_2323 extends class_2248 {
    class_2323(String path, class_2769<?>... properties) {
        super(path, "door", properties);
    }
}
