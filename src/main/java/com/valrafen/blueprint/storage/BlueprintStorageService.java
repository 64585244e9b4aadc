package com.valrafen.blueprint.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrafen.blueprint.config.BlueprintConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/** Confines all blueprint, draft, and placement I/O beneath a single mod directory. */
public final class BlueprintStorageService {
    public static final String BLUEPRINT_EXTENSION = ".ockbp";
    public static final String PLACEMENT_EXTENSION = ".json";

    private static final String MOD_DIRECTORY = "ock_blueprint_builder";
    private static final int MAXIMUM_FILENAME_CODE_POINTS = 120;
    private static final int MAXIMUM_PLACEMENT_BYTES = 256 * 1024;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Pattern ILLEGAL_FILENAME_CHARACTER = Pattern.compile("[\\x00-\\x1F<>:\"/\\\\|?*]");
    private static final Pattern REPEATED_WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern WINDOWS_RESERVED_NAME =
            Pattern.compile("(?i)^(con|prn|aux|nul|com[1-9]|lpt[1-9])$");

    private final Path rootDirectory;
    private final Path blueprintsDirectory;
    private final Path draftsDirectory;
    private final Path placementsDirectory;
    private final int maximumSourceSizeBytes;

    public BlueprintStorageService() {
        this(FabricLoader.getInstance().getConfigDir(), BlueprintConfig.DEFAULT_MAXIMUM_SOURCE_SIZE_BYTES);
    }

    public BlueprintStorageService(Path minecraftConfigDirectory) {
        this(minecraftConfigDirectory, BlueprintConfig.DEFAULT_MAXIMUM_SOURCE_SIZE_BYTES);
    }

    public BlueprintStorageService(Path minecraftConfigDirectory, int maximumSourceSizeBytes) {
        Objects.requireNonNull(minecraftConfigDirectory, "minecraftConfigDirectory");
        if (maximumSourceSizeBytes < 1) {
            throw new IllegalArgumentException("maximumSourceSizeBytes must be positive");
        }
        this.rootDirectory = minecraftConfigDirectory.toAbsolutePath().normalize().resolve(MOD_DIRECTORY);
        this.blueprintsDirectory = rootDirectory.resolve("blueprints");
        this.draftsDirectory = rootDirectory.resolve("drafts");
        this.placementsDirectory = rootDirectory.resolve("placements");
        this.maximumSourceSizeBytes = maximumSourceSizeBytes;
    }

    public Path rootDirectory() {
        return rootDirectory;
    }

    public Path blueprintsDirectory() {
        return blueprintsDirectory;
    }

    public Path draftsDirectory() {
        return draftsDirectory;
    }

    public Path placementsDirectory() {
        return placementsDirectory;
    }

    public int maximumSourceSizeBytes() {
        return maximumSourceSizeBytes;
    }

    public void initialize() throws IOException {
        Files.createDirectories(rootDirectory);
        Files.createDirectories(blueprintsDirectory);
        Files.createDirectories(draftsDirectory);
        Files.createDirectories(placementsDirectory);
        verifyStorageDirectory(rootDirectory);
        verifyStorageDirectory(blueprintsDirectory);
        verifyStorageDirectory(draftsDirectory);
        verifyStorageDirectory(placementsDirectory);
    }

    public Path saveBlueprint(String requestedFilename, String source, boolean overwrite) throws IOException {
        initialize();
        Path destination = resolveNamedFile(blueprintsDirectory, requestedFilename, BLUEPRINT_EXTENSION, "blueprint");
        atomicWrite(destination, encodeBoundedSource(source), overwrite);
        return destination;
    }

    public String loadBlueprint(String filename) throws IOException {
        initialize();
        Path source = resolveNamedFile(blueprintsDirectory, filename, BLUEPRINT_EXTENSION, "blueprint");
        return decodeBoundedSource(readRegularFile(source, maximumSourceSizeBytes));
    }

