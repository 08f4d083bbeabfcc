/*
 * Floods connected lava breadth-first from a starting block in all six directions, within 12
 * blocks per axis of it. Every lava block reached is classed against the mining area: lava outside
 * but horizontally touching the area is a wall entry, and lava inside is recorded, with source
 * blocks also kept apart. A wall entry outranks any internal lava. The caller's predicate decides
 * which positions may be returned as the seal target.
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
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public final class QuarryLavaResolver {
    private static final int SEARCH_RADIUS = 12;
    private static final int MAX_VISITED_LAVA_BLOCKS = 128;

    private QuarryLavaResolver() {
    }

    public static Resolution resolve(ServerLevel level, MiningArea area, BlockPos origin) {
        return resolve(level, area, origin, ignored -> true);
    }

    public static Resolution resolve(ServerLevel level, MiningArea area, BlockPos origin, Predicate<BlockPos> allowedSealTarget) {
        // An unloaded or non-lava origin gives NO_LAVA with a null target and a count of zero.
        if (!level.isLoaded(origin) || !level.getFluidState(origin).is(FluidTags.LAVA)) {
            return new Resolution(Result.NO_LAVA, null, 0);
        }

        Queue<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> wallEntries = new HashSet<>();
        Set<BlockPos> internalSources = new HashSet<>();
        Set<BlockPos> internalLava = new HashSet<>();

        pending.add(origin.immutable());
        visited.add(origin.immutable());

        // The cap is tested against visited, which includes queued but unprocessed positions, and
        // only once per dequeued block. Up to six neighbours can be added in one step, so the
        // final count can pass 128 slightly.
        while(!pending.isEmpty() && visited.size() <= MAX_VISITED_LAVA_BLOCKS) {
            BlockPos current = pending.remove();
            if (!level.isLoaded(current)) {
                continue;
            }

            FluidState fluid = level.getFluidState(current);
            if (!fluid.is(FluidTags.LAVA)) {
                continue;
            }

            // Lava outside the area that is not beside it is still traversed, so it can lead to
            // other lava, but it never becomes a target.
            if (area.contains(current)) {
                internalLava.add(current.immutable());
                if (fluid.isSource()) {
                    internalSources.add(current.immutable());
                }
            } else if (isBoundaryAdjacent(area, current)) {
                wallEntries.add(current.immutable());
            }

            for (Direction direction : Direction.values()) {
                BlockPos neighbor = current.relative(direction);
                // Only loaded lava within the 25-block cube around the origin is queued; other
                // fluids and blocks end the flood in that direction.
                if (!isWithinSearch(origin, neighbor) || !level.isLoaded(neighbor) || !level.getFluidState(neighbor).is(FluidTags.LAVA)) {
                    continue;
                }

                if (visited.add(neighbor.immutable())) {
                    pending.add(neighbor.immutable());
                }
            }
        }

        // For example, two candidates both 3 blocks from the origin are split by the lower y, then
        // the lower x, then the lower z, so the choice does not depend on set iteration order.
        Comparator<BlockPos> nearest = Comparator.<BlockPos>comparingInt(pos -> pos.distManhattan(origin))
            .thenComparingInt(Vec3i::getY)
            .thenComparingInt(Vec3i::getX)
            .thenComparingInt(Vec3i::getZ);
        // Lava touching the area from outside takes priority over lava already inside it.
        BlockPos wallEntry = wallEntries.stream().filter(allowedSealTarget).min(nearest).orElse(null);
        // Once any wall entry exists, internal lava is never considered. If the predicate rejects
        // every wall entry, the result is NO_SAFE_TARGET with the origin as target.
        if (!wallEntries.isEmpty()) {
            return wallEntry == null
                ? new Resolution(Result.NO_SAFE_TARGET, origin, visited.size())
                : new Resolution(Result.WALL_LEAK, wallEntry, visited.size());
        }

        // Allowed internal source blocks are tried first. Flowing internal lava is used only when
        // no allowed source remains.
        BlockPos internal = internalSources.stream()
            .filter(allowedSealTarget)
            .min(nearest)
            .orElseGet(() -> internalLava.stream()
                .filter(allowedSealTarget)
                .min(nearest)
                .orElse(null));
        return internal == null
            ? new Resolution(Result.NO_SAFE_TARGET, origin, visited.size())
            : new Resolution(Result.INTERNAL_LAVA, internal, visited.size());
    }

    /**
     * Only the four horizontal neighbours are checked, so lava directly above or below the area is
     * not a wall entry.
     */
    private static boolean isBoundaryAdjacent(MiningArea area, BlockPos outside) {
        if (area.contains(outside)) {
            return false;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (area.contains(outside.relative(direction))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The limit is per axis, so the search region is a cube rather than a Manhattan diamond.
     */
    private static boolean isWithinSearch(BlockPos origin, BlockPos pos) {
        return Math.abs(pos.getX() - origin.getX()) <= SEARCH_RADIUS
            && Math.abs(pos.getY() - origin.getY()) <= SEARCH_RADIUS
            && Math.abs(pos.getZ() - origin.getZ()) <= SEARCH_RADIUS;
    }

    public enum Result {
        WALL_LEAK,
        INTERNAL_LAVA,
        NO_LAVA,
        NO_SAFE_TARGET
    }

    public record Resolution(Result result, @Nullable BlockPos target, int visitedLavaBlocks) {
    }
}
