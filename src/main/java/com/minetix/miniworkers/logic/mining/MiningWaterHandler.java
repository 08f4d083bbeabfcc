/*
 * Classifies the water or lava around a block a mining worker is about to work on, and answers two
 * narrower fluid questions. classify seeds a breadth-first flood fill from the target, and
 * optionally its six face neighbours. The fill collects connected water inside a 9x9x9 cube around
 * the target and notes the first lava it meets. The collected water is then checked against the
 * MiningArea in a fixed priority order. isTemporarySealSafeToClean and hasWaterNearby look only at
 * one block and its six face neighbours, and no method keeps state between calls.
 */
package com.minetix.miniworkers.logic.mining;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;

import org.jspecify.annotations.Nullable;

public final class MiningWaterHandler {
    /**
     * Cap on water blocks the flood fill may collect; the search stops as soon as the list grows
     * past it, that is, on the 33rd block.
     */
    private static final int MAX_CONNECTED_WATER_BLOCKS = 32;
    /**
     * Per-axis half-width of the search cube around the target; 4 allows offsets from -4 to 4, so
     * the cube is 9 blocks wide on each axis.
     */
    private static final int LOCAL_SEARCH_RADIUS = 4;

    private MiningWaterHandler() {}

    /**
     * Priority order: lava anywhere in the search beats all water, then water outside the area,
     * then a pocket that hit the cap, then water inside the area. The first matching case decides
     * the type and the reported position.
     */
    public static WaterProblem classify(ServerLevel level, BlockPos targetPos, MiningArea area, boolean includeAdjacent) {
        LocalFluidSearch search = scanLocalFluids(level, targetPos, createSearchStarts(targetPos, includeAdjacent));
        if (search.lavaPos() != null) {
            return new WaterProblem(WaterProblemType.LAVA_HAZARD, search.lavaPos(), search.checkedWaterBlocks());
        }
        if (search.waterPositions().isEmpty()) {
            return WaterProblem.none();
        }

        // Side entry is checked before the size cap, so a truncated pocket that reaches outside
        // the area is still reported as side-entry water.
        BlockPos sideEntry = findSideEntryWater(area, search.waterPositions());
        if (sideEntry != null) {
            return new WaterProblem(WaterProblemType.SIDE_ENTRY_WATER, sideEntry, search.checkedWaterBlocks());
        }
        if (search.tooLarge()) {
            return new WaterProblem(WaterProblemType.LARGE_WATER_POCKET, search.firstWaterPos(), search.checkedWaterBlocks());
        }
        BlockPos internal = findInternalWater(area, search.waterPositions());
        if (internal != null) {
            return new WaterProblem(WaterProblemType.INTERNAL_WATER, internal, search.checkedWaterBlocks());
        }
        return new WaterProblem(WaterProblemType.UNSOLVABLE, search.firstWaterPos(), search.checkedWaterBlocks());
    }

