/*
 * A multi-line text editor widget that wraps the edit buffer `text`, keeps its own undo and redo
 * stacks of whole-text snapshots, and draws a line-number gutter beside the text one row at a
 * time. Buffer changes reach valueChanged, which records history unless suppressHistory is set,
 * rebuilds lineStarts and notifies the listener. Code paths that write the buffer themselves set
 * suppressHistory around the write, so they decide their own history entries. lineStarts is the
 * shared line index used by drawing, mouse hit-testing, cursor line and column, and scrolling.
 * snapshotState and restoreState let a caller carry text, cursor, scroll and history over to a new
 * widget.
 */
package com.valrafen.blueprint.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10415;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.minecraft.class_7530;
import net.minecraft.class_7533;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class BlueprintCodeEditor extends class_10415
{
    /**
     * Pixels reserved left of the text for line numbers; text is drawn and hit-tested starting at
     * the widget x plus this width.
     */
    private static final int GUTTER_WIDTH = 42;
    /**
     * Row height in pixels, used both to draw rows and to turn mouse y or scroll amount into a
     * line index.
     */
    private static final int LINE_HEIGHT = 9;
    /**
     * Caps only the undo stack; pushUndo drops the oldest entries beyond it.
     */
    private static final int HISTORY_LIMIT = 100;

    private final class_327 font;
    private final class_7530 text;
    /**
     * Both stacks hold full-text snapshots with the most recent at the last position.
     */
    private final ArrayDeque<String> undo = new ArrayDeque();
    private final ArrayDeque<String> redo = new ArrayDeque();
    /**
     * Offset of the first character of each line: element 0 is 0 and one entry follows each '\n',
     * so "ab\ncd" gives [0, 3].
     */
    private final List<Integer> lineStarts = new ArrayList();

    private Consumer<String> valueListener = ignored ->
    {
    };
    /**
     * True while this class writes the buffer itself, so valueChanged does not push an undo entry
     * for that write.
     */
    private boolean suppressHistory;
    /**
     * Text before the latest change; it becomes the undo entry when the next user edit arrives.
     */
    private String previousValue = "";
    /**
     * Moment focus was gained, used as the phase origin of the caret blink.
     */
    private long focusTime;

    public BlueprintCodeEditor(
            class_327 font,
            int x,
            int y,
            int width,
            int height)
    {
        super(
                x,
                y,
                width,
                height,
                class_2561.method_43471("gui.ock_blueprint_builder.editor"));
        this.font = Objects.requireNonNull(font);
        text = new class_7530(font, 1_000_000);
        // Default character limit is 2,097,152; setCharacterLimit replaces it.
        text.method_44411(1 << 21);
        // scrollToCursor and valueChanged are handed to the buffer as callbacks, tying scrolling,
        // history, the line index and the listener to buffer changes.
        text.method_44413(this::scrollToCursor);
        text.method_44415(this::valueChanged);
        rebuildLineStarts("");
    }

    public String value()
    {
        return text.method_44421();
    }

    /**
     * Replaces the text and wipes both stacks, so the new value cannot be undone; a null value
     * becomes "".
     */
    public void setValue(String value)
    {
        suppressHistory = true;
        text.method_44414(Objects.requireNonNullElse(value, ""), true);
        previousValue = text.method_44421();
        suppressHistory = false;
        undo.clear();
        redo.clear();
        rebuildLineStarts(previousValue);
    }

    /**
     * Records the current text as a single undo entry and clears redo; when the text is unchanged
     * it returns early so no empty undo step is added.
     */
    public void setValueUndoably(String value)
    {
        String replacement = Objects.requireNonNullElse(value, "");
        if (replacement.equals(text.method_44421()))
        {
            return;
        }
        pushUndo(text.method_44421());
        redo.clear();
        // Suppression keeps valueChanged from pushing a second entry for this same replacement.
        suppressHistory = true;
        text.method_44414(replacement, true);
        suppressHistory = false;
    }

    /**
     * Undo and redo are copied, so later edits do not change the snapshot.
     */
    public EditorState snapshotState()
    {
        return new EditorState(
                text.method_44421(),
                text.method_44424(),
                method_44387(),
                List.copyOf(undo),
                List.copyOf(redo));
    }

    /**
     * The text is written first, so the line index and the cursor clamp below use the restored
     * value; history and scroll are applied after it.
     */
    public void restoreState(EditorState state)
    {
        Objects.requireNonNull(state, "state");
        suppressHistory = true;
        text.method_44414(state.value(), true);
        previousValue = text.method_44421();
        suppressHistory = false;
        undo.clear();
        undo.addAll(state.undo());
        redo.clear();
        redo.addAll(state.redo());
        rebuildLineStarts(previousValue);
        // Cursor is clamped to [0, length]: a saved cursor of 50 on 20 characters lands at 20.
        text.method_44412(class_7533.field_39535, Math.max(0, Math.min(previousValue.length(), state.cursor())));
        method_44382(state.scrollAmount());
    }

    public void setValueListener(Consumer<String> listener)
    {
        valueListener = Objects.requireNonNull(listener);
    }

    public void setCharacterLimit(int limit)
    {
        // Limits below 1 become 1.
        text.method_44411(Math.max(1, limit));
    }

    public int cursorOffset()
    {
        return text.method_44424();
    }

    public int cursorLine()
    {
        return sourceLineForOffset(text.method_44424());
    }

    public int cursorColumn()
    {
        // Column is 1-based: in "ab\ncd" with the cursor at 4, the line is 2, its start is 3, and
        // the column is 2.
        int line = cursorLine();
        return text.method_44424() - lineStarts.get(Math.max(0, line - 1)) + 1;
    }

    /**
     * Clamps the offset to the text, focuses the widget so the caret shows, then scrolls the caret
     * into view.
     */
    public void goToOffset(int offset)
    {
        text.method_44412(class_7533.field_39535, Math.max(0, Math.min(value().length(), offset)));
        method_25365(true);
        scrollToCursor();
    }

    private void valueChanged(String value)
    {
        if (!suppressHistory && !value.equals(previousValue))
        {
            // Only genuine user edits get here; one undo entry per change, and any new edit
            // invalidates redo.
            pushUndo(previousValue);
            redo.clear();
        }
        previousValue = value;
        rebuildLineStarts(value);
        valueListener.accept(value);
    }

    /**
     * With 100 entries held, a 101st push removes the oldest one.
     */
    private void pushUndo(String value)
    {
        undo.addLast(value);
        while (undo.size() > HISTORY_LIMIT)
        {
            undo.removeFirst();
        }
    }

    private void rebuildLineStarts(String value)
    {
        lineStarts.clear();
        lineStarts.add(0);
        for (int i = 0; i < value.length(); ++i)
        {
            if (value.charAt(i) == '\n')
            {
                lineStarts.add(i + 1);
            }
        }
    }

    private int sourceLineForOffset(int offset)
    {
        int index = Collections.binarySearch(lineStarts, Math.max(0, offset));
        if (index < 0)
        {
            // Not a line start: the insertion point minus one is the containing line
            index = -index - 2;
        }
        return Math.max(0, index) + 1;
    }

    /**
     * Keys are handled only while focused. Z and Y with the event's method_74240 flag run undo and
     * redo; on an empty stack they return false without reaching the buffer.
     */
    @Override
    public boolean method_25404(class_11908 event)
    {
        if (!this.method_25370())
        {
            return false;
        }
        if (event.method_74240() && event.comp_4795() == GLFW.GLFW_KEY_Z)
        {
            return undo();
        }
        if (event.method_74240() && event.comp_4795() == GLFW.GLFW_KEY_Y)
        {
            return redo();
        }
        // Tab is consumed in both cases: it inserts four spaces, or with the method_74239 flag
        // removes indentation.
        if (event.comp_4795() == GLFW.GLFW_KEY_TAB)
        {
            if (event.method_74239())
            {
                removeIndent();
            }
            else
            {
                text.method_44420("    ");
            }
            return true;
        }
        return text.method_44428(event) || super.method_25404(event);
    }

    @Override
    public boolean method_25400(class_11905 event)
    {
        // Typed characters go into the buffer only when field_22764 and focus hold and the event
        // passes method_74227.
        if (this.field_22764 && this.method_25370() && event.method_74227())
        {
            text.method_44420(event.method_74226());
            return true;
        }
        return false;
    }

    /**
     * Pops the newest undo snapshot, pushes the current text onto redo, then writes the snapshot
     * without recording history.
     */
    private boolean undo()
    {
        if (undo.isEmpty())
        {
            return false;
        }
        String target = undo.removeLast();
        redo.addLast(value());
        replaceWithoutHistory(target);
        return true;
    }

    private boolean redo()
    {
        if (redo.isEmpty())
        {
            return false;
        }
        String target = redo.removeLast();
        undo.addLast(value());
        replaceWithoutHistory(target);
        return true;
    }

    /**
     * Sets previousValue to the written text, so the next user edit records this text as its undo
     * entry.
     */
    private void replaceWithoutHistory(String value)
    {
        suppressHistory = true;
        text.method_44414(value, true);
        previousValue = value;
        suppressHistory = false;
        rebuildLineStarts(value);
        valueListener.accept(value);
    }

    /**
     * Counts up to four spaces directly before the cursor, stopping at the first other character
     * or the text start, and deletes them backward. Three spaces before the cursor removes 3; none
     * removes nothing.
     */
    private void removeIndent()
    {
        int cursor = text.method_44424();
        int remove = 0;
        while (remove < 4 && cursor - remove - 1 >= 0 && value().charAt(cursor - remove - 1) == ' ')
        {
            ++remove;
        }
        if (remove > 0)
        {
            text.method_44419(-remove);
        }
    }

    @Override
    public void method_25348(class_11909 event, boolean doubleClick)
    {
        // A double click goes to the buffer's method_72748. A single click moves the cursor with
        // method_44417 set from the event's method_74239 flag, and that flag is reset to false
        // afterwards.
        if (doubleClick)
        {
            text.method_72748();
        }
        else
        {
            text.method_44417(event.method_74239());
            seekCursor(event.comp_4798(), event.comp_4799());
            text.method_44417(false);
        }
    }

    @Override
    protected void method_25349(class_11909 event, double dragX, double dragY)
    {
        // While dragging, method_44417 is set to true during the cursor move, then reset.
        text.method_44417(true);
        seekCursor(event.comp_4798(), event.comp_4799());
        text.method_44417(false);
    }

    private void seekCursor(double mouseX, double mouseY)
    {
        // The row comes from the content y plus the scroll amount, clamped to existing lines.
        // Mouse 22 px below the top with scroll 9 gives 31/9 = 3, the fourth line.
        int line = Math.max(0, Math.min(lineStarts.size() - 1, (int)((mouseY - method_65514() + method_44387()) / LINE_HEIGHT)));
        int begin = lineStarts.get(line);
        // The end excludes the newline; the last line runs to the text end.
        int end = line + 1 < lineStarts.size() ? Math.max(begin, lineStarts.get(line + 1) - 1) : value().length();
        double targetX = Math.max(0.0, mouseX - method_65513() - GUTTER_WIDTH);
        // The column is the number of characters of the line that fit within targetX pixels,
        // measured with the editor font.
        int offset = begin + font.method_27523(value().substring(begin, end), (int)Math.min(Integer.MAX_VALUE, targetX)).length();
        text.method_44412(class_7533.field_39535, offset);
    }

    @Override
    protected void method_44389(
            class_332 graphics,
            int mouseX,
            int mouseY,
            float delta)
    {
        String value = text.method_44421();
        int cursor = text.method_44424();
        // The caret is visible during even 300-unit periods of method_658's clock counted from
        // focusTime, so it starts visible when focus is gained.
        boolean blink = this.method_25370() && ((class_156.method_658() - focusTime) / 300L) % 2L == 0L;
        int fixedTop = this.method_46427() + (int)this.method_44387();
        graphics.method_25294(
                this.method_65513(),
                fixedTop,
                this.method_65513() + GUTTER_WIDTH - 4,
                fixedTop + field_22759,
                0x66222A35);
        // Only a window of rows is walked: one row above the scroll position through height/9 + 4
        // rows. With scroll 90 and height 100 that is rows 9 to 23, fewer if the text ends.
        int firstLine = Math.max(0, (int)(method_44387() / LINE_HEIGHT) - 1);
        int lastLine = Math.min(lineStarts.size(), firstLine + field_22759 / LINE_HEIGHT + 4);
        int y = this.method_65514() + firstLine * LINE_HEIGHT;
        for (int lineIndex = firstLine; lineIndex < lastLine; ++lineIndex)
        {
            int begin = lineStarts.get(lineIndex);
            int end = lineIndex + 1 < lineStarts.size() ? Math.max(begin, lineStarts.get(lineIndex + 1) - 1) : value.length();
            // Rows outside the method_65510 range are skipped but still advance y.
            if (this.method_65510(y, y + LINE_HEIGHT))
            {
                int lineNumber = lineIndex + 1;
                String number = Integer.toString(lineNumber);
                graphics.method_51433(
                        font,
                        number,
                        this.method_65513() + GUTTER_WIDTH - 8 - font.method_1727(number),
                        y,
                        0xFF7D8998,
                        false);
                int textX = this.method_65513() + GUTTER_WIDTH;
                graphics.method_51433(font, value.substring(begin, end), textX, y, 0xFFE6EDF3, false);
                // A cursor offset equal to a line's newline position belongs to that line; the
                // next offset belongs to the next line, so the caret is drawn once.
                if (blink && cursor >= begin && cursor <= end)
                {
                    int cursorX = textX + font.method_1727(value.substring(begin, cursor));
                    graphics.method_25294(cursorX, y - 1, cursorX + 1, y + LINE_HEIGHT, 0xFFF1F5F9);
                }
            }
            y += LINE_HEIGHT;
        }
    }

    /**
     * Scrolls up when the cursor line is above the view. It scrolls down when the line's bottom
     * passes the height minus method_65512, leaving the line just inside the bottom edge.
     */
    private void scrollToCursor()
    {
        double target = (this.cursorLine() - 1) * LINE_HEIGHT;
        if (target < method_44387())
        {
            this.method_44382(target);
        }
        else if (target + LINE_HEIGHT > this.method_44387() + this.field_22759 - this.method_65512())
        {
            this.method_44382(target - this.field_22759 + LINE_HEIGHT + this.method_65512());
        }
    }

    @Override
    public int method_44391()
    {
        // Content height is one row per line, at least 9 px for empty text.
        return Math.max(LINE_HEIGHT, lineStarts.size() * LINE_HEIGHT);
    }

    @Override
    protected double method_44393()
    {
        // Returns 4.5, half a row.
        return LINE_HEIGHT / 2.0;
    }

    @Override
    public void method_25365(boolean focused)
    {
        super.method_25365(focused);
        if (focused)
        {
            focusTime = class_156.method_658();
        }
    }

    @Override
    public void method_47399(class_6382 output)
    {
        // Narration gives the widget message plus the cursor's line and column.
        output.method_37034(class_6381.field_33788, this.method_25369());
        output.method_37034(class_6381.field_33791, class_2561.method_43470(
                "Blueprint JSON editor, line " + cursorLine() + ", column " + cursorColumn()));
    }

    /**
     * Carries editor state between widgets. The compact constructor rejects a null value, and
     * List.copyOf rejects null lists or null entries and makes both lists unmodifiable. Cursor and
     * scroll are not checked here; restoreState clamps the cursor.
     */
    @Environment(EnvType.CLIENT)
    public record EditorState(
            String value,
            int cursor,
            double scrollAmount,
            java.util.List<String> undo,
            java.util.List<String> redo)
    {
        public EditorState
        {
            value = Objects.requireNonNull(value, "value");
            undo = java.util.List.copyOf(undo);
            redo = java.util.List.copyOf(redo);
        }
    }
}
