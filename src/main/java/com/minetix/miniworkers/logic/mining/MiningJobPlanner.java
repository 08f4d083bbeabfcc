/*
 * Works out, for a job's target block, where the worker should stand, which anchor applies, which
 * block to walk to next and what phase the job enters. planTarget runs its checks in order and
 * stops at the first failure with a PlanResult. That result carries a failure reason and the block
 * where the problem lies. Standing spots, shaft entrances, waypoints and corridor checks come from
 * MiningWorkerPathPlanner. The worker's vanilla navigation must confirm that a path actually
 * reaches its goal. When the station has no miner, a route is still returned and every path check
 * is skipped.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.block.MiningMarkerBlock;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.entity.MiniWorkerEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;

public final class MiningJobPlanner {

    public static final int PERCEPTION_INTERVAL_TICKS = 8;

    /**
     * Kept squared to compare directly with distanceToSqr: a worker within 3 blocks of the work
     * block's centre counts as already there.
     */
    private static final double WORK_DISTANCE_SQUARED = 3.0D * 3.0D;

    private MiningJobPlanner() {
    }

    public static PlanResult planTarget(
            ServerLevel level,
            MiningStationBlockEntity station,
            MiningArea area,
            MiningJob job
    ) {
        BlockPos target = job.target();
        // A job with no target, such as one from MiningJob.idle(), cannot be planned.
        if (target == null) {
            return PlanResult.failure(MiningFailureReason.NO_WORK_POSITION, null);
        }

        Optional<BlockPos> workPosition = MiningWorkerPathPlanner.findSafeStandingPosition(
                level,
                target,
                area,
                station.getBlockPos(),
                station.getShaftLayoutVersion()
        );
        if (workPosition.isEmpty()) {
            // The failure points at the target itself; a marker next to it turns the reason into
            // MARKER_BLOCKED.
            return PlanResult.failure(classifyMissingWorkPosition(level, target), target);
        }

        Optional<BlockPos> entrance = MiningWorkerPathPlanner.findShaftEntrance(
                level,
                area,
                station.getBlockPos(),
                station.getShaftLayoutVersion()
        );
        // A missing entrance fails only once the station's shaft layout version is above 0; at
        // version 0 planning goes on and the anchor may end up null.
        if (entrance.isEmpty() && station.getShaftLayoutVersion() > 0) {
            return PlanResult.failure(MiningFailureReason.NO_ROUTE, target);
        }

        // Anchor priority: branch-following and return jobs keep their own anchor when they have
        // one. Otherwise the station's last safe shaft anchor wins, then the job's anchor, then
        // the entrance. So a MINE_QUARRY_BLOCK job that has an anchor still switches to the
        // station's anchor when that is set.
        boolean fixedBranchAnchor = job.type() == MiningJobType.FOLLOW_ORE_BRANCH
                || job.type() == MiningJobType.RETURN_TO_ANCHOR;
        BlockPos anchor = fixedBranchAnchor && job.anchor() != null
                ? job.anchor()
                : station.getLastSafeShaftAnchor() != null
                ? station.getLastSafeShaftAnchor()
                : job.anchor() != null
                ? job.anchor()
                : entrance.orElse(null);

        MiniWorkerEntity worker = station.getOwnedMiner(level);
        if (worker == null) {
            // Without a worker, plan straight to the anchor, or to the work position if there is none.
            BlockPos goal = anchor != null ? anchor : workPosition.get();
            return PlanResult.success(
                    new MiningRoutePlan(
                            workPosition.get(),
                            goal,
                            anchor,
                            false
                    ),
                    anchor != null ? MiningJobPhase.GO_TO_ANCHOR : MiningJobPhase.GO_TO_WORK
            );
        }

        // The threshold is squared, so only a worker more than 2 blocks from the anchor's centre
        // is sent back.
        if (job.type() != MiningJobType.FOLLOW_ORE_BRANCH
                && anchor != null
                && worker.distanceToSqr(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5) > 4.0D) {
            // Outside branch-following, a worker away from the anchor walks back to it first.
            Optional<BlockPos> anchorGoal = MiningWorkerPathPlanner.resolveWorkWaypoint(
                    level,
                    area,
                    worker.blockPosition(),
                    anchor,
                    station.getBlockPos(),
                    station.getShaftLayoutVersion()
            );
            if (anchorGoal.isEmpty()) {
                return PlanResult.failure(MiningFailureReason.NO_ROUTE, anchor);
            }

            // A resolved waypoint is not enough: vanilla navigation must also return a path that
            // reaches it, or the waypoint becomes the problem position.
            Path anchorPath = worker.getNavigation().createPath(anchorGoal.get(), 0);
            if (anchorPath == null || !anchorPath.canReach()) {
                return PlanResult.failure(MiningFailureReason.NO_ROUTE, anchorGoal.get());
            }

            return PlanResult.success(
                    new MiningRoutePlan(workPosition.get(), anchorGoal.get(), anchor, false),
                    MiningJobPhase.GO_TO_ANCHOR
            );
        }

        // Branch-following requires a reachable path back to the anchor.
        if (job.type() == MiningJobType.FOLLOW_ORE_BRANCH && anchor != null) {
            // Only checked here; when the path exists, planning continues toward the work
            // position.
            Path returnPath = worker.getNavigation().createPath(anchor, 0);
            if (returnPath == null || !returnPath.canReach()) {
                return PlanResult.failure(MiningFailureReason.NO_ROUTE, anchor);
            }
        }

        Optional<MiningShaftPlanner.CorridorValidation> corridor =
                MiningWorkerPathPlanner.validateNextCorridorStep(
                        level,
                        area,
                        station.getBlockPos(),
                        station.getShaftLayoutVersion(),
                        worker.blockPosition(),
                        workPosition.get()
                );
        // An empty corridor result passes. A present one fails the plan only when the next step is
        // neither ready nor preparable, with its failure translated by fromCorridorFailure.
        if (corridor.isPresent() && !corridor.get().isReady() && !corridor.get().canPrepare()) {
            return PlanResult.failure(
                    fromCorridorFailure(corridor.get().failure()),
                    corridor.get().problemPosition()
            );
        }

        Optional<BlockPos> movementGoal = MiningWorkerPathPlanner.resolveWorkWaypoint(
                level,
                area,
                worker.blockPosition(),
                workPosition.get(),
                station.getBlockPos(),
                station.getShaftLayoutVersion()
        );
        if (movementGoal.isEmpty()) {
            return PlanResult.failure(MiningFailureReason.NO_ROUTE, workPosition.get());
        }

        // Measured to the work block's horizontal centre at its base height.
        boolean atWork = worker.distanceToSqr(
                workPosition.get().getX() + 0.5,
                workPosition.get().getY(),
                workPosition.get().getZ() + 0.5
        ) <= WORK_DISTANCE_SQUARED;
        // Walking straight to the work position needs a path vanilla navigation can reach.
        if (!atWork && movementGoal.get().equals(workPosition.get())) {
            Path path = worker.getNavigation().createPath(workPosition.get(), 0);
            if (path == null || !path.canReach()) {
                return PlanResult.failure(MiningFailureReason.NO_ROUTE, workPosition.get());
            }
        }

        // WORK when close enough, else PREPARE_ROUTE if the corridor can be prepared, else
        // GO_TO_WORK; a preparable corridor is ignored once the worker is at work.
        MiningJobPhase phase = atWork
                ? MiningJobPhase.WORK
                : corridor.filter(MiningShaftPlanner.CorridorValidation::canPrepare).isPresent()
                ? MiningJobPhase.PREPARE_ROUTE
                : MiningJobPhase.GO_TO_WORK;
        return PlanResult.success(
                new MiningRoutePlan(workPosition.get(), movementGoal.get(), anchor, atWork),
                phase
        );
    }

    /**
     * Checks all six neighbours of the target, and any mining marker among them gives
     * MARKER_BLOCKED.
     */
    private static MiningFailureReason classifyMissingWorkPosition(ServerLevel level, BlockPos target) {
        for (Direction direction : Direction.values()) {
            if (level.getBlockState(target.relative(direction)).getBlock() instanceof MiningMarkerBlock) {
                return MiningFailureReason.MARKER_BLOCKED;
            }
        }

        return MiningFailureReason.NO_WORK_POSITION;
    }

    /**
     * A switch expression over the enum with no default, so it must name every CorridorFailure
     * constant and adding one without a case here stops compilation. Several failures collapse
     * into NO_ROUTE, and FLUID is reported as WATER_BLOCKED.
     */
    public static MiningFailureReason fromCorridorFailure(MiningShaftPlanner.CorridorFailure failure) {
        return switch (failure) {
            case NONE -> MiningFailureReason.NONE;
            case NO_LAYOUT, DISCONNECTED, UNLOADED -> MiningFailureReason.NO_ROUTE;
            case PROTECTED -> MiningFailureReason.PROTECTED_BLOCK;
            case FLUID -> MiningFailureReason.WATER_BLOCKED;
            case LAVA -> MiningFailureReason.LAVA_BLOCKED;
            case UNSAFE_FLOOR -> MiningFailureReason.UNSAFE_FLOOR;
            case FEET_BLOCKED -> MiningFailureReason.NO_ROUTE;
            case HEADROOM_BLOCKED -> MiningFailureReason.HEADROOM_BLOCKED;
        };
    }

    /**
     * Success is judged only by whether a route is present. Failures carry an empty route and the
     * FAILED phase. Successes carry the NONE reason and no problem position.
     */
    public record PlanResult(
            Optional<MiningRoutePlan> route,
            MiningJobPhase phase,
            MiningFailureReason failureReason,
            Optional<BlockPos> problemPosition
    ) {

        public boolean isSuccess() {
            return this.route.isPresent();
        }

        private static PlanResult success(MiningRoutePlan route, MiningJobPhase phase) {
            return new PlanResult(
                    Optional.of(route),
                    phase,
                    MiningFailureReason.NONE,
                    Optional.empty()
            );
        }

        /**
         * A null problem position becomes an empty Optional, and a present one is copied to an
         * immutable BlockPos.
         */
        private static PlanResult failure(MiningFailureReason reason, BlockPos problemPosition) {
            return new PlanResult(
                    Optional.empty(),
                    MiningJobPhase.FAILED,
                    reason,
                    Optional.ofNullable(problemPosition).map(BlockPos::immutable)
            );
        }
    }
}
