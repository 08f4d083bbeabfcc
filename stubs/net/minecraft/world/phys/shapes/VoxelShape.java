// Stand-in for Minecraft's VoxelShape: only what Mini Workers and the stand-in host call.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A shape as a union of boxes, in block-local units (0..1 is one block). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Returns the shape's own unmodifiable list, so adding to it throws, unlike Minecraft, which
     * builds and returns a fresh ArrayList on each call.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB result = boxes.get(0);
        for (AABB box : boxes) {
            result = result.minmax(box);
        }
        return result;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) {
            moved.add(box.move(dx, dy, dz));
        }
        return new VoxelShape(moved);
    }

    public VoxelShape move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public VoxelShape move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    /**
     * Returns the same shape unchanged in this stub, while Minecraft rebuilds the shape by joining
     * its boxes into a merged one.
     */
    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape singleEncompassing() {
        return isEmpty() ? this : new VoxelShape(List.of(bounds()));
    }

    /** True when some box holds the point (local units). */
    public boolean contains(double x, double y, double z) {
        for (AABB box : boxes) {
            if (box.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /** True when the union of the boxes covers the given box completely (checked on the grid of box edges). */
    public boolean covers(AABB area) {
        TreeSet<Double> xs = new TreeSet<>();
        TreeSet<Double> ys = new TreeSet<>();
        TreeSet<Double> zs = new TreeSet<>();
        xs.add(area.minX);
        xs.add(area.maxX);
        ys.add(area.minY);
        ys.add(area.maxY);
        zs.add(area.minZ);
        zs.add(area.maxZ);
        for (AABB box : boxes) {
            addInside(xs, box.minX, box.maxX, area.minX, area.maxX);
            addInside(ys, box.minY, box.maxY, area.minY, area.maxY);
            addInside(zs, box.minZ, box.maxZ, area.minZ, area.maxZ);
        }
        Double[] ax = xs.toArray(new Double[0]);
        Double[] ay = ys.toArray(new Double[0]);
        Double[] az = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < ax.length; i++) {
            for (int j = 0; j + 1 < ay.length; j++) {
                for (int k = 0; k + 1 < az.length; k++) {
                    if (!contains((ax[i] + ax[i + 1]) / 2.0, (ay[j] + ay[j + 1]) / 2.0, (az[k] + az[k + 1]) / 2.0)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static void addInside(TreeSet<Double> set, double a, double b, double min, double max) {
        if (a > min && a < max) {
            set.add(a);
        }
        if (b > min && b < max) {
            set.add(b);
        }
    }

    /** The whole unit cube is covered. */
    public boolean isFullBlock() {
        return !isEmpty() && covers(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
