// Stand-in for Minecraft 1.21.11 (not the real game): the integrated (singleplayer) server.
package net.minecraft;

import java.nio.file.Path;

public class class_1132 {
    private final Path worldFolder;

    /** FOLDER is the world's save folder name under saves/. */
    public class_1132(String folder) {
        this.worldFolder = Path.of("saves", folder);
    }

    /** A place inside the world's save folder. */
    public Path method_27050(class_5218 resource) {
        return worldFolder.resolve(resource.relativePath);
    }
}
