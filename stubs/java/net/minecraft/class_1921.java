// Stand-in for Minecraft 1.21.11 (not the real game): a named render type.
package net.minecraft;

import java.util.Objects;

public final class class_1921 {
    private final String name;
    private final class_12247 setup;

    private class_1921(String name, class_12247 setup) {
        this.name = Objects.requireNonNull(name, "name");
        this.setup = Objects.requireNonNull(setup, "setup");
    }

    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup);
    }

    /** Host-facing: the name it was created with. */
    public String name() {
        return name;
    }

    /** Host-facing: vertices per primitive of its pipeline (4 quads, 2 line segments, 0 unknown). */
    public int verticesPerPrimitive() {
        return setup.pipeline.verticesPerPrimitive();
    }

    @Override
    public String toString() {
        return name;
    }
}
