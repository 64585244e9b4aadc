// Stand-in for Minecraft 1.21.11 (not the real game): a blend function of a render pipeline.
package com.mojang.blaze3d.pipeline;

public final class BlendFunction {
    public static final BlendFunction TRANSLUCENT = new BlendFunction();

    private BlendFunction() {
    }
}
