// Stand-in for Minecraft 1.21.11 (not the real game): frame delta tracker (opaque).
package net.minecraft;

public class class_9779 {
    public class_9779() {
    }
}
