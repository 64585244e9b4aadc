/*
 * Represents the four quarter turns about the vertical axis, each paired with the class_2470 value
 * that BlueprintTransform applies to block states. Turn counts and degrees are reduced into 0..3
 * and used as an index into the constant array, so clockwise, counterClockwise and opposite wrap
 * around. rotate swaps and negates X and Z and leaves Y untouched.
 */
package com.valrafen.blueprint.transform;

import com.valrafen.blueprint.blueprint.RelativeBlockPos;

import java.util.Objects;

import net.minecraft.class_2470;

/** Y-axis quarter turns; each clockwise turn maps x -> z -> -x -> -z. */
public enum QuarterRotation {
    NONE(0, class_2470.field_11467),
    CLOCKWISE_90(1, class_2470.field_11463),
    CLOCKWISE_180(2, class_2470.field_11464),
    COUNTERCLOCKWISE_90(3, class_2470.field_11465);

    /**
     * The array is indexed by turn count, so the constants must stay declared in the order of
     * their clockwiseQuarterTurns values, 0 to 3.
     */
    private static final QuarterRotation[] BY_QUARTER_TURNS = values();

    private final int clockwiseQuarterTurns;
    private final class_2470 minecraftRotation;

    QuarterRotation(int clockwiseQuarterTurns, class_2470 minecraftRotation) {
        this.clockwiseQuarterTurns = clockwiseQuarterTurns;
        this.minecraftRotation = minecraftRotation;
    }

    public static QuarterRotation fromQuarterTurns(int clockwiseQuarterTurns) {
        // floorMod keeps negative counts in range: -1 gives index 3, COUNTERCLOCKWISE_90, and 5
        // gives index 1, CLOCKWISE_90.
        return BY_QUARTER_TURNS[Math.floorMod(clockwiseQuarterTurns, BY_QUARTER_TURNS.length)];
    }

    public static QuarterRotation fromDegrees(int clockwiseDegrees) {
        // Java's remainder keeps the sign, but -90 % 90 is still 0, so -90 becomes -1 turn and
        // then COUNTERCLOCKWISE_90, while 45 is rejected.
        if (clockwiseDegrees % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90 degrees");
        }
        return fromQuarterTurns(clockwiseDegrees / 90);
    }

    public int clockwiseQuarterTurns() {
        return clockwiseQuarterTurns;
    }

    public int degrees() {
        return clockwiseQuarterTurns * 90;
    }

    public class_2470 minecraftRotation() {
        return minecraftRotation;
    }

    public QuarterRotation clockwise() {
        return fromQuarterTurns(clockwiseQuarterTurns + 1);
    }

    public QuarterRotation counterClockwise() {
        return fromQuarterTurns(clockwiseQuarterTurns - 1);
    }

    public QuarterRotation opposite() {
        return fromQuarterTurns(clockwiseQuarterTurns + 2);
    }

    public RelativeBlockPos rotate(RelativeBlockPos position) {
        Objects.requireNonNull(position, "position");

        return switch (this) {
            case NONE -> position;
            // (x, z) becomes (-z, x), so (1, 0, 0) goes to (0, 0, 1) and (0, 0, 1) goes to (-1, 0,
            // 0), following the x -> z -> -x cycle. negateExact throws on Integer.MIN_VALUE.
            case CLOCKWISE_90 -> new RelativeBlockPos(
                Math.negateExact(position.z()),
                position.y(),
                position.x()
            );
            case CLOCKWISE_180 -> new RelativeBlockPos(
                Math.negateExact(position.x()),
                position.y(),
                Math.negateExact(position.z())
            );
            case COUNTERCLOCKWISE_90 -> new RelativeBlockPos(
                position.z(),
                position.y(),
                Math.negateExact(position.x())
            );
        };
    }
}
