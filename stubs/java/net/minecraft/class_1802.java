// Stand-in for Minecraft 1.21.11 (not the real game): item constants.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", "air"));
    public static final class_1792 field_8600 = class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", "stick"));

    private class_1802() {
    }
}
