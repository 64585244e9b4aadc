// Stand-in for Minecraft 1.21.11 (not the real game): the integrated (singleplayer) server.
package net.minecraft;

public class class_1132 {
    private final class_5219 worldData;

    public class_1132(class_5219 worldData) {
        this.worldData = worldData;
    }

    public class_5219 method_27728() {
        return worldData;
    }
}
