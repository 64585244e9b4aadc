// Stand-in for Minecraft 1.21.11 (not the real game): a view frustum: within 256 blocks of the camera and not behind it.
package net.minecraft;

public class class_4604 {
    private static final double RANGE = 256.0;

    private final double cameraX;
    private final double cameraY;
    private final double cameraZ;
    private final double lookX;
    private final double lookY;
    private final double lookZ;

    /** Host-facing: a frustum for a camera at {@code camera} looking along {@code look}. */
    public class_4604(class_243 camera, class_243 look) {
        cameraX = camera.field_1352;
        cameraY = camera.field_1351;
        cameraZ = camera.field_1350;
        lookX = look.field_1352;
        lookY = look.field_1351;
        lookZ = look.field_1350;
    }

    public boolean method_23093(class_238 box) {
        double dx = Math.max(Math.max(box.field_1323 - cameraX, cameraX - box.field_1320), 0.0);
        double dy = Math.max(Math.max(box.field_1322 - cameraY, cameraY - box.field_1325), 0.0);
        double dz = Math.max(Math.max(box.field_1321 - cameraZ, cameraZ - box.field_1324), 0.0);
        if (dx * dx + dy * dy + dz * dz > RANGE * RANGE) {
            return false;
        }
        // Visible unless every corner lies behind the camera plane.
        for (int corner = 0; corner < 8; corner++) {
            double x = (corner & 1) == 0 ? box.field_1323 : box.field_1320;
            double y = (corner & 2) == 0 ? box.field_1322 : box.field_1325;
            double z = (corner & 4) == 0 ? box.field_1321 : box.field_1324;
            if (inFront(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    public boolean method_74404(double x, double y, double z) {
        double dx = x - cameraX;
        double dy = y - cameraY;
        double dz = z - cameraZ;
        return dx * dx + dy * dy + dz * dz <= RANGE * RANGE && inFront(x, y, z);
    }

    private boolean inFront(double x, double y, double z) {
        return (x - cameraX) * lookX + (y - cameraY) * lookY + (z - cameraZ) * lookZ >= 0.0;
    }
}
