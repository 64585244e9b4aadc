// Stand-in for Minecraft 1.21.11 (not the real game): the game window (opaque handle for key queries).
package net.minecraft;

public class class_1041 {
}
