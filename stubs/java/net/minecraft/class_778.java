// Stand-in for Minecraft 1.21.11 (not the real game): the block model renderer: a unit cube, 6 faces of 4 vertices.
package net.minecraft;

/**
 * Only a cube is drawn here: the model is not read, and the pose is applied as a plain offset of
 * pose.x, y and z.
 */
public final class class_778 {
    /** Per face: the normal, then its four corners (x, y, z, each 0 or 1). */
    private static final int[][] FACES = {
            {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
            {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0},
            {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
            {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
            {1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1},
    };

    private class_778() {
    }

    /**
     * Emits one unit cube of 24 vertices whatever the model, and only adds pose.x, y and z; the
     * game draws the model's own quads through the full pose matrix.
     */
    public static void method_3367(
            class_4587.class_4665 pose,
            class_4588 consumer,
            class_1087 model,
            float red,
            float green,
            float blue,
            int packedLight,
            int overlay
    ) {
        int r = channel(red);
        int g = channel(green);
        int b = channel(blue);
        for (int[] face : FACES) {
            for (int corner = 0; corner < 4; corner++) {
                int at = 3 + corner * 3;
                consumer.method_22912(
                                (float) (pose.x + face[at]),
                                (float) (pose.y + face[at + 1]),
                                (float) (pose.z + face[at + 2]))
                        .method_1336(r, g, b, 255)
                        .method_22913(corner == 1 || corner == 2 ? 1.0F : 0.0F, corner >= 2 ? 1.0F : 0.0F)
                        .method_22922(overlay)
                        .method_60803(packedLight)
                        .method_22914(face[0], face[1], face[2]);
            }
        }
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }
}
