// Stand-in for Minecraft 1.21.11 (not the real game): the vanilla pipeline snippets and pipeline registration.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    /** Snippet for translucent block geometry: quads. */
    public static final RenderPipeline.Snippet field_60125 =
            new RenderPipeline.Snippet("translucent_moving_block", 4);
    /** Snippet for line geometry: two vertices a segment. */
    public static final RenderPipeline.Snippet field_56859 = new RenderPipeline.Snippet("lines", 2);

    private class_10799() {
    }

    public static RenderPipeline method_67887(RenderPipeline pipeline) {
        return pipeline;
    }
}
