/*
 * Wraps another class_4588 and passes every call on to it unchanged, except method_1336, whose
 * four integer channels are scaled by the factors last given to tint. All factors start at 1.0, so
 * colours pass through as they are until tint is called, and a tint then applies to every later
 * vertex until it is set again.
 */
package com.valrafen.blueprint.client.render;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

/**
 * Forwards vertices to another consumer, multiplying every vertex colour by the current tint so
 * ghost blocks show their comparison status.
 */
@Environment(EnvType.CLIENT)
final class TintingVertexConsumer implements class_4588 {
    private final class_4588 delegate;
    private float red = 1.0F;
    private float green = 1.0F;
    private float blue = 1.0F;
    private float alpha = 1.0F;

    TintingVertexConsumer(class_4588 delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /**
     * Factors are stored as given, with no clamping, and affect only colour calls made after this
     * one.
     */
    void tint(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        delegate.method_22912(x, y, z);
        // Returning the wrapper instead of the delegate's result keeps a chained call inside it,
        // so a later colour call in the same chain is still tinted.
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        // Each channel is multiplied and rounded to the nearest integer: red 200 with a factor of
        // 0.25 reaches the delegate as 50.
        delegate.method_1336(Math.round(red * this.red), Math.round(green * this.green),
                Math.round(blue * this.blue), Math.round(alpha * this.alpha));
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        delegate.method_22913(u, v);
        return this;
    }

    @Override
    public class_4588 method_22922(int overlay) {
        delegate.method_22922(overlay);
        return this;
    }

    @Override
    public class_4588 method_60803(int light) {
        delegate.method_60803(light);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        delegate.method_22914(x, y, z);
        return this;
    }
}
