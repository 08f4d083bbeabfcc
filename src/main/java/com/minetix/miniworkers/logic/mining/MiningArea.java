/*
 * Holds a rectangular mining volume whose X and Z bounds are inclusive on both ends, while Y runs
 * from minY up to, but not including, surfaceY. The size helpers build on each other. For example,
 * minX 0, maxX 4, minZ 0, maxZ 2, surfaceY 64 and minY 60 give 5 × 3 × 4 = 60 plan positions.
 */
package com.minetix.miniworkers.logic.mining;

import net.minecraft.core.BlockPos;

public record MiningArea(
        int minX,
        int maxX,
        int minZ,
        int maxZ,
        int surfaceY,
        int minY
) {

    public int width() {
        return this.maxX - this.minX + 1;
    }

    public int length() {
        return this.maxZ - this.minZ + 1;
    }

    public int cellCount() {
        return this.width() * this.length();
    }

    /**
     * Clamped at zero, so a surfaceY at or below minY yields no layers and zero plan positions.
     */
    public int depthCount() {
        return Math.max(0, this.surfaceY - this.minY);
    }

    public int totalPlanPositions() {
        return this.cellCount() * this.depthCount();
    }

    public boolean containsHorizontal(BlockPos pos) {
        return pos.getX() >= this.minX
                && pos.getX() <= this.maxX
                && pos.getZ() >= this.minZ
                && pos.getZ() <= this.maxZ;
    }

    public boolean contains(BlockPos pos) {
        return this.containsHorizontal(pos) && pos.getY() >= this.minY && pos.getY() < this.surfaceY;
    }

    /**
     * Folds all six bounds in a fixed order with multiplier 31, and long arithmetic wraps on
     * overflow.
     */
    public long signature() {
        long result = this.minX;
        result = result * 31L + this.maxX;
        result = result * 31L + this.minZ;
        result = result * 31L + this.maxZ;
        result = result * 31L + this.surfaceY;
        result = result * 31L + this.minY;
        return result;
    }
}
