// Stand-in for Fabric API (not the real thing): HUD elements kept in order and drawn in that order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds an element after all others. */
    public static void addLast(class_2960 id, HudElement element) {
        if (ELEMENTS.containsKey(id)) {
            throw new IllegalArgumentException("HUD element already registered: " + id);
        }
        ELEMENTS.put(id, element);
    }

    /** Host-only: draws every element in order. */
    public static void renderAll(class_332 graphics) {
        class_9779 delta = new class_9779();
        for (HudElement element : List.copyOf(ELEMENTS.values())) {
            element.render(graphics, delta);
        }
    }
}
