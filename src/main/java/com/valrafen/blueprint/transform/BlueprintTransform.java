/*
 * Maps blueprint-relative positions, block states, entries and bounds into a placed orientation
 * and world location. A position is first negated on X and/or Z by the mirror flags, then turned
 * by the QuarterRotation, and only in transformPosition added to the origin. transformState
 * applies the same mirror-then-rotate order to block states so they stay in step with their
 * positions. move, withOrigin, the rotate and toggle methods and resetOrientation each return a
 * new transform, and overflow in negation or addition throws ArithmeticException instead of
 * wrapping.
 */
package com.valrafen.blueprint.transform;

import com.valrafen.blueprint.blueprint.BlueprintBounds;
import com.valrafen.blueprint.blueprint.BlueprintEntry;
import com.valrafen.blueprint.blueprint.RelativeBlockPos;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2680;

/**
 * Rotates and positions relative coordinates in a deterministic order:
 * mirror on the template's X/Z axes, rotate around Y, then move to the world origin.
 */
public record BlueprintTransform(class_2338 origin, QuarterRotation rotation, boolean mirrorX, boolean mirrorZ) {

    public BlueprintTransform {
        // Both components are required, and the origin is stored as a new class_2338 built from
        // the argument, not as the caller's reference.
        origin = new class_2338(Objects.requireNonNull(origin, "origin"));
        rotation = Objects.requireNonNull(rotation, "rotation");
    }

    public static BlueprintTransform identity(class_2338 origin) {
        return new BlueprintTransform(origin, QuarterRotation.NONE, false, false);
    }

    public RelativeBlockPos transformRelative(RelativeBlockPos position) {
        Objects.requireNonNull(position, "position");

        // Mirroring comes before rotation, and the order matters: with mirrorX and CLOCKWISE_90,
        // (2, 0, 5) mirrors to (-2, 0, 5) and rotates to (-5, 0, -2), whereas rotating first would
        // give (5, 0, 2). negateExact throws on Integer.MIN_VALUE.
        int x = mirrorX ? Math.negateExact(position.x()) : position.x();
        int z = mirrorZ ? Math.negateExact(position.z()) : position.z();
        return rotation.rotate(new RelativeBlockPos(x, position.y(), z));
    }

    /** Computes a world position, failing instead of wrapping when a coordinate overflows an int. */
    public class_2338 transformPosition(RelativeBlockPos position) {
        RelativeBlockPos transformed = transformRelative(position);
        return new class_2338(
            Math.addExact(origin.method_10263(), transformed.x()),
            Math.addExact(origin.method_10264(), transformed.y()),
            Math.addExact(origin.method_10260(), transformed.z())
        );
    }

    public class_2680 transformState(class_2680 state) {
        Objects.requireNonNull(state, "state");

        // States follow the same sequence as positions, X mirror, then Z mirror, then the
        // rotation's minecraftRotation, so an orientation matches where transformRelative places
        // the block.
        class_2680 transformed = state;
        if (mirrorX) {
            transformed = transformed.method_26185(class_2415.field_11301);
        }
        if (mirrorZ) {
            transformed = transformed.method_26185(class_2415.field_11300);
        }
        return transformed.method_26186(rotation.minecraftRotation());
    }

    public BlueprintEntry transformEntry(BlueprintEntry entry) {
        Objects.requireNonNull(entry, "entry");
        // Section name and source pass through unchanged, and positions are transformed
        // separately.
        return new BlueprintEntry(transformState(entry.expectedState()), entry.sectionName(), entry.source());
    }

    /** Bounds after every transformation is applied to the eight relative bounding-box corners. */
    public BlueprintBounds transformBounds(BlueprintBounds bounds) {
        Objects.requireNonNull(bounds, "bounds");

        // All eight corners are needed because mirroring and rotation can swap which side is the
        // minimum. For example, X 0..3 and Z 0..1 under CLOCKWISE_90 map (x, z) to (-z, x), giving
        // X -1..0 and Z 0..3. The result stays relative, with no origin added.
        List<RelativeBlockPos> corners = List.of(
            new RelativeBlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
            new RelativeBlockPos(bounds.minX(), bounds.minY(), bounds.maxZ()),
            new RelativeBlockPos(bounds.maxX(), bounds.minY(), bounds.minZ()),
            new RelativeBlockPos(bounds.maxX(), bounds.minY(), bounds.maxZ()),
            new RelativeBlockPos(bounds.minX(), bounds.maxY(), bounds.minZ()),
            new RelativeBlockPos(bounds.minX(), bounds.maxY(), bounds.maxZ()),
            new RelativeBlockPos(bounds.maxX(), bounds.maxY(), bounds.minZ()),
            new RelativeBlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ())
        );

        return BlueprintBounds.enclosing(corners.stream().map(this::transformRelative).toList());
    }

    /** Replaces the placement origin while retaining the current orientation. */
    public BlueprintTransform withOrigin(class_2338 newOrigin) {
        return new BlueprintTransform(newOrigin, rotation, mirrorX, mirrorZ);
    }

    public BlueprintTransform move(int deltaX, int deltaY, int deltaZ) {
        // Each axis shift uses addExact, so moving past the int range throws, and orientation is
        // kept.
        return withOrigin(new class_2338(
            Math.addExact(origin.method_10263(), deltaX),
            Math.addExact(origin.method_10264(), deltaY),
            Math.addExact(origin.method_10260(), deltaZ)
        ));
    }

    /**
     * The new rotation still applies after mirroring, so rotating and then toggling a mirror gives
     * the same transform as toggling first.
     */
    public BlueprintTransform rotateClockwise() {
        return new BlueprintTransform(origin, rotation.clockwise(), mirrorX, mirrorZ);
    }

    public BlueprintTransform rotateCounterClockwise() {
        return new BlueprintTransform(origin, rotation.counterClockwise(), mirrorX, mirrorZ);
    }

    public BlueprintTransform toggleMirrorX() {
        return new BlueprintTransform(origin, rotation, !mirrorX, mirrorZ);
    }

    public BlueprintTransform toggleMirrorZ() {
        return new BlueprintTransform(origin, rotation, mirrorX, !mirrorZ);
    }

    /**
     * Keeps the origin but clears the rotation and both mirror flags.
     */
    public BlueprintTransform resetOrientation() {
        return identity(origin);
    }
}
