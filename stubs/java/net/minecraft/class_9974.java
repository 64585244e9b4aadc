// Stand-in for Minecraft 1.21.11 (not the real game): the shape outline renderer: 12 edges a box, 2 vertices an edge.
package net.minecraft;

public final class class_9974 {
    private class_9974() {
    }

    /**
     * Draws the 12 edges of each box in the shape and only adds pose.x, y and z; the game walks
     * the shape's outline edges and transforms them by the full pose matrix.
     */
    public static void method_62296(
            class_4587 matrices,
            class_4588 consumer,
            class_265 shape,
            double x,
            double y,
            double z,
            int argb,
            float lineWidth
    ) {
        class_4587.class_4665 pose = matrices.method_23760();
        double ox = pose.x + x;
        double oy = pose.y + y;
        double oz = pose.z + z;
        for (class_238 box : shape.boxes()) {
            double[] xs = {box.field_1323, box.field_1320};
            double[] ys = {box.field_1322, box.field_1325};
            double[] zs = {box.field_1321, box.field_1324};
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    edge(consumer, argb, ox, oy, oz, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j]);
                    edge(consumer, argb, ox, oy, oz, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j]);
                    edge(consumer, argb, ox, oy, oz, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1]);
                }
            }
        }
    }

    private static void edge(
            class_4588 consumer, int argb, double ox, double oy, double oz,
            double x1, double y1, double z1, double x2, double y2, double z2
    ) {
        float dx = (float) (x2 - x1);
        float dy = (float) (y2 - y1);
        float dz = (float) (z2 - z1);
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length > 0.0F) {
            dx /= length;
            dy /= length;
            dz /= length;
        }
        vertex(consumer, argb, ox + x1, oy + y1, oz + z1, dx, dy, dz);
        vertex(consumer, argb, ox + x2, oy + y2, oz + z2, dx, dy, dz);
    }

    private static void vertex(
            class_4588 consumer, int argb, double x, double y, double z, float nx, float ny, float nz
    ) {
        consumer.method_22912((float) x, (float) y, (float) z)
                .method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24)
                .method_22914(nx, ny, nz);
    }
}
