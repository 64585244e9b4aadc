// Stand-in for Minecraft 1.21.11 (not the real game): a namespaced identifier "namespace:path".
package net.minecraft;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("Invalid namespace in identifier: " + namespace + ":" + path);
        }
        if (!path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid path in identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** Parses "namespace:path"; a text without a colon is in the minecraft namespace. */
    public static class_2960 method_60654(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) {
            return new class_2960("minecraft", text);
        }
        // A leading colon leaves an empty namespace, which throws here; Minecraft reads it as
        // minecraft.
        return new class_2960(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
