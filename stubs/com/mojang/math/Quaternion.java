// Stand-in for the rotation type Minecraft's Axis hands out: a plain unit quaternion.
package com.mojang.math;

public record Quaternion(double x, double y, double z, double w) {
    public static final Quaternion IDENTITY = new Quaternion(0.0, 0.0, 0.0, 1.0);

    /**
     * The axis is not normalised here, unlike JOML's fromAxisAngleRad.
     */
    public static Quaternion fromAxisAngle(double axisX, double axisY, double axisZ, double radians) {
        double half = radians * 0.5;
        double sin = Math.sin(half);
        return new Quaternion(axisX * sin, axisY * sin, axisZ * sin, Math.cos(half));
    }

    /**
     * Gives a new record, where JOML's Quaternionf.mul changes the receiver.
     */
    public Quaternion mul(Quaternion o) {
        return new Quaternion(
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    /** Row-major 3x3 rotation matrix of this quaternion. */
    public double[] toMatrix3() {
        double xx = x * x, yy = y * y, zz = z * z;
        double xy = x * y, xz = x * z, yz = y * z;
        double wx = w * x, wy = w * y, wz = w * z;
        return new double[] {
                1 - 2 * (yy + zz), 2 * (xy - wz), 2 * (xz + wy),
                2 * (xy + wz), 1 - 2 * (xx + zz), 2 * (yz - wx),
                2 * (xz - wy), 2 * (yz + wx), 1 - 2 * (xx + yy)
        };
    }
}
