// Stand-in for Minecraft's Axis: rotations about the six signed world axes.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis XN = radians -> Quaternion.fromAxisAngle(-1, 0, 0, radians);
    Axis XP = radians -> Quaternion.fromAxisAngle(1, 0, 0, radians);
    Axis YN = radians -> Quaternion.fromAxisAngle(0, -1, 0, radians);
    Axis YP = radians -> Quaternion.fromAxisAngle(0, 1, 0, radians);
    Axis ZN = radians -> Quaternion.fromAxisAngle(0, 0, -1, radians);
    Axis ZP = radians -> Quaternion.fromAxisAngle(0, 0, 1, radians);

    /**
     * Gives this program's double Quaternion, where Minecraft's Axis gives JOML's float
     * Quaternionf.
     */
    Quaternion rotation(float radians);

    default Quaternion rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
