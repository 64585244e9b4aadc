// Stand-in for Minecraft 1.21.11 (not the real game): a vertex consumer; a vertex starts with method_22912.
package net.minecraft;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_1336(int red, int green, int blue, int alpha);

    class_4588 method_22913(float u, float v);

    class_4588 method_22922(int overlay);

    class_4588 method_60803(int light);

    class_4588 method_22914(float normalX, float normalY, float normalZ);
}
