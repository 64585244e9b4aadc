// Stand-in for Minecraft 1.21.11 (not the real game): text component (literal, translatable from en_us.json, empty).
package net.minecraft;

public interface class_2561 {
    /** Plain text. */
    String getString();

    /** Literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text, false);
    }

    /** Translatable text, resolved from the lang files on the classpath. */
    static class_2561 method_43471(String key) {
        return new class_5250(key, true);
    }

    /** Empty text. */
    static class_2561 method_43473() {
        return new class_5250("", false);
    }
}
