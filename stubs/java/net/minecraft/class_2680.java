// Stand-in for Minecraft 1.21.11 (not the real game): a block state; exactly one instance per block and property combination.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class class_2680 {
    private final class_2248 block;
    private final class_2689 definition;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, class_2689 definition, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.definition = definition;
        this.values = Collections.unmodifiableMap(values);
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26215() {
        return block.shape.equals("air");
    }

    /** Whether placing a block here would simply replace this one (air, tall grass). */
    public boolean method_45474() {
        // Only air and blocks of the plant kind count as replaceable in this stub, whereas in the
        // game each block's own settings decide this.
        return block.shape.equals("air") || block.shape.equals("plant");
    }

    public Collection<class_2769<?>> method_28501() {
        return values.keySet();
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.method_11899() + " as it does not exist in " + blockId());
        }
        return (T) value;
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() {
        return values;
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " as it does not exist in " + blockId());
        }
        if (!property.method_11898().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " to " + value + " on " + blockId());
        }
        return changed((p, old) -> p == property ? value : old);
    }

    /** Mirrored state: facings on the flipped axis turn around, and left and right swap (door hinge, chest type, stair shape). */
    public class_2680 method_26185(class_2415 mirror) {
        // In the game each block decides how it mirrors, but this stub applies one rule to every
        // property. With field_11301, a facing of east becomes west while north stays, and a value
        // such as outer_left becomes outer_right.
        return changed((property, value) -> {
            if (value instanceof class_2350 direction) {
                boolean flipped = mirror.flipsX ? direction.method_10148() != 0 : direction.method_10165() != 0;
                return flipped ? direction.method_10153() : direction;
            }
            if (value instanceof String name && (name.contains("left") || name.contains("right"))) {
                return name.contains("left") ? name.replace("left", "right") : name.replace("right", "left");
            }
            return value;
        });
    }

    /** Rotated state: horizontal facings turn, and the x and z axes swap on quarter turns. */
    public class_2680 method_26186(class_2470 rotation) {
        // In the game each block decides how it rotates, but in this stub every horizontal facing
        // turns clockwise once per quarter turn (field_11463 makes north into east). Up and down
        // stay as they are, and an axis property swaps x and z only on an odd number of turns.
        return changed((property, value) -> {
            if (value instanceof class_2350 direction && direction.method_10164() == 0) {
                class_2350 turned = direction;
                for (int i = 0; i < rotation.quarterTurns; i++) {
                    turned = turned.method_10170();
                }
                return turned;
            }
            if (property.method_11899().equals("axis") && rotation.quarterTurns % 2 == 1) {
                return value.equals("x") ? "z" : value.equals("z") ? "x" : value;
            }
            return value;
        });
    }

    /** Outline shape in block-local coordinates, from the block's kind and this state's values. */
    public class_265 method_26218(class_1937 level, class_2338 pos) {
        // The level and position arguments are ignored, so the shape depends only on the block's
        // kind and this state's values. In the game the block itself supplies the shape and may
        // use the level and position.
        List<class_238> boxes = new ArrayList<>();
        switch (block.shape) {
            case "air" -> {
            }
            case "slab" -> {
                String type = valueName("type");
                boxes.add(new class_238(0, type.equals("top") ? 0.5 : 0, 0, 1, type.equals("bottom") ? 0.5 : 1, 1));
            }
            case "stairs" -> {
                class_2350 facing = (class_2350) valueOf("facing");
                boolean top = valueName("half").equals("top");
                double stepMin = top ? 0 : 0.5;
                boxes.add(area(top ? 0.5 : 0, top ? 1 : 0.5));
                switch (valueName("shape")) {
                    case "outer_left" -> boxes.add(area(stepMin, stepMin + 0.5, facing, facing.method_10160()));
                    case "outer_right" -> boxes.add(area(stepMin, stepMin + 0.5, facing, facing.method_10170()));
                    case "inner_left" -> {
                        boxes.add(area(stepMin, stepMin + 0.5, facing));
                        boxes.add(area(stepMin, stepMin + 0.5, facing.method_10153(), facing.method_10160()));
                    }
                    case "inner_right" -> {
                        boxes.add(area(stepMin, stepMin + 0.5, facing));
                        boxes.add(area(stepMin, stepMin + 0.5, facing.method_10153(), facing.method_10170()));
                    }
                    default -> boxes.add(area(stepMin, stepMin + 0.5, facing));
                }
            }
            case "door" -> {
                class_2350 facing = (class_2350) valueOf("facing");
                class_2350 side = !valueOf("open").equals(Boolean.TRUE) ? facing.method_10153()
                    : valueName("hinge").equals("left") ? facing.method_10160() : facing.method_10170();
                double t = 3.0 / 16.0;
                boxes.add(new class_238(
                    side.method_10148() > 0 ? 1 - t : 0, 0, side.method_10165() > 0 ? 1 - t : 0,
                    side.method_10148() < 0 ? t : 1, 1, side.method_10165() < 0 ? t : 1));
            }
            case "plant" -> boxes.add(new class_238(0.125, 0, 0.125, 0.875, 1, 0.875));
            case "bed" -> boxes.add(new class_238(0, 0, 0, 1, 9.0 / 16.0, 1));
            case "chest" -> {
                class_2350 facing = (class_2350) valueOf("facing");
                String type = valueName("type");
                class_2350 partner = type.equals("left") ? facing.method_10170()
                    : type.equals("right") ? facing.method_10160() : null;
                double e = 1.0 / 16.0;
                boxes.add(new class_238(
                    partner != null && partner.method_10148() < 0 ? 0 : e, 0, partner != null && partner.method_10165() < 0 ? 0 : e,
                    partner != null && partner.method_10148() > 0 ? 1 : 1 - e, 14.0 / 16.0,
                    partner != null && partner.method_10165() > 0 ? 1 : 1 - e));
            }
            default -> boxes.add(new class_238(0, 0, 0, 1, 1, 1));
        }
        return new class_265(boxes);
    }

    /** The canonical state with each value replaced as the function says (a value the property does not allow is kept). */
    private class_2680 changed(BiFunction<class_2769<?>, Comparable<?>, Comparable<?>> change) {
        List<Comparable<?>> next = new ArrayList<>();
        for (Map.Entry<class_2769<?>, Comparable<?>> entry : values.entrySet()) {
            Comparable<?> value = change.apply(entry.getKey(), entry.getValue());
            next.add(entry.getKey().method_11898().contains(value) ? value : entry.getValue());
        }
        return definition.state(next);
    }

    private Comparable<?> valueOf(String propertyName) {
        return values.get(definition.method_11663(propertyName));
    }

    private String valueName(String propertyName) {
        return valueOf(propertyName).toString();
    }

    /** A box between the heights, over the horizontal half of the block on the side of each given direction. */
    private static class_238 area(double minY, double maxY, class_2350... sides) {
        double minX = 0;
        double maxX = 1;
        double minZ = 0;
        double maxZ = 1;
        for (class_2350 side : sides) {
            minX = side.method_10148() > 0 ? 0.5 : minX;
            maxX = side.method_10148() < 0 ? 0.5 : maxX;
            minZ = side.method_10165() > 0 ? 0.5 : minZ;
            maxZ = side.method_10165() < 0 ? 0.5 : maxZ;
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private String blockId() {
        return String.valueOf(class_7923.field_41175.method_10221(block));
    }
}
