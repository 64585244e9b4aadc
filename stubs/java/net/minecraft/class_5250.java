// Stand-in for Minecraft 1.21.11 (not the real game): mutable text (literal or translation key, with formatting).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_5250 implements class_2561 {
    /** Translations per namespace, read once from assets/NAMESPACE/lang/en_us.json. */
    private static final Map<String, Map<String, String>> LANG = new HashMap<>();

    private final String text;
    private final boolean translatable;
    private final List<class_124> formatting = new ArrayList<>();

    class_5250(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    /** Applies a formatting; returns this text. */
    public class_5250 method_27692(class_124 format) {
        formatting.add(format);
        return this;
    }

    @Override
    public String getString() {
        return translatable ? translate(text) : text;
    }

    private static String translate(String key) {
        int first = key.indexOf('.');
        int second = first < 0 ? -1 : key.indexOf('.', first + 1);
        // The table is chosen from the key's second dot segment, and a key without a dot uses
        // minecraft, so a key defined only in another namespace's file falls back to the key
        // itself; the game's language map holds every loaded namespace at once.
        String namespace = first < 0 ? "minecraft" : key.substring(first + 1, second < 0 ? key.length() : second);
        Map<String, String> table;
        synchronized (LANG) {
            table = LANG.computeIfAbsent(namespace, class_5250::load);
        }
        return table.getOrDefault(key, key);
    }

    private static Map<String, String> load(String namespace) {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = class_5250.class.getClassLoader();
        }
        try {
            Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        table.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            System.err.println("Could not read lang file for " + namespace + ": " + exception);
        }
        return table;
    }
}
