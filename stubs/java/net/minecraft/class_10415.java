// Stand-in for Minecraft 1.21.11 (not the real game): scrollable multi-line text-area widget base.
package net.minecraft;

public abstract class class_10415 extends class_339 {
    private static final int PADDING = 4;

    private double scrollAmount;

    protected class_10415(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** Scroll amount in pixels. */
    public double method_44387() {
        return scrollAmount;
    }

    /** Sets the scroll amount, kept between 0 and the most the contents can scroll. */
    public void method_44382(double amount) {
        int most = Math.max(0, method_44391() + method_65512() - field_22759);
        scrollAmount = Math.max(0.0, Math.min(most, amount));
    }

    /** Left edge of the contents. */
    public int method_65513() {
        return x() + PADDING;
    }

    /** Top edge of the contents. */
    public int method_65514() {
        return method_46427() + PADDING;
    }

    /** Padding above plus below the contents. */
    public int method_65512() {
        return PADDING * 2;
    }

    /** Whether the content span from top to bottom (unscrolled coordinates) shows inside the widget. */
    public boolean method_65510(int top, int bottom) {
        return bottom - scrollAmount >= method_46427() && top - scrollAmount <= method_46427() + field_22759;
    }

    /** Draws the contents; the caller has already moved the drawing up by the scroll amount. */
    protected abstract void method_44389(class_332 graphics, int mouseX, int mouseY, float delta);

    /** Height of the contents in pixels. */
    public abstract int method_44391();

    /** Pixels scrolled per wheel step. */
    protected abstract double method_44393();

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!field_22764 || vertical == 0.0) {
            return false;
        }
        method_44382(scrollAmount - vertical * method_44393());
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        int x = x();
        int y = method_46427();
        graphics.method_25294(x, y, x + width(), y + field_22759, 0xFF000000);
        graphics.method_73198(x, y, width(), field_22759, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(0.0f, (float) -scrollAmount);
        method_44389(graphics, mouseX, mouseY + (int) scrollAmount, delta);
        graphics.method_51448().popMatrix();
        int contentHeight = method_44391() + method_65512();
        if (contentHeight > field_22759) {
            int barHeight = Math.max(8, field_22759 * field_22759 / contentHeight);
            int barTop = y + (int) ((field_22759 - barHeight) * scrollAmount / (contentHeight - field_22759));
            graphics.method_25294(x + width() - 4, barTop, x + width(), barTop + barHeight, 0xFF808080);
        }
    }
}
