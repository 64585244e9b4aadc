// Stand-in for Fabric Loader (not the real one): the class loader that passes game and mod classes through Mixin.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for the stand-in game, the mod and the host ({@code net.minecraft}, {@code net.fabricmc},
 * {@code com.mojang}, {@code com.valrafen}, {@code standin}): it defines those classes itself from the
 * class path, with their bytes passed through the Mixin transformer. Everything else (the JDK, Mixin,
 * ASM, Gson, SLF4J, GLFW, JOML and the launcher's own bootstrap classes) comes from the parent.
 */
final class TransformingClassLoader extends URLClassLoader {
    private static final String[] OWN_PREFIXES = {"net.minecraft.", "net.fabricmc.", "com.mojang.", "com.valrafen.", "standin."};
    private static final Set<String> BOOTSTRAP = Set.of(
            "standin.Launcher", "standin.TransformingClassLoader", "standin.StandinMixinService", "standin.StandinGlobalProperties");

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(URL[] classPath, ClassLoader parent, IMixinTransformer transformer) {
        super("standin-transforming", classPath, parent);
        this.transformer = transformer;
    }

    static boolean ownsClass(String name) {
        int nested = name.indexOf('$');
        if (BOOTSTRAP.contains(nested < 0 ? name : name.substring(0, nested))) {
            return false;
        }
        for (String prefix : OWN_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!ownsClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (!ownsClass(name)) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes = readClassBytes(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        // Only Mixin transforms the bytes here, unlike Fabric Loader, which also applies access
        // wideners and strips members marked for the other environment.
        byte[] transformed = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, transformed, 0, transformed.length);
    }

    /** The untransformed bytes of a class on this loader's class path, or null. */
    private byte[] readClassBytes(String name) throws ClassNotFoundException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) {
            return null;
        }
        try (InputStream in = resource.openStream()) {
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }
}
