// Stand-in for Minecraft's pathfinder Node: only what Mini Workers calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() {
        return new BlockPos(x, y, z);
    }

    public float distanceTo(BlockPos pos) {
        float dx = pos.getX() - x;
        float dy = pos.getY() - y;
        float dz = pos.getZ() - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.x == x && n.y == y && n.z == z;
    }

    @Override
    public int hashCode() {
        // This hash is a plain multiply-by-31 mix, where Minecraft packs the coordinate bits;
        // equality still compares only x, y and z.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Node{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
