// Stand-in for Minecraft 1.21.11 (not the real game): a render setup (pipeline plus options) and its builder.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class class_12247 {
    final RenderPipeline pipeline;
    private final Map<String, class_2960> textures;
    private final class_12246 target;
    private final class_12245 layering;
    private final int bufferSize;
    private final boolean option75928;
    private final boolean option75937;

    private class_12247(Builder builder) {
        pipeline = builder.pipeline;
        textures = Map.copyOf(builder.textures);
        target = builder.target;
        layering = builder.layering;
        bufferSize = builder.bufferSize;
        option75928 = builder.option75928;
        option75937 = builder.option75937;
    }

    public static Builder method_75927(RenderPipeline pipeline) {
        return new Builder(Objects.requireNonNull(pipeline, "pipeline"));
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, class_2960> textures = new LinkedHashMap<>();
        private class_12246 target;
        private class_12245 layering;
        private int bufferSize;
        private boolean option75928;
        private boolean option75937;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder method_75928() {
            option75928 = true;
            return this;
        }

        public Builder method_76560(String samplerName, class_2960 texture, class_12249.Sampler sampler) {
            // The sampler argument is ignored in this stub and only the texture is stored under
            // the sampler name, whereas the game keeps the sampler together with the texture.
            textures.put(samplerName, texture);
            return this;
        }

        public Builder method_75931(class_12246 target) {
            this.target = target;
            return this;
        }

        public Builder method_75937() {
            option75937 = true;
            return this;
        }

        public Builder method_75929(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder method_75930(class_12245 layering) {
            this.layering = layering;
            return this;
        }

        public class_12247 method_75938() {
            return new class_12247(this);
        }
    }
}
