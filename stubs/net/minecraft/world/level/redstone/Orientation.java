// Stand-in for Minecraft's redstone Orientation: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** The direction a neighbour update travels (front) and which way is up. */
public final class Orientation {
    private static final Orientation[] BY_FRONT = new Orientation[6];

    private final Direction front;
    private final Direction up;

    private Orientation(Direction front, Direction up) {
        this.front = front;
        this.up = up;
    }

    public static Orientation of(Direction front) {
        synchronized (BY_FRONT) {
            Orientation cached = BY_FRONT[front.ordinal()];
            if (cached == null) {
                cached = new Orientation(front, front.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP);
                BY_FRONT[front.ordinal()] = cached;
            }
            return cached;
        }
    }

    public Direction getFront() {
        return front;
    }

    public Direction getUp() {
        return up;
    }

    @Override
    public String toString() {
        return "Orientation{front=" + front + ", up=" + up + "}";
    }
}
