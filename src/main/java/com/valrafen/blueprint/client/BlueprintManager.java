/*
 * Process-wide singleton holding at most one ActiveBlueprint, plus change listeners. load replaces
 * any current blueprint and fires one notification. removeActive notifies only when a blueprint
 * was present. activeTransformChanged lets code that changed the active blueprint's transform
 * notify listeners, since ActiveBlueprint itself holds no reference back to this manager.
 */
package com.valrafen.blueprint.client;

import com.valrafen.blueprint.blueprint.CompiledBlueprint;
import com.valrafen.blueprint.config.BlueprintDisplayMode;
import com.valrafen.blueprint.transform.BlueprintTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BlueprintManager {
    private static final BlueprintManager INSTANCE = new BlueprintManager();

    /**
     * Listeners run in registration order; no method removes them.
     */
    private final List<Runnable> listeners = new ArrayList<>();
    private ActiveBlueprint active;

    private BlueprintManager() {}

    public static BlueprintManager getInstance() {
        return INSTANCE;
    }

    public Optional<ActiveBlueprint> active() {
        return Optional.ofNullable(active);
    }

    public ActiveBlueprint load(
            CompiledBlueprint compiled,
            String source,
            BlueprintTransform transform,
            BlueprintDisplayMode displayMode) {
        return load(compiled, source, transform, displayMode, null);
    }

    public ActiveBlueprint load(
            CompiledBlueprint compiled,
            String source,
            BlueprintTransform transform,
            BlueprintDisplayMode displayMode,
            String storageFilename) {
        // Replacing an existing blueprint fires a single notification, not a separate one for the
        // removal.
        active = new ActiveBlueprint(compiled, source, transform, displayMode, storageFilename);
        notifyChanged();
        return active;
    }

    public void removeActive() {
        if (active != null) {
            active = null;
            notifyChanged();
        }
    }

    /**
     * Notifies listeners that the current transform of the active Blueprint changed.
     */
    public void activeTransformChanged() {
        notifyChanged();
    }

    public void addChangeListener(Runnable listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    private void notifyChanged() {
        // Iterating over a snapshot lets a listener register further listeners during notification
        // without a ConcurrentModificationException; those new listeners run from the next
        // notification on.
        List.copyOf(listeners).forEach(Runnable::run);
    }
}
