// Stand-in for Minecraft 1.21.11 (not the real game): host helper that runs one world render pass and sums up what was drawn.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4604;
import net.minecraft.class_761;

public final class RenderPass {
    private RenderPass() {
    }

    /**
     * Calls every AFTER_ENTITIES listener with a context whose camera is the player's eye, then draws the
     * queued geometry into one recorder per render type and returns a summary, one line per render type.
     */
    public static String run(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            return "render: nothing drawn (no world)";
        }
        class_243 eye = client.field_1724.method_33571();
        class_243 look = client.field_1724.method_5720();

        class_12075 worldState = new class_12075();
        worldState.field_63082.field_63078 = eye;
        class_761 worldRenderer = new class_761(new class_4604(eye, look));
        class_4587 matrices = new class_4587();
        List<Submission> queued = new ArrayList<>();
        class_11659 queue = (stack, type, geometry) ->
                queued.add(new Submission(stack.method_23760().method_56822(), type, geometry));
        WorldRenderContext context = new WorldRenderContext() {
            @Override
            public class_12075 worldState() {
                return worldState;
            }

            @Override
            public class_4587 matrices() {
                return matrices;
            }

            @Override
            public class_11659 commandQueue() {
                return queue;
            }

            @Override
            public class_761 worldRenderer() {
                return worldRenderer;
            }
        };

        // Only the AFTER_ENTITIES listeners run, once per call; in the game with Fabric API, each
        // frame also fires the other world render events around the world pass.
        for (WorldRenderEvents.AfterEntities listener : WorldRenderEvents.AFTER_ENTITIES.listeners()) {
            listener.afterEntities(context);
        }

        Map<class_1921, Recorder> recorders = new LinkedHashMap<>();
        for (Submission submission : queued) {
            Recorder recorder = recorders.computeIfAbsent(submission.type(), type -> new Recorder());
            submission.geometry().render(submission.pose(), recorder);
        }

        if (recorders.isEmpty()) {
            return "render: nothing drawn";
        }
        StringBuilder summary = new StringBuilder();
        recorders.forEach((type, recorder) -> {
            if (!summary.isEmpty()) {
                summary.append('\n');
            }
            summary.append("render: ").append(type.name()).append(' ')
                    .append(recorder.describe(type.verticesPerPrimitive()));
        });
        return summary.toString();
    }

    private record Submission(class_4587.class_4665 pose, class_1921 type, class_11659.class_11661 geometry) {
    }

    /** Records the vertices given to it; a vertex's colour is the one passed to method_1336 after it. */
    private static final class Recorder implements class_4588 {
        private final List<Integer> colours = new ArrayList<>();

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            colours.add(null);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            requireVertex("colour");
            colours.set(colours.size() - 1,
                    clamp(alpha) << 24 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue));
            return this;
        }

        /**
         * The uv, overlay, light and normal values are dropped here, and only their order after a
         * vertex is checked; the game's buffer builder writes each of them into the vertex when
         * its format has that element.
         */
        @Override
        public class_4588 method_22913(float u, float v) {
            requireVertex("uv");
            return this;
        }

        @Override
        public class_4588 method_22922(int overlay) {
            requireVertex("overlay");
            return this;
        }

        @Override
        public class_4588 method_60803(int light) {
            requireVertex("light");
            return this;
        }

        @Override
        public class_4588 method_22914(float normalX, float normalY, float normalZ) {
            requireVertex("normal");
            return this;
        }

        private void requireVertex(String what) {
            if (colours.isEmpty()) {
                throw new IllegalStateException(what + " given before any vertex");
            }
        }

        private static int clamp(int channel) {
            return Math.max(0, Math.min(255, channel));
        }

        String describe(int verticesPerPrimitive) {
            if (colours.isEmpty()) {
                return "nothing drawn";
            }
            String unit = verticesPerPrimitive == 4 ? "quads" : verticesPerPrimitive == 2 ? "lines" : "vertices";
            int size = verticesPerPrimitive == 4 || verticesPerPrimitive == 2 ? verticesPerPrimitive : 1;
            int primitives = colours.size() / size;
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (int i = 0; i < primitives; i++) {
                counts.merge(colourOf(i * size, size), 1, Integer::sum);
            }
            StringBuilder text = new StringBuilder(unit).append('=').append(primitives).append(" colours={");
            boolean first = true;
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                text.append(first ? "" : ", ").append(entry.getKey()).append(" x").append(entry.getValue());
                first = false;
            }
            text.append('}');
            int loose = colours.size() - primitives * size;
            if (loose > 0) {
                text.append(" (+").append(loose).append(" loose vertices)");
            }
            return text.toString();
        }

        /** The colour shared by the vertices of one primitive: "#AARRGGBB", "mixed", or "none". */
        private String colourOf(int start, int size) {
            Integer colour = colours.get(start);
            for (int i = start + 1; i < start + size; i++) {
                if (!Objects.equals(colour, colours.get(i))) {
                    return "mixed";
                }
            }
            return colour == null ? "none" : String.format("#%08X", colour);
        }
    }
}
