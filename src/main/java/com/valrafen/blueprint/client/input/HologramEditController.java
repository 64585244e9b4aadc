/*
 * Runs a modal hologram movement mode that is driven once per tick. activate unlocks the active
 * blueprint if needed, marks it as movement-editing and sets the mode flag; deactivate clears both
 * and requests a full progress rescan. While the mode is on, tick works only in a world with no
 * screen open. There it releases vanilla movement mappings bound to arrow keys and turns held
 * arrow and Page Up/Down keys into key-repeat steps using per-key tick counters. Each step becomes
 * a one-block move relative to the player's facing, or a rotation, through
 * BlueprintPlacementController, and any accepted change asks BlueprintProgressTracker for a full
 * rescan.
 */
package com.valrafen.blueprint.client.input;

import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.progress.BlueprintProgressTracker;

import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_124;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Owns the modal hologram movement mode. While it is active, arrow keys move the blueprint and
 * vanilla movement mappings bound to arrow keys are released.
 */
@Environment(EnvType.CLIENT)
public final class HologramEditController {
    /**
     * Holds arrow-key events with zero for both remaining constructor arguments. They are used
     * only to test whether a movement mapping is bound to an arrow key.
     */
    private static final class_11908[] ARROW_EVENTS = {
            new class_11908(GLFW.GLFW_KEY_UP, 0, 0),
            new class_11908(GLFW.GLFW_KEY_DOWN, 0, 0),
            new class_11908(GLFW.GLFW_KEY_LEFT, 0, 0),
            new class_11908(GLFW.GLFW_KEY_RIGHT, 0, 0)
    };

    private final BlueprintManager manager;
    private final BlueprintPlacementController placement;
    private final BlueprintProgressTracker tracker;

    /**
     * Mode flag. The counters below hold how many consecutive ticks each key has been down; each
     * one is zero while its key is up.
     */
    private boolean active;
    private int forwardTicks;
    private int backwardTicks;
    private int leftTicks;
    private int rightTicks;
    private int rotateRightTicks;
    private int rotateLeftTicks;

