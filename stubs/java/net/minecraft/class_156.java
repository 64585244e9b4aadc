// Stand-in for Minecraft 1.21.11 (not the real game): misc utilities (clock, OS helper that only prints).
package net.minecraft;

import java.nio.file.Path;

public class class_156 {
    private static final class_158 OS = new class_158();

    /** Monotonic milliseconds. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The platform helper. */
    public static class_158 method_668() {
        return OS;
    }

    /** Platform helper: opening a folder prints it instead of starting a file browser. */
    public static final class class_158 {
        private class_158() {
        }

        public void method_60932(Path folder) {
            System.out.println("open folder: " + folder);
        }
    }
}
