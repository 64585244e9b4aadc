// Stand-in for Minecraft 1.21.11 (not the real game): a chest (single, or the left or right half of a double chest).
package net.minecraft;

public class class_2281 extends class_2248 {
    class_2281(String path, class_2769<?>... properties) {
        super(path, "chest", properties);
    }
}
