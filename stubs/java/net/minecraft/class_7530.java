// Stand-in for Minecraft 1.21.11 (not the real game): multi-line text model (value, cursor, selection, editing keys, clipboard).
package net.minecraft;

import java.util.function.Consumer;
import org.lwjgl.glfw.GLFW;

public class class_7530 {
    private final class_327 font;
    private final int width;
    private String value = "";
    private int cursor;
    /** The other end of the selection; equal to the cursor when nothing is selected. */
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;
    private Runnable cursorListener = () -> {
    };
    private Consumer<String> valueListener = ignored -> {
    };

    /** The text is kept as logical lines; width is the wrap width the caller asked for. */
    public class_7530(class_327 font, int width) {
        this.font = font;
        this.width = width;
    }

    /** Character limit for inserted text. */
    public void method_44411(int limit) {
        characterLimit = Math.max(0, limit);
    }

    /** Cursor-changed listener. */
    public void method_44413(Runnable listener) {
        cursorListener = listener;
    }

    /** Value-changed listener. */
    public void method_44415(Consumer<String> listener) {
        valueListener = listener;
    }

    public String method_44421() {
        return value;
    }

    /** Replaces the whole value (cut to the limit unless allowOverflow); the cursor goes to the end; listeners are told even when it is unchanged. */
    public void method_44414(String text, boolean allowOverflow) {
        String next = clean(text);
        if (!allowOverflow && next.length() > characterLimit) {
            next = cut(next, characterLimit);
        }
        value = next;
        cursor = selectCursor = value.length();
        valueListener.accept(value);
        cursorListener.run();
    }

    public int method_44424() {
        return cursor;
    }

    /** Moves the cursor to an absolute offset; while selecting, the selection grows with it. */
    public void method_44412(class_7533 whence, int offset) {
        moveCursor(offset);
    }

    /** Inserts text at the cursor, replacing the selection, within the character limit. */
    public void method_44420(String text) {
        int start = Math.min(cursor, selectCursor);
        int end = Math.max(cursor, selectCursor);
        String insert = clean(text);
        int room = characterLimit - (value.length() - (end - start));
        if (insert.length() > room) {
            insert = cut(insert, Math.max(0, room));
        }
        replace(start, end, insert);
    }

    /** Deletes the selection, or COUNT characters after the cursor (before it when negative). */
    public void method_44419(int count) {
        if (cursor != selectCursor) {
            method_44420("");
            return;
        }
        int target = step(cursor, count);
        replace(Math.min(cursor, target), Math.max(cursor, target), "");
    }

    /** Selects the word (or run of spaces, or symbol) at the cursor. */
    public void method_72748() {
        if (value.isEmpty()) {
            return;
        }
        int at = cursor < value.length() ? cursor : cursor - 1;
        int kind = kind(value.charAt(at));
        int start = at;
        while (start > 0 && kind != 2 && kind(value.charAt(start - 1)) == kind) {
            --start;
        }
        int end = at + 1;
        while (end < value.length() && kind != 2 && kind(value.charAt(end)) == kind) {
            ++end;
        }
        selectCursor = start;
        cursor = end;
        cursorListener.run();
    }

    /** Selecting mode: cursor moves extend the selection. */
    public void method_44417(boolean selecting) {
        this.selecting = selecting;
    }

    /** Handles an editing key; returns whether it was used. */
    public boolean method_44428(class_11908 event) {
        int key = event.comp_4795();
        if (event.method_74240()) {
            switch (key) {
                case GLFW.GLFW_KEY_A -> {
                    selectCursor = 0;
                    cursor = value.length();
                    cursorListener.run();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    clipboard().method_1455(selectedText());
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    clipboard().method_1455(selectedText());
                    method_44420("");
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    method_44420(clipboard().method_1460());
                    return true;
                }
                default -> {
                }
            }
        }
        selecting = event.method_74239();
        try {
            switch (key) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> method_44420("\n");
                case GLFW.GLFW_KEY_BACKSPACE -> method_44419(-1);
                case GLFW.GLFW_KEY_DELETE -> method_44419(1);
                case GLFW.GLFW_KEY_LEFT -> moveCursor(step(cursor, -1));
                case GLFW.GLFW_KEY_RIGHT -> moveCursor(step(cursor, 1));
                case GLFW.GLFW_KEY_UP -> moveLine(-1);
                case GLFW.GLFW_KEY_DOWN -> moveLine(1);
                case GLFW.GLFW_KEY_HOME -> moveCursor(event.method_74240() ? 0 : lineStart(cursor));
                case GLFW.GLFW_KEY_END -> moveCursor(event.method_74240() ? value.length() : lineEnd(cursor));
                default -> {
                    return false;
                }
            }
            return true;
        } finally {
            selecting = false;
        }
    }

    private void replace(int start, int end, String insert) {
        String old = value;
        value = value.substring(0, start) + insert + value.substring(end);
        cursor = selectCursor = start + insert.length();
        if (!old.equals(value)) {
            valueListener.accept(value);
        }
        cursorListener.run();
    }

    private void moveCursor(int offset) {
        cursor = Math.max(0, Math.min(value.length(), offset));
        if (!selecting) {
            selectCursor = cursor;
        }
        cursorListener.run();
    }

    /** Moves up or down LINES lines, keeping the column where the line is long enough. */
    private void moveLine(int lines) {
        int start = lineStart(cursor);
        int column = cursor - start;
        int target = start;
        for (int i = 0; i < Math.abs(lines); ++i) {
            if (lines < 0) {
                if (target == 0) {
                    return;
                }
                target = lineStart(target - 1);
            } else {
                int end = lineEnd(target);
                if (end == value.length()) {
                    return;
                }
                target = end + 1;
            }
        }
        moveCursor(Math.min(target + column, lineEnd(target)));
    }

    private int lineStart(int offset) {
        return value.lastIndexOf('\n', offset - 1) + 1;
    }

    private int lineEnd(int offset) {
        int end = value.indexOf('\n', offset);
        return end < 0 ? value.length() : end;
    }

    /** Moves COUNT code points from OFFSET, staying inside the text. */
    private int step(int offset, int count) {
        int position = offset;
        for (int i = 0; i < Math.abs(count); ++i) {
            if (count < 0 && position > 0) {
                position -= Character.isLowSurrogate(value.charAt(position - 1)) && position > 1
                        && Character.isHighSurrogate(value.charAt(position - 2)) ? 2 : 1;
            } else if (count > 0 && position < value.length()) {
                position += Character.isHighSurrogate(value.charAt(position)) && position + 1 < value.length()
                        && Character.isLowSurrogate(value.charAt(position + 1)) ? 2 : 1;
            }
        }
        return position;
    }

    private String selectedText() {
        return value.substring(Math.min(cursor, selectCursor), Math.max(cursor, selectCursor));
    }

    private static class_309 clipboard() {
        return class_310.method_1551().field_1774;
    }

    /** 0 = word character, 1 = whitespace, 2 = anything else (selected alone). */
    private static int kind(char c) {
        return Character.isLetterOrDigit(c) || c == '_' ? 0 : Character.isWhitespace(c) ? 1 : 2;
    }

    /** Line breaks become "\n"; other control characters except tab are dropped. */
    private static String clean(String text) {
        StringBuilder out = new StringBuilder(text.length());
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        for (int i = 0; i < normalized.length(); ++i) {
            char c = normalized.charAt(i);
            if (c == '\n' || c == '\t' || !Character.isISOControl(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String cut(String text, int length) {
        int end = Math.min(length, text.length());
        if (end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
            --end;
        }
        return text.substring(0, end);
    }
}
