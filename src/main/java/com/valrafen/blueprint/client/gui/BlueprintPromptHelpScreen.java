/*
 * Shows a prompt string as width-wrapped lines in a scrollable window, with a status line on top
 * and a line-range counter at the bottom. method_25426 rewraps the prompt and clamps firstLine;
 * the scroll handler moves firstLine within 0..maximumFirstLine(); method_25394 draws the slice
 * those two leave. One button hands the raw, unwrapped prompt to
 * field_22787.field_1774.method_1455 and updates the status text, and the other goes back to
 * parent.
 */
package com.valrafen.blueprint.client.gui;

import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Read-only, scrollable view of the prompt template. */
@Environment(EnvType.CLIENT)
public final class BlueprintPromptHelpScreen extends class_437 {
    private static final int LINE_HEIGHT = 10;

    private final class_437 parent;
    private final String prompt;
    private List<class_5481> lines = List.of();
    private int firstLine;
    private String status = "Scroll to review the local prompt template.";

    public BlueprintPromptHelpScreen(class_437 parent, String prompt) {
        super(class_2561.method_43470("OCK Blueprint Prompt Help"));
        this.parent = Objects.requireNonNull(parent, "parent");
        this.prompt = Objects.requireNonNull(prompt, "prompt");
    }

    @Override
    protected void method_25426() {
        // The wrap width has a floor of 80 so a very narrow window still produces lines;
        // subtracting 32 leaves 16 px on each side, matching the x of 16 used when drawing.
        lines = field_22793.method_1728(class_2561.method_43470(prompt), Math.max(80, field_22789 - 32));
        // Clamped again because rewrapping at a new width changes the line count, and the old
        // firstLine could then start past the last full page.
        firstLine = Math.max(0, Math.min(firstLine, maximumFirstLine()));
        // The two buttons share the width: a 400 px window gives (400-44)/2 = 178, capped to 150,
        // and a 200 px window gives 78, raised to 90.
        int buttonWidth = Math.min(150, Math.max(90, (field_22789 - 44) / 2));
        int left = field_22789 / 2 - buttonWidth - 3;
        int y = field_22790 - 27;
        method_37063(class_4185.method_46430(class_2561.method_43470("Copy prompt"), button -> {
            field_22787.field_1774.method_1455(prompt);
            status = "Prompt copied to the clipboard.";
        }).method_46434(left, y, buttonWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(field_22789 / 2 + 3, y, buttonWidth, 20).method_46431());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount == 0) return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        // Each vertical step moves three lines, and negative amounts move down the text; a zero
        // vertical amount goes to the superclass unchanged.
        firstLine = Math.max(0, Math.min(maximumFirstLine(), firstLine + (verticalAmount < 0 ? 3 : -3)));
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 10, 0xFFFFFFFF);
        graphics.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, 23, 0xFF9FD3FF);
        // end stops at lines.size(), so a short final page is drawn without indexing past the
        // list.
        int end = Math.min(lines.size(), firstLine + visibleLineCount());
        int y = 38;
        for (int index = firstLine; index < end; index++) {
            graphics.method_51430(field_22793, lines.get(index), 16, y, 0xFFE6EDF3, false);
            y += LINE_HEIGHT;
        }
        // Shows 0 as the start when nothing is wrapped, so an empty prompt reads 0-0 / 0 rather
        // than 1-0.
        graphics.method_51433(field_22793, "Lines " + (lines.isEmpty() ? 0 : firstLine + 1) + '-'
                + end + " / " + lines.size(), 16, field_22790 - 40, 0xFF8996A5, false);
    }

    private int visibleLineCount() {
        // 82 px are kept for the header and footer, so a 282 px window fits (282-82)/10 = 20
        // lines; at least one line is always allowed.
        return Math.max(1, (field_22790 - 82) / LINE_HEIGHT);
    }

    private int maximumFirstLine() {
        // Last valid start index: 100 lines with 20 visible gives 80, and fewer lines than fit
        // gives 0.
        return Math.max(0, lines.size() - visibleLineCount());
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
