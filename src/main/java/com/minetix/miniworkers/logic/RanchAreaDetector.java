/*
 * Finds the enclosed pen around a ranch station with a breadth-first flood fill over standing
 * cells, meaning cells whose feet and head blocks are free of collision and fluid and whose floor
 * has a sturdy top. The fill starts from a standing cell beside the station, moves in the four
 * horizontal directions, may step up or down one block, and stops at fences, walls, gates and
 * closed doors or trapdoors. Reaching the search limits means the pen is open. Too many cells, an
 * unloaded block or too few cells also end detection with an invalid area carrying the matching
 * status.
 */
package com.minetix.miniworkers.logic;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public final class RanchAreaDetector {
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };
    /**
     * Vertical tries for each horizontal step, in order of preference: same level, one up, one
     * down.
     */
    private static final int[] STEP_OFFSETS = {0, 1, -1};
    private static final int MIN_USEFUL_CELLS = 2;

    private RanchAreaDetector() {
    }

    /** Scans only the immediate 16/16/8 neighborhood around the station. */
    public static RanchArea detect(ServerLevel level, BlockPos stationPos) {
        SeedResult seedResult = findSeed(level, stationPos);
        // Unloaded blocks only matter here when no loaded neighbour gave a seed.
        if (seedResult.notLoaded()) {
            return RanchArea.invalid(RanchAreaStatus.AREA_NOT_LOADED);
        }
        BlockPos seed = seedResult.seed();
        if (seed == null) {
            return RanchArea.invalid(RanchAreaStatus.NO_ENCLOSED_PEN);
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // A cell is marked visited when it is queued, so each cell is enqueued at most once; this
        // set becomes the area's cells.
        LinkedHashSet<BlockPos> visited = new LinkedHashSet<>();
        queue.add(seed);
        visited.add(seed);

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // Checked on dequeue, while the size cap is checked on enqueue, so a large open area
            // may end as too large or as open depending on which limit it meets first.
            if (reachesSearchBoundary(current, stationPos)) {
                return RanchArea.invalid(RanchAreaStatus.OPEN_PEN);
            }
            for (Direction direction : HORIZONTAL_DIRECTIONS) {
                TransitionResult transition = findTransition(level, stationPos, current, direction);
                // Any unloaded candidate aborts the whole scan instead of treating that side as
                // closed.
                if (transition.notLoaded()) {
                    return RanchArea.invalid(RanchAreaStatus.AREA_NOT_LOADED);
                }
                BlockPos next = transition.cell();
                if (next == null || !visited.add(next)) {
                    continue;
                }
                // The count includes the seed, so a ready area holds at most RANCH_MAX_AREA_CELLS
                // cells.
                if (visited.size() > PerformanceTuning.RANCH_MAX_AREA_CELLS) {
                    return RanchArea.invalid(RanchAreaStatus.AREA_TOO_LARGE);
                }
                queue.addLast(next);
            }
        }

        if (visited.size() < MIN_USEFUL_CELLS) {
            return RanchArea.invalid(RanchAreaStatus.NO_ENCLOSED_PEN);
        }
        return new RanchArea(visited, calculateBounds(visited), RanchAreaStatus.AREA_READY);
    }

    /** Picks the first standing cell next to the station as the flood-fill start. */
    private static SeedResult findSeed(ServerLevel level, BlockPos stationPos) {
        boolean notLoaded = false;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            for (int offsetY : STEP_OFFSETS) {
                // Tries the station's level, then one up and one down, before moving to the next
                // direction in north, east, south, west order.
                BlockPos candidate = stationPos.relative(direction).offset(0, offsetY, 0);
                if (!level.isLoaded(candidate)
                        || !level.isLoaded(candidate.below())
                        || !level.isLoaded(candidate.above())) {
                    notLoaded = true;
                    continue;
                }
                if (isStandingCell(level, candidate, stationPos)) {
                    return new SeedResult(candidate.immutable(), false);
                }
            }
        }
        return new SeedResult(null, notLoaded);
    }

    private static TransitionResult findTransition(
            ServerLevel level,
            BlockPos stationPos,
            BlockPos current,
            Direction direction
    ) {
        // The first standing cell among the three heights wins, so a flat move is preferred over a
        // step.
        for (int offsetY : STEP_OFFSETS) {
            BlockPos candidate = current.relative(direction).offset(0, offsetY, 0);
            // A candidate past the search volume is returned as a cell without block checks, so it
            // gets queued and its dequeue then reports the pen open.
            if (!isWithinSearchVolume(candidate, stationPos)) {
                return new TransitionResult(candidate.immutable(), false);
            }
            if (!level.isLoaded(candidate)
                    || !level.isLoaded(candidate.below())
                    || !level.isLoaded(candidate.above())) {
                return new TransitionResult(null, true);
            }
            if (isStandingCell(level, candidate, stationPos)) {
                return new TransitionResult(candidate.immutable(), false);
            }
        }
        // Null with notLoaded false means no standing cell at any of the three heights, not an
        // error.
        return new TransitionResult(null, false);
    }

    private static boolean isStandingCell(ServerLevel level, BlockPos feetPos, BlockPos stationPos) {
        // The station block itself never counts, and both feet and head must lie inside the world
        // border.
        if (feetPos.equals(stationPos)
                || !level.getWorldBorder().isWithinBounds(feetPos)
                || !level.getWorldBorder().isWithinBounds(feetPos.above())) {
            return false;
        }
        BlockState feetState = level.getBlockState(feetPos);
        BlockState headState = level.getBlockState(feetPos.above());
        BlockState floorState = level.getBlockState(feetPos.below());
        // A fence or wall used as floor also disqualifies the cell, so animals standing on top of
        // the enclosure are not part of the pen.
        if (isHardBoundary(feetState) || isHardBoundary(headState) || isHardBoundary(floorState)) {
            return false;
        }
        FluidState feetFluid = feetState.getFluidState();
        FluidState headFluid = headState.getFluidState();
        return feetFluid.isEmpty()
                && headFluid.isEmpty()
                && feetState.getCollisionShape(level, feetPos).isEmpty()
                && headState.getCollisionShape(level, feetPos.above()).isEmpty()
                && floorState.isFaceSturdy(level, feetPos.below(), Direction.UP);
    }

    private static boolean isHardBoundary(BlockState state) {
        if (state.is(BlockTags.FENCES)
                || state.is(BlockTags.WALLS)
                || state.getBlock() instanceof FenceGateBlock) {
            return true;
        }
        // Doors and trapdoors count as a hard boundary only while closed; an open one falls
        // through to the collision and floor checks.
        if (state.getBlock() instanceof DoorBlock) {
            return state.hasProperty(BlockStateProperties.OPEN)
                    && !state.getValue(BlockStateProperties.OPEN);
        }
        if (state.getBlock() instanceof TrapDoorBlock) {
            return state.hasProperty(BlockStateProperties.OPEN)
                    && !state.getValue(BlockStateProperties.OPEN);
        }
        return false;
    }

    private static boolean reachesSearchBoundary(BlockPos pos, BlockPos stationPos) {
        // Uses >=, one cell tighter than the <= in isWithinSearchVolume, so any cell sitting on
        // the limit already ends the scan.
        return Math.abs(pos.getX() - stationPos.getX()) >= PerformanceTuning.RANCH_MAX_HORIZONTAL_RADIUS
                || Math.abs(pos.getZ() - stationPos.getZ()) >= PerformanceTuning.RANCH_MAX_HORIZONTAL_RADIUS
                || Math.abs(pos.getY() - stationPos.getY()) >= PerformanceTuning.RANCH_MAX_VERTICAL_RANGE;
    }

    private static boolean isWithinSearchVolume(BlockPos pos, BlockPos stationPos) {
        return Math.abs(pos.getX() - stationPos.getX()) <= PerformanceTuning.RANCH_MAX_HORIZONTAL_RADIUS
                && Math.abs(pos.getZ() - stationPos.getZ()) <= PerformanceTuning.RANCH_MAX_HORIZONTAL_RADIUS
                && Math.abs(pos.getY() - stationPos.getY()) <= PerformanceTuning.RANCH_MAX_VERTICAL_RANGE;
    }

    private static AABB calculateBounds(Set<BlockPos> cells) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos cell : cells) {
            minX = Math.min(minX, cell.getX());
            minY = Math.min(minY, cell.getY());
            minZ = Math.min(minZ, cell.getZ());
            maxX = Math.max(maxX, cell.getX());
            maxY = Math.max(maxY, cell.getY());
            maxZ = Math.max(maxZ, cell.getZ());
        }
        // The maximums get one added on X and Z to cover the whole block, and two on Y to include
        // the head cell; cells from (0,64,0) to (3,64,5) give a box from (0,64,0) to (4,66,6).
        return new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 2.0D, maxZ + 1.0D);
    }

    private record SeedResult(BlockPos seed, boolean notLoaded) {
    }

    private record TransitionResult(BlockPos cell, boolean notLoaded) {
    }
}
