// Stand-in for Minecraft 1.21.11 (not the real game): the host that runs the stand-in client on text commands.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_11908;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Runs the stand-in client: one command a line (see the command list in README.md). {@link #apply} runs one line and
 * returns what it printed; {@link #loop} reads lines until {@code quit} or the end of the input.
 */
public final class Host implements Function<String, String> {
    private static final int MAX_FILL = 32768;
    /** Commands whose argument is free text: a {@code #} in it is not a comment. */
    private static final Set<String> FREE_TEXT = Set.of("type", "click", "slide", "drop", "clipboard");
    private static Map<String, Integer> glfwKeys;

    private final class_310 client = class_310.method_1551();
    /** GLFW key -> ticks it stays held. */
    private final Map<Integer, Integer> heldKeys = new HashMap<>();
    private PrintStream out;
    private boolean stopped;

    /** Reads commands until {@code quit} or the end of the input (which quits too), printing their output. */
    public void loop(InputStream in, PrintStream printTo) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while (!stopped && (line = reader.readLine()) != null) {
            print(printTo, apply(line));
        }
        if (!stopped) {
            print(printTo, apply("quit"));
        }
    }

    private static void print(PrintStream printTo, String text) {
        if (!text.isEmpty()) {
            printTo.println(text);
        }
        printTo.flush();
    }

    /** Runs one command line and returns what it printed (also what the game printed meanwhile), without a final newline. */
    @Override
    public synchronized String apply(String line) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        out = new PrintStream(captured, true, StandardCharsets.UTF_8);
        System.setOut(out);
        try {
            run(line.strip());
        } catch (IllegalArgumentException | IllegalStateException | IOException | UncheckedIOException exception) {
            out.println("error: " + exception.getMessage());
        } catch (RuntimeException exception) {
            out.println("error: " + exception);
            exception.printStackTrace();
        } finally {
            System.setOut(systemOut);
            out.flush();
        }
        return captured.toString(StandardCharsets.UTF_8).stripTrailing();
    }

    private void run(String line) throws IOException {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (stopped) {
            throw new IllegalStateException("the client has stopped");
        }
        String[] words = line.split("\\s+");
        String command = words[0].toLowerCase(Locale.ROOT);
        String rest = line.substring(words[0].length()).strip();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!FREE_TEXT.contains(command)) {
            args = withoutComment(args);
        }
        switch (command) {
            case "world" -> join(args, "world FOLDER [DIMENSION]", true);
            case "server" -> join(args, "server ADDRESS [DIMENSION]", false);
            case "leave" -> leave(args);
            case "tick" -> {
                arity(args, 0, 1, "tick [N]");
                ticks(args.length == 0 ? 1 : positive(args[0]));
            }
            case "wait" -> {
                arity(args, 1, 1, "wait MS");
                waitMillis(number(args[0]));
            }
            case "player" -> movePlayer(args);
            case "look" -> look(args);
            case "item" -> {
                arity(args, 1, 1, "item ID");
                player().setMainHand(new class_1799(item(args[0]), 1));
            }
            case "give" -> {
                arity(args, 2, 2, "give ID COUNT");
                player().method_31548().add(new class_1799(item(args[0]), positive(args[1])));
            }
            case "use" -> use(args);
            case "setblock" -> {
                arity(args, 4, 4, "setblock X Y Z STATE");
                level().setBlock(position(args, 0), BlockStates.parse(args[3]));
            }
            case "fill" -> fill(args);
            case "getblock" -> {
                arity(args, 3, 3, "getblock X Y Z");
                out.println(class_2259.method_9685(level().method_8320(position(args, 0))));
            }
            case "chunk" -> chunk(args);
            case "key" -> key(args);
            case "hold" -> hold(args);
            case "type" -> report(ScreenDriver.type(screen(), rest));
            case "click" -> report(ScreenDriver.click(screen(), rest));
            case "slide" -> slide(rest);
            case "scroll" -> {
                arity(args, 1, 1, "scroll AMOUNT");
                report(ScreenDriver.scroll(screen(), decimal(args[0])));
            }
            case "drag" -> {
                arity(args, 2, 2, "drag X Y");
                report(ScreenDriver.drag(screen(), decimal(args[0]), decimal(args[1])));
            }
            case "drop" -> report(ScreenDriver.drop(screen(), Path.of(rest)));
            case "clipboard" -> clipboard(rest);
            case "screen" -> {
                arity(args, 0, 0, "screen");
                out.println(client.field_1755 == null ? "no screen" : ScreenDriver.describe(client.field_1755));
            }
            case "hud" -> hud(args);
            case "render" -> {
                arity(args, 0, 0, "render");
                level();
                out.println(RenderPass.run(client));
            }
            case "messages" -> {
                arity(args, 0, 0, "messages");
                List<String> messages = player().takeMessages();
                out.println(messages.isEmpty() ? "(no messages)" : String.join("\n", messages));
            }
            case "size" -> resize(args);
            case "quit" -> {
                arity(args, 0, 0, "quit");
                ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
                stopped = true;
            }
            default -> throw new IllegalArgumentException("unknown command '" + words[0] + "'");
        }
    }

    // --- worlds

    private void join(String[] args, String usage, boolean singleplayer) {
        arity(args, 1, 2, usage);
        class_2960 dimension = class_2960.method_60654(args.length > 1 ? args[1] : "minecraft:overworld");
        class_638 level = new class_638(class_5321.<class_1937>of(dimension));
        class_746 player = new class_746(level);
        // A new player always starts at 0.5, 64, 0.5 in a level with no blocks set, not where a
        // saved world or a server would place them.
        player.setPosition(0.5, 64, 0.5);
        client.integratedServer = singleplayer ? new class_1132(args[0]) : null;
        client.serverEntry = singleplayer ? null : new class_642(args[0]);
        client.field_1687 = level;
        client.field_1724 = player;
        client.field_1765 = miss();
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.listeners().forEach(listener -> listener.afterWorldChange(client, level));
    }

    private void leave(String[] args) {
        arity(args, 0, 0, "leave");
        client.field_1687 = null;
        client.field_1724 = null;
        client.integratedServer = null;
        client.serverEntry = null;
        client.field_1765 = miss();
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.listeners().forEach(listener -> listener.afterWorldChange(client, null));
    }

    private class_638 level() {
        if (client.field_1687 == null) {
            throw new IllegalStateException("not in a world (use: world FOLDER)");
        }
        return client.field_1687;
    }

    private class_746 player() {
        level();
        return client.field_1724;
    }

    // --- ticks and keys

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * A tick here only fires the start and end tick events, calls client.runTasks and ticks the
     * open screen; the game's tick also advances the world, entities and input.
     */
    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.listeners().forEach(listener -> listener.onStartTick(client));
        client.runTasks();
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        for (Iterator<Map.Entry<Integer, Integer>> it = heldKeys.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> held = it.next();
            if (held.setValue(held.getValue() - 1) <= 1) {
                it.remove();
                setKeyDown(held.getKey(), false);
            }
        }
    }

    /**
     * Ticks back to back with a 5 ms sleep between them until the deadline, so far more often than
     * the game's 20 ticks a second.
     */
    private void waitMillis(int millis) {
        long deadline = System.nanoTime() + millis * 1_000_000L;
        do {
            tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.nanoTime() < deadline);
    }

    private void key(String[] args) {
        if (args.length < 1 || args.length > 3) {
            throw new IllegalArgumentException("usage: key NAME [shift] [ctrl]");
        }
        int key = glfwKey(args[0]);
        boolean shift = false;
        boolean ctrl = false;
        for (int i = 1; i < args.length; i++) {
            switch (args[i].toLowerCase(Locale.ROOT)) {
                case "shift" -> shift = true;
                case "ctrl" -> ctrl = true;
                default -> throw new IllegalArgumentException("unknown modifier '" + args[i] + "' (use shift or ctrl)");
            }
        }
        if (client.field_1755 != null) {
            report(ScreenDriver.key(client.field_1755, key, shift, ctrl));
            return;
        }
        // The key bindings see the press at the end of the next tick, which runs now; a modifier stays down through it.
        class_304.press(key);
        if (shift) {
            holdFor(glfwKey("LEFT_SHIFT"), 1);
        }
        if (ctrl) {
            holdFor(glfwKey("LEFT_CONTROL"), 1);
        }
        tick();
    }

    private void hold(String[] args) {
        arity(args, 2, 2, "hold NAME TICKS");
        int key = glfwKey(args[0]);
        int ticks = positive(args[1]);
        holdFor(key, ticks);
        ticks(ticks);
    }

    private void holdFor(int key, int ticks) {
        heldKeys.merge(key, ticks, Math::max);
        setKeyDown(key, true);
    }

    /** Keyboard state, and the pressed state of the movement mappings bound to that key. */
    private void setKeyDown(int key, boolean down) {
        class_3675.setHeld(key, down);
        class_11908 event = new class_11908(key, 0, 0);
        for (class_304 mapping : List.of(client.field_1690.field_1894, client.field_1690.field_1881,
                client.field_1690.field_1913, client.field_1690.field_1849)) {
            if (mapping.method_1417(event)) {
                mapping.method_23481(down && client.field_1755 == null);
            }
        }
    }

    /** The GLFW key code named without its {@code GLFW_KEY_} prefix. */
    private static int glfwKey(String name) {
        Integer key = glfwKeys().get("GLFW_KEY_" + name.toUpperCase(Locale.ROOT));
        if (key == null) {
            throw new IllegalArgumentException("unknown key '" + name + "' (a GLFW key name without GLFW_KEY_, e.g. B, ESCAPE, PAGE_UP)");
        }
        return key;
    }

    /**
     * The GLFW_KEY_ constants of org.lwjgl.glfw.GLFW, read from its class file: initializing that class
     * (as reflective field access would) loads the native GLFW library, which the stand-in does not have.
     */
    private static synchronized Map<String, Integer> glfwKeys() {
        if (glfwKeys == null) {
            Map<String, Integer> keys = new HashMap<>();
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
                if (in == null) {
                    throw new IllegalStateException("org.lwjgl.glfw.GLFW is not on the class path");
                }
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                        if (name.startsWith("GLFW_KEY_") && value instanceof Integer code) {
                            keys.put(name, code);
                        }
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            glfwKeys = keys;
        }
        return glfwKeys;
    }

    // --- player, crosshair, blocks

    private void movePlayer(String[] args) {
        arity(args, 3, 4, "player X Y Z [YAW]");
        class_746 player = player();
        player.setPosition(decimal(args[0]), decimal(args[1]), decimal(args[2]));
        if (args.length > 3) {
            player.setYaw((float) decimal(args[3]));
        }
    }

    private void look(String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("none")) {
            client.field_1765 = miss();
            return;
        }
        arity(args, 3, 4, "look X Y Z [FACE] | look none");
        client.field_1765 = blockHit(args);
    }

    private void use(String[] args) {
        arity(args, 3, 4, "use X Y Z [FACE]");
        class_746 player = player();
        class_3965 hit = blockHit(args);
        // Only the Fabric callbacks run here: when every listener passes, nothing else happens,
        // while the game would go on to the held item and the block's own use.
        for (UseBlockCallback listener : UseBlockCallback.EVENT.listeners()) {
            if (listener.interact(player, client.field_1687, class_1268.field_5808, hit) != class_1269.field_5811) {
                return;
            }
        }
    }

    /** A hit on the block at args[0..2], on the face args[3] (default up), at the middle of that face. */
    private static class_3965 blockHit(String[] args) {
        class_2338 pos = position(args, 0);
        class_2350 face = args.length > 3 ? class_2350.method_10168(args[3].toLowerCase(Locale.ROOT)) : class_2350.field_11036;
        if (face == null) {
            throw new IllegalArgumentException("unknown face '" + args[3] + "' (down, up, north, south, west, east)");
        }
        class_243 offset = new class_243(face.method_10148(), face.method_10164(), face.method_10165()).method_1021(0.5);
        return new class_3965(pos.method_46558().method_1019(offset), face, pos, false);
    }

    private class_3965 miss() {
        class_243 eye = client.field_1724 == null ? new class_243(0, 0, 0) : client.field_1724.method_33571();
        return class_3965.method_17778(eye, class_2350.field_11036, new class_2338(0, 0, 0));
    }

    private static class_1792 item(String id) {
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(id));
        if (item == null) {
            throw new IllegalArgumentException("unknown item '" + id + "'");
        }
        return item;
    }

    private void fill(String[] args) {
        arity(args, 7, 7, "fill X1 Y1 Z1 X2 Y2 Z2 STATE");
        class_2338 a = position(args, 0);
        class_2338 b = position(args, 3);
        class_2680 state = BlockStates.parse(args[6]);
        class_638 level = level();
        int minX = Math.min(a.method_10263(), b.method_10263()), maxX = Math.max(a.method_10263(), b.method_10263());
        int minY = Math.min(a.method_10264(), b.method_10264()), maxY = Math.max(a.method_10264(), b.method_10264());
        int minZ = Math.min(a.method_10260(), b.method_10260()), maxZ = Math.max(a.method_10260(), b.method_10260());
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > MAX_FILL) {
            throw new IllegalArgumentException("fill of " + volume + " blocks is over the limit of " + MAX_FILL);
        }
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    level.setBlock(new class_2338(x, y, z), state);
                }
            }
        }
    }

    private void chunk(String[] args) {
        arity(args, 3, 3, "chunk load|unload CX CZ");
        int chunkX = number(args[1]);
        int chunkZ = number(args[2]);
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "load" -> level().loadChunk(chunkX, chunkZ);
            case "unload" -> level().method_2861().method_2859(new class_1923(chunkX, chunkZ));
            default -> throw new IllegalArgumentException("usage: chunk load|unload CX CZ");
        }
    }

    // --- screens, clipboard, HUD

    private class_437 screen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.field_1755;
    }

    private void slide(String rest) {
        int split = rest.lastIndexOf(' ');
        if (split < 0) {
            throw new IllegalArgumentException("usage: slide LABEL VALUE");
        }
        report(ScreenDriver.slide(screen(), rest.substring(0, split).strip(), decimal(rest.substring(split + 1))));
    }

    private void clipboard(String rest) throws IOException {
        if (rest.isEmpty()) {
            out.println(client.field_1774.method_1460());
        } else if (rest.equals("set") || rest.startsWith("set ")) {
            // "\n" in the text stands for a line break.
            client.field_1774.method_1455(rest.substring(3).strip().replace("\\n", "\n"));
        } else if (rest.startsWith("file ")) {
            client.field_1774.method_1455(Files.readString(Path.of(rest.substring(5).strip())));
        } else {
            throw new IllegalArgumentException("usage: clipboard | clipboard set TEXT | clipboard file PATH");
        }
    }

    private void hud(String[] args) {
        arity(args, 0, 0, "hud");
        class_332 graphics = new class_332(client.field_1772, client.guiWidth, client.guiHeight);
        HudElementRegistry.renderAll(graphics);
        List<String> drawn = graphics.drawnText();
        out.println(drawn.isEmpty() ? "(nothing drawn)" : String.join("\n", drawn));
    }

    private void resize(String[] args) {
        arity(args, 2, 2, "size W H");
        client.guiWidth = positive(args[0]);
        client.guiHeight = positive(args[1]);
        if (client.field_1755 != null) {
            client.field_1755.method_25423(client, client.guiWidth, client.guiHeight);
        }
    }

    /** Prints a screen driver's answer: "" on success, else its error line. */
    private void report(String result) {
        if (!result.isEmpty()) {
            out.println("error: " + result);
        }
    }

    // --- arguments

    /** Drops a trailing comment: the words from the first one starting with '#'. */
    private static String[] withoutComment(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("#")) {
                return Arrays.copyOf(args, i);
            }
        }
        return args;
    }

    private static void arity(String[] args, int min, int max, String usage) {
        if (args.length < min || args.length > max) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private static class_2338 position(String[] args, int from) {
        return new class_2338(number(args[from]), number(args[from + 1]), number(args[from + 2]));
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("expected a whole number, got '" + text + "'");
        }
    }

    private static int positive(String text) {
        int value = number(text);
        if (value < 1) {
            throw new IllegalArgumentException("expected a number of at least 1, got '" + text + "'");
        }
        return value;
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("expected a number, got '" + text + "'");
        }
    }
}
