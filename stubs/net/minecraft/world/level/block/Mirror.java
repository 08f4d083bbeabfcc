// Stand-in for Minecraft's Mirror: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    /** The rotation that has the same effect as this mirror on the given direction. */
    public Rotation getRotation(Direction direction) {
        boolean flips = this == LEFT_RIGHT ? direction.getAxis() == Direction.Axis.Z
                : this == FRONT_BACK && direction.getAxis() == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z) {
            return direction.getOpposite();
        }
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) {
            return direction.getOpposite();
        }
        return direction;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
