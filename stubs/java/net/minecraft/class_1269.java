// Stand-in for Minecraft 1.21.11 (not the real game): the result of an interaction.
package net.minecraft;

public final class class_1269 {
    /** Not handled: the game goes on with its own handling. */
    public static final class_1269 field_5811 = new class_1269("pass");
    /** Handled. */
    public static final class_1269 field_5814 = new class_1269("success");

    private final String name;

    private class_1269(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
