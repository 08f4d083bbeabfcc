/*
 * Inspects the blocks right around a mining worker and picks the single local action needed for
 * its next step toward a waypoint. inspect chooses the one block the worker would step into: one
 * horizontal step along the dominant axis toward the waypoint, at most one block up or down. It
 * gathers collision, floor, fluid and protection facts about that block and the worker's own spot.
 * decide turns those facts into a PathDecision. Everything is read from the level on each call and
 * nothing is cached.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.block.MiningMarkerBlock;
import com.minetix.miniworkers.block.MiningStationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.jspecify.annotations.Nullable;

public final class MiningWorkerPerception {
    private MiningWorkerPerception() {}

    public static LocalView inspect(ServerLevel level, BlockPos workerPos, BlockPos waypoint, MiningArea area) {
        Direction waypointDirection = horizontalDirection(workerPos, waypoint);
        // Vertical step limited to one block; a waypoint five blocks below gives -1.
        int stepY = Math.clamp(waypoint.getY() - workerPos.getY(), -1, 1);
        // If the waypoint shares the worker's column, horizontalDirection returns NORTH, so the
        // probe still looks one block north.
        BlockPos targetFeet = workerPos.relative(waypointDirection).offset(0, stepY, 0);
        BlockPos targetHead = targetFeet.above();
        BlockPos targetFloor = targetFeet.below();

        BlockState currentFloor = level.getBlockState(workerPos.below());
        boolean headroomBlocked = blocksMovement(level, workerPos.above());
        boolean stairBlocked = blocksMovement(level, targetFeet);
        boolean targetHeadBlocked = blocksMovement(level, targetHead);
        boolean protectedObstruction = isProtected(level, targetFeet)
                || isProtected(level, targetHead)
                || isProtected(level, targetFloor);
        boolean targetFloorSafe = isSafeFloor(level, targetFloor);
        // Each fluid check covers the worker's block and the target feet block, plus the six
        // neighbours of each.
        boolean waterNearby = hasFluidNearby(level, workerPos, targetFeet, FluidTags.WATER);
        boolean lavaNearby = hasFluidNearby(level, workerPos, targetFeet, FluidTags.LAVA);
        // Lava anywhere near either block counts as danger, but water counts only when it is in
        // the worker's own feet or head block.
        boolean standingInDanger = !level.getFluidState(workerPos).isEmpty()
                || !level.getFluidState(workerPos.above()).isEmpty()
                || !isSafeFloor(level, workerPos.below())
                || lavaNearby;
        boolean canDescend = stepY < 0 && !stairBlocked && !targetHeadBlocked && targetFloorSafe && !waterNearby && !lavaNearby;
        boolean canAscend = stepY > 0 && !stairBlocked && !targetHeadBlocked && targetFloorSafe && !waterNearby && !lavaNearby;
        // Unlike the descent and ascent flags, this ignores stepY and nearby fluid and checks only
        // the target cells themselves.
        boolean flatNextWalkable = !stairBlocked
                && !targetHeadBlocked
                && targetFloorSafe
                && level.getFluidState(targetFeet).isEmpty()
                && level.getFluidState(targetHead).isEmpty();
        PathDecision decision = decide(level, workerPos, waypoint, area, stepY, targetFeet, targetHead,
                targetFloorSafe, headroomBlocked, stairBlocked, targetHeadBlocked, protectedObstruction,
                waterNearby, lavaNearby);

        // The record's stairBlocked field is true when either the target feet or the target head
        // block is solid.
        return new LocalView(currentFloor, headroomBlocked, waypointDirection, flatNextWalkable,
                canDescend, canAscend, stairBlocked || targetHeadBlocked, protectedObstruction, waterNearby,
                lavaNearby, standingInDanger, decision);
    }

    /**
     * Checks run in strict priority and the first match wins: lava, water, protected blocks, the
     * worker's headroom, the target head block, then the step itself. noSafeDescent is true only
     * for a TRUE_BLOCKED result on a downward step.
     */
    private static PathDecision decide(
            ServerLevel level,
            BlockPos workerPos,
            BlockPos waypoint,
            MiningArea area,
            int stepY,
            BlockPos targetFeet,
            BlockPos targetHead,
            boolean targetFloorSafe,
            boolean headroomBlocked,
            boolean stairBlocked,
            boolean targetHeadBlocked,
            boolean protectedObstruction,
            boolean waterNearby,
            boolean lavaNearby
    ) {
        // Lava is a hard block, whereas water only makes the worker wait.
        if (lavaNearby) {
            return new PathDecision(MiningPathActionType.TRUE_BLOCKED, null, stepY < 0);
        }
        if (waterNearby) {
            return new PathDecision(MiningPathActionType.WAIT_FOR_PATH, null, false);
        }
        if (protectedObstruction) {
            return new PathDecision(MiningPathActionType.TRUE_BLOCKED, null, stepY < 0);
        }
        // A blocked cell is cleared only if it is a planned path cell; otherwise the check falls
        // through to the cases below.
        if (headroomBlocked && isPlannedPathCell(area, workerPos.above(), waypoint)) {
            return new PathDecision(MiningPathActionType.CLEAR_HEADROOM, workerPos.above(), false);
        }
        if (targetHeadBlocked && isPlannedPathCell(area, targetHead, waypoint)) {
            return new PathDecision(MiningPathActionType.CLEAR_HEADROOM, targetHead, false);
        }

        // Going down, an unsafe landing floor is a hard block. A solid target block is dug only
        // when isSafeDescentClear approves it.
        if (stepY < 0) {
            if (!targetFloorSafe) {
                return new PathDecision(MiningPathActionType.TRUE_BLOCKED, null, true);
            }
            if (stairBlocked) {
                if (isSafeDescentClear(level, workerPos, targetFeet, waypoint, area)) {
                    return new PathDecision(MiningPathActionType.CLEAR_DESCENT_BLOCK, targetFeet, false);
                }
                return new PathDecision(MiningPathActionType.TRUE_BLOCKED, null, true);
            }
        } else if (stairBlocked && isPlannedPathCell(area, targetFeet, waypoint)) {
            return new PathDecision(MiningPathActionType.CLEAR_STEP, targetFeet, false);
        }

        // Also returned when the step is already open, since there is nothing to clear.
        return new PathDecision(MiningPathActionType.WAIT_FOR_PATH, null, false);
    }

    /**
     * The target must be exactly one level below the worker and not the worker's own floor. It
     * must be a planned cell next to the waypoint, with a safe floor, open and dry space above it,
     * and no lava in or beside it.
     */
    private static boolean isSafeDescentClear(ServerLevel level, BlockPos workerPos, BlockPos target, BlockPos waypoint, MiningArea area) {
        return !target.equals(workerPos.below())
                && target.getY() == workerPos.getY() - 1
                && target.distManhattan(waypoint) <= 1
                && isPlannedPathCell(area, target, waypoint)
                && isSafeFloor(level, target.below())
                && !blocksMovement(level, target.above())
                && level.getFluidState(target).isEmpty()
                && level.getFluidState(target.above()).isEmpty()
                && !hasFluidNearby(level, target, target, FluidTags.LAVA);
    }

    /**
     * minY is inclusive and surfaceY is exclusive, so the surface layer is never a planned cell;
     * the cell must also be within one block of the waypoint.
     */
    private static boolean isPlannedPathCell(MiningArea area, BlockPos pos, BlockPos waypoint) {
        return area.containsHorizontal(pos)
                && pos.getY() >= area.minY()
                && pos.getY() < area.surfaceY()
                && pos.distManhattan(waypoint) <= 1;
    }

    private static boolean blocksMovement(ServerLevel level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * An unloaded floor counts as unsafe, and any block entity makes a floor unsafe through
     * isProtected.
     */
    private static boolean isSafeFloor(ServerLevel level, BlockPos floor) {
        return level.isLoaded(floor)
                && level.getFluidState(floor).isEmpty()
                && !isProtected(level, floor)
                && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    private static boolean isProtected(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof MiningMarkerBlock
                || state.getBlock() instanceof MiningStationBlock
                || level.getBlockEntity(pos) != null;
    }

    /**
     * Passing the same block as both arguments checks that one block and its six neighbours.
     */
    private static boolean hasFluidNearby(ServerLevel level, BlockPos feet, BlockPos head, TagKey<Fluid> fluid) {
        if (level.getFluidState(feet).is(fluid) || level.getFluidState(head).is(fluid)) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            if (level.getFluidState(feet.relative(direction)).is(fluid) || level.getFluidState(head.relative(direction)).is(fluid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The x axis wins ties: dx 2 and dz -2 give EAST, while dx 0 and dz 0 fall through to NORTH.
     */
    private static Direction horizontalDirection(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        if (dz != 0) {
            return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        }
        return Direction.NORTH;
    }

    public record LocalView(
            BlockState currentFloor,
            boolean headroomBlocked,
            Direction waypointDirection,
            boolean nextStepWalkable,
            boolean oneBlockDescentPossible,
            boolean oneBlockAscentPossible,
            boolean stairBlocked,
            boolean protectedObstruction,
            boolean waterNearby,
            boolean lavaNearby,
            boolean standingInDanger,
            PathDecision decision
    ) {}

    public record PathDecision(MiningPathActionType action, @Nullable BlockPos target, boolean noSafeDescent) {
        /**
         * Stores the target as an immutable BlockPos, so a mutable position passed in cannot later
         * change the decision.
         */
        public PathDecision {
            target = target == null ? null : target.immutable();
        }
    }
}
