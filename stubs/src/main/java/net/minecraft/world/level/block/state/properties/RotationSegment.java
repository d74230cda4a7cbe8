// Stand-in for net.minecraft.world.level.block.state.properties.RotationSegment (written from the mod's calls):
// the 16 standing-sign/banner rotations, 0 = south, counted clockwise.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class RotationSegment {
    private RotationSegment() {}

    /** convertToSegment: the rotation (0..15) facing the given horizontal direction. */
    public static int m_245225_(Direction direction) {
        return switch (direction) {
            case SOUTH -> 0;
            case WEST -> 4;
            case NORTH -> 8;
            case EAST -> 12;
            default -> 0;
        };
    }
}
