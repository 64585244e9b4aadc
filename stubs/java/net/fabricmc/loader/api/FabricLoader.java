// Stand-in for Fabric Loader (not the real loader): gives the game's config directory.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> {
            // Unlike Fabric Loader, the path comes from a system property, defaulting to
            // run/config.
            String configured = System.getProperty("standin.configDir");
            Path dir = (configured == null || configured.isBlank()
                    ? Path.of("run", "config")
                    : Path.of(configured)).toAbsolutePath();
            try {
                Files.createDirectories(dir);
            } catch (IOException exception) {
                throw new UncheckedIOException("cannot create config directory " + dir, exception);
            }
            return dir;
        };
    }

    Path getConfigDir();
}
