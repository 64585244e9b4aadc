// Stand-in for Minecraft 1.21.11 (not the real game): button that runs its press action when clicked and active.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Button whose click, or Enter, keypad Enter or Space while focused, runs the press action only
 * while the button is active and visible; the builder defaults to 150 by 20.
 */
public class class_4185 extends class_339 {
    private final OnPress onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void method_25348(class_11909 event, boolean doubleClick) {
        press();
    }

    /** Enter or Space presses the focused button. */
    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            return press();
        }
        return false;
    }

    private boolean press() {
        if (!field_22763 || !field_22764) {
            return false;
        }
        onPress.onPress(this);
        return true;
    }

    /** Press action. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(class_4185 button);
    }

    /** Button builder. */
    public static final class Builder {
        private final class_2561 message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(class_2561 message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Position and size. */
        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
