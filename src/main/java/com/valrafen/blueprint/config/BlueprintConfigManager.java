/*
 * Loads and saves the blueprint settings as pretty-printed JSON in config.json inside a mod folder
 * under the config directory. load writes and returns DEFAULT when the file is missing, and
 * returns DEFAULT for a non-regular or linked file, one over 1 MiB, a non-object root, or any
 * read, parse or construction exception. Otherwise parse reads each field on its own through the
 * read helpers, keeping the default for a field that is absent or invalid and collecting invalid
 * names for a single warning. save writes a temporary file in the same directory and then moves it
 * over the target.
 */
package com.valrafen.blueprint.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlueprintConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ock_blueprint_builder/config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String MOD_DIRECTORY = "ock_blueprint_builder";
    /**
     * Compared with Files.size before parsing, so an oversized file is rejected without reading
     * its contents.
     */
    private static final long MAXIMUM_CONFIG_FILE_BYTES = 1024 * 1024;

    private final Path configPath;

    public BlueprintConfigManager() {
        this(FabricLoader.getInstance().getConfigDir());
    }

    /**
     * The path is made absolute and normalized once, so configPath stays fixed for this manager
     * even if the working directory changes later.
     */
    public BlueprintConfigManager(Path minecraftConfigDirectory) {
        Objects.requireNonNull(minecraftConfigDirectory, "minecraftConfigDirectory");
        this.configPath = minecraftConfigDirectory.toAbsolutePath().normalize()
                .resolve(MOD_DIRECTORY)
                .resolve("config.json");
    }

    public Path configPath() {
        return configPath;
    }

    public BlueprintConfig load() {
        // A missing file is created with the defaults; if that write fails the defaults are still
        // returned and only a warning is logged.
        if (Files.notExists(configPath)) {
            try { save(BlueprintConfig.DEFAULT); }
            catch (IOException exception) {
                LOGGER.warn("Could not create default blueprint configuration at {}", configPath, exception);
            }
            return BlueprintConfig.DEFAULT;
        }
        try {
            // isRegularFile follows links, so the separate isSymbolicLink check is what rejects a
            // link that points at a regular file.
            if (!Files.isRegularFile(configPath) || Files.isSymbolicLink(configPath)) {
                LOGGER.warn("Blueprint configuration is not a regular file: {}", configPath);
                return BlueprintConfig.DEFAULT;
            }
            long size = Files.size(configPath);
            if (size > MAXIMUM_CONFIG_FILE_BYTES) {
                LOGGER.warn("Blueprint configuration exceeds the 1 MiB safety limit: {}", configPath);
                return BlueprintConfig.DEFAULT;
            }
            JsonElement parsed;
            try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                parsed = JsonParser.parseReader(reader);
            }
            if (!parsed.isJsonObject()) {
                LOGGER.warn("Blueprint configuration root must be a JSON object: {}", configPath);
                return BlueprintConfig.DEFAULT;
            }
            List<String> invalidFields = new ArrayList<>();
            BlueprintConfig config = parse(parsed.getAsJsonObject(), invalidFields);
            if (!invalidFields.isEmpty()) {
                LOGGER.warn("Ignored invalid blueprint configuration values at {}: {}",
                        configPath, String.join(", ", invalidFields));
            }
            return config;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not read blueprint configuration {}; using defaults", configPath, exception);
            return BlueprintConfig.DEFAULT;
        }
    }

    public void save(BlueprintConfig config) throws IOException {
        Objects.requireNonNull(config, "config");
        // The parent-link check runs after createDirectories, so an existing linked directory is
        // refused before any file is created inside it.
        Files.createDirectories(configPath.getParent());
        if (Files.isSymbolicLink(configPath.getParent())) {
            throw new IOException("Refusing to write configuration through a symbolic-link directory");
        }
        // Creating the temporary file beside the target keeps the move on one file system, which
        // ATOMIC_MOVE needs; when it succeeds, a reader sees either the old file or the complete
        // new one.
        Path temporary = Files.createTempFile(configPath.getParent(), "config-", ".tmp");
        boolean moved = false;
        try {
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
                writer.newLine();
            }
            moveReplacing(temporary, configPath);
            moved = true;
        } finally {
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Every field is read independently against the same bounds as the constructor, with its
     * fallback taken from DEFAULT, so one bad value costs only that field.
     */
    private static BlueprintConfig parse(JsonObject root, List<String> invalid) {
        BlueprintConfig defaults = BlueprintConfig.DEFAULT;
        double opacity = readDouble(root, "hologramOpacity", defaults.hologramOpacity(),
                BlueprintConfig.MINIMUM_HOLOGRAM_OPACITY, BlueprintConfig.MAXIMUM_HOLOGRAM_OPACITY, invalid);
        int renderDistance = readInt(root, "renderDistance", defaults.renderDistance(),
                BlueprintConfig.MINIMUM_RENDER_DISTANCE, BlueprintConfig.MAXIMUM_RENDER_DISTANCE, invalid);
        boolean throughWalls = readBoolean(root, "renderThroughWalls", defaults.renderThroughWalls(), invalid);
        boolean outlines = readBoolean(root, "showOutlines", defaults.showOutlines(), invalid);
        boolean completedOutlines = readBoolean(root, "showCompletedOutlines", defaults.showCompletedOutlines(), invalid);
        boolean hideCorrect = readBoolean(root, "hideCorrectBlocks", defaults.hideCorrectBlocks(), invalid);
        int renderCap = readInt(root, "maximumRenderedBlocks", defaults.maximumRenderedBlocks(),
                BlueprintConfig.MINIMUM_RENDERED_BLOCKS, BlueprintConfig.MAXIMUM_RENDERED_BLOCKS, invalid);
        int comparisonBudget = readInt(root, "comparisonBudgetPerTick", defaults.comparisonBudgetPerTick(),
                BlueprintConfig.MINIMUM_COMPARISON_BUDGET, BlueprintConfig.MAXIMUM_COMPARISON_BUDGET, invalid);
        int nearbyRadius = readInt(root, "nearbyModeRadius", defaults.nearbyModeRadius(),
                BlueprintConfig.MINIMUM_NEARBY_RADIUS, BlueprintConfig.MAXIMUM_NEARBY_RADIUS, invalid);
        boolean hudEnabled = readBoolean(root, "hudEnabled", defaults.hudEnabled(), invalid);
        HudCorner hudCorner = readEnum(root, "hudCorner", defaults.hudCorner(), HudCorner.class, invalid);
        double hudScale = readDouble(root, "hudScale", defaults.hudScale(),
                BlueprintConfig.MINIMUM_HUD_SCALE, BlueprintConfig.MAXIMUM_HUD_SCALE, invalid);
        boolean exactStates = readBoolean(root, "exactStateMatching", defaults.exactStateMatching(), invalid);
        Map<String, List<String>> ignoredProperties = readIgnoredProperties(root, "ignoredProperties",
                defaults.ignoredProperties(), invalid);
        boolean autosaveDraft = readBoolean(root, "autosaveEditorDraft", defaults.autosaveEditorDraft(), invalid);
        boolean autosavePlacement = readBoolean(root, "autosavePlacement", defaults.autosavePlacement(), invalid);
        BlueprintDisplayMode displayMode = readEnum(root, "defaultDisplayMode", defaults.defaultDisplayMode(),
                BlueprintDisplayMode.class, invalid);

        int sourceLimit = readInt(root, "maximumSourceSizeBytes", defaults.maximumSourceSizeBytes(),
                1024, 64 * 1024 * 1024, invalid);
        int commandLimit = readInt(root, "maximumCommandCount", defaults.maximumCommandCount(),
                1, 1_000_000, invalid);
        int expansionLimit = readInt(root, "maximumExpandedBlockCount", defaults.maximumExpandedBlockCount(),
                1, 2_000_000, invalid);
        int minimumCoordinate = readInt(root, "minimumCoordinate", defaults.minimumCoordinate(),
                -30_000_000, 0, invalid);
        int maximumCoordinate = readInt(root, "maximumCoordinate", defaults.maximumCoordinate(),
                0, 30_000_000, invalid);
        // An inverted pair resets both coordinates rather than one, so the values handed to the
        // constructor keep their ordering.
        if (minimumCoordinate > maximumCoordinate) {
            invalid.add("minimumCoordinate/maximumCoordinate");
            minimumCoordinate = defaults.minimumCoordinate();
            maximumCoordinate = defaults.maximumCoordinate();
        }
        int identifierLimit = readInt(root, "maximumIdentifierLength", defaults.maximumIdentifierLength(),
                1, 4_096, invalid);
        int stringLimit = readInt(root, "maximumStringLength", defaults.maximumStringLength(),
                1, 1024 * 1024, invalid);
        int diagnosticLimit = readInt(root, "maximumDiagnosticsDisplayed", defaults.maximumDiagnosticsDisplayed(),
                1, 10_000, invalid);

        return new BlueprintConfig(opacity, renderDistance, throughWalls, outlines, completedOutlines,
                hideCorrect, renderCap, comparisonBudget, nearbyRadius, hudEnabled, hudCorner, hudScale,
                exactStates, ignoredProperties, autosaveDraft, autosavePlacement, displayMode,
                sourceLimit, commandLimit, expansionLimit, minimumCoordinate, maximumCoordinate,
                identifierLimit, stringLimit, diagnosticLimit);
    }

    /**
     * An absent key falls back silently; anything present but not a JSON boolean, including null
     * or the string "true", is recorded as invalid.
     */
    private static boolean readBoolean(JsonObject root, String name, boolean fallback, List<String> invalid) {
        JsonElement value = root.get(name);
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        invalid.add(name);
        return fallback;
    }

    private static int readInt(JsonObject root, String name, int fallback, int minimum, int maximum, List<String> invalid) {
        JsonElement value = root.get(name);
        // The number's text goes through BigDecimal.intValueExact, which accepts 128.0 as 128 but
        // throws for 12.5 or 3000000000, so fractions and int overflow are reported instead of
        // truncated. A quoted "128" is not a number primitive and is reported too.
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
            try {
                int parsed = new BigDecimal(primitive.getAsString()).intValueExact();
                if (parsed >= minimum && parsed <= maximum) {
                    return parsed;
                }
            } catch (ArithmeticException | NumberFormatException ignored) {
            }
            invalid.add(name);
            return fallback;
        }
        if (value != null) {
            invalid.add(name);
        }
        return fallback;
    }

    private static double readDouble(JsonObject root, String name, double fallback, double minimum, double maximum, List<String> invalid) {
        JsonElement value = root.get(name);
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
            try {
                double parsed = primitive.getAsDouble();
                // Example: hologramOpacity 0.02 is below 0.05, so the field is reported and 0.45
                // from DEFAULT is kept; the finiteness test mirrors requireFiniteRange.
                if (Double.isFinite(parsed) && parsed >= minimum && parsed <= maximum) {
                    return parsed;
                }
            } catch (NumberFormatException ignored) {
            }
            invalid.add(name);
            return fallback;
        }
        if (value != null) {
            invalid.add(name);
        }
        return fallback;
    }

    private static <E extends Enum<E>> E readEnum(JsonObject root, String name, E fallback, Class<E> type, List<String> invalid) {
        JsonElement value = root.get(name);
        // The text is trimmed and uppercased with Locale.ROOT, so " top_right " matches TOP_RIGHT
        // whatever the default locale's casing rules are; an unknown name makes valueOf throw and
        // is reported.
        if (value instanceof JsonPrimitive primitive && primitive.isString()) {
            try {
                return Enum.valueOf(type, primitive.getAsString().trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                invalid.add(name);
                return fallback;
            }
        }
        if (value != null) {
            invalid.add(name);
        }
        return fallback;
    }

    /**
     * Each block entry is kept or dropped on its own: a value that is not an array, an element
     * that is not a string, or a key or property rejected by immutableIgnoredProperties discards
     * only that entry and flags the field once. Example: {"minecraft:stone": ["axis"], "Stone":
     * ["axis"]} keeps only minecraft:stone. Entries with empty arrays vanish without being
     * reported.
     */
    private static Map<String, List<String>> readIgnoredProperties(JsonObject root, String name,
                                                                    Map<String, List<String>> fallback,
                                                                    List<String> invalid) {
        JsonElement value = root.get(name);
        if (value == null) {
            return fallback;
        }
        if (!value.isJsonObject()) {
            invalid.add(name);
            return fallback;
        }
        Map<String, List<String>> parsed = new LinkedHashMap<>();
        boolean discardedEntry = false;
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                discardedEntry = true;
                continue;
            }
            List<String> properties = new ArrayList<>();
            boolean validArray = true;
            for (JsonElement property : entry.getValue().getAsJsonArray()) {
                if (!(property instanceof JsonPrimitive primitive) || !primitive.isString()) {
                    validArray = false;
                    break;
                }
                properties.add(primitive.getAsString());
            }
            if (!validArray) {
                discardedEntry = true;
                continue;
            }
            try {
                // Validating a one-entry map confines an IllegalArgumentException to that entry
                // instead of the whole field.
                Map<String, List<String>> one = BlueprintConfig.immutableIgnoredProperties(Map.of(entry.getKey(), properties));
                parsed.putAll(one);
            } catch (IllegalArgumentException exception) {
                discardedEntry = true;
            }
        }
        if (discardedEntry) {
            invalid.add(name);
        }
        // The accepted entries already passed validation, so this final call only rewraps them as
        // an unmodifiable map and does not throw.
        return BlueprintConfig.immutableIgnoredProperties(parsed);
    }

    /**
     * Tries an atomic replacing move first and falls back to a plain replacing move only when the
     * file system cannot move atomically.
     */
    private static void moveReplacing(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
