// Stand-in for Minecraft 1.21.11 (not the real game): an item (identity only; its id lives in class_7923.field_41178).
package net.minecraft;

public class class_1792 {
    class_1792() {
    }
}
