/*
 * Applies placement edits to the active blueprint held by BlueprintManager. Moves, rotations,
 * mirrors and centerAtTarget all pass through mutate, which reads the current BlueprintTransform,
 * stores the operation's result and then calls activeTransformChanged. reset keeps the same guard
 * and notify order. Each of these returns false and changes nothing when no blueprint is active or
 * the active one is locked. toggleLock and deleteActive bypass that guard, and the static
 * previewOrigin supplies a fallback position from the client's hit result or the player's view.
 */
package com.valrafen.blueprint.client.input;

import com.valrafen.blueprint.client.ActiveBlueprint;
import com.valrafen.blueprint.client.BlueprintManager;
import com.valrafen.blueprint.transform.BlueprintTransform;

import java.util.Optional;
import java.util.function.UnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

/**
 * Applies transform operations to the active blueprint.
 */
@Environment(EnvType.CLIENT)
public final class BlueprintPlacementController {
  private final BlueprintManager manager;

  public BlueprintPlacementController(BlueprintManager manager) {
    this.manager = manager;
  }

  /**
   * Picks a position by priority. A class_3965 hit of type field_1332 gives the hit's method_17777
   * position stepped once via method_10093 along method_17780. Otherwise, with a player, the point
   * is 5.0 units along method_5720 from method_33571, and each coordinate goes through
   * method_15357. With no player it returns field_10980, so the result is never null.
   */
  public static class_2338 previewOrigin(class_310 client) {
    if (client.field_1765 instanceof class_3965 hit
        && hit.method_17783() == class_239.class_240.field_1332) {
      return hit.method_17777().method_10093(hit.method_17780());
    }
    if (client.field_1724 != null) {
      class_243 target = client.field_1724.method_33571().method_1019(client.field_1724.method_5720().method_1021(5.0));
      return new class_2338(class_3532.method_15357(target.field_1352), class_3532.method_15357(target.field_1351),
          class_3532.method_15357(target.field_1350));
    }
    return class_2338.field_10980;
  }

  public boolean move(int dx, int dy, int dz) {
    return mutate(transform -> transform.move(dx, dy, dz));
  }

  public boolean rotateClockwise() { return mutate(BlueprintTransform::rotateClockwise); }
  public boolean rotateCounterClockwise() { return mutate(BlueprintTransform::rotateCounterClockwise); }
  public boolean mirrorX() { return mutate(BlueprintTransform::toggleMirrorX); }
  public boolean mirrorZ() { return mutate(BlueprintTransform::toggleMirrorZ); }

  /**
   * Applies the same lock guard as mutate, but clears the transform through
   * ActiveBlueprint.resetTransform instead of applying an operator.
   */
  public boolean reset() {
    Optional<ActiveBlueprint> active = manager.active();
    if (active.isEmpty() || active.get().locked()) return false;
    active.get().resetTransform();
    manager.activeTransformChanged();
    return true;
  }

  /**
   * Unlike previewOrigin, a block hit uses the hit position itself rather than its stepped
   * neighbour; other cases fall back to previewOrigin. The lock guard still applies through
   * mutate.
   */
  public boolean centerAtTarget(class_310 client) {
    class_2338 target;
    if (client.field_1765 instanceof class_3965 hit
        && hit.method_17783() == class_239.class_240.field_1332) {
      target = hit.method_17777();
    } else {
      target = previewOrigin(client);
    }
    return mutate(transform -> transform.withOrigin(target));
  }

  /**
   * Skips the lock guard, so it also unlocks a locked blueprint. It does nothing when none is
   * active and sends no change notification.
   */
  public void toggleLock() {
    manager.active().ifPresent(ActiveBlueprint::toggleLocked);
  }

  public void deleteActive() {
    manager.removeActive();
  }

  /**
   * With no active blueprint or a locked one, the operation is never applied and false is
   * returned. Otherwise the new transform is stored before activeTransformChanged, so the
   * notification follows the update.
   */
  private boolean mutate(UnaryOperator<BlueprintTransform> operation) {
    Optional<ActiveBlueprint> active = manager.active();
    if (active.isEmpty() || active.get().locked()) return false;
    active.get().setTransform(operation.apply(active.get().transform()));
    manager.activeTransformChanged();
    return true;
  }
}
