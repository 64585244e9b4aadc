// Stand-in for Minecraft 1.21.11 (not the real game): screen base (widgets, focus, keys, rendering).
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.lwjgl.glfw.GLFW;

public class class_437 {
    /** Title. */
    public final class_2561 field_22785;
    /** Client. */
    public class_310 field_22787;
    /** Font. */
    public class_327 field_22793;
    /** Width. */
    public int field_22789;
    /** Height. */
    public int field_22790;
    private final List<class_339> widgets = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Opens the screen: sets client, font and size, then builds the widgets. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    /** Rebuilds the widgets. */
    public void method_41843() {
        setFocused(null);
        widgets.clear();
        method_25426();
    }

    /** Builds the widgets. */
    protected void method_25426() {
    }

    /** Adds a widget that is drawn and can be used; returns it. */
    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Focuses the widget first. */
    protected void method_48265(class_339 widget) {
        setFocused(widget);
    }

    /** Host-only: the widgets in the order they were added. */
    public List<class_339> widgets() {
        return List.copyOf(widgets);
    }

    /** Host-only: the focused widget, or null. */
    public class_339 focused() {
        return focused;
    }

    /** Host-only: moves the focus to WIDGET (null for none). */
    public void setFocused(class_339 widget) {
        if (focused != null && focused != widget) {
            focused.method_25365(false);
        }
        focused = widget;
        if (widget != null) {
            widget.method_25365(true);
        }
    }

    /** Draws every visible widget. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        for (class_339 widget : widgets()) {
            if (widget.field_22764) {
                widget.method_25394(graphics, mouseX, mouseY, delta);
            }
        }
    }

    /** Key press: the focused widget first, then Escape closes the screen and Tab (Shift+Tab) focuses the next (previous) usable widget. */
    public boolean method_25404(class_11908 event) {
        // Unlike the game, which handles Escape before the focused widget, and only when
        // shouldCloseOnEsc allows, this stub offers every key to the focused widget first.
        if (focused != null && focused.method_25404(event)) {
            return true;
        }
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        if (event.comp_4795() == GLFW.GLFW_KEY_TAB) {
            int step = event.method_74239() ? -1 : 1;
            int index = focused != null ? widgets.indexOf(focused) : step > 0 ? -1 : widgets.size();
            for (int tried = 0; tried < widgets.size(); tried++) {
                index = Math.floorMod(index + step, widgets.size());
                class_339 widget = widgets.get(index);
                if (widget.field_22764 && widget.field_22763) {
                    setFocused(widget);
                    return true;
                }
            }
        }
        return false;
    }

    /** Mouse wheel: the visible widget under the mouse scrolls. */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_339 widget : widgets()) {
            if (widget.field_22764 && widget.contains(mouseX, mouseY)
                    && widget.method_25401(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    /** Closes the screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Whether the game pauses while the screen is open. */
    public boolean method_25421() {
        return true;
    }

    /** Called every client tick while open. */
    public void method_25393() {
    }

    /** Called when the screen is replaced or closed. */
    public void method_25432() {
    }

    /** Files dropped onto the screen. */
    public void method_29638(List<Path> paths) {
    }
}