    public List<BlueprintFileInfo> listBlueprints() throws IOException {
        initialize();
        List<BlueprintFileInfo> files = new ArrayList<>();
        try (Stream<Path> entries = Files.list(blueprintsDirectory)) {
            entries.filter(path -> isRegularNonLink(path) && hasExtension(path, BLUEPRINT_EXTENSION))
                    .forEach(path -> {
                        try {
                            files.add(new BlueprintFileInfo(
                                    path.getFileName().toString(),
                                    Files.size(path),
                                    Files.getLastModifiedTime(path).toInstant()));
                        } catch (IOException ignored) {
                            // A file can disappear while listing. Omitting it avoids reporting stale metadata.
                        }
                    });
        }
        files.sort(Comparator.comparing(BlueprintFileInfo::filename, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BlueprintFileInfo::filename));
        return List.copyOf(files);
    }

    public Path duplicateBlueprint(String existingFilename, String requestedCopyFilename) throws IOException {
        initialize();
        Path source = resolveNamedFile(blueprintsDirectory, existingFilename, BLUEPRINT_EXTENSION, "blueprint");
        Path destination = resolveNamedFile(
                blueprintsDirectory, requestedCopyFilename, BLUEPRINT_EXTENSION, "blueprint-copy");
        if (source.equals(destination)) {
            throw new FileAlreadyExistsException(destination.toString());
        }
        byte[] bytes = readRegularFile(source, maximumSourceSizeBytes);
        decodeBoundedSource(bytes);
        atomicWrite(destination, bytes, false);
        return destination;
    }

    public Path renameBlueprint(String existingFilename, String requestedNewFilename) throws IOException {
        initialize();
        Path source = resolveNamedFile(blueprintsDirectory, existingFilename, BLUEPRINT_EXTENSION, "blueprint");
        Path destination = resolveNamedFile(blueprintsDirectory, requestedNewFilename, BLUEPRINT_EXTENSION, "blueprint");
        requireRegularNonLink(source);
        if (source.equals(destination)) {
            return source;
        }
        if (Files.exists(destination) && !Files.isSameFile(source, destination)) {
            throw new FileAlreadyExistsException(destination.toString());
        }
        moveWithoutReplace(source, destination);
        return destination;
    }

    public boolean deleteBlueprint(String filename, boolean confirmed) throws IOException {
        if (!confirmed) {
            return false;
        }
        initialize();
        Path target = resolveNamedFile(blueprintsDirectory, filename, BLUEPRINT_EXTENSION, "blueprint");
        if (Files.notExists(target)) {
            return false;
        }
        requireRegularNonLink(target);
        return Files.deleteIfExists(target);
    }

    public Path saveDraft(String requestedName, String source) throws IOException {
        initialize();
        Path destination = resolveNamedFile(draftsDirectory, requestedName, BLUEPRINT_EXTENSION, "draft");
        atomicWrite(destination, encodeBoundedSource(source), true);
        return destination;
    }

    public Optional<String> loadDraft(String name) throws IOException {
        initialize();
        Path source = resolveNamedFile(draftsDirectory, name, BLUEPRINT_EXTENSION, "draft");
        if (Files.notExists(source)) {
            return Optional.empty();
        }
        return Optional.of(decodeBoundedSource(readRegularFile(source, maximumSourceSizeBytes)));
    }

    public boolean deleteDraft(String name) throws IOException {
        initialize();
        Path target = resolveNamedFile(draftsDirectory, name, BLUEPRINT_EXTENSION, "draft");
        if (Files.notExists(target)) {
            return false;
        }
        requireRegularNonLink(target);
        return Files.deleteIfExists(target);
    }

    public Path savePlacement(String requestedName, BlueprintPlacementState placement) throws IOException {
        Objects.requireNonNull(placement, "placement");
        initialize();
        Path destination = resolveNamedFile(placementsDirectory, requestedName, PLACEMENT_EXTENSION, "placement");
        byte[] bytes = (GSON.toJson(placement) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAXIMUM_PLACEMENT_BYTES) {
            throw new IOException("Placement data exceeds the 256 KiB safety limit");
        }
        atomicWrite(destination, bytes, true);
        return destination;
    }

