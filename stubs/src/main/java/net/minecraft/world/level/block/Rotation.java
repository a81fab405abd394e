// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) % 4]; }

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    /** Turns a rotation index (0..count-1, as sign rotations count) by this rotation. */
    public int rotate(int rotation, int count) {
        return switch (this) {
            case NONE -> rotation;
            case CLOCKWISE_90 -> (rotation + count / 4) % count;
            case CLOCKWISE_180 -> (rotation + count / 2) % count;
            case COUNTERCLOCKWISE_90 -> (rotation + count * 3 / 4) % count;
        };
    }

    public static Rotation getRandom(RandomSource random) { return values()[random.nextInt(values().length)]; }
}
