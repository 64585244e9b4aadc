// Stand-in for Minecraft 1.21.11 (not the real game): GUI draw context that records what is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    final class_327 font;
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawing> drawings = new ArrayList<>();

    public class_332(class_327 font, int width, int height) {
        this.font = font;
        this.width = width;
        this.height = height;
    }

    /** Text centred on centerX. */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int argb) {
        method_25300(font, text.getString(), centerX, y, argb);
    }

    /** String centred on centerX. */
    public void method_25300(class_327 font, String text, int centerX, int y, int argb) {
        text(text, centerX - font.method_1727(text) / 2, y, argb);
    }

    /**
     * The shadow flag and the font argument are ignored here, and the string is only recorded and
     * measured with this context's own font, whereas the game's draw context renders the text,
     * with a drop shadow when the flag is set.
     */
    public void method_51433(class_327 font, String text, int x, int y, int argb, boolean shadow) {
        text(text, x, y, argb);
    }

    public void method_51430(class_327 font, class_5481 line, int x, int y, int argb, boolean shadow) {
        text(line.text, x, y, argb);
    }

    public void method_51439(class_327 font, class_2561 text, int x, int y, int argb, boolean shadow) {
        text(text.getString(), x, y, argb);
    }

    /** Filled rectangle from (x1, y1) to (x2, y2). */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        // Corners are recorded as given, without the swap the game's fill applies when x2 lies
        // left of x1 or y2 above y1.
        Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
        drawings.add(new Drawing("fill", from, to, argb, null));
    }

    /** Rectangle outline. */
    public void method_73198(int x, int y, int width, int height, int argb) {
        Vector2f from = pose.transformPosition(x, y, new Vector2f());
        Vector2f to = pose.transformPosition(x + width, y + height, new Vector2f());
        drawings.add(new Drawing("outline", from, to, argb, null));
    }

    /** GUI width. */
    public int method_51421() {
        return width;
    }

    /** GUI height. */
    public int method_51443() {
        return height;
    }

    /** The 2-D matrix stack applied to everything drawn. */
    public Matrix3x2fStack method_51448() {
        return pose;
    }

    /** Host-only: every string drawn so far, in order. */
    public List<String> drawnText() {
        List<String> text = new ArrayList<>();
        for (Drawing drawing : drawings) {
            if (drawing.text() != null) {
                text.add(drawing.text());
            }
        }
        return text;
    }

    /** Host-only: everything drawn so far with position and colour, one line each. */
    public List<String> drawing() {
        List<String> lines = new ArrayList<>();
        for (Drawing drawing : drawings) {
            String where = Math.round(drawing.from().x) + "," + Math.round(drawing.from().y);
            String colour = String.format(Locale.ROOT, "#%08X", drawing.argb());
            lines.add(drawing.text() != null
                    ? "text " + where + " " + colour + " " + drawing.text()
                    : drawing.kind() + " " + where + " to " + Math.round(drawing.to().x) + ","
                            + Math.round(drawing.to().y) + " " + colour);
        }
        return lines;
    }

    private void text(String text, int x, int y, int argb) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        Vector2f end = pose.transformPosition(x + font.method_1727(text), y + font.field_2000, new Vector2f());
        drawings.add(new Drawing("text", at, end, argb, text));
    }

    private record Drawing(String kind, Vector2f from, Vector2f to, int argb, String text) {
    }
}
