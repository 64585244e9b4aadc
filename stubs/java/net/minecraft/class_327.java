// Stand-in for Minecraft 1.21.11 (not the real game): font (6 px per character, line height 9, word wrapping).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    private static final int CHAR_WIDTH = 6;

    /** Line height. */
    public final int field_2000 = 9;

    public class_327() {
    }

    /** Width of the text in pixels. */
    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces where possible. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        int columns = Math.max(1, maxWidth / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\r?\n", -1)) {
            int start = 0;
            while (paragraph.codePointCount(start, paragraph.length()) > columns) {
                int limit = paragraph.offsetByCodePoints(start, columns);
                int space = paragraph.lastIndexOf(' ', limit);
                if (space > start) {
                    lines.add(new class_5481(paragraph.substring(start, space)));
                    start = space + 1;
                } else {
                    lines.add(new class_5481(paragraph.substring(start, limit)));
                    start = limit;
                }
            }
            lines.add(new class_5481(paragraph.substring(start)));
        }
        return lines;
    }

    /** The longest start of the text that fits in maxWidth. */
    public String method_27523(String text, int maxWidth) {
        int columns = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= columns) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, columns));
    }
}
