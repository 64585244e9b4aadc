// Stand-in for Minecraft 1.21.11 (not the real game): the model of one block state.
package net.minecraft;

public final class class_1087 {
    final class_2680 state;

    class_1087(class_2680 state) {
        this.state = state;
    }
}
