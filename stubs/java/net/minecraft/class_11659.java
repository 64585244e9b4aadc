// Stand-in for Minecraft 1.21.11 (not the real game): the queue a world renderer submits custom geometry to.
package net.minecraft;

public interface class_11659 {
    /** Queues {@code geometry} to be drawn later with {@code type}, at the current pose of {@code matrices}. */
    void method_73483(class_4587 matrices, class_1921 type, class_11661 geometry);

    @FunctionalInterface
    interface class_11661 {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }
}
