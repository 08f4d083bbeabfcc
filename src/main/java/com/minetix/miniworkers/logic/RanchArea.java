/*
 * Pen detection result: the standing cells, their bounding box for entity queries, and a status
 * telling whether the pen is usable.
 */
package com.minetix.miniworkers.logic;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public record RanchArea(Set<BlockPos> standingCells, AABB bounds, RanchAreaStatus status) {
    private static final AABB EMPTY_BOUNDS = new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

    public RanchArea {
        // An unmodifiable copy, so later edits to the caller's set have no effect.
        standingCells = Set.copyOf(standingCells);
    }

    public static RanchArea invalid(RanchAreaStatus status) {
        return new RanchArea(Set.of(), EMPTY_BOUNDS, status);
    }

    public boolean isReady() {
        return this.status == RanchAreaStatus.AREA_READY && !this.standingCells.isEmpty();
    }

    /** Accepts a position whose feet cell, or the cell just below or above it, is a standing cell. */
    public boolean containsStandingPosition(double x, double y, double z) {
        // The small upward nudge keeps a y just under a block top, such as 63.999, in cell 64
        // rather than 63.
        BlockPos feet = BlockPos.containing(x, y + 0.05D, z);
        return this.standingCells.contains(feet)
                || this.standingCells.contains(feet.below())
                || this.standingCells.contains(feet.above());
    }
}
