// Stand-in for Minecraft 1.21.11 (not the real game): host helper that drives the open screen like a player would.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_10415;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import org.lwjgl.glfw.GLFW;

public final class ScreenDriver {
    private ScreenDriver() {
    }

    /** The screen class and title, each widget, then the text drawn in one frame. */
    public static String describe(class_437 screen) {
        if (screen == null) {
            return "no screen is open";
        }
        List<String> lines = new ArrayList<>();
        lines.add(screen.getClass().getSimpleName() + ": " + screen.field_22785.getString());
        for (class_339 widget : screen.widgets()) {
            if (!widget.field_22764) {
                continue;
            }
            String text = widget.method_25369().getString();
            if (widget instanceof class_342 field) {
                text += " = \"" + field.method_1882() + "\"";
            }
            lines.add("  [" + kind(widget) + "] " + text
                    + (widget.field_22763 ? "" : " (disabled)")
                    + (widget == screen.focused() ? " (focused)" : ""));
        }
        class_332 graphics = new class_332(screen.field_22793, screen.field_22789, screen.field_22790);
        screen.method_25394(graphics, -1, -1, 0.0f);
        for (String drawn : graphics.drawnText()) {
            if (!drawn.isBlank()) {
                lines.add("  | " + drawn);
            }
        }
        return String.join("\n", lines);
    }

    /** Presses a key on the screen (the focused widget gets it first). */
    public static String key(class_437 screen, int glfwKey, boolean shift, boolean ctrl) {
        if (screen == null) {
            return "no screen is open";
        }
        int modifiers = (shift ? GLFW.GLFW_MOD_SHIFT : 0) | (ctrl ? GLFW.GLFW_MOD_CONTROL : 0);
        screen.method_25404(new class_11908(glfwKey, 0, modifiers));
        return "";
    }

    /**
     * Types TEXT into the focused widget. A line break, or the two characters backslash n, press Enter;
     * backslash t presses Tab; two backslashes type one.
     */
    public static String type(class_437 screen, String text) {
        if (screen == null) {
            return "no screen is open";
        }
        for (int i = 0; i < text.length(); ) {
            int codepoint = text.codePointAt(i);
            i += Character.charCount(codepoint);
            if (codepoint == '\\' && i < text.length() && "nt\\".indexOf(text.charAt(i)) >= 0) {
                char escaped = text.charAt(i++);
                codepoint = escaped == 'n' ? '\n' : escaped == 't' ? '\t' : '\\';
            }
            if (codepoint == '\n' || codepoint == '\t') {
                String failed = key(screen, codepoint == '\n' ? GLFW.GLFW_KEY_ENTER : GLFW.GLFW_KEY_TAB, false, false);
                if (!failed.isEmpty()) {
                    return failed;
                }
                continue;
            }
            class_339 focused = screen.focused();
            if (focused == null) {
                return "no widget is focused; click one first";
            }
            if (!focused.method_25400(new class_11905(codepoint, 0))) {
                return "the focused " + kind(focused) + " '" + focused.method_25369().getString()
                        + "' did not take '" + Character.toString(codepoint) + "'";
            }
        }
        return "";
    }

    /** Clicks the first visible widget whose text is LABEL. */
    public static String click(class_437 screen, String label) {
        if (screen == null) {
            return "no screen is open";
        }
        for (class_339 widget : screen.widgets()) {
            if (!widget.field_22764 || !widget.answersTo(label)) {
                continue;
            }
            if (!widget.field_22763) {
                return "'" + label + "' is disabled";
            }
            if (widget instanceof class_10415 area) {
                widget.method_25348(new class_11909(area.method_65513(), area.method_65514(), 0), false);
            } else if (widget instanceof class_4185 || widget instanceof class_5676) {
                widget.method_25348(new class_11909(widget.x() + widget.width() / 2.0,
                        widget.method_46427() + widget.field_22759 / 2.0, 0), false);
            }
            if (screen.widgets().contains(widget)) {
                screen.setFocused(widget);
            }
            return "";
        }
        return "no visible widget labelled '" + label + "'";
    }

    /** Sets the first visible slider whose text starts with LABEL_PREFIX to VALUE in 0..1. */
    public static String slide(class_437 screen, String labelPrefix, double value) {
        if (screen == null) {
            return "no screen is open";
        }
        if (!(value >= 0.0 && value <= 1.0)) {
            return "slider value must be between 0 and 1";
        }
        for (class_339 widget : screen.widgets()) {
            if (widget instanceof class_357 slider && widget.field_22764
                    && widget.method_25369().getString().startsWith(labelPrefix)) {
                if (!widget.field_22763) {
                    return "'" + widget.method_25369().getString() + "' is disabled";
                }
                screen.setFocused(widget);
                slider.slideTo(value);
                return "";
            }
        }
        return "no visible slider starting with '" + labelPrefix + "'";
    }

    /** Scrolls the mouse wheel by AMOUNT at the centre of the screen (negative scrolls down). */
    public static String scroll(class_437 screen, double amount) {
        if (screen == null) {
            return "no screen is open";
        }
        boolean used = screen.method_25401(screen.field_22789 / 2.0, screen.field_22790 / 2.0, 0.0, amount);
        return used ? "" : "nothing scrolls at the centre of the screen";
    }

    /** Drags the mouse, its button held, to X Y from the focused widget (the one last clicked). */
    public static String drag(class_437 screen, double x, double y) {
        if (screen == null) {
            return "no screen is open";
        }
        if (screen.focused() == null) {
            return "no widget is focused; click one first";
        }
        screen.focused().drag(new class_11909(x, y, 0));
        return "";
    }

    /** Drops a file onto the screen. */
    public static String drop(class_437 screen, Path file) {
        if (screen == null) {
            return "no screen is open";
        }
        screen.method_29638(List.of(file));
        return "";
    }

    private static String kind(class_339 widget) {
        if (widget instanceof class_5676) {
            return "cycle";
        }
        if (widget instanceof class_357) {
            return "slider";
        }
        if (widget instanceof class_342) {
            return "textfield";
        }
        if (widget instanceof class_10415) {
            return "editor";
        }
        return "button";
    }
}