    public Optional<BlueprintPlacementState> loadPlacement(String name) throws IOException {
        initialize();
        Path source = resolveNamedFile(placementsDirectory, name, PLACEMENT_EXTENSION, "placement");
        if (Files.notExists(source)) {
            return Optional.empty();
        }
        String json = decodeUtf8(readRegularFile(source, MAXIMUM_PLACEMENT_BYTES));
        try {
            BlueprintPlacementState placement = GSON.fromJson(json, BlueprintPlacementState.class);
            if (placement == null) {
                throw new IOException("Placement file contains JSON null: " + source);
            }
            return Optional.of(placement);
        } catch (RuntimeException exception) {
            throw new IOException("Malformed placement file: " + source, exception);
        }
    }

    public List<String> listPlacements() throws IOException {
        initialize();
        try (Stream<Path> entries = Files.list(placementsDirectory)) {
            return entries.filter(path -> isRegularNonLink(path) && hasExtension(path, PLACEMENT_EXTENSION))
                    .map(path -> path.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()))
                    .toList();
        }
    }

    public boolean deletePlacement(String name) throws IOException {
        initialize();
        Path target = resolveNamedFile(placementsDirectory, name, PLACEMENT_EXTENSION, "placement");
        if (Files.notExists(target)) {
            return false;
        }
        requireRegularNonLink(target);
        return Files.deleteIfExists(target);
    }

    public static String sanitizeBlueprintFilename(String requestedName) {
        return sanitizeFilename(requestedName, BLUEPRINT_EXTENSION, "blueprint");
    }

    public static String sanitizeDraftFilename(String requestedName) {
        return sanitizeFilename(requestedName, BLUEPRINT_EXTENSION, "draft");
    }

    public static String sanitizePlacementFilename(String requestedName) {
        return sanitizeFilename(requestedName, PLACEMENT_EXTENSION, "placement");
    }

    private Path resolveNamedFile(Path directory, String requestedName, String extension, String fallbackName) {
        requireNonPathName(requestedName);
        String safeName = sanitizeFilename(requestedName, extension, fallbackName);
        Path resolved = directory.resolve(safeName).normalize();
        if (!resolved.startsWith(directory) || !Objects.equals(resolved.getParent(), directory)) {
            throw new IllegalArgumentException("Filename resolves outside its storage directory");
        }
        return resolved;
    }

    private static void requireNonPathName(String requestedName) {
        Objects.requireNonNull(requestedName, "requestedName");
        String trimmed = requestedName.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.indexOf('\u0000') >= 0
                || trimmed.contains("/")
                || trimmed.contains("\\")
                || trimmed.equals(".")
                || trimmed.equals("..")) {
            throw new IllegalArgumentException("Expected a filename, not a path");
        }
    }

    private static String sanitizeFilename(String requestedName, String extension, String fallbackName) {
        Objects.requireNonNull(requestedName, "requestedName");
        String value = Normalizer.normalize(requestedName, Normalizer.Form.NFKC).trim();

        if (value.toLowerCase(Locale.ROOT).endsWith(extension)) {
            value = value.substring(0, value.length() - extension.length());
        }
        value = ILLEGAL_FILENAME_CHARACTER.matcher(value).replaceAll("_");
        value = REPEATED_WHITESPACE.matcher(value).replaceAll(" ");
        value = stripLeadingAndTrailingDotsAndSpaces(value);
        if (value.isBlank()) {
            value = fallbackName;
        }
        if (WINDOWS_RESERVED_NAME.matcher(value).matches()) {
            value = "_" + value;
        }

        int allowedBaseCodePoints = MAXIMUM_FILENAME_CODE_POINTS - extension.codePointCount(0, extension.length());
        value = truncateCodePoints(value, allowedBaseCodePoints);
        value = stripLeadingAndTrailingDotsAndSpaces(value);
        if (value.isBlank()) {
            value = fallbackName;
        }
        return value + extension;
    }

    private byte[] encodeBoundedSource(String source) throws IOException {
        Objects.requireNonNull(source, "source");
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maximumSourceSizeBytes) {
            throw new IOException("Blueprint source exceeds the " + maximumSourceSizeBytes
                    + " byte safety limit");
        }
        return bytes;
    }

    private String decodeBoundedSource(byte[] bytes) throws IOException {
        if (bytes.length > maximumSourceSizeBytes) {
            throw new IOException("Blueprint source exceeds the " + maximumSourceSizeBytes
                    + " byte safety limit");
        }
        return decodeUtf8(bytes);
    }

    private static String decodeUtf8(byte[] bytes) throws IOException {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes))
                    .toString();
        } catch (CharacterCodingException exception) {
            throw new IOException("File is not valid UTF-8", exception);
        }
    }

    private static byte[] readRegularFile(Path source, int maximumBytes) throws IOException {
        requireRegularNonLink(source);
        long size = Files.size(source);
        if (size > maximumBytes) {
            throw new IOException("File exceeds the " + maximumBytes + " byte safety limit: " + source);
        }
        byte[] bytes = Files.readAllBytes(source);
        if (bytes.length > maximumBytes) {
            throw new IOException("File grew beyond its safety limit while being read: " + source);
        }
        return bytes;
    }

    private static void atomicWrite(Path destination, byte[] bytes, boolean overwrite) throws IOException {
        if (Files.exists(destination) && Files.isSymbolicLink(destination)) {
            throw new IOException("Refusing to overwrite symbolic link: " + destination);
        }
        if (!overwrite && Files.exists(destination)) {
            throw new FileAlreadyExistsException(destination.toString());
        }
        Path temporary = Files.createTempFile(destination.getParent(), ".ock-write-", ".tmp");
        boolean moved = false;
        try {
            Files.write(temporary, bytes, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            moveTemporary(temporary, destination, overwrite);
            moved = true;
        } finally {
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    private static void moveTemporary(Path source, Path destination, boolean overwrite) throws IOException {
        StandardCopyOption[] atomicOptions = overwrite
                ? new StandardCopyOption[] {StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING}
                : new StandardCopyOption[] {StandardCopyOption.ATOMIC_MOVE};
        StandardCopyOption[] fallbackOptions = overwrite
                ? new StandardCopyOption[] {StandardCopyOption.REPLACE_EXISTING}
                : new StandardCopyOption[0];
        try {
            Files.move(source, destination, atomicOptions);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination, fallbackOptions);
        }
    }

    private static void moveWithoutReplace(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination);
        }
    }

    private void verifyStorageDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory) || Files.isSymbolicLink(directory)) {
            throw new IOException("Unsafe blueprint storage directory: " + directory);
        }
        Path rootReal = rootDirectory.toRealPath();
        Path directoryReal = directory.toRealPath();
        if (!directoryReal.startsWith(rootReal)) {
            throw new IOException("Blueprint storage directory escapes its root: " + directory);
        }
    }

    private static void requireRegularNonLink(Path path) throws IOException {
        if (Files.notExists(path)) {
            throw new NoSuchFileException(path.toString());
        }
        if (!Files.isRegularFile(path) || Files.isSymbolicLink(path)) {
            throw new IOException("Expected a regular non-symbolic-link file: " + path);
        }
    }

    private static boolean isRegularNonLink(Path path) {
        return Files.isRegularFile(path) && !Files.isSymbolicLink(path);
    }

    private static boolean hasExtension(Path path, String extension) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
    }

    private static String stripLeadingAndTrailingDotsAndSpaces(String input) {
        int start = 0;
        int end = input.length();
        while (start < end && (input.charAt(start) == '.' || input.charAt(start) == ' ')) {
            start++;
        }
        while (end > start && (input.charAt(end - 1) == '.' || input.charAt(end - 1) == ' ')) {
            end--;
        }
        return input.substring(start, end);
    }

    private static String truncateCodePoints(String input, int maximumCodePoints) {
        int count = input.codePointCount(0, input.length());
        if (count <= maximumCodePoints) {
            return input;
        }
        int endIndex = input.offsetByCodePoints(0, maximumCodePoints);
        return input.substring(0, endIndex);
    }
}
