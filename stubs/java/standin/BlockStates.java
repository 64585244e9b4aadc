// Stand-in for Minecraft 1.21.11 (not the real game): host helper that parses "minecraft:oak_door[half=upper,facing=south]" into a block state.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Reads only an id with an optional [name=value,...] list; the game's block-state parser also
 * takes block-entity data in braces and block tags, which are not handled here.
 */
public final class BlockStates {
    private BlockStates() {
    }

    /** The state named by the text; properties not given keep the block's default values. */
    public static class_2680 parse(String text) {
        String source = text.trim();
        int open = source.indexOf('[');
        String idText = open < 0 ? source : source.substring(0, open);
        if (open >= 0 && !source.endsWith("]")) {
            throw new IllegalArgumentException("Block state '" + source + "' has '[' without a closing ']'");
        }
        if (idText.isEmpty()) {
            throw new IllegalArgumentException("Block state '" + source + "' has no block id");
        }
        class_2960 id;
        try {
            id = class_2960.method_60654(idText);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid block id '" + idText + "': " + exception.getMessage());
        }
        class_2248 block = class_7923.field_41175.method_63535(id);
        if (block == null) {
            throw new IllegalArgumentException("Unknown block '" + id + "'");
        }
        class_2680 state = block.method_9564();
        if (open < 0) {
            return state;
        }
        String body = source.substring(open + 1, source.length() - 1).trim();
        if (body.isEmpty()) {
            return state;
        }
        class_2689 definition = block.method_9595();
        Set<String> seen = new HashSet<>();
        for (String pair : body.split(",", -1)) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("Expected property=value in '" + source + "' but found '" + pair.trim() + "'");
            }
            String name = pair.substring(0, equals).trim();
            String value = pair.substring(equals + 1).trim();
            class_2769<?> property = definition.method_11663(name);
            if (property == null) {
                throw new IllegalArgumentException("Block " + id + " has no property '" + name + "' (properties: "
                    + names(definition) + ")");
            }
            if (!seen.add(name)) {
                throw new IllegalArgumentException("Property '" + name + "' is given twice in '" + source + "'");
            }
            state = with(state, property, value, id);
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String valueName, class_2960 id) {
        Optional<T> value = property.method_11900(valueName);
        if (value.isEmpty()) {
            List<String> allowed = new ArrayList<>();
            for (T candidate : property.method_11898()) {
                allowed.add(property.method_11901(candidate));
            }
            throw new IllegalArgumentException("Invalid value '" + valueName + "' for property " + property.method_11899()
                + " of " + id + " (allowed: " + String.join(", ", allowed) + ")");
        }
        return state.method_11657(property, value.get());
    }

    private static String names(class_2689 definition) {
        List<String> names = new ArrayList<>();
        for (class_2769<?> property : definition.method_11659()) {
            names.add(property.method_11899());
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }
}
