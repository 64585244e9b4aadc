// Stand-in for Minecraft 1.21.11 (not the real game): the client chunk cache; remembers which chunks are unloaded.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_631 {
    /** Packed positions of unloaded chunks; every other chunk counts as loaded. */
    final Set<Long> unloaded = new HashSet<>();

    class_631() {
    }

    /** Unloads a chunk (mixin target). */
    public void method_2859(class_1923 pos) {
        unloaded.add(pos.method_8324());
    }
}
