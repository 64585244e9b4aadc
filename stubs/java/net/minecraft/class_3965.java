// Stand-in for Minecraft 1.21.11 (not the real game): a block hit result (or a miss).
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 pos;
    private final boolean miss;

    public class_3965(class_243 hitPos, class_2350 side, class_2338 pos, boolean inside) {
        this(hitPos, side, pos, inside, false);
    }

    /**
     * hitPos and inside are dropped here, while the game's hit result keeps both.
     */
    private class_3965(class_243 hitPos, class_2350 side, class_2338 pos, boolean inside, boolean miss) {
        this.side = side;
        this.pos = pos.method_10062();
        this.miss = miss;
    }

    /** A result that hit nothing. */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(pos, side, blockPos, false, true);
    }

    @Override
    public class_240 method_17783() {
        return miss ? class_240.field_1333 : class_240.field_1332;
    }

    public class_2338 method_17777() {
        return pos;
    }

    public class_2350 method_17780() {
        return side;
    }
}
