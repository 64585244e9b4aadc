// Stand-in for Minecraft 1.21.11 (not the real game): slider holding a value in 0..1.
package net.minecraft;

public abstract class class_357 extends class_339 {
    /** Value in 0..1. */
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = Math.max(0.0, Math.min(1.0, value));
    }

    /** Updates the message from the value. */
    protected abstract void method_25346();

    /** Applies the value. */
    protected abstract void method_25344();

    /** Host-only: moves the slider to VALUE (clamped to 0..1), applies it when it changed and updates the message. */
    public void slideTo(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (field_22753 != old) {
            method_25344();
        }
        method_25346();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        int handle = x() + (int) Math.round(field_22753 * (width() - 8));
        graphics.method_25294(handle, method_46427(), handle + 8, method_46427() + field_22759, 0xFFC0C0C0);
    }
}
