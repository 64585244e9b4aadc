// Stand-in for Minecraft 1.21.11 (not the real game): voxel shape factory.
package net.minecraft;

import java.util.List;

public final class class_259 {
    private class_259() {
    }

    public static class_265 method_1077() {
        return new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));
    }

    public static class_265 method_1078(class_238 box) {
        return new class_265(List.of(box));
    }
}
