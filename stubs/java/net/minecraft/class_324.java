// Stand-in for Minecraft 1.21.11 (not the real game): block colours: green for grass and leaves, white otherwise.
package net.minecraft;

public class class_324 {
    private static final int WHITE = 0xFFFFFF;
    private static final int GRASS = 0x91BD59;
    private static final int FOLIAGE = 0x77AB2F;

    public int method_1697(class_2680 state, class_1937 level, class_2338 pos, int tintIndex) {
        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String path = id.substring(id.indexOf(':') + 1);
        if (path.equals("grass_block") || path.endsWith("grass") || path.endsWith("fern")) {
            return GRASS;
        }
        if (path.endsWith("_leaves") || path.equals("vine")) {
            return FOLIAGE;
        }
        return WHITE;
    }
}
