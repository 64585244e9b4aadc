// Stand-in for Minecraft 1.21.11 (not the real game): a bed (head and foot parts).
package net.minecraft;

public class class_2244 extends class_2248 {
    class_2244(String path, class_2769<?>... properties) {
        super(path, "bed", properties);
    }
}
