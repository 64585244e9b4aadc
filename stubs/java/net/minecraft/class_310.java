// Stand-in for Minecraft 1.21.11 (not the real game): the client singleton.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_239 field_1765 = noTarget();
    public class_327 field_1772 = new class_327();
    public class_315 field_1690 = new class_315();
    public class_309 field_1774 = new class_309();

    /** Host-only: the GUI size screens are opened at. */
    public int guiWidth = 640;
    public int guiHeight = 360;
    /** Host-only: the integrated server of a singleplayer world, else null. */
    public class_1132 integratedServer;
    /** Host-only: the server entry of a multiplayer world, else null. */
    public class_642 serverEntry;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041();
    private final class_776 blockRenderer = new class_776();
    private final class_324 blockColors = new class_324();

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    private static class_239 noTarget() {
        return class_3965.method_17778(new class_243(0, 0, 0), class_2350.field_11036, new class_2338(0, 0, 0));
    }

    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) {
            old.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, guiWidth, guiHeight);
        }
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host-only: runs the tasks queued before this call; tasks they queue wait for the next call. */
    public void runTasks() {
        for (int count = tasks.size(); count > 0; count--) {
            Runnable task = tasks.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    public boolean method_1496() {
        return integratedServer != null;
    }

    public class_1132 method_1576() {
        return integratedServer;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_776 method_1541() {
        return blockRenderer;
    }

    public class_324 method_1505() {
        return blockColors;
    }
}
