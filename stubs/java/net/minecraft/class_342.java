// Stand-in for Minecraft 1.21.11 (not the real game): single-line text field (value, max length, hint, change listener).
package net.minecraft;

import java.util.function.Consumer;
import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private class_2561 hint;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** Maximum length; a longer value is cut. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength), Math.min(cursor, maxLength));
        }
    }

    /** Sets the value (cut to the maximum length), cursor at its end. */
    public void method_1852(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(cut, cut.length());
    }

    /** Hint shown while the value is empty. */
    public void method_47404(class_2561 hint) {
        this.hint = hint;
    }

    /** Listener called with the new value after each change. */
    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public String method_1882() {
        return value;
    }

    /** Host-only: matches the message or the hint. */
    @Override
    public boolean answersTo(String label) {
        return super.answersTo(label) || hint != null && hint.getString().equals(label);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        if (!field_22764 || !field_22763 || !method_25370() || !event.method_74227()) {
            return false;
        }
        String typed = event.method_74226();
        // Typed text that would pass the maximum length is dropped whole here, while the game's
        // field inserts as much of it as still fits.
        if (value.length() + typed.length() <= maxLength) {
            change(value.substring(0, cursor) + typed + value.substring(cursor), cursor + typed.length());
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (!field_22764 || !field_22763 || !method_25370()) {
            return false;
        }
        // Only these six keys are handled here; there is no selection and no Ctrl+A, C, V or X
        // clipboard shortcut, all of which the game's field supports.
        switch (event.comp_4795()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(x(), method_46427(), x() + width(), method_46427() + field_22759, 0xFF000000);
        graphics.method_73198(x(), method_46427(), width(), field_22759, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        boolean showHint = value.isEmpty() && hint != null;
        // No cursor or selection highlight is drawn here, unlike the game's field, which draws a
        // blinking cursor while focused.
        String text = graphics.font.method_27523(showHint ? hint.getString() : value, width() - 8);
        graphics.method_51433(graphics.font, text, x() + 4, method_46427() + (field_22759 - 8) / 2,
                showHint ? 0xFF808080 : 0xFFE0E0E0, true);
    }

    private void change(String next, int nextCursor) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = Math.max(0, Math.min(next.length(), nextCursor));
        if (changed && listener != null) {
            listener.accept(value);
        }
    }
}
