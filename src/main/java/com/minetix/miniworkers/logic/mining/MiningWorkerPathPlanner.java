/*
 * Chooses where a mining worker should stand and which corridor waypoint to head for, moving at
 * most one depth level per step. Depth is the number of blocks below the area's surface, clamped
 * to the area's depth range. Waypoints are MiningShaftPlanner stair standing positions, validated
 * through MiningShaftPlanner when layoutVersion is positive. isSafeStandingPosition is the shared
 * test for a dry, lava-free, two-block-tall spot on a sturdy floor.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.block.MiningMarkerBlock;
import com.minetix.miniworkers.block.MiningStationBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class MiningWorkerPathPlanner {
    private static final int WAYPOINT_DEPTH_STEP = 1;
    /**
     * Four edge neighbours, then the four diagonals; the stable sort keeps this order for
     * candidates whose sort keys are all equal.
     */
    private static final int[][] HORIZONTAL_OFFSETS = {
            {0, -1}, {1, 0}, {0, 1}, {-1, 0},
            {1, -1}, {1, 1}, {-1, 1}, {-1, -1}
    };

    private MiningWorkerPathPlanner() {}

    public static Optional<BlockPos> findSafeStandingPosition(ServerLevel level, BlockPos target, @Nullable MiningArea area, BlockPos stationPos, int layoutVersion) {
        List<BlockPos> candidates = new ArrayList<>();
        // 24 candidates: the eight horizontal neighbours at the target's level, one above and one
        // below; the target's own column is added only as target.above().
        for (int yOffset : new int[] {0, 1, -1}) {
            for (int[] offset : HORIZONTAL_OFFSETS) {
                candidates.add(target.offset(offset[0], yOffset, offset[1]));
            }
        }
        candidates.add(target.above());

        // Sort keys: target.above() goes last, then nearest to this depth's stair position, then
        // smallest vertical offset, then nearest to the target. With a null area, an edge
        // neighbour at the same level (distance 1) beats a diagonal (distance 2).
        candidates.sort(Comparator
                .comparingInt((BlockPos pos) -> pos.equals(target.above()) ? 1 : 0)
                .thenComparingInt(pos -> corridorDistance(area, pos, stationPos, layoutVersion))
                .thenComparingInt(pos -> Math.abs(pos.getY() - target.getY()))
                .thenComparingInt(pos -> pos.distManhattan(target)));

        // Spots in the station's own column are dropped whatever their rank.
        return candidates.stream()
                .filter(pos -> !sameColumn(pos, stationPos))
                .filter(pos -> isSafeStandingPosition(level, pos))
                .findFirst()
                .map(BlockPos::immutable);
    }

    /**
     * Steps one depth level toward the destination; the destination itself is returned only once
     * both depths match. For example, worker depth 3 and destination depth 7 give the stair
     * waypoint for depth 4.
     */
    public static Optional<BlockPos> resolveWorkWaypoint(ServerLevel level, MiningArea area, BlockPos workerPos, BlockPos destination, BlockPos stationPos, int layoutVersion) {
        int destinationDepth = depthAt(area, destination);
        int workerDepth = depthAt(area, workerPos);
        if (destinationDepth > workerDepth) {
            return resolveCorridorWaypoint(level, area, stationPos, layoutVersion, workerDepth, Math.min(destinationDepth, workerDepth + WAYPOINT_DEPTH_STEP));
        }
        if (destinationDepth < workerDepth) {
            return resolveCorridorWaypoint(level, area, stationPos, layoutVersion, workerDepth, Math.max(destinationDepth, workerDepth - WAYPOINT_DEPTH_STEP));
        }
        return Optional.of(destination.immutable());
    }

    /**
     * Climbs one level per call while deeper than 1; from depth 0 or 1 the worker goes straight
     * home. For example, depth 5 yields the stair waypoint for depth 4.
     */
    public static Optional<BlockPos> resolveReturnWaypoint(ServerLevel level, MiningArea area, BlockPos workerPos, BlockPos home, BlockPos stationPos, int layoutVersion) {
        int workerDepth = depthAt(area, workerPos);
        if (workerDepth > 1) {
            return resolveCorridorWaypoint(level, area, stationPos, layoutVersion, workerDepth, Math.max(0, workerDepth - WAYPOINT_DEPTH_STEP));
        }
        return Optional.of(home.immutable());
    }

    public static Optional<BlockPos> findShaftEntrance(ServerLevel level, MiningArea area, BlockPos stationPos, int layoutVersion) {
        MiningShaftPlanner.CorridorValidation entrance = MiningShaftPlanner.validateEntrance(level, area, stationPos, layoutVersion);
        return entrance.isReady() && entrance.waypoint() != null ? Optional.of(entrance.waypoint()) : Optional.empty();
    }

    /**
     * Validates the same next depth that resolveWorkWaypoint would choose. It is empty when no
     * depth change is needed or when layoutVersion is 0 or below, since unversioned layouts skip
     * validation.
     */
    public static Optional<MiningShaftPlanner.CorridorValidation> validateNextCorridorStep(ServerLevel level, MiningArea area, BlockPos stationPos, int layoutVersion, BlockPos workerPos, BlockPos destination) {
        int destinationDepth = depthAt(area, destination);
        int workerDepth = depthAt(area, workerPos);
        if (destinationDepth == workerDepth || layoutVersion <= 0) {
            return Optional.empty();
        }
        int nextDepth = destinationDepth > workerDepth
                ? Math.min(destinationDepth, workerDepth + WAYPOINT_DEPTH_STEP)
                : Math.max(destinationDepth, workerDepth - WAYPOINT_DEPTH_STEP);
        return Optional.of(MiningShaftPlanner.validateWaypoint(level, area, stationPos, nextDepth, layoutVersion, true));
    }

    public static boolean isSafeStandingPosition(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || !level.isLoaded(pos.above()) || !level.isLoaded(pos.below())) {
            return false;
        }
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        BlockState floor = level.getBlockState(pos.below());
        // Feet and head must have no collision shape, so the worker has two free blocks to stand
        // in.
        if (!feet.getCollisionShape(level, pos).isEmpty() || !head.getCollisionShape(level, pos.above()).isEmpty()) {
            return false;
        }
        if (!feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty() || !floor.getFluidState().isEmpty()) {
            return false;
        }
        if (!floor.isFaceSturdy(level, pos.below(), Direction.UP)) {
            return false;
        }
        // Block entities and station or marker blocks in any of the three cells rule the spot out,
        // so a worker never stands on or in them.
        if (level.getBlockEntity(pos) != null || level.getBlockEntity(pos.above()) != null || level.getBlockEntity(pos.below()) != null) {
            return false;
        }
        if (isProtectedBlock(feet) || isProtectedBlock(head) || isProtectedBlock(floor)) {
            return false;
        }
        // Lava beside either the feet or the head block rejects the spot, even though the cells
        // themselves are dry.
        for (Direction direction : Direction.values()) {
            if (level.getFluidState(pos.relative(direction)).is(FluidTags.LAVA) || level.getFluidState(pos.above().relative(direction)).is(FluidTags.LAVA)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the next depth's stair position if it exists and either validation is skipped
     * (layoutVersion 0 or below) or validation is ready. Otherwise it falls back to the current
     * depth's stair position, but only if that spot is safe to stand on, so the worker holds
     * position.
     */
    private static Optional<BlockPos> resolveCorridorWaypoint(ServerLevel level, MiningArea area, BlockPos stationPos, int layoutVersion, int workerDepth, int nextDepth) {
        Optional<BlockPos> next = MiningShaftPlanner.getStairStandingPos(area, nextDepth, stationPos, layoutVersion);
        if (next.isEmpty() || layoutVersion <= 0) {
            return next;
        }
        MiningShaftPlanner.CorridorValidation validation = MiningShaftPlanner.validateWaypoint(level, area, stationPos, nextDepth, layoutVersion, true);
        if (validation.isReady()) {
            return next;
        }
        return MiningShaftPlanner.getStairStandingPos(area, workerDepth, stationPos, layoutVersion).filter(pos -> isSafeStandingPosition(level, pos));
    }

    /**
     * With no area every candidate scores 0, so this key never reorders. A depth without a stair
     * position scores Integer.MAX_VALUE / 2, which sorts those candidates after any that have one
     * without risking overflow.
     */
    private static int corridorDistance(@Nullable MiningArea area, BlockPos pos, BlockPos stationPos, int layoutVersion) {
        if (area == null) {
            return 0;
        }
        int depth = depthAt(area, pos);
        return MiningShaftPlanner.getStairStandingPos(area, depth, stationPos, layoutVersion)
                .map(pos::distManhattan)
                .orElse(Integer.MAX_VALUE / 2);
    }

    /**
     * For example, surfaceY 70, y 66 and depthCount 3 give 4, clamped to 2; blocks above the
     * surface map to depth 0.
     */
    private static int depthAt(MiningArea area, BlockPos pos) {
        return Math.clamp(area.surfaceY() - pos.getY(), 0, Math.max(0, area.depthCount() - 1));
    }

    private static boolean isProtectedBlock(BlockState state) {
        return state.getBlock() instanceof MiningStationBlock || state.getBlock() instanceof MiningMarkerBlock;
    }

    private static boolean sameColumn(BlockPos first, BlockPos second) {
        return first.getX() == second.getX() && first.getZ() == second.getZ();
    }
}
