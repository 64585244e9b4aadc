// Stand-in for Minecraft 1.21.11 (not the real game): the player inventory, 36 slots; slot 0 is the main hand.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    private static final int MAX_STACK = 64;

    final class_1799[] slots = new class_1799[36];

    class_1661() {
        Arrays.fill(slots, class_1799.field_8037);
    }

    public int method_5439() {
        return slots.length;
    }

    public class_1799 method_5438(int slot) {
        return slots[slot];
    }

    /** Host: merges into stacks of the same item up to 64, then fills empty slots; what does not fit is dropped. */
    public void add(class_1799 stack) {
        int left = stack.method_7947();
        class_1792 item = stack.method_7909();
        for (class_1799 slot : slots) {
            if (left > 0 && !slot.method_7960() && slot.method_7909() == item && slot.count < MAX_STACK) {
                int moved = Math.min(left, MAX_STACK - slot.count);
                slot.count += moved;
                left -= moved;
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i].method_7960()) {
                int moved = Math.min(left, MAX_STACK);
                slots[i] = new class_1799(item, moved);
                left -= moved;
            }
        }
    }
}
