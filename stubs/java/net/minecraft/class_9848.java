// Stand-in for Minecraft 1.21.11 (not the real game): ARGB colour helpers.
package net.minecraft;

public final class class_9848 {
    private class_9848() {
    }

    /** Packs alpha, red, green and blue given as 0..1 into 0xAARRGGBB. */
    public static int method_61318(float alpha, float red, float green, float blue) {
        return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }
}