    public HologramEditController(
            BlueprintManager manager,
            BlueprintPlacementController placement,
            BlueprintProgressTracker tracker) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.placement = Objects.requireNonNull(placement, "placement");
        this.tracker = Objects.requireNonNull(tracker, "tracker");
    }

    /**
     * Fails with a message using field_1061 formatting when no blueprint is active. A locked
     * blueprint is unlocked first, because BlueprintPlacementController refuses every edit on a
     * locked blueprint, so each move would otherwise return false.
     */
    public boolean activate(class_310 client) {
        Optional<ActiveBlueprint> active = manager.active();
        if (active.isEmpty()) {
            message(client, "Load or copy a blueprint before editing hologram movement", false);
            return false;
        }
        if (active.get().locked()) active.get().setLocked(false);
        active.get().setMovementEditing(true);
        manager.activeTransformChanged();
        this.active = true;
        // Clearing the counters makes a key that is already held count from one on the next tick,
        // which fires an immediate step.
        resetKeys();
        message(client, "Hologram movement active \u2014 Arrow keys move, Page Up/Down rotate, B opens menu", true);
        return true;
    }

    /**
     * Returns at once when the mode is already off. The rescan is still requested when the
     * blueprint was removed in the meantime.
     */
    public void deactivate(class_310 client) {
        if (!active) return;
        active = false;
        resetKeys();
        manager.active().ifPresent(blueprint -> {
            blueprint.setMovementEditing(false);
            manager.activeTransformChanged();
        });
        tracker.requestFullRescan();
        message(client, "Hologram movement disabled", true);
    }

    public boolean active() { return active; }

    /**
     * Leaves the mode by itself once no blueprint is active.
     */
    public void tick(class_310 client) {
        if (!active) return;
        if (manager.active().isEmpty()) {
            deactivate(client);
            return;
        }

        // With a screen open or no player, the counters are zeroed, so a key held through a menu
        // restarts its repeat timing on return.
        boolean inWorld = client.field_1755 == null && client.field_1724 != null;
        if (!inWorld) {
            resetKeys();
            return;
        }

        // Keep arrow-bound movement mappings from also moving the player.
        suppressPlayerArrowBindings(client);

        // All six counters update every tick, so a released key drops back to zero at once.
        boolean forward = repeat(client, GLFW.GLFW_KEY_UP, Key.FORWARD);
        boolean backward = repeat(client, GLFW.GLFW_KEY_DOWN, Key.BACKWARD);
        boolean left = repeat(client, GLFW.GLFW_KEY_LEFT, Key.LEFT);
        boolean right = repeat(client, GLFW.GLFW_KEY_RIGHT, Key.RIGHT);
        boolean rotateRight = repeat(client, GLFW.GLFW_KEY_PAGE_UP, Key.ROTATE_RIGHT);
        boolean rotateLeft = repeat(client, GLFW.GLFW_KEY_PAGE_DOWN, Key.ROTATE_LEFT);

        class_2350 facing = client.field_1724.method_5735();
        int dx = 0;
        int dz = 0;

        // Forward adds the facing's x and z offsets and backward subtracts them, so holding both
        // cancels out. For example, facing offsets (1, 0) with only forward firing give dx=1,
        // dz=0.
        if (forward) {
            dx += facing.method_10148();
            dz += facing.method_10165();
        }
        if (backward) {
            dx -= facing.method_10148();
            dz -= facing.method_10165();
        }

        // Left adds the method_10160 direction's offsets and right subtracts them, so these
        // opposite keys also cancel.
        class_2350 leftDirection = facing.method_10160();
        if (left) {
            dx += leftDirection.method_10148();
            dz += leftDirection.method_10165();
        }
        if (right) {
            dx -= leftDirection.method_10148();
            dz -= leftDirection.method_10165();
        }

        // signum caps each axis at one block per tick, so a diagonal moves at most one step on x
        // and one on z. y is never changed here.
        boolean changed = false;
        if (dx != 0 || dz != 0) {
            changed = placement.move(Integer.signum(dx), 0, Integer.signum(dz));
        }
        // Pressing both rotation keys on the same tick cancels them. The |= keeps an accepted move
        // counted even when the rotation is refused.
        if (rotateRight != rotateLeft) {
            changed |= rotateRight ? placement.rotateClockwise() : placement.rotateCounterClockwise();
        }
        // A rescan is requested only when a placement call reported a change, so a relocked
        // blueprint triggers none.
        if (changed) tracker.requestFullRescan();
    }

    /**
     * Releases the vanilla up/down/left/right movement mappings that are bound to arrow keys
     * while hologram mode is active.
     */
    public void suppressPlayerArrowBindings(class_310 client) {
        // Does nothing outside hologram mode. Each of the four mappings is released only when it
        // is bound to an arrow key.
        if (!active) return;
        suppressIfArrowBound(client.field_1690.field_1894);
        suppressIfArrowBound(client.field_1690.field_1881);
        suppressIfArrowBound(client.field_1690.field_1913);
        suppressIfArrowBound(client.field_1690.field_1849);
    }

    /**
     * Stops at the first matching arrow event, so method_23481(false) runs at most once per
     * mapping.
     */
    private static void suppressIfArrowBound(class_304 mapping) {
        for (class_11908 event : ARROW_EVENTS) {
            if (mapping.method_1417(event)) {
                mapping.method_23481(false);
                return;
            }
        }
    }

    /**
     * Reads the physical key state from the window, whatever the key mappings say. For example,
     * holding a key for 12 ticks gives counts 1 to 12 and fires at 1, 10 and 12; releasing it
     * resets the count to 0.
     */
    private boolean repeat(class_310 client, int glfwKey, Key key) {
        boolean down = class_3675.method_15987(client.method_22683(), glfwKey);
        int ticks = down ? ticks(key) + 1 : 0;
        setTicks(key, ticks);
        // One immediate step, then a repeat every second tick after a ten-tick delay.
        return ticks == 1 || ticks >= 10 && (ticks - 10) % 2 == 0;
    }

    /**
     * ticks and setTicks must cover the same Key constants, or a counter would be read from one
     * field and written to another.
     */
    private int ticks(Key key) {
        return switch (key) {
            case FORWARD -> forwardTicks;
            case BACKWARD -> backwardTicks;
            case LEFT -> leftTicks;
            case RIGHT -> rightTicks;
            case ROTATE_RIGHT -> rotateRightTicks;
            case ROTATE_LEFT -> rotateLeftTicks;
        };
    }

    private void setTicks(Key key, int value) {
        switch (key) {
            case FORWARD -> forwardTicks = value;
            case BACKWARD -> backwardTicks = value;
            case LEFT -> leftTicks = value;
            case RIGHT -> rightTicks = value;
            case ROTATE_RIGHT -> rotateRightTicks = value;
            case ROTATE_LEFT -> rotateLeftTicks = value;
        }
    }

    private void resetKeys() {
        forwardTicks = backwardTicks = leftTicks = rightTicks = rotateRightTicks = rotateLeftTicks = 0;
    }

    /**
     * The message is dropped when there is no player. success picks field_1060 formatting,
     * otherwise field_1061.
     */
    private static void message(class_310 client, String text, boolean success) {
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(text)
                    .method_27692(success ? class_124.field_1060 : class_124.field_1061), true);
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Key { FORWARD, BACKWARD, LEFT, RIGHT, ROTATE_RIGHT, ROTATE_LEFT }
}
