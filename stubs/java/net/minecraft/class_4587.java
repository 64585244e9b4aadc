// Stand-in for Minecraft 1.21.11 (not the real game): a pose stack of translations.
package net.minecraft;

import java.util.ArrayDeque;

public class class_4587 {
    /**
     * Each pose keeps only a translation here, whereas the game's pose stack also carries rotation
     * and scale.
     */
    private final ArrayDeque<class_4665> poses = new ArrayDeque<>();

    public class_4587() {
        poses.push(new class_4665());
    }

    public void method_22903() {
        poses.push(poses.peek().method_56822());
    }

    public void method_22909() {
        if (poses.size() == 1) {
            throw new IllegalStateException("pose stack popped more often than pushed");
        }
        poses.pop();
    }

    public void method_22904(double x, double y, double z) {
        class_4665 top = poses.peek();
        top.x += x;
        top.y += y;
        top.z += z;
    }

    public class_4665 method_23760() {
        return poses.peek();
    }

    /** One pose: a translation. */
    public static final class class_4665 {
        double x;
        double y;
        double z;

        class_4665() {
        }

        public void method_66521(class_4665 other) {
            x = other.x;
            y = other.y;
            z = other.z;
        }

        public class_4665 method_56822() {
            class_4665 copy = new class_4665();
            copy.method_66521(this);
            return copy;
        }

        public void method_67796(float x, float y, float z) {
            this.x += x;
            this.y += y;
            this.z += z;
        }
    }
}
