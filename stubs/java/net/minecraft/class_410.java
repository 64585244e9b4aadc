// Stand-in for Minecraft 1.21.11 (not the real game): yes/no confirmation screen.
package net.minecraft;

/**
 * Yes/no screen whose two buttons and Escape each hand one boolean answer to the callback; the
 * screen never closes itself, so closing is left to the callback.
 */
public class class_410 extends class_437 {
    private final Callback callback;
    private final class_2561 message;
    private final class_2561 yesText;
    private final class_2561 noText;

    public class_410(Callback callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 2 + 20;
        method_37063(class_4185.method_46430(yesText, button -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, button -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        int y = field_22790 / 2 - 40;
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, y, 0xFFFFFFFF);
        for (class_5481 line : field_22793.method_1728(message, field_22789 - 50)) {
            y += field_22793.field_2000;
            graphics.method_25300(field_22793, line.text, field_22789 / 2, y + 4, 0xFFFFFFFF);
        }
    }

    /** Escape answers no. */
    @Override
    public void method_25419() {
        callback.accept(false);
    }

    /** Called with the answer. */
    @FunctionalInterface
    public interface Callback {
        void accept(boolean confirmed);
    }
}
