// Stand-in for Minecraft 1.21.11 (not the real game): a render pipeline description and its builder.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2960;

public final class RenderPipeline {
    private final List<Snippet> snippets;
    private final class_2960 location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<String> samplers;
    private final BlendFunction blend;
    private final DepthTestFunction depthTest;
    private final Boolean depthWrite;
    private final VertexFormat vertexFormat;
    private final VertexFormat.class_5596 mode;

    private RenderPipeline(Builder builder) {
        snippets = List.copyOf(builder.snippets);
        location = builder.location;
        vertexShader = builder.vertexShader;
        fragmentShader = builder.fragmentShader;
        samplers = List.copyOf(builder.samplers);
        blend = builder.blend;
        depthTest = builder.depthTest;
        depthWrite = builder.depthWrite;
        vertexFormat = builder.vertexFormat;
        mode = builder.mode;
    }

    public static Builder builder(Snippet... snippets) {
        return new Builder(List.of(snippets));
    }

    /**
     * Host-facing: vertices per primitive, from the draw mode given to the builder, else from the
     * last snippet that names one (0 when neither does).
     */
    public int verticesPerPrimitive() {
        if (mode != null) {
            return mode.verticesPerPrimitive();
        }
        for (int i = snippets.size() - 1; i >= 0; i--) {
            if (snippets.get(i).verticesPerPrimitive() > 0) {
                return snippets.get(i).verticesPerPrimitive();
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + (location == null ? "unnamed" : location) + "]";
    }

    /** A shared starting point for pipelines: a name and how many vertices make one primitive. */
    public record Snippet(String name, int verticesPerPrimitive) {
    }

    public static final class Builder {
        private final List<Snippet> snippets;
        private final List<String> samplers = new ArrayList<>();
        private class_2960 location;
        private String vertexShader;
        private String fragmentShader;
        private BlendFunction blend;
        private DepthTestFunction depthTest;
        private Boolean depthWrite;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 mode;

        private Builder(List<Snippet> snippets) {
            this.snippets = snippets;
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction depthTest) {
            this.depthTest = depthTest;
            return this;
        }

        public Builder withDepthWrite(boolean depthWrite) {
            this.depthWrite = depthWrite;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.vertexFormat = format;
            this.mode = mode;
            return this;
        }

        /**
         * This stub builds a pipeline even when no location, shaders or vertex format were set.
         * The real builder's build throws IllegalStateException when any of these is missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
