// Stand-in for Minecraft 1.21.11 (not the real game): the built-in block and item registries with a small set of ordinary blocks.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>();
    public static final class_2378<class_1792> field_41178 = new class_2378<>();

    static {
        class_2350 north = class_2350.field_11043;
        class_2350 south = class_2350.field_11035;
        class_2350 west = class_2350.field_11039;
        class_2350 east = class_2350.field_11034;
        class_2769<class_2350> facing = new class_2769<>("facing", north, south, west, east);
        class_2769<Boolean> waterlogged = new class_2769<>("waterlogged", false, true);
        class_2769<String> tallHalf = new class_2769<>("half", "lower", "upper");

        // Only these fourteen blocks and the stick item are registered here, so ids such as
        // minecraft:sand, which the game defines, are unknown in these registries.
        block(new class_2248("air", "air"));
        block(new class_2248("stone", "cube"));
        block(new class_2248("cobblestone", "cube"));
        block(new class_2248("dirt", "cube"));
        block(new class_2248("grass_block", "cube"));
        block(new class_2248("oak_planks", "cube"));
        class_2769<String> axis = new class_2769<>("axis", "x", "y", "z");
        class_2248 log = block(new class_2248("oak_log", "cube", axis));
        log.defaultState = log.method_9564().method_11657(axis, "y");
        block(new class_2248("glass", "cube"));
        block(new class_2248("oak_stairs", "stairs", facing, new class_2769<>("half", "bottom", "top"),
            new class_2769<>("shape", "straight", "inner_left", "inner_right", "outer_left", "outer_right"), waterlogged));
        block(new class_2248("oak_slab", "slab", new class_2769<>("type", "bottom", "top", "double"), waterlogged));
        block(new class_2323("oak_door", facing, tallHalf, new class_2769<>("hinge", "left", "right"),
            new class_2769<>("open", false, true), new class_2769<>("powered", false, true)));
        block(new class_2320("tall_grass", tallHalf));
        block(new class_2244("red_bed", facing, new class_2769<>("part", "foot", "head"), new class_2769<>("occupied", false, true)));
        block(new class_2281("chest", facing, new class_2769<>("type", "single", "left", "right"), waterlogged));
        item("stick");
    }

    private class_7923() {
    }

    /** Registers the block and its item under minecraft:{path}. */
    private static class_2248 block(class_2248 block) {
        field_41175.register(class_2960.method_60655("minecraft", block.path), block);
        block.item = item(block.path);
        return block;
    }

    private static class_1792 item(String path) {
        class_1792 item = new class_1792();
        field_41178.register(class_2960.method_60655("minecraft", path), item);
        return item;
    }
}
