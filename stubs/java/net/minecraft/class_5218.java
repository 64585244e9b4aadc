// Stand-in for Minecraft 1.21.11 (not the real game): a place inside a world's save folder.
package net.minecraft;

public final class class_5218 {
    /** The save folder itself. */
    public static final class_5218 field_24188 = new class_5218(".");

    final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }
}
