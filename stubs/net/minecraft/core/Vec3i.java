// Stand-in for Minecraft's Vec3i: only what Mini Workers and the stand-in host call.
package net.minecraft.core;

/**
 * Unlike Minecraft's Vec3i, multiply here always builds a new vector and toString prints "[x, y,
 * z]"; the coordinates and the equals, hashCode and compareTo results match.
 */
public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int get(Direction.Axis axis) {
        return axis.choose(x, y, z);
    }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i offset(Vec3i other) {
        return offset(other.getX(), other.getY(), other.getZ());
    }

    public Vec3i subtract(Vec3i other) {
        return offset(-other.getX(), -other.getY(), -other.getZ());
    }

    /**
     * Always builds a new vector, even for a factor of 1 or 0, whereas Minecraft's Vec3i returns
     * itself for 1 and ZERO for 0; only object identity differs.
     */
    public Vec3i multiply(int factor) {
        return new Vec3i(x * factor, y * factor, z * factor);
    }

    public Vec3i relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }

    public boolean closerThan(Vec3i other, double distance) {
        return distSqr(other) < distance * distance;
    }

    public boolean closerToCenterThan(Position position, double distance) {
        return distToCenterSqr(position) < distance * distance;
    }

    public double distSqr(Vec3i other) {
        double dx = getX() - other.getX();
        double dy = getY() - other.getY();
        double dz = getZ() - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Position position) {
        return distToCenterSqr(position.x(), position.y(), position.z());
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = getX() + 0.5 - px;
        double dy = getY() + 0.5 - py;
        double dz = getZ() + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = getX() - px;
        double dy = getY() - py;
        double dz = getZ() - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i other) {
        return Math.abs(other.getX() - getX()) + Math.abs(other.getY() - getY()) + Math.abs(other.getZ() - getZ());
    }

    public int distChessboard(Vec3i other) {
        return Math.max(Math.max(Math.abs(getX() - other.getX()), Math.abs(getY() - other.getY())), Math.abs(getZ() - other.getZ()));
    }

    public String toShortString() {
        return getX() + ", " + getY() + ", " + getZ();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && getX() == v.getX() && getY() == v.getY() && getZ() == v.getZ();
    }

    @Override
    public int hashCode() {
        return (getY() + getZ() * 31) * 31 + getX();
    }

    @Override
    public int compareTo(Vec3i o) {
        if (getY() != o.getY()) {
            return Integer.compare(getY(), o.getY());
        }
        if (getZ() != o.getZ()) {
            return Integer.compare(getZ(), o.getZ());
        }
        return Integer.compare(getX(), o.getX());
    }

    /**
     * Prints "[1, 2, 3]" for (1, 2, 3), unlike Minecraft's Vec3i, whose text has the form
     * Vec3i{x=1, y=2, z=3}.
     */
    @Override
    public String toString() {
        return "[" + getX() + ", " + getY() + ", " + getZ() + "]";
    }
}
