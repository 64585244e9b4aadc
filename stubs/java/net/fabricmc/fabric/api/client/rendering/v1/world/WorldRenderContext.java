// Stand-in for Fabric API (not the real one): what a world render listener is given.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_761;

public interface WorldRenderContext {
    class_12075 worldState();

    class_4587 matrices();

    class_11659 commandQueue();

    class_761 worldRenderer();
}
