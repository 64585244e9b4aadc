// Stand-in for Minecraft 1.21.11 (not the real game): the client level; block states by position, air where unset.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_638 extends class_1937 {
    private static final class_2680 AIR =
        class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", "air")).method_9564();

    private final class_5321<class_1937> dimension;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final class_631 chunkCache = new class_631();

    public class_638(class_5321<class_1937> dimension) {
        this.dimension = dimension;
    }

    @Override
    public boolean method_8608() {
        return true;
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state != null ? state : AIR;
    }

    /** Whether the chunk holding this position is loaded. */
    public boolean method_8477(class_2338 pos) {
        return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    public boolean method_8393(int chunkX, int chunkZ) {
        return !chunkCache.unloaded.contains(class_1923.method_8331(chunkX, chunkZ));
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    public class_631 method_2861() {
        return chunkCache;
    }

    /** Host: change a block, then report the change the way the game does. */
    public void setBlock(class_2338 pos, class_2680 state) {
        class_2338 key = pos.method_10062();
        class_2680 old = method_8320(key);
        if (state.method_26215()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        method_8413(key, old, state, 3);
    }

    /** A block changed (mixin target). */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** Host: mark a chunk loaded, then report it the way the game does. */
    public void loadChunk(int chunkX, int chunkZ) {
        chunkCache.unloaded.remove(class_1923.method_8331(chunkX, chunkZ));
        method_23782(new class_1923(chunkX, chunkZ));
    }

    /** A chunk was loaded (mixin target). */
    public void method_23782(class_1923 pos) {
    }
}
