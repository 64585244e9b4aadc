// Stand-in for Minecraft 1.21.11 (not the real game): a block with its states and item.
package net.minecraft;

import java.util.List;

public class class_2248 {
    /** Kind of outline: air, cube, slab, stairs, door, plant, bed or chest. */
    final String shape;
    /** Path of the block's id in the minecraft namespace. */
    final String path;
    private final class_2689 stateDefinition;
    class_2680 defaultState;
    class_1792 item;

    class_2248(String path, String shape, class_2769<?>... properties) {
        this.shape = shape;
        this.path = path;
        this.stateDefinition = new class_2689(this, List.of(properties));
        this.defaultState = stateDefinition.method_11662().get(0);
    }

    public class_2689 method_9595() {
        return stateDefinition;
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    public class_1792 method_8389() {
        return item;
    }

    /** Display name made from the id path: oak_stairs is "Oak Stairs". */
    public class_2561 method_9518() {
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_43470(name.toString());
    }
}
