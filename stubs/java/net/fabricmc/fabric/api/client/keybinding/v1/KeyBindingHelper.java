// Stand-in for Fabric API (not the real thing): key binding registration.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    /** Registers the mapping (each only once) and returns it; it keeps its default key. */
    public static class_304 registerKeyBinding(class_304 mapping) {
        if (REGISTERED.contains(mapping)) {
            throw new IllegalArgumentException("key mapping registered twice");
        }
        REGISTERED.add(mapping);
        return mapping;
    }
}
