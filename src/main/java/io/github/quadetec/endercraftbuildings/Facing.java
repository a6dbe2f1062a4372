/*
 * Maps the four horizontal directions to X/Z unit steps and to clockwise quarter-turn counts from
 * north, and converts a yaw or a step count into a Facing or a StructureRotation.
 */
package io.github.quadetec.endercraftbuildings;

import org.bukkit.block.structure.StructureRotation;

enum Facing {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    final int dx;
    final int dz;

    Facing(int dx, int dz) {
        this.dx = dx;
        this.dz = dz;
    }

    static Facing fromYaw(float yaw) {
        // Yaw 0 faces south and increases clockwise; yaw -90 rounds to -1, floorMod gives 3, and
        // the result is EAST.
        return switch (Math.floorMod(Math.round(yaw / 90f), 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    Facing right() {
        // Declaration order is clockwise, so the next constant is a quarter-turn to the right:
        // WEST wraps to NORTH.
        return values()[(ordinal() + 1) % 4];
    }

    int steps() {
        return ordinal();
    }

    static StructureRotation rotation(int clockwiseSteps) {
        return switch (Math.floorMod(clockwiseSteps, 4)) {
            case 1 -> StructureRotation.CLOCKWISE_90;
            case 2 -> StructureRotation.CLOCKWISE_180;
            case 3 -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> StructureRotation.NONE;
        };
    }
}
