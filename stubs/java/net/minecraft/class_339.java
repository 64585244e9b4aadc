// Stand-in for Minecraft 1.21.11 (not the real game): widget base (position, size, message, active, visible, focus).
package net.minecraft;

public abstract class class_339 {
    private final int x;
    private final int y;
    private final int width;
    /** Height. */
    public int field_22759;
    /** Active (enabled). */
    public boolean field_22763 = true;
    /** Visible. */
    public boolean field_22764 = true;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** Host-only: left edge. */
    public int x() {
        return x;
    }

    /** Y (top edge). */
    public int method_46427() {
        return y;
    }

    /** Host-only: width. */
    public int width() {
        return width;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25370() {
        return focused;
    }

    /** Host-only: whether a click on LABEL means this widget (its message text). */
    public boolean answersTo(String label) {
        return message.getString().equals(label);
    }

    /** Key pressed while focused; returns whether the widget used it. */
    public boolean method_25404(class_11908 event) {
        return false;
    }

    /** Character typed while focused; returns whether the widget used it. */
    public boolean method_25400(class_11905 event) {
        return false;
    }

    /** Mouse click on the widget. */
    public void method_25348(class_11909 event, boolean doubleClick) {
    }

    /** Mouse drag on the widget. */
    protected void method_25349(class_11909 event, double dragX, double dragY) {
    }

    /** Host-only: the mouse, its button held since the click on this widget, is dragged to EVENT's position (the host keeps no earlier position, so no deltas). */
    public void drag(class_11909 event) {
        method_25349(event, 0.0, 0.0);
    }

    /** Mouse wheel over the widget; returns whether it scrolled. */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    public void method_47399(class_6382 output) {
        output.method_37034(class_6381.field_33788, message);
    }

    /** Draws the widget: a face with its message centred (and the tooltip while hovered). */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(x, y, x + width, y + field_22759, field_22763 ? 0xFF3C3C3C : 0xFF202020);
        graphics.method_73198(x, y, width, field_22759, method_25370() ? 0xFFFFFFFF : 0xFF000000);
        class_327 font = graphics.font;
        String text = font.method_27523(message.getString(), width - 8);
        graphics.method_25300(font, text, x + width / 2, y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (tooltip != null && contains(mouseX, mouseY)) {
            int line = 0;
            for (class_5481 wrapped : font.method_1728(tooltip.text, 200)) {
                graphics.method_51430(font, wrapped, mouseX + 12, mouseY - 12 + line++ * font.field_2000, 0xFFFFFFFF, true);
            }
        }
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + field_22759;
    }
}
