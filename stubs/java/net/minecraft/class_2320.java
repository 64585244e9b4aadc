// Stand-in for Minecraft 1.21.11 (not the real game): a two-block-tall plant.
package net.minecraft;

public class class_2320 extends class_2248 {
    class_2320(String path, class_2769<?>... properties) {
        super(path, "plant", properties);
    }
}
