// Stand-in for Minecraft 1.21.11 (not the real game): the block render dispatcher, giving a state's model.
package net.minecraft;

import java.util.Objects;

public class class_776 {
    public class_1087 method_3349(class_2680 state) {
        return new class_1087(Objects.requireNonNull(state, "state"));
    }
}
