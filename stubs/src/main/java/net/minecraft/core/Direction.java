// Stand-in for net.minecraft.core.Direction (written from the mod's calls): the six block faces,
// with their axis and unit steps, and the Axis and Plane groupings.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;

public enum Direction {
    // name, 3D data value, 2D data value (-1 for vertical), axis, step x/y/z
    DOWN(-1, "down", 0, -1, 0),
    UP(-1, "up", 0, 1, 0),
    NORTH(2, "north", 0, 0, -1),
    SOUTH(0, "south", 0, 0, 1),
    WEST(1, "west", -1, 0, 0),
    EAST(3, "east", 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data2d;
    private final String name;
    private final int stepX, stepY, stepZ;

    Direction(int data2d, String name, int stepX, int stepY, int stepZ) {
        this.data2d = data2d;
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int m_122429_() { return stepX; } // getStepX
    public int m_122430_() { return stepY; } // getStepY
    public int m_122431_() { return stepZ; } // getStepZ
    public BlockPos m_122436_() { return new BlockPos(stepX, stepY, stepZ); } // getNormal

    public Axis m_122434_() { // getAxis
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public Direction m_122424_() { // getOpposite
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** getClockWise: turned a quarter clockwise seen from above (north to east); vertical faces have none. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    /** getCounterClockWise: turned a quarter counter-clockwise seen from above (north to west). */
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** from2DDataValue: 0 south, 1 west, 2 north, 3 east (wrapping). */
    public static Direction m_122407_(int value) { return BY_2D[Math.floorMod(value, 4)]; }
    /** getRandom: one of the six faces, uniformly. */
    public static Direction m_235672_(RandomSource random) { return values()[random.m_188503_(values().length)]; }

    @Override public String toString() { return name; }

    /** The three axes. */
    public enum Axis implements Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public boolean m_122479_() { return this != Y; } // isHorizontal
        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
        @Override public String toString() { return name; }
    }

    /** The horizontal and the vertical faces. */
    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        /** getRandomDirection: one of this plane's faces. */
        public Direction m_235690_(RandomSource random) { return faces[random.m_188503_(faces.length)]; }
        public Stream<Direction> m_122557_() { return Arrays.stream(faces); } // stream
        public Stream<Direction> stream() { return m_122557_(); }
        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
