// Stand-in for Minecraft 1.21.11 (not the real game): the local player (position, yaw, eye and look vector).
package net.minecraft;

import java.util.List;

public class class_746 extends class_1657 {
    private static final double EYE_HEIGHT = 1.62;

    private final class_638 level;
    private double x;
    private double y;
    private double z;
    private float yaw;

    public class_746(class_638 level) {
        this.level = level;
    }

    public class_638 level() {
        return level;
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Degrees: 0 faces south, 90 west, 180 north, 270 east. */
    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public double method_5707(class_243 point) {
        double dx = point.field_1352 - x;
        double dy = point.field_1351 - y;
        double dz = point.field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int method_31477() {
        return class_3532.method_15357(x);
    }

    public int method_31479() {
        return class_3532.method_15357(z);
    }

    public class_243 method_73189() {
        return new class_243(x, y, z);
    }

    /** The horizontal direction nearest to the yaw. */
    public class_2350 method_5735() {
        class_2350[] byQuarter = {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034};
        return byQuarter[Math.floorMod(class_3532.method_15357(yaw / 90.0 + 0.5), 4)];
    }

    public class_243 method_33571() {
        return new class_243(x, y + EYE_HEIGHT, z);
    }

    /** Unit vector of the view direction (level: the player does not look up or down). */
    public class_243 method_5720() {
        double yawRadians = Math.toRadians(yaw);
        return new class_243(-Math.sin(yawRadians), 0, Math.cos(yawRadians));
    }

    /** Host: the recorded messages since the last call. */
    public List<String> takeMessages() {
        List<String> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }
}
