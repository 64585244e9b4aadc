// Stand-in for Minecraft 1.21.11 (not the real game): the vanilla render types used by the mod.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_12249 {
    /** The sampler settings passed with a texture to a render setup (opaque). */
    public static final Sampler field_64462 = new Sampler();

    private static final class_1921 TRANSLUCENT = class_1921.method_75940(
            "translucent",
            class_12247.method_75927(RenderPipeline.builder(class_10799.field_60125).build()).method_75938());
    private static final class_1921 LINES = class_1921.method_75940(
            "lines",
            class_12247.method_75927(RenderPipeline.builder(class_10799.field_56859).build()).method_75938());

    private class_12249() {
    }

    public static class_1921 method_75977() {
        return TRANSLUCENT;
    }

    public static class_1921 method_76668() {
        return LINES;
    }

    public static final class Sampler {
        private Sampler() {
        }
    }
}
