// Stand-in for Minecraft 1.21.11 (not the real game): key mapping with a default GLFW key and a queue of presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    /** Every mapping that was created, so a host key press reaches it. */
    private static final List<class_304> ALL = new ArrayList<>();

    private final String translationKey;
    private final class_3675.class_307 type;
    private final int key;
    private final class_11900 category;
    private final int sortOrder;
    private int queuedPresses;
    private boolean down;

    public class_304(String translationKey, class_3675.class_307 type, int defaultKey, class_11900 category, int sortOrder) {
        this.translationKey = translationKey;
        this.type = type;
        this.key = defaultKey;
        this.category = category;
        this.sortOrder = sortOrder;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Consumes one queued press. */
    public boolean method_1436() {
        if (queuedPresses == 0) {
            return false;
        }
        --queuedPresses;
        return true;
    }

    /** Whether this mapping is bound to the key of the event. */
    public boolean method_1417(class_11908 event) {
        return type == class_3675.class_307.field_1668 && event.comp_4795() == key;
    }

    /** Sets the pressed state. */
    public void method_23481(boolean down) {
        this.down = down;
    }

    /** Host-only: queues one press on each mapping bound to the key. */
    public static void press(int glfwKey) {
        synchronized (ALL) {
            for (class_304 mapping : ALL) {
                if (mapping.type == class_3675.class_307.field_1668 && mapping.key == glfwKey) {
                    ++mapping.queuedPresses;
                }
            }
        }
    }

    /** Key mapping category. */
    public static final class class_11900 {
        private final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