    /**
     * A seal may be removed only if it lies inside the area and is not stair support for this
     * layout. It must also have no water or lava in any of its six face neighbours.
     */
    public static boolean isTemporarySealSafeToClean(ServerLevel level, BlockPos sealPos, MiningArea area, BlockPos stationPos, int layoutVersion) {
        if (!area.contains(sealPos) || MiningShaftPlanner.isStairSupport(area, sealPos, stationPos, layoutVersion)) {
            return false;
        }

        for (Direction direction : Direction.values()) {
            BlockPos nearby = sealPos.relative(direction);
            if (level.getFluidState(nearby).is(FluidTags.WATER) || level.getFluidState(nearby).is(FluidTags.LAVA)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Diagonal neighbours are not examined, only the block itself and its six face neighbours.
     */
    public static boolean hasWaterNearby(ServerLevel level, BlockPos pos) {
        if (level.getFluidState(pos).is(FluidTags.WATER)) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            if (level.getFluidState(pos.relative(direction)).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target is always first; with includeAdjacent the list holds seven positions, otherwise
     * one.
     */
    private static List<BlockPos> createSearchStarts(BlockPos targetPos, boolean includeAdjacent) {
        List<BlockPos> starts = new ArrayList<>();
        starts.add(targetPos.immutable());
        if (includeAdjacent) {
            for (Direction direction : Direction.values()) {
                starts.add(targetPos.relative(direction).immutable());
            }
        }
        return starts;
    }

    /**
     * Lava is recorded but never expanded, so only water spreads the search. Unloaded positions
     * are skipped before their fluid is read.
     */
    private static LocalFluidSearch scanLocalFluids(ServerLevel level, BlockPos origin, List<BlockPos> starts) {
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> waterPositions = new ArrayList<>();
        BlockPos firstWaterPos = null;
        BlockPos lavaPos = null;

        // Seeds: lava at a start only sets lavaPos, while water starts are queued once each,
        // because seen drops overlapping starts.
        for (BlockPos start : starts) {
            if (!level.isLoaded(start)) {
                continue;
            }
            if (level.getFluidState(start).is(FluidTags.LAVA) && lavaPos == null) {
                lavaPos = start.immutable();
            }
            if (level.getFluidState(start).is(FluidTags.WATER) && seen.add(start.immutable())) {
                queue.add(start.immutable());
            }
        }

        boolean tooLarge = false;
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            // Each polled position is checked again against the cube and loaded state, since seeds
            // are queued without a bounds test.
            if (!isInsideLocalSearch(origin, pos) || !level.isLoaded(pos)) {
                continue;
            }
            if (level.getFluidState(pos).is(FluidTags.LAVA)) {
                if (lavaPos == null) {
                    lavaPos = pos.immutable();
                }
                continue;
            }
            if (!level.getFluidState(pos).is(FluidTags.WATER)) {
                continue;
            }

            if (firstWaterPos == null) {
                firstWaterPos = pos.immutable();
            }
            waterPositions.add(pos.immutable());
            // The block that crosses the cap is still added, so a too-large result holds 33
            // positions and reports 33 checked water blocks.
            if (waterPositions.size() > MAX_CONNECTED_WATER_BLOCKS) {
                tooLarge = true;
                break;
            }

            for (Direction direction : Direction.values()) {
                BlockPos nearby = pos.relative(direction);
                // A neighbour is marked seen before the loaded test, so an unloaded one is not
                // retried in this search. Lava neighbours are recorded here but never queued.
                if (isInsideLocalSearch(origin, nearby) && seen.add(nearby.immutable()) && level.isLoaded(nearby)) {
                    if (level.getFluidState(nearby).is(FluidTags.LAVA) && lavaPos == null) {
                        lavaPos = nearby.immutable();
                    }
                    if (level.getFluidState(nearby).is(FluidTags.WATER)) {
                        queue.add(nearby.immutable());
                    }
                }
            }
        }

        return new LocalFluidSearch(waterPositions, firstWaterPos, lavaPos, waterPositions.size(), tooLarge);
    }

    /**
     * Cube test per axis: with origin (0,64,0), (4,60,-4) is inside, but (5,64,0) is outside.
     */
    private static boolean isInsideLocalSearch(BlockPos origin, BlockPos pos) {
        return Math.abs(pos.getX() - origin.getX()) <= LOCAL_SEARCH_RADIUS
                && Math.abs(pos.getY() - origin.getY()) <= LOCAL_SEARCH_RADIUS
                && Math.abs(pos.getZ() - origin.getZ()) <= LOCAL_SEARCH_RADIUS;
    }

    /**
     * Prefers outside-area water that shares a face with a block of the area. Failing that, it
     * returns the first outside-area water in search order.
     */
    private static @Nullable BlockPos findSideEntryWater(MiningArea area, List<BlockPos> waterPositions) {
        for (BlockPos pos : waterPositions) {
            if (!area.contains(pos) && touchesMiningArea(area, pos)) {
                return pos;
            }
        }
        for (BlockPos pos : waterPositions) {
            if (!area.contains(pos)) {
                return pos;
            }
        }
        return null;
    }

    private static boolean touchesMiningArea(MiningArea area, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (area.contains(pos.relative(direction))) {
                return true;
            }
        }
        return false;
    }

    private static @Nullable BlockPos findInternalWater(MiningArea area, List<BlockPos> waterPositions) {
        for (BlockPos pos : waterPositions) {
            if (area.contains(pos)) {
                return pos;
            }
        }
        return null;
    }

    public enum WaterProblemType {
        NONE,
        INTERNAL_WATER,
        SIDE_ENTRY_WATER,
        LARGE_WATER_POCKET,
        LAVA_HAZARD,
        UNSOLVABLE
    }

    /**
     * position is null only for NONE; checkedWaterBlocks is the number of water blocks the flood
     * fill collected, and 0 for NONE.
     */
    public record WaterProblem(WaterProblemType type, @Nullable BlockPos position, int checkedWaterBlocks) {
        private static WaterProblem none() {
            return new WaterProblem(WaterProblemType.NONE, null, 0);
        }
    }

    private record LocalFluidSearch(
            List<BlockPos> waterPositions,
            @Nullable BlockPos firstWaterPos,
            @Nullable BlockPos lavaPos,
            int checkedWaterBlocks,
            boolean tooLarge
    ) {}
}
