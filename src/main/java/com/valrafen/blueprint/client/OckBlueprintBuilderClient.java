/*
 * Wires the blueprint client together: it builds the storage, the progress tracker, the placement,
 * area-selection and hologram-edit controllers and the renderers, registers nine key mappings, and
 * drives everything from the end-of-tick callback. Each tick first checks that the active
 * blueprint still belongs to the world and dimension it was bound to. It then advances the
 * controllers, handles keys, starts a one-time asynchronous restore of the saved placement, and
 * autosaves or deletes the single saved placement as the active blueprint appears, changes or
 * disappears. Sources saved internally under the "__active-" prefix are tracked in three filename
 * fields and are deleted only once the saved placement no longer refers to them. Static hooks
 * reach the one instance through a volatile field.
 */
package com.valrafen.blueprint.client;

import com.valrafen.blueprint.OckBlueprintBuilder;
import com.valrafen.blueprint.client.capture.AreaSelectionController;
import com.valrafen.blueprint.client.gui.BlueprintExportScreen;
import com.valrafen.blueprint.client.gui.BlueprintImportScreen;
import com.valrafen.blueprint.client.gui.BlueprintLibraryScreen;
import com.valrafen.blueprint.client.gui.BlueprintMainScreen;
import com.valrafen.blueprint.client.gui.BlueprintPlacementScreen;
import com.valrafen.blueprint.client.gui.BlueprintSettingsScreen;
import com.valrafen.blueprint.client.input.BlueprintPlacementController;
import com.valrafen.blueprint.client.input.HologramEditController;
import com.valrafen.blueprint.client.render.AreaSelectionWorldRenderer;
import com.valrafen.blueprint.client.render.BlueprintHudRenderer;
import com.valrafen.blueprint.client.render.BlueprintModeHudRenderer;
import com.valrafen.blueprint.client.render.BlueprintWorldRenderer;
import com.valrafen.blueprint.config.BlueprintConfig;
import com.valrafen.blueprint.config.BlueprintConfigManager;
import com.valrafen.blueprint.progress.BlueprintComparisonPolicy;
import com.valrafen.blueprint.progress.BlueprintProgressTracker;
import com.valrafen.blueprint.script.BlueprintCompilationResult;
import com.valrafen.blueprint.storage.BlueprintPlacementState;
import com.valrafen.blueprint.storage.BlueprintStorageService;
import com.valrafen.blueprint.storage.StoredBlueprintTransform;
import com.valrafen.blueprint.storage.StoredComparisonPreferences;
import com.valrafen.blueprint.storage.StoredDisplaySelection;
import com.valrafen.blueprint.transform.BlueprintTransform;
import com.valrafen.blueprint.transform.QuarterRotation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.class_642;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class OckBlueprintBuilderClient implements ClientModInitializer {
    /**
     * Name of the single placement slot that is saved, loaded and deleted, so at most one
     * placement is persisted at a time.
     */
    private static final String ACTIVE_PLACEMENT = "active";
    /**
     * Set once during initialization and read by the static hooks, which may run before it is set;
     * volatile so those readers see the assigned instance.
     */
    private static volatile OckBlueprintBuilderClient instance;

    private final BlueprintManager manager = BlueprintManager.getInstance();
    private final BlueprintConfigManager configManager = new BlueprintConfigManager();
    private BlueprintConfig config; private BlueprintStorageService storage; private BlueprintProgressTracker tracker;
    private BlueprintPlacementController placement; private AreaSelectionController areaSelection;
    private HologramEditController hologramEdit;
    private class_304 openEditor, toggleHologram, openPlacement, toggleLock, nextLayer, previousLayer, rotate, mirror, nextMissing;
    /**
     * autosaveTicks counts ticks toward the next autosave; restoreAttempted limits restore to one
     * attempt per world binding; restoreInProgress blocks a second restore while the asynchronous
     * one runs; hadActive records whether a blueprint was active on the previous tick.
     */
    private int autosaveTicks; private boolean restoreAttempted; private boolean restoreInProgress; private boolean hadActive;
    /**
     * observedActive is compared by reference, so loading a new ActiveBlueprint counts as a change
     * even when it shows the same blueprint; lastStoredFilename is the storage file the active
     * placement refers to.
     */
    private ActiveBlueprint observedActive; private String lastStoredFilename;
    /**
     * Internal source kept on disk because a saved placement may still refer to it; it is deleted
     * by the next successful save that refers to a different file.
     */
    private String preservedInternalSourceFilename;
    /**
     * Source of a replaced blueprint, deleted only after a later save succeeds or after the saved
     * placement is removed.
     */
    private String pendingInternalSourceCleanup;
    /**
     * World and dimension the active blueprint was bound to; both are null while nothing is bound.
     */
    private String activeWorldIdentity; private String activeDimensionId;
    /**
     * The first flag keeps repeated autosave failures from logging again until a save succeeds;
     * the timestamp throttles chat notices.
     */
    private boolean placementSaveFailureLogged; private long lastPersistenceFailureNoticeMillis;

    @Override
    public void onInitializeClient() {
        instance = this;
        // Config is loaded first because the storage service needs its maximum source size.
        config = configManager.load();
        storage = new BlueprintStorageService(FabricLoader.getInstance().getConfigDir(), config.maximumSourceSizeBytes());
        // A storage initialization failure is only logged, so the client still starts and later
        // storage calls may fail on their own.
        try { storage.initialize(); } catch (IOException exception) { OckBlueprintBuilder.LOGGER.warn("Could not initialize blueprint storage", exception); }
        tracker = new BlueprintProgressTracker(manager); tracker.setPolicy(policyFromConfig(config));
        placement = new BlueprintPlacementController(manager);
        areaSelection = new AreaSelectionController(() -> config);
        // Built after placement and tracker because it is given both.
        hologramEdit = new HologramEditController(manager, placement, tracker);
        areaSelection.register();
        BlueprintWorldRenderer worldRenderer = new BlueprintWorldRenderer(manager, tracker, () -> config);
        worldRenderer.register(); new AreaSelectionWorldRenderer(areaSelection).register();
        new BlueprintHudRenderer(manager, tracker, worldRenderer, () -> config).register();
        new BlueprintModeHudRenderer(areaSelection, hologramEdit).register();
        registerKeyMappings();
        // Runs at the start of the tick, before handleKeys at the end of the tick reads the key
        // mappings.
        ClientTickEvents.START_CLIENT_TICK.register(client -> hologramEdit.suppressPlayerArrowBindings(client));
        ClientTickEvents.END_CLIENT_TICK.register(this::endClientTick);
        // Saves one last time on shutdown, but only when autosave is enabled.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> { if (config.autosavePlacement()) savePlacement(); });
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, world) -> handleWorldChange(client));
        OckBlueprintBuilder.LOGGER.info("OCK Blueprint Builder client initialized for Minecraft 1.21.11");
    }

    /**
     * Reads the volatile field once into a local so the null check and the call use the same
     * object; updates arriving before initialization are dropped.
     */
    public static void onWorldBlockChanged(class_2338 position) { OckBlueprintBuilderClient client = instance; if (client != null && client.tracker != null) client.tracker.enqueueWorldPosition(position); }
    public static void onClientChunkChanged(class_1923 chunk) { OckBlueprintBuilderClient client = instance; if (client != null && client.tracker != null) client.tracker.enqueueChunk(chunk); }

    private void registerKeyMappings() {
        // Every mapping shares one category, and the last argument of key sets its order, from 0
        // to 8.
        class_304.class_11900 category = class_304.class_11900.method_74698(OckBlueprintBuilder.id("keybindings"));
        openEditor = key("open_editor", GLFW.GLFW_KEY_B, category, 0); toggleHologram = key("toggle_hologram", GLFW.GLFW_KEY_H, category, 1);
        openPlacement = key("open_placement", GLFW.GLFW_KEY_P, category, 2); toggleLock = key("toggle_lock", GLFW.GLFW_KEY_L, category, 3);
        nextLayer = key("next_layer", GLFW.GLFW_KEY_PAGE_UP, category, 4); previousLayer = key("previous_layer", GLFW.GLFW_KEY_PAGE_DOWN, category, 5);
        rotate = key("rotate", GLFW.GLFW_KEY_R, category, 6); mirror = key("mirror", GLFW.GLFW_KEY_M, category, 7);
        nextMissing = key("next_missing", GLFW.GLFW_KEY_N, category, 8);
    }

    /**
     * Registers a mapping whose translation key is "key.ock_blueprint_builder." followed by the
     * name, for example "key.ock_blueprint_builder.rotate".
     */
    private static class_304 key(String name, int defaultKey, class_304.class_11900 category, int order) { return KeyBindingHelper.registerKeyBinding(new class_304("key.ock_blueprint_builder." + name, class_3675.class_307.field_1668, defaultKey, category, order)); }

    private void endClientTick(class_310 client) {
        // Runs first so that none of the following steps act on a blueprint belonging to another
        // world or dimension.
        ensureActiveWorldIsolation(client);
        areaSelection.tick(client);
        hologramEdit.tick(client);
        // Progress comparison is paused while the hologram is being moved.
        if (!hologramEdit.active()) tracker.tick(client, config.comparisonBudgetPerTick());
        handleKeys(client);
        PlacementContext restoreContext = placementContext(client);
        // The restore starts once per binding; restoreAttempted is cleared again only by a world
        // change or a detach, and restoreInProgress stays set until the asynchronous result is
        // applied.
        if (!restoreAttempted && !restoreInProgress && restoreContext != null) { restoreAttempted = true; restoreInProgress = true; restorePlacement(restoreContext); }
        ActiveBlueprint current = manager.active().orElse(null); boolean active = current != null;
        if (current != null && current != observedActive) {
            // When the new blueprint uses a different stored file, the old file is queued and
            // deleted only after the next successful save.
            if (lastStoredFilename != null && !lastStoredFilename.equals(current.storageFilename().orElse(null))) {
                pendingInternalSourceCleanup = lastStoredFilename;
            }
            observedActive = current;
            lastStoredFilename = current.storageFilename().orElse(null);
            bindActiveToCurrentWorld(client);
            // A newly active blueprint is saved on the next tick.
            autosaveTicks = config.autosavePlacement() ? 99 : 0;
        }
        // The else branch runs only on the first tick after the active blueprint disappears,
        // because hadActive is updated at the end of each tick.
        if (active && config.autosavePlacement() && ++autosaveTicks >= 100) { autosaveTicks = 0; savePlacement(); }
        else if (!active && hadActive) {
            autosaveTicks = 0;
            boolean placementRemoved = false;
            // The saved placement is deleted so it will not be restored later.
            try { storage.deletePlacement(ACTIVE_PLACEMENT); placementRemoved = true; }
            catch (IOException | RuntimeException exception) {
                OckBlueprintBuilder.LOGGER.warn("Could not remove the obsolete active placement", exception);
                notifyPersistenceFailure(client, "Saved blueprint placement could not be removed; check the log");
            }
            // Internal sources are removed only once the saved placement is gone;
            // otherwise the source is kept for a later cleanup.
            if (placementRemoved) {
                cleanupInternalSource(lastStoredFilename);
                cleanupInternalSource(pendingInternalSourceCleanup);
            } else if (lastStoredFilename != null && lastStoredFilename.startsWith("__active-")) {
                preservedInternalSourceFilename = lastStoredFilename;
            }
            pendingInternalSourceCleanup = null;
            // Clearing the world binding lets the next blueprint bind to whatever world is current
            // when it appears.
            lastStoredFilename = null; observedActive = null; activeWorldIdentity = null; activeDimensionId = null;
        }
        // Picks up a filename assigned by savePlacement during this tick, and otherwise keeps the
        // last one seen.
        if (current != null) lastStoredFilename = current.storageFilename().orElse(lastStoredFilename);
        hadActive = active;
    }

    private void handleWorldChange(class_310 client) {
        // A block anchor belongs to one world/dimension. Never carry a
        // hologram across Nether/End or singleplayer/server boundaries.
        areaSelection.cancel();
        detachActiveForWorldChange();
        hologramEdit.deactivate(client);
        restoreAttempted = false;
        // The tracker's data belonged to the old world, so everything is compared again.
        tracker.requestFullRescan();
    }

    private void ensureActiveWorldIsolation(class_310 client) {
        ActiveBlueprint active = manager.active().orElse(null);
        if (active == null) return;
        PlacementContext context = placementContext(client);
        // An active blueprint without a binding is bound to the current world, or detached when no
        // usable world context exists.
        if (activeWorldIdentity == null || activeDimensionId == null) {
            if (context != null) bindActiveToCurrentWorld(client); else { detachActiveForWorldChange(); restoreAttempted = false; }
            return;
        }
        // Any change of world identity or dimension, or losing the context altogether, detaches
        // the blueprint; clearing restoreAttempted lets the saved placement for the new context be
        // restored.
        if (context == null || !activeWorldIdentity.equals(context.worldIdentity()) || !activeDimensionId.equals(context.dimensionId())) {
            OckBlueprintBuilder.LOGGER.info("Detaching active blueprint because the client world or dimension changed");
            detachActiveForWorldChange();
            restoreAttempted = false;
        }
    }

    private void bindActiveToCurrentWorld(class_310 client) {
        PlacementContext context = placementContext(client);
        if (context == null) return;
        activeWorldIdentity = context.worldIdentity(); activeDimensionId = context.dimensionId();
    }

    /**
     * Removes the active blueprint but leaves the saved placement on disk. Setting hadActive to
     * false keeps the next tick from taking the deletion branch in endClientTick, and an internal
     * source is marked as preserved so a restore in the matching world can still load it.
     */
    private void detachActiveForWorldChange() {
        ActiveBlueprint current = manager.active().orElse(null);
        String source = current == null ? lastStoredFilename
            : current.storageFilename().orElse(lastStoredFilename);
        if (source != null && source.startsWith("__active-")) preservedInternalSourceFilename = source;
        if (current != null) manager.removeActive();
        autosaveTicks = 0; hadActive = false; observedActive = null;
        lastStoredFilename = null; activeWorldIdentity = null; activeDimensionId = null;
    }

    private void handleKeys(class_310 client) {
        // Both checks run on every tick, so both screens can be requested on the same tick.
        if (openEditor.method_1436()) openMainScreen(client); if (openPlacement.method_1436()) client.method_1507(new BlueprintPlacementScreen(client.field_1755, manager, placement, tracker));
        if (toggleHologram.method_1436()) manager.active().ifPresent(active -> active.toggleHologramVisible());
        if (toggleLock.method_1436()) {
            // Locking is refused while the hologram is being moved.
            if (hologramEdit.active()) message(client, "Leave hologram movement mode before locking the placement");
            else { placement.toggleLock(); manager.active().ifPresent(active -> message(client, active.locked() ? "Blueprint placement locked" : "Blueprint placement unlocked")); }
        }
        // Layer shortcuts are discarded while the hologram is being moved.
        if (hologramEdit.active()) { drain(nextLayer); drain(previousLayer); }
        else {
            if (nextLayer.method_1436()) manager.active().ifPresent(ActiveBlueprint::nextLayer);
            if (previousLayer.method_1436()) manager.active().ifPresent(ActiveBlueprint::previousLayer);
        }
        if (rotate.method_1436()) {
            // Shift reverses the direction; a rescan is requested only when the controller reports
            // that the transform changed.
            boolean changed = shiftDown(client) ? placement.rotateCounterClockwise() : placement.rotateClockwise();
            if (changed) tracker.requestFullRescan();
        }
        if (mirror.method_1436()) {
            // Shift mirrors along Z, and otherwise along X.
            boolean changed = shiftDown(client) ? placement.mirrorZ() : placement.mirrorX();
            if (changed) tracker.requestFullRescan();
        }
        // Complains only when selectNextMissing returns an empty result for the configured nearby
        // radius.
        if (nextMissing.method_1436() && tracker.selectNextMissing(client, config.nearbyModeRadius()).isEmpty()) message(client, "No scanned missing block is within the nearby radius");
    }
    private static void drain(class_304 mapping) { while (mapping.method_1436()) {} }

    private void openMainScreen(class_310 client) {
        // Each callback captures this client, so the screen can start selection, copy, save,
        // import or hologram editing without a reference back to this class.
        client.method_1507(new BlueprintMainScreen(client.field_1755, manager, areaSelection, hologramEdit,
            () -> beginAreaSelection(client), () -> copySelectedBuild(client),
            () -> saveSelectedBuild(client), () -> openImportScreen(client),
            () -> toggleHologramEdit(client)));
    }

    private void beginAreaSelection(class_310 client) {
        // Hologram movement is ended before selection begins, so the two modes never run together.
        hologramEdit.deactivate(client);
        areaSelection.begin(client);
        // Close the menu so the corners can be picked in the world.
        client.method_1507(null);
    }

    private void copySelectedBuild(class_310 client) {
        AreaSelectionController.CapturedArea captured = areaSelection.captured().orElse(null);
        if (captured == null) { message(client, "Select and capture an area first"); return; }
        hologramEdit.deactivate(client);
        // The capture is loaded at the preview origin with no rotation or mirroring and with no
        // storage filename, so the next savePlacement writes its source as a new "__active-" file.
        manager.load(captured.blueprint(), captured.source(),
            BlueprintTransform.identity(BlueprintPlacementController.previewOrigin(client)),
            config.defaultDisplayMode());
        // Discard progress gathered for the previous blueprint.
        tracker.requestFullRescan();
        client.method_1507(null);
        message(client, "Copied selected build to a movable hologram");
    }

    private void saveSelectedBuild(class_310 client) {
        AreaSelectionController.CapturedArea captured = areaSelection.captured().orElse(null);
        if (captured == null) { message(client, "Select and capture an area first"); return; }
        class_437 parent = client.field_1755;
        // The export screen is given a default name of "captured-build" and a summary, for example
        // "120 captured blocks, 15 compressed operations"; the callback reports only the saved
        // file's name.
        client.method_1507(new BlueprintExportScreen(parent, storage, captured.source(), "captured-build",
            captured.blockCount() + " captured blocks, " + captured.operationCount() + " compressed operations",
            path -> message(client, "Saved captured blueprint: " + path.getFileName())));
    }

    private void toggleHologramEdit(class_310 client) {
        if (hologramEdit.active()) {
            hologramEdit.deactivate(client); client.method_1507(null); return;
        }
        // The menu closes only when activation succeeds, so a refused activation leaves it open.
        if (hologramEdit.activate(client)) client.method_1507(null);
    }

    private void openImportScreen(class_310 client) {
        // The library and settings screens are opened through callbacks, so both return to this
        // import screen as their parent.
        BlueprintImportScreen importScreen = new BlueprintImportScreen(client.field_1755, manager, tracker, storage, () -> config, placement,
            sourceScreen -> openLibrary(client, sourceScreen),
            () -> openSettings(client));
        client.method_1507(importScreen);
    }

    private void openLibrary(class_310 client, BlueprintImportScreen importScreen) {
        // The first callback loads the file, returns to the import screen and validates and loads
        // it there; the second only loads it into the editor. When reading fails, neither callback
        // leaves the library screen.
        client.method_1507(new BlueprintLibraryScreen(importScreen, storage,
            file -> { if (loadLibrarySource(importScreen, file.filename())) { client.method_1507(importScreen); importScreen.validateAndLoad(); } },
            file -> { if (loadLibrarySource(importScreen, file.filename())) client.method_1507(importScreen); }));
    }

    private boolean loadLibrarySource(BlueprintImportScreen screen, String filename) {
        // Only IOException is caught; the failure is logged and false is returned.
        try { screen.replaceEditorSource(storage.loadBlueprint(filename), filename); return true; }
        catch (IOException exception) { OckBlueprintBuilder.LOGGER.warn("Could not open blueprint {}", filename, exception); return false; }
    }

    private void openSettings(class_310 client) {
        class_437 parent = client.field_1755;
        // The policy is merged before config is replaced, because mergePolicy needs the old config
        // to know which ignored properties came from the previous settings.
        client.method_1507(new BlueprintSettingsScreen(parent, configManager, () -> config, saved -> { tracker.setPolicy(mergePolicy(saved, config, tracker.policy())); config = saved; }));
    }

    private void savePlacement() {
        ActiveBlueprint active = manager.active().orElse(null);
        if (active == null) return;
        class_310 client = class_310.method_1551();
        PlacementContext context = placementContext(client);
        if (context == null) return;
        // A placement with no binding is bound to the current context before it is saved.
        if (activeWorldIdentity == null || activeDimensionId == null) {
            activeWorldIdentity = context.worldIdentity();
            activeDimensionId = context.dimensionId();
        }
        if (!activeWorldIdentity.equals(context.worldIdentity()) || !activeDimensionId.equals(context.dimensionId())) {
            OckBlueprintBuilder.LOGGER.warn("Refusing to save an active blueprint into a different world or dimension");
            detachActiveForWorldChange();
            return;
        }
        try {
            String filename = active.storageFilename().orElse(null);
            // A blueprint without a stored file gets its source saved as "__active-" plus the
            // blueprint id, and the resulting file name is recorded both on the blueprint and in
            // lastStoredFilename.
            if (filename == null) {
                String id = "__active-" + active.blueprint().id();
                Path saved = storage.saveBlueprint(id, active.originalSource(), false);
                filename = saved.getFileName().toString();
                active.setStorageFilename(filename); lastStoredFilename = filename;
            }
            BlueprintTransform transform = active.transform();
            BlueprintComparisonPolicy policy = tracker.policy();
            Map<String, List<String>> ignored = new LinkedHashMap<>();
            // Each property collection is copied into a list, so the saved state takes its
            // contents as they are now.
            policy.ignoredProperties().forEach((block, properties) -> ignored.put(block, List.copyOf(properties)));
            BlueprintPlacementState state = new BlueprintPlacementState(filename,
                new StoredBlueprintTransform(transform.origin().method_10263(), transform.origin().method_10264(), transform.origin().method_10260(), transform.rotation().clockwiseQuarterTurns(), transform.mirrorX(), transform.mirrorZ()),
                new StoredDisplaySelection(active.displayMode(), active.selectedLayer(), active.selectedSection().orElse(null)),
                new StoredComparisonPreferences(policy.exactStateMatching(), ignored), active.locked(),
                activeWorldIdentity, activeDimensionId);
            storage.savePlacement(ACTIVE_PLACEMENT, state);
            placementSaveFailureLogged = false;
            // The new placement is saved, so the previous internal source is
            // no longer referenced and can be removed.
            if (pendingInternalSourceCleanup != null && !pendingInternalSourceCleanup.equals(filename)) {
                cleanupInternalSource(pendingInternalSourceCleanup);
            }
            pendingInternalSourceCleanup = null;
            // The preserved source is no longer needed unless this save references it.
            if (preservedInternalSourceFilename != null && !preservedInternalSourceFilename.equals(filename)) {
                cleanupInternalSource(preservedInternalSourceFilename);
            }
            preservedInternalSourceFilename = null;
        } catch (IOException | RuntimeException exception) {
            // Log only the first failure; autosave would otherwise repeat it
            // every five seconds.
            if (!placementSaveFailureLogged) {
                placementSaveFailureLogged = true;
                OckBlueprintBuilder.LOGGER.warn("Could not autosave active blueprint placement; retries will be quiet until one succeeds", exception);
            }
            notifyPersistenceFailure(client, "Blueprint placement could not be saved; check the log and storage permissions");
        }
    }

    private void restorePlacement(PlacementContext expectedContext) {
        // The config is taken once, so changes to the settings made during the restore do not
        // affect compilation.
        BlueprintConfig configSnapshot = config;
        // The saved state and source are read off the client thread, and compilation runs through
        // its future. The result is passed back with execute, so restoreInProgress and the manager
        // are changed on the client thread only.
        CompletableFuture.supplyAsync(() -> readSavedPlacementSource(expectedContext))
            .thenCompose(source -> source == null ? CompletableFuture.completedFuture(null)
                : BlueprintCompilationService.compile(source.source(), configSnapshot)
                    .thenApply(result -> new SavedPlacement(source.state(), source.source(), result)))
            .whenComplete((savedPlacement, failure) -> class_310.method_1551().execute(() -> {
                restoreInProgress = false;
                if (failure != null) {
                    OckBlueprintBuilder.LOGGER.warn("Could not restore saved blueprint placement", failure);
                    notifyPersistenceFailure(class_310.method_1551(), "Blueprint placement could not be restored; check the log");
                } else if (savedPlacement != null) applySavedPlacement(savedPlacement);
            }));
    }

    /**
     * Runs off the client thread. It returns null when nothing is saved or when the save belongs
     * to another world or dimension, and throws when the saved identity is unusable; the
     * IllegalStateException thrown here is also caught below and wrapped again.
     */
    private SavedPlacementSource readSavedPlacementSource(PlacementContext expectedContext) {
        try {
            BlueprintPlacementState state = storage.loadPlacement(ACTIVE_PLACEMENT).orElse(null);
            if (state == null) return null;
            if (!knownIdentity(state.worldIdentity()) || !knownIdentity(state.dimensionId())) {
                // Never impose an old transform on a world whose identity is
                // unknown. The safe result is to leave placement inactive.
                throw new IllegalStateException("Saved placement has no reliable world/dimension identity");
            }
            if (!state.worldIdentity().equals(expectedContext.worldIdentity())
                    || !state.dimensionId().equals(expectedContext.dimensionId())) {
                OckBlueprintBuilder.LOGGER.info("Saved placement belongs to another world or dimension; skipping restore");
                return null;
            }
            String source = storage.loadBlueprint(state.blueprintFilename());
            return new SavedPlacementSource(state, source);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Could not read saved placement", exception);
        }
    }

    private void applySavedPlacement(SavedPlacement savedPlacement) {
        try {
            BlueprintPlacementState state = savedPlacement.state();
            class_310 client = class_310.method_1551();
            // The checks are repeated because the player may have changed world or dimension while
            // the restore was running.
            PlacementContext context = placementContext(client);
            if (context == null) { OckBlueprintBuilder.LOGGER.info("Client world disappeared before placement restore completed"); return; }
            if (!knownIdentity(state.worldIdentity()) || !knownIdentity(state.dimensionId())) {
                OckBlueprintBuilder.LOGGER.warn("Saved placement has no reliable world/dimension identity; refusing to restore it");
                notifyPersistenceFailure(client, "Saved blueprint placement has no world identity and was not restored");
                return;
            }
            if (!state.worldIdentity().equals(context.worldIdentity())) {
                OckBlueprintBuilder.LOGGER.info("Saved placement belongs to another world/server; skipping restore");
                return;
            }
            if (!state.dimensionId().equals(context.dimensionId())) {
                OckBlueprintBuilder.LOGGER.info("Saved placement belongs to another dimension; skipping restore");
                return;
            }
            BlueprintCompilationResult result = savedPlacement.result();
            if (!result.successful()) {
                OckBlueprintBuilder.LOGGER.warn("Saved active blueprint no longer validates; it was not restored");
                notifyPersistenceFailure(client, "Saved blueprint no longer validates and could not be restored");
                return;
            }
            StoredBlueprintTransform saved = state.transform();
            BlueprintTransform transform = new BlueprintTransform(new class_2338(saved.originX(), saved.originY(), saved.originZ()),
                QuarterRotation.fromQuarterTurns(saved.quarterTurnsClockwise()), saved.mirrorX(), saved.mirrorZ());
            // Loading with the stored filename makes later saves reuse that source instead of
            // writing a new internal copy.
            ActiveBlueprint active = manager.load(result.blueprint(), savedPlacement.source(), transform, state.displaySelection().displayMode(), state.blueprintFilename());
            // A null layer keeps whatever layer manager.load selected.
            if (state.displaySelection().selectedRelativeLayer() != null) active.setSelectedLayer(state.displaySelection().selectedRelativeLayer());
            active.setSelectedSection(state.displaySelection().selectedSection());
            active.setLocked(state.locked());
            // The saved comparison preferences replace the current policy, including the ignored
            // properties that came from the config.
            tracker.setPolicy(new BlueprintComparisonPolicy(state.comparisonPreferences().exactStateMatching(), state.comparisonPreferences().ignoredProperties()));
            // Setting hadActive and observedActive here keeps the next tick from treating the
            // restored blueprint as newly changed, which would queue its own file for cleanup.
            tracker.requestFullRescan(); hadActive = true; observedActive = active;
            lastStoredFilename = state.blueprintFilename();
            activeWorldIdentity = context.worldIdentity();
            activeDimensionId = context.dimensionId();
            // The restored placement references its source again.
            preservedInternalSourceFilename = null;
            OckBlueprintBuilder.LOGGER.info("Restored saved blueprint placement {}", active.blueprint().name());
        } catch (RuntimeException exception) {
            OckBlueprintBuilder.LOGGER.warn("Could not restore saved blueprint placement", exception);
            notifyPersistenceFailure(class_310.method_1551(), "Blueprint placement could not be restored; check the log");
        }
    }

    private void cleanupInternalSource(String filename) {
        // Only internal "__active-" files are deleted, so files the user saved to the library are
        // never touched here.
        if (filename == null || !filename.startsWith("__active-")) return;
        try { storage.deleteBlueprint(filename, true); }
        catch (IOException | RuntimeException exception) {
            OckBlueprintBuilder.LOGGER.warn("Could not remove internal placement source {}", filename, exception);
        }
    }

    private static String worldIdentity(class_310 client) {
        // In singleplayer the identity is "singleplayer:" followed by the last name element of a
        // normalized path obtained from the running integrated server, for example
        // "singleplayer:MyWorld". Otherwise it is "multiplayer:" followed by a field of the server
        // data, or "unknown" when that data is null.
        if (client.method_1496() && client.method_1576() != null) {
            return "singleplayer:" + client.method_1576().method_27050(class_5218.field_24188).normalize().getFileName();
        }
        class_642 data = client.method_1558();
        return data == null ? "unknown" : "multiplayer:" + data.field_3761;
    }
    private static String dimensionId(class_310 client) {
        // Gives "unknown" when the client has no world loaded.
        return client.field_1687 == null ? "unknown" : client.field_1687.method_27983().method_29177().toString();
    }
    private static PlacementContext placementContext(class_310 client) {
        // Returns null when either of the two client fields checked is null, or when either
        // identity is unknown or blank; callers treat null as "no world to bind to".
        if (client.field_1687 == null || client.field_1724 == null) return null;
        String world = worldIdentity(client); String dimension = dimensionId(client);
        return knownIdentity(world) && knownIdentity(dimension) ? new PlacementContext(world, dimension) : null;
    }
    private static boolean knownIdentity(String identity) { return identity != null && !identity.isBlank() && !"unknown".equals(identity); }

    /**
     * The pair of identities a placement is bound to and must match before it is saved or
     * restored.
     */
    @Environment(EnvType.CLIENT) private record PlacementContext(String worldIdentity, String dimensionId) {}
    /**
     * Output of the off-thread read, passed on to compilation.
     */
    @Environment(EnvType.CLIENT) private record SavedPlacementSource(BlueprintPlacementState state, String source) {}
    /**
     * Everything applySavedPlacement needs, including the compilation result, which may have
     * failed.
     */
    @Environment(EnvType.CLIENT) private record SavedPlacement(BlueprintPlacementState state, String source, BlueprintCompilationResult result) {}

    private static BlueprintComparisonPolicy policyFromConfig(BlueprintConfig config) {
        return new BlueprintComparisonPolicy(config.exactStateMatching(), config.ignoredProperties());
    }

    /**
     * Starts from a copy of the current policy, removes each property that the previous config
     * ignored, then adds the properties the new config ignores. For example, existing stairs
     * [facing, waterlogged], previous stairs [waterlogged] and new stairs [shape] give stairs
     * [facing, shape]. A block that is absent from the existing policy is removed from a throwaway
     * list, so no entry is created for it.
     */
    private static BlueprintComparisonPolicy mergePolicy(BlueprintConfig config, BlueprintConfig previous, BlueprintComparisonPolicy existing) {
        Map<String, Collection<String>> ignored = new LinkedHashMap<>();
        existing.ignoredProperties().forEach((block, values) -> ignored.put(block, new ArrayList<>(values)));
        // Properties the previous settings ignored are replaced by the saved ones; a blueprint's own stay.
        previous.ignoredProperties().forEach((block, values) -> ignored.getOrDefault(block, new ArrayList<>()).removeAll(values));
        config.ignoredProperties().forEach((block, values) -> ignored.computeIfAbsent(block, key -> new ArrayList<>()).addAll(values));
        // Exact matching always comes from the new config.
        return new BlueprintComparisonPolicy(config.exactStateMatching(), ignored);
    }

    private static boolean shiftDown(class_310 client) {
        // True when either the left or the right shift key is reported down.
        return class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
            || class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
    private static void message(class_310 client, String text) {
        // The message is dropped when this client field is null.
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(text), true);
    }
    private void notifyPersistenceFailure(class_310 client, String text) {
        // Show at most one notice every ten seconds.
        long now = System.currentTimeMillis();
        // The first notice always shows because the timestamp starts at zero; a notice dropped for
        // lack of a recipient does not reset the timer.
        if (client.field_1724 != null && now - lastPersistenceFailureNoticeMillis >= 10_000L) {
            lastPersistenceFailureNoticeMillis = now; message(client, text);
        }
    }
}
