// Stand-in for Minecraft 1.21.11 (not the real game): a player with an inventory and recorded messages.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1657 {
    private final class_1661 inventory = new class_1661();
    /** Messages shown to the player, each as "[action bar] text" or "[chat] text". */
    final List<String> messages = new ArrayList<>();

    public class_1661 method_31548() {
        return inventory;
    }

    /** The stack in a hand (the main hand is inventory slot 0). */
    public class_1799 method_5998(class_1268 hand) {
        return inventory.method_5438(0);
    }

    /** Host: put a stack in the main hand. */
    public void setMainHand(class_1799 stack) {
        inventory.slots[0] = stack;
    }

    public void method_7353(class_2561 message, boolean actionBar) {
        messages.add((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
