/*
 * Builds two custom render types when the class loads that draw with depth testing and depth
 * writes off, so hologram geometry shows through blocks. Two selectors return either these types
 * or stock types from class_12249. The ghost type reuses the translucent moving-block shaders with
 * class_1059.field_5275 bound to Sampler0. The line type starts from the class_10799.field_56859
 * pipeline and only overrides depth and blending. Static initialisers run in source order, so each
 * pipeline exists before the render type that wraps it.
 */
package com.valrafen.blueprint.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.valrafen.blueprint.OckBlueprintBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1059;
import net.minecraft.class_10799;
import net.minecraft.class_12245;
import net.minecraft.class_12246;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_290;

/**
 * The small set of client render types needed by the hologram renderer.
 *
 * <p>The through-walls variants disable depth testing to make the hologram
 * visible behind blocks.</p>
 */
@Environment(EnvType.CLIENT)
final class BlueprintRenderTypes {
    /**
     * With no depth test, ghost faces draw over terrain already drawn; with depth write off, they
     * leave the depth buffer unchanged, and translucent blending keeps them see-through.
     */
    private static final RenderPipeline GHOST_THROUGH_WALLS_PIPELINE = class_10799.method_67887(
            RenderPipeline.builder(class_10799.field_60125)
                    .withLocation(OckBlueprintBuilder.id("pipeline/ghost_block_through_walls"))
                    .withVertexShader("core/rendertype_translucent_moving_block")
                    .withFragmentShader("core/rendertype_translucent_moving_block")
                    .withSampler("Sampler0")
                    .withSampler("Sampler2")
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withDepthWrite(false)
                    .withVertexFormat(
                            class_290.field_1590,
                            VertexFormat.class_5596.field_27382
                    )
                    .build()
    );

    /**
     * Keeps the base line pipeline's shaders and vertex format and changes only depth handling and
     * blending, so outlines also show behind blocks.
     */
    private static final RenderPipeline LINES_THROUGH_WALLS_PIPELINE = class_10799.method_67887(
            RenderPipeline.builder(class_10799.field_56859)
                    .withLocation(OckBlueprintBuilder.id("pipeline/lines_through_walls"))
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withDepthWrite(false)
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .build()
    );

    /**
     * The sampler name bound here matches the one declared on GHOST_THROUGH_WALLS_PIPELINE.
     */
    private static final class_1921 GHOST_THROUGH_WALLS = class_1921.method_75940(
            "ock_blueprint_ghost_through_walls",
            class_12247.method_75927(GHOST_THROUGH_WALLS_PIPELINE)
                    .method_75928()
                    .method_76560(
                            "Sampler0",
                            class_1059.field_5275,
                            class_12249.field_64462
                    )
                    .method_75931(class_12246.field_63983)
                    .method_75937()
                    .method_75929(786_432)
                    .method_75938()
    );

    private static final class_1921 LINES_THROUGH_WALLS = class_1921.method_75940(
            "ock_blueprint_lines_through_walls",
            class_12247.method_75927(LINES_THROUGH_WALLS_PIPELINE)
                    .method_75930(class_12245.field_63976)
                    .method_75931(class_12246.field_63983)
                    .method_75938()
    );

    private BlueprintRenderTypes() {
    }

    /**
     * true returns the custom no-depth ghost type; false returns the stock
     * class_12249.method_75977 type unchanged.
     */
    static class_1921 ghost(final boolean throughWalls) {
        return throughWalls
                ? GHOST_THROUGH_WALLS
                : class_12249.method_75977();
    }

    /**
     * true returns the custom no-depth line type; false returns the stock class_12249.method_76668
     * type.
     */
    static class_1921 lines(final boolean throughWalls) {
        return throughWalls
                ? LINES_THROUGH_WALLS
                : class_12249.method_76668();
    }
}
