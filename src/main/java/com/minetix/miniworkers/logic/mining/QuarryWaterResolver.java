/*
 * Floods connected water breadth-first from a starting block, within 16 blocks per axis and about
 * 256 visited positions, and decides how a quarry should deal with it. Lava at the origin, at a
 * dequeued block or beside any water reached stops the search at once with LAVA_BLOCKED at that
 * position. During the flood it collects pumpable source blocks inside the area, plus plug
 * candidates just outside the area's sides. Water known to come from outside with any plug
 * candidate gives EXTERNAL_SOURCE_BLOCKED. Otherwise the nearest internal source gives
 * PUMP_SOURCE, leftover external water is blocked at the origin, and anything else is
 * UNSTABLE_WATER.
 */
package com.minetix.miniworkers.logic.mining;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public final class QuarryWaterResolver {
    private static final int SEARCH_RADIUS = 16;
    private static final int MAX_VISITED_WATER_BLOCKS = 256;
    /**
     * Up is explored before the horizontals and down last; this order only affects which lava
     * block is reported first.
     */
    private static final Direction[] SEARCH_DIRECTIONS = new Direction[]{
        Direction.UP,
        Direction.NORTH,
        Direction.EAST,
        Direction.SOUTH,
        Direction.WEST,
        Direction.DOWN
    };

    private QuarryWaterResolver() {
    }

    public static Resolution resolve(ServerLevel level, MiningArea area, BlockPos origin) {
        return resolve(level, area, origin, pos -> true);
    }

    public static Resolution resolve(ServerLevel level, MiningArea area, BlockPos origin, Predicate<BlockPos> allowedWallEntry) {
        // An unloaded origin is reported as unstable with a count of zero rather than as having no
        // water.
        if (!level.isLoaded(origin)) {
            return new Resolution(Result.UNSTABLE_WATER, origin, 0);
        }

        if (level.getFluidState(origin).is(FluidTags.LAVA)) {
            return new Resolution(Result.LAVA_BLOCKED, origin, 1);
        }

        if (!level.getFluidState(origin).is(FluidTags.WATER)) {
            return new Resolution(Result.NO_WATER, null, 1);
        }

        Queue<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> internalSources = new HashSet<>();
        Set<BlockPos> wallPlugCandidates = new HashSet<>();

        pending.add(origin.immutable());
        visited.add(origin.immutable());
        // Water that starts outside the area counts as external even if the flood never leaves
        // that spot.
        boolean externalWater = !area.contains(origin);

        while (!pending.isEmpty() && visited.size() <= MAX_VISITED_WATER_BLOCKS) {
            BlockPos current = pending.remove();
            if (!level.isLoaded(current)) {
                continue;
            }

            FluidState fluid = level.getFluidState(current);
            if (fluid.is(FluidTags.LAVA)) {
                return new Resolution(Result.LAVA_BLOCKED, current, visited.size());
            }

            if (!fluid.is(FluidTags.WATER)) {
                continue;
            }

            // Inside the area, only full source blocks that are real liquid blocks count, so
            // waterlogged blocks are never chosen for pumping.
            if (!area.contains(current)) {
                externalWater = true;
            } else if (isPumpableSource(level, current, fluid)) {
                internalSources.add(current.immutable());
            }

            // Each internal water block also probes its outside neighbours, which catches water
            // that reaches the wall across a one-block gap and not only by direct contact.
            if (area.contains(current)) {
                collectOutsideWallCandidates(level, area, current, wallPlugCandidates);
            }

            for (Direction direction : SEARCH_DIRECTIONS) {
                BlockPos neighbor = current.relative(direction);
                if (!isWithinSearch(origin, neighbor) || !level.isLoaded(neighbor)) {
                    continue;
                }

                FluidState neighborFluid = level.getFluidState(neighbor);
                // Lava found while checking a neighbour also stops the search, even though that
                // lava was never queued.
                if (neighborFluid.is(FluidTags.LAVA)) {
                    return new Resolution(Result.LAVA_BLOCKED, neighbor, visited.size());
                }

                if (!neighborFluid.is(FluidTags.WATER)) {
                    continue;
                }

                // Water crossing the area edge horizontally: the outside block is a plug candidate.
                if (direction.getAxis().isHorizontal() && area.contains(current) != area.contains(neighbor)) {
                    wallPlugCandidates.add((area.contains(current) ? neighbor : current).immutable());
                }

                if (visited.add(neighbor.immutable())) {
                    pending.add(neighbor.immutable());
                }
            }
        }

        // Among candidates the predicate allows, the nearest by Manhattan distance is chosen, with
        // ties broken by the lowest y, then x, then z.
        BlockPos entry = wallPlugCandidates.stream()
            .filter(allowedWallEntry)
            .min(Comparator.<BlockPos>comparingInt(pos -> pos.distManhattan(origin))
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ))
            .orElse(null);
        // Rejected candidates still make the water count as blocked. With no allowed entry, the
        // target falls back to the origin.
        if (externalWater && !wallPlugCandidates.isEmpty()) {
            return new Resolution(Result.EXTERNAL_SOURCE_BLOCKED, entry == null ? origin : entry, visited.size());
        }

        // Nearest source first, higher sources preferred on ties.
        BlockPos source = internalSources.stream()
            .min(Comparator.<BlockPos>comparingInt(pos -> pos.distManhattan(origin))
                .thenComparing((left, right) -> Integer.compare(right.getY(), left.getY()))
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ))
            .orElse(null);
        // Pumping is chosen only when no external water with a wall crossing was found. On a
        // distance tie, the higher source wins: with sources at y 60 and y 62 both 4 blocks away,
        // y 62 is returned.
        if (source != null) {
            return new Resolution(Result.PUMP_SOURCE, source, visited.size());
        }

        // External water with no wall crossing, for example water reached only vertically, is
        // blocked at the origin.
        if (externalWater) {
            return new Resolution(Result.EXTERNAL_SOURCE_BLOCKED, origin, visited.size());
        }

        // Only flowing or waterlogged water remains inside the area, with nothing to pump and no
        // outside link found.
        return new Resolution(Result.UNSTABLE_WATER, origin, visited.size());
    }

    private static boolean isPumpableSource(ServerLevel level, BlockPos pos, FluidState fluid) {
        return fluid.isSource() && level.getBlockState(pos).getBlock() instanceof LiquidBlock;
    }

    /**
     * For each horizontal outside neighbour of an internal water block, the neighbour is a
     * candidate if it holds water. It is also a candidate if it is air or replaceable and the
     * block one step further out holds water.
     */
    private static void collectOutsideWallCandidates(ServerLevel level, MiningArea area, BlockPos internalWater, Set<BlockPos> candidates) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos outside = internalWater.relative(direction);
            if (area.contains(outside) || !level.isLoaded(outside)) {
                continue;
            }

            FluidState outsideFluid = level.getFluidState(outside);
            if (outsideFluid.is(FluidTags.WATER)) {
                candidates.add(outside.immutable());
                continue;
            }

            // A replaceable gap just outside the wall with water one block further out.
            BlockPos fartherOutside = outside.relative(direction);
            if (!(level.getBlockState(outside).isAir() || level.getBlockState(outside).canBeReplaced())
                || !level.isLoaded(fartherOutside)
                || !level.getFluidState(fartherOutside).is(FluidTags.WATER)) {
                continue;
            }

            candidates.add(outside.immutable());
        }
    }

    /**
     * Per-axis limit, so the search region is a 33-block cube around the origin.
     */
    private static boolean isWithinSearch(BlockPos origin, BlockPos pos) {
        return Math.abs(pos.getX() - origin.getX()) <= SEARCH_RADIUS
            && Math.abs(pos.getY() - origin.getY()) <= SEARCH_RADIUS
            && Math.abs(pos.getZ() - origin.getZ()) <= SEARCH_RADIUS;
    }

    public enum Result {
        PUMP_SOURCE,
        EXTERNAL_SOURCE_BLOCKED,
        UNSTABLE_WATER,
        NO_WATER,
        LAVA_BLOCKED
    }

    /**
     * The count is the size of the visited set when the method returned, including queued
     * positions not yet examined.
     */
    public record Resolution(Result result, @Nullable BlockPos target, int visitedWaterBlocks) {
    }
}
