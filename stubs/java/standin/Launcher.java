// Stand-in for Fabric Loader (not the real one): starts the stand-in client with the mod, its mixins applied.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Does Fabric Loader's part: reads {@code fabric.mod.json}, applies the mixins it names through Mixin,
 * creates its {@code main} and {@code client} entrypoints and calls them, then runs the host.
 *
 * <p>Start: {@code java -cp <classes and libraries> standin.Launcher}, commands on standard input.
 */
public final class Launcher {
    private static IMixinTransformer transformer;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("joml.nounsafe", "true");
        Function<String, String> host = boot();
        Method loop = host.getClass().getMethod("loop", InputStream.class, PrintStream.class);
        loop.invoke(host, System.in, System.out);
    }

    /**
     * Builds a fresh transforming class loader, runs the mod's entrypoints inside it and returns its host:
     * a function that runs one command line and returns what it printed. Mixin itself is set up once per JVM.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Function<String, String> boot() {
        try {
            JsonObject mod = readModJson();
            if (transformer == null) {
                transformer = startMixin(strings(mod.get("mixins"), "config"));
            }
            TransformingClassLoader loader = new TransformingClassLoader(classPath(), Launcher.class.getClassLoader(), transformer);
            StandinMixinService.loader = loader;
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            List<Object> mains = create(loader, strings(entrypoints.get("main"), "value"), "net.fabricmc.api.ModInitializer");
            List<Object> clients = create(loader, strings(entrypoints.get("client"), "value"), "net.fabricmc.api.ClientModInitializer");
            for (Object entrypoint : mains) {
                entrypoint.getClass().getMethod("onInitialize").invoke(entrypoint);
            }
            for (Object entrypoint : clients) {
                entrypoint.getClass().getMethod("onInitializeClient").invoke(entrypoint);
            }
            return (Function<String, String>) loader.loadClass("standin.Host").getConstructor().newInstance();
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("the mod failed to start", exception.getCause());
        } catch (ReflectiveOperationException | IOException exception) {
            throw new IllegalStateException("the stand-in could not start", exception);
        }
    }

    private static JsonObject readModJson() throws IOException {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json is not on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The strings of a JSON array whose entries are strings or objects holding the string under {@code key}. */
    private static List<String> strings(JsonElement array, String key) {
        List<String> result = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement entry : array.getAsJsonArray()) {
                result.add(entry.isJsonObject() ? entry.getAsJsonObject().get(key).getAsString() : entry.getAsString());
            }
        }
        return result;
    }

    private static IMixinTransformer startMixin(List<String> configs) throws ReflectiveOperationException {
        MixinBootstrap.init();
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        // The mod is client-side: Mixin applies the configs' "client" lists only on the client side.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        if (StandinMixinService.transformerFactory == null) {
            throw new IllegalStateException("Mixin offered no transformer factory to the stand-in service");
        }
        return StandinMixinService.transformerFactory.createTransformer();
    }

    private static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry.isEmpty() ? "." : entry).toAbsolutePath().toUri().toURL());
        }
        return urls.toArray(URL[]::new);
    }

    private static List<Object> create(ClassLoader loader, List<String> classNames, String interfaceName)
            throws ReflectiveOperationException {
        Class<?> required = loader.loadClass(interfaceName);
        List<Object> result = new ArrayList<>();
        for (String className : classNames) {
            Class<?> type = loader.loadClass(className);
            if (!required.isAssignableFrom(type)) {
                throw new IllegalStateException(className + " does not implement " + interfaceName);
            }
            result.add(type.getDeclaredConstructor().newInstance());
        }
        return result;
    }
}
