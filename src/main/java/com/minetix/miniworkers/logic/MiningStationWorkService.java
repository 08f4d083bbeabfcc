/*
 * Runs a mining station's worker on the server: it picks the next block to mine, counts break
 * ticks, and breaks the block into the station's inventories. findAndStartNextTarget and
 * workCurrentTarget each revalidate the bound area and shaft entrance first. Then come, in a fixed
 * priority, temporary seal cleanup, queued ore, backfill and water or lava handling, and only then
 * the shaft plan walked by the station's mining cursor. workMinerPathAction and
 * tryStartMinerPathPreparation drive a separate one-block path-clearing action. All state (cursor,
 * current target, ore and backfill queues, seals, problem position, water attempt counts) lives on
 * the station entity, and private helpers return null to mean the caller should go on to its next
 * step.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaPlanner;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningPathActionType;
import com.minetix.miniworkers.logic.mining.MiningShaftPlanner;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.MiningWaterHandler;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.MiningWorkerPathPlanner;
import com.minetix.miniworkers.logic.mining.MiningWorkerPerception;
import com.minetix.miniworkers.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Static-only helper with a private constructor; each method takes the station entity and reads or
 * writes its state.
 */
public final class MiningStationWorkService {

    /**
     * Lower clamp on break time in checkTarget, so even a block with near-zero hardness takes at
     * least 8 ticks.
     */
    private static final int MINING_TICK_MINIMUM = 8;
    /**
     * Upper clamp on break time in checkTarget: 1200 ticks, one minute at the game's 20 ticks per
     * second.
     */
    private static final int MINING_TICK_MAXIMUM = 20 * 60;
    /**
     * Number of SKIP results findAndStartNextTarget accepts in one call before it saves the cursor
     * and returns IDLE, so a long stretch of air is walked over across several calls.
     */
    private static final int PROTECTED_SKIP_LIMIT = 256;
    /**
     * Cap on the number of blocks scanOreVein collects for one vein.
     */
    private static final int MAX_ORE_VEIN_BLOCKS = 32;
    /**
     * How many blocks beyond the area's X and Z edges the ore vein search may reach.
     */
    private static final int ORE_VEIN_OUTSIDE_MARGIN = 2;
    /**
     * How many blocks above a plan position tryStartFallingBlockAbove looks through for a stack of
     * falling blocks.
     */
    private static final int FALLING_COLUMN_SCAN_LIMIT = 8;
    /**
     * Attempts allowed per water problem position before the water handlers settle on a blocked
     * status.
     */
    private static final int MAX_WATER_PROBLEM_ATTEMPTS = 4;

    private MiningStationWorkService() {
    }

    /**
     * Chooses the next thing for the miner to do and starts it, or returns the reason it cannot.
     * Order matters: area and entrance checks, output space, seal cleanup, ore or backfill
     * (swapped when an ore branch anchor is set), then the shaft plan from the saved cursor. Only
     * the plan loop advances the cursor. DONE is returned only after every plan position has been
     * passed.
     */
    public static MiningStationBlockEntity.WorkStatus findAndStartNextTarget(Level level, BlockPos stationPos, MiningStationBlockEntity station) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return MiningStationBlockEntity.WorkStatus.IDLE;
        }

        // The area is revalidated on every call from the bound markers, so moved or broken markers
        // stop work on the next call rather than later.
        MiningAreaResult areaResult = MiningAreaPlanner.validateBoundArea(serverLevel, stationPos, station.getMaxAreaSize(), station.getBoundMarkerPositions(), station.shouldCheckAreaConflicts());
        MiningStationBlockEntity.WorkStatus areaStatus = applyAreaResult(station, areaResult);
        if (areaStatus != null) {
            return areaStatus;
        }
        MiningArea area = areaResult.area();
        station.setResolvedArea(area);
        MiningStationBlockEntity.WorkStatus entranceStatus = validateShaftEntrance(serverLevel, stationPos, station, area);
        if (entranceStatus != null) {
            return entranceStatus;
        }
        // No new target is chosen while every output slot is full, because any drop would then
        // fail to insert in breakTarget.
        if (isOutputCompletelyFull(station.getOutputInventory())) {
            return MiningStationBlockEntity.WorkStatus.OUTPUT_FULL;
        }
        MiningStationBlockEntity.WorkStatus cleanupStatus = tryStartTemporarySealCleanup(serverLevel, stationPos, station, area);
        if (cleanupStatus != null) {
            return cleanupStatus;
        }
        // With an ore branch anchor, the ore queue is served before backfill; without one,
        // backfill runs first and queued ore only after it.
        if (station.hasOreBranchAnchor()) {
            MiningStationBlockEntity.WorkStatus branchOreStatus = tryStartNextOreTarget(serverLevel, stationPos, station, area);
            if (branchOreStatus != null) {
                return branchOreStatus;
            }
        }
        MiningStationBlockEntity.WorkStatus backfillStatus = tryBackfillNext(serverLevel, station, area);
        if (backfillStatus != null) {
            return backfillStatus;
        }
        if (!station.hasOreBranchAnchor()) {
            MiningStationBlockEntity.WorkStatus queuedOreStatus = tryStartNextOreTarget(serverLevel, stationPos, station, area);
            if (queuedOreStatus != null) {
                return queuedOreStatus;
            }
        }

        // Clamping keeps a cursor saved against a larger plan from indexing past the end; if it is
        // already at or past the end, the loop is skipped and DONE is returned.
        int cursor = Math.min(station.getMiningCursor(), area.totalPlanPositions());
        int skippedProtected = 0;
        while (cursor < area.totalPlanPositions()) {
            // planIndex is the position examined now, while cursor already points at the next one.
            // Returns that must retry this position save planIndex; returns that finished with it
            // save cursor.
            int planIndex = cursor++;
            // With a shaft layout, the stair support for this position's depth must be solid
            // before the position is mined. A missing support position means the layout does not
            // fit the area.
            if (station.getShaftLayoutVersion() > 0) {
                int depthIndex = MiningShaftPlanner.getDepthIndex(area, planIndex);
                Optional<BlockPos> supportPos = MiningShaftPlanner.getStairSupportPos(area, depthIndex, stationPos, station.getShaftLayoutVersion());
                if (supportPos.isEmpty()) {
                    station.setMiningCursor(planIndex);
                    station.setProblemPosition(stationPos);
                    return MiningStationBlockEntity.WorkStatus.INVALID_CORRIDOR;
                }
                MiningStationBlockEntity.WorkStatus supportStatus = ensureStableStairSupport(serverLevel, supportPos.get(), station);
                if (supportStatus != null) {
                    station.setMiningCursor(planIndex);
                    return supportStatus;
                }
            }
            BlockPos targetPos = MiningShaftPlanner.getPlanPos(area, planIndex);
            // Plan positions that are themselves stair supports are never mined; they are only
            // made stable and then passed over.
            if (MiningShaftPlanner.isStairSupport(area, planIndex, stationPos, station.getShaftLayoutVersion())) {
                MiningStationBlockEntity.WorkStatus supportStatus = ensureStableStairSupport(serverLevel, targetPos, station);
                if (supportStatus != null) {
                    station.setMiningCursor(planIndex);
                    return supportStatus;
                }
                continue;
            }

            // Water and lava are handled before the block is checked. The cursor goes back to
            // planIndex so the same position is tried again once the water work is done.
            MiningStationBlockEntity.WorkStatus temporarySealWaterStatus = tryHandleTemporarySealWater(serverLevel, targetPos, area, station);
            if (temporarySealWaterStatus != null) {
                station.setMiningCursor(planIndex);
                return temporarySealWaterStatus;
            }

            MiningStationBlockEntity.WorkStatus waterStatus = tryHandleWaterOrLava(serverLevel, targetPos, area, station, true);
            if (waterStatus != null) {
                station.setMiningCursor(planIndex);
                return waterStatus;
            }

            // planIndex is passed as the retry cursor, so after the falling block above is mined
            // the scan returns to this same position.
            MiningStationBlockEntity.WorkStatus fallingStatus = tryStartFallingBlockAbove(serverLevel, stationPos, targetPos, station, planIndex);
            if (fallingStatus != null) {
                return fallingStatus;
            }

            TargetCheck targetCheck = checkTarget(serverLevel, stationPos, targetPos, station.getTier());
            // Only SKIP results are counted, and the count covers the whole call. Example: 600 air
            // positions in a row take three calls, skipping 256, 256 and then 88, before a real
            // target is reached.
            if (targetCheck.result() == TargetCheckResult.SKIP) {
                if (++skippedProtected >= PROTECTED_SKIP_LIMIT) {
                    station.setMiningCursor(cursor);
                    return MiningStationBlockEntity.WorkStatus.IDLE;
                }
                continue;
            }
            // BLOCKED means the block holds fluid. The target is rejected with NO_ROUTE, and the
            // scan moves on without saving the cursor here.
            if (targetCheck.result() == TargetCheckResult.BLOCKED) {
                station.rejectTarget(targetPos, MiningFailureReason.NO_ROUTE);
                continue;
            }
            if (targetCheck.result() == TargetCheckResult.CANNOT_MINE) {
                station.rejectTarget(targetPos, MiningFailureReason.PROTECTED_BLOCK);
                continue;
            }

            // The cursor moves past the ore first, because the whole vein is queued and mined
            // through the ore queue, not the plan. A vein waiting for support blocks puts the
            // cursor back on the ore, so it is tried again.
            if (isOreBlock(serverLevel.getBlockState(targetPos))) {
                station.setMiningCursor(cursor);
                MiningStationBlockEntity.WorkStatus oreStatus = queueOreVeinAndStart(serverLevel, stationPos, targetPos, station, area);
                if (oreStatus != null) {
                    if (oreStatus == MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS) {
                        station.setMiningCursor(planIndex);
                    }
                    return oreStatus;
                }
                continue;
            }

            // The saved resume point is cursor, the index after this target, so the next scan
            // starts past it once it is mined.
            station.startTarget(targetPos, targetCheck.requiredTicks(), cursor);
            return MiningStationBlockEntity.WorkStatus.MINER_MOVING;
        }

        // The whole plan has been scanned, so the cursor is pinned at the end and any stale target
        // is dropped.
        station.setMiningCursor(area.totalPlanPositions());
        station.clearCurrentTarget();
        return MiningStationBlockEntity.WorkStatus.DONE;
    }

    /**
     * Advances the current target by one tick of work and breaks it when the tick count reaches
     * the required ticks. Before counting, it repeats the area, entrance, water, target and output
     * checks and asks the station whether the job, the corridor and the miner's position allow
     * work. Any interruption resets break progress, so a block is never broken with progress
     * carried over from before a pause.
     */
    public static MiningStationBlockEntity.WorkStatus workCurrentTarget(Level level, BlockPos stationPos, MiningStationBlockEntity station) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return MiningStationBlockEntity.WorkStatus.IDLE;
        }

        MiningAreaResult areaResult = MiningAreaPlanner.validateBoundArea(serverLevel, stationPos, station.getMaxAreaSize(), station.getBoundMarkerPositions(), station.shouldCheckAreaConflicts());
        MiningStationBlockEntity.WorkStatus areaStatus = applyAreaResult(station, areaResult);
        if (areaStatus != null) {
            // Losing the area drops the target entirely. An entrance problem, handled just below,
            // only resets progress and keeps the target.
            station.clearCurrentTarget();
            return areaStatus;
        }
        MiningArea area = areaResult.area();
        station.setResolvedArea(area);
        MiningStationBlockEntity.WorkStatus entranceStatus = validateShaftEntrance(serverLevel, stationPos, station, area);
        if (entranceStatus != null) {
            station.clearBreakProgress();
            return entranceStatus;
        }
        BlockPos targetPos = station.getCurrentTarget();
        if (targetPos == null) {
            return MiningStationBlockEntity.WorkStatus.IDLE;
        }

        MiningStationBlockEntity.WorkStatus temporarySealWaterStatus = tryHandleTemporarySealWater(serverLevel, targetPos, area, station);
        if (temporarySealWaterStatus != null) {
            // While water is actively being cleared or sealed, the target is dropped so it is
            // chosen again afterward. Other water results keep the target and only reset its
            // progress.
            if (isWaterProgressStatus(temporarySealWaterStatus)) {
                station.clearCurrentTarget();
            } else {
                station.clearBreakProgress();
            }
            return temporarySealWaterStatus;
        }

        MiningStationBlockEntity.WorkStatus waterStatus = tryHandleWaterOrLava(serverLevel, targetPos, area, station, true);
        if (waterStatus != null) {
            if (isWaterProgressStatus(waterStatus)) {
                station.clearCurrentTarget();
            } else {
                station.clearBreakProgress();
            }
            return waterStatus;
        }

        TargetCheck targetCheck = checkTarget(serverLevel, stationPos, targetPos, station.getTier());
        // The target turned to air, became protected or was unloaded after it was chosen, so it is
        // dropped and the next call picks again.
        if (targetCheck.result() == TargetCheckResult.SKIP) {
            station.clearCurrentTarget();
            return MiningStationBlockEntity.WorkStatus.IDLE;
        }
        if (targetCheck.result() == TargetCheckResult.BLOCKED) {
            station.setProblemPosition(targetPos);
            station.clearBreakProgress();
            return station.failActiveMiningJob(serverLevel, area, targetPos, MiningFailureReason.NO_ROUTE);
        }
        if (targetCheck.result() == TargetCheckResult.CANNOT_MINE) {
            station.setProblemPosition(targetPos);
            station.clearBreakProgress();
            return station.failActiveMiningJob(serverLevel, area, targetPos, MiningFailureReason.PROTECTED_BLOCK);
        }
        if (isOutputCompletelyFull(station.getOutputInventory())) {
            station.setProblemPosition(targetPos);
            station.clearBreakProgress();
            return MiningStationBlockEntity.WorkStatus.OUTPUT_FULL;
        }

        // The station's job check and the shaft corridor preparation can both take priority over
        // mining. Either one resets progress and returns its own status.
        MiningStationBlockEntity.WorkStatus jobStatus = station.prepareActiveMiningJob(serverLevel, area, targetPos);
        if (jobStatus != null) {
            station.clearBreakProgress();
            return jobStatus;
        }
        MiningStationBlockEntity.WorkStatus corridorStatus = tryPrepareShaftCorridor(serverLevel, stationPos, station, area, targetPos);
        if (corridorStatus != null) {
            station.clearBreakProgress();
            return corridorStatus;
        }
        // Only an authorization outside the four listed cases lets mining continue. BLOCKED,
        // NO_WORK_POSITION and NO_SAFE_DESCENT all hand over to the station's
        // handleNoWorkPosition.
        MiningStationBlockEntity.MiningAuthorization authorization = station.getMiningAuthorization(serverLevel, targetPos);
        switch (authorization) {
            case MOVING -> {
                station.clearBreakProgress();
                return station.getMinerTravelStatus(serverLevel);
            }
            case BLOCKED -> {
                station.clearBreakProgress();
                return station.handleNoWorkPosition(serverLevel, area, targetPos);
            }
            case NO_WORK_POSITION -> {
                station.clearBreakProgress();
                return station.handleNoWorkPosition(serverLevel, area, targetPos);
            }
            case NO_SAFE_DESCENT -> {
                station.clearBreakProgress();
                return station.handleNoWorkPosition(serverLevel, area, targetPos);
            }
            default -> {
            }
        }
        station.setMinerAiState(station.isActiveTargetOreBranch() ? MiningWorkerAiState.FOLLOWING_ORE_BRANCH : MiningWorkerAiState.MINING_TARGET);

        // Progress grows by one per call, and breakTarget runs on the first call where it reaches
        // the required ticks. Example: a 20-tick block breaks on the 20th uninterrupted call.
        station.incrementMiningProgress();
        station.updateBreakProgress();
        // Ore and seal flags are read from the unbroken block to choose the status reported while
        // work is still in progress.
        boolean miningOre = isOreBlock(serverLevel.getBlockState(targetPos));
        boolean cleaningSeal = station.isTemporaryWaterSeal(targetPos);
        if (station.getCurrentMiningProgress() < station.getRequiredMiningTicks()) {
            // Seal cleanup is reported ahead of ore or plain mining.
            if (cleaningSeal) {
                return MiningStationBlockEntity.WorkStatus.CLEANING_SEAL;
            }
            return miningOre ? MiningStationBlockEntity.WorkStatus.MINING_ORE : MiningStationBlockEntity.WorkStatus.MINING;
        }

        return breakTarget(serverLevel, targetPos, station, area);
    }

    /**
     * Used only for shaft layouts (version above 0). It checks that a standing spot exists at
     * depth 0, that the corridor geometry fits the area, and then what is actually in the world.
     * On success, the problem marker is cleared only when the current status is one of the two
     * entrance statuses, so markers set by unrelated problems stay in place.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus validateShaftEntrance(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station, MiningArea area) {
        if (station.getShaftLayoutVersion() <= 0) {
            return null;
        }

        Optional<BlockPos> plannedEntrance = MiningShaftPlanner.getStairStandingPos(area, 0, stationPos, station.getShaftLayoutVersion());
        if (plannedEntrance.isEmpty()) {
            station.setProblemPosition(stationPos);
            return MiningStationBlockEntity.WorkStatus.NO_SHAFT_ENTRANCE;
        }
        if (!MiningShaftPlanner.hasValidCorridorGeometry(area, stationPos, station.getShaftLayoutVersion())) {
            station.setProblemPosition(stationPos);
            return MiningStationBlockEntity.WorkStatus.INVALID_CORRIDOR;
        }

        MiningShaftPlanner.CorridorValidation validation = MiningShaftPlanner.validateEntrance(level, area, stationPos, station.getShaftLayoutVersion());
        if (validation.isReady()) {
            if (station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.NO_SHAFT_ENTRANCE
                    || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.INVALID_CORRIDOR) {
                station.setProblemPosition(null);
            }
            return null;
        }

        station.setProblemPosition(validation.problemPosition());
        // A DISCONNECTED failure maps to INVALID_CORRIDOR; every other failure maps to
        // NO_SHAFT_ENTRANCE.
        return validation.failure() == MiningShaftPlanner.CorridorFailure.DISCONNECTED
                ? MiningStationBlockEntity.WorkStatus.INVALID_CORRIDOR
                : MiningStationBlockEntity.WorkStatus.NO_SHAFT_ENTRANCE;
    }

    /**
     * For shaft layouts, checks the next corridor step from the worker to where it must stand for
     * the target. If a block is in the way, it starts a path action to mine that block. Null means
     * there is nothing to prepare: no layout, no loaded worker, no standing spot, or a step that
     * is already clear.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus tryPrepareShaftCorridor(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station, MiningArea area, BlockPos targetPos) {
        if (station.getShaftLayoutVersion() <= 0) {
            return null;
        }

        MiniWorkerEntity worker = station.getOwnedMiner(level);
        if (worker == null) {
            return null;
        }

        // The active job's stored work position is reused when that job is for this target;
        // otherwise a fresh standing position is searched for.
        Optional<BlockPos> standingPosition = station.getActiveMiningJob().targets(targetPos) && station.getActiveMiningJob().workPosition() != null
                ? Optional.of(station.getActiveMiningJob().workPosition())
                : MiningWorkerPathPlanner.findSafeStandingPosition(level, targetPos, area, stationPos, station.getShaftLayoutVersion());
        if (standingPosition.isEmpty()) {
            return null;
        }

        Optional<MiningShaftPlanner.CorridorValidation> validationOptional = MiningWorkerPathPlanner.validateNextCorridorStep(level, area, stationPos, station.getShaftLayoutVersion(), worker.blockPosition(), standingPosition.get());
        if (validationOptional.isEmpty() || validationOptional.get().isReady()) {
            return null;
        }

        MiningShaftPlanner.CorridorValidation validation = validationOptional.get();
        BlockPos problemPos = validation.problemPosition();
        // A step that cannot be prepared maps to LAVA_BLOCKED for a lava failure and to
        // INVALID_CORRIDOR otherwise.
        if (!validation.canPrepare() || problemPos == null || validation.waypoint() == null) {
            station.setProblemPosition(problemPos);
            return validation.failure() == MiningShaftPlanner.CorridorFailure.LAVA
                    ? MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED
                    : MiningStationBlockEntity.WorkStatus.INVALID_CORRIDOR;
        }

        station.setProblemPosition(problemPos);
        // Squared distance from the worker to the problem block's base centre. Above 9, meaning
        // more than 3 blocks away (for example 4 blocks gives 16), the status stays
        // PREPARING_SHAFT without starting the action.
        if (worker.distanceToSqr(problemPos.getX() + 0.5D, problemPos.getY(), problemPos.getZ() + 0.5D) > 9.0D) {
            return MiningStationBlockEntity.WorkStatus.PREPARING_SHAFT;
        }
        if (!isSafeMinerPathAction(level, stationPos, area, station.getShaftLayoutVersion(), worker, validation.waypoint(), validation.preparationAction(), problemPos)) {
            return MiningStationBlockEntity.WorkStatus.INVALID_CORRIDOR;
        }

        // Even an allowed corridor block must pass the normal target check. Only CANNOT_MINE is
        // reported as such; skipped or fluid blocks count as an invalid corridor.
        TargetCheck targetCheck = checkTarget(level, stationPos, problemPos, station.getTier());
        if (targetCheck.result() != TargetCheckResult.MINEABLE) {
            return targetCheck.result() == TargetCheckResult.CANNOT_MINE
                    ? MiningStationBlockEntity.WorkStatus.CANNOT_MINE
                    : MiningStationBlockEntity.WorkStatus.INVALID_CORRIDOR;
        }
        station.startMinerPathAction(validation.preparationAction(), problemPos, targetCheck.requiredTicks());
        return MiningStationBlockEntity.WorkStatus.PREPARING_SHAFT;
    }

    /**
     * Turns the worker's local perception into a path-clearing action. Nearby lava stops it at the
     * waypoint, and nearby water is handed to the water handler, which must report no problem
     * before the method goes on. A TRUE_BLOCKED decision reports why. For a mining decision, the
     * block must pass isSafeMinerPathAction and checkTarget before startMinerPathAction begins it.
     * Null tells the caller no action is needed.
     */
    public static MiningStationBlockEntity.@Nullable WorkStatus tryStartMinerPathPreparation(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station, MiningArea area, MiniWorkerEntity worker, BlockPos waypoint, MiningWorkerPerception.LocalView localView) {
        if (localView.lavaNearby()) {
            station.setProblemPosition(waypoint);
            return MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED;
        }
        if (localView.waterNearby()) {
            MiningStationBlockEntity.WorkStatus waterStatus = tryHandleWaterOrLava(level, waypoint, area, station, true);
            if (waterStatus != null) {
                return waterStatus;
            }
        }

        MiningWorkerPerception.PathDecision decision = localView.decision();
        if (decision.action() == MiningPathActionType.TRUE_BLOCKED) {
            return decision.noSafeDescent()
                    ? MiningStationBlockEntity.WorkStatus.NO_SAFE_DESCENT
                    : MiningStationBlockEntity.WorkStatus.MINER_BLOCKED;
        }
        // Decisions that are not mining actions, or that name no block, are left to the caller.
        if (!decision.action().isMiningAction() || decision.target() == null) {
            return null;
        }

        BlockPos actionTarget = decision.target();
        if (!isSafeMinerPathAction(level, stationPos, area, station.getShaftLayoutVersion(), worker, waypoint, decision.action(), actionTarget)) {
            // A rejected descent block is reported as NO_SAFE_DESCENT; any other rejected action
            // is reported as MINER_BLOCKED.
            return decision.action() == MiningPathActionType.CLEAR_DESCENT_BLOCK
                    ? MiningStationBlockEntity.WorkStatus.NO_SAFE_DESCENT
                    : MiningStationBlockEntity.WorkStatus.MINER_BLOCKED;
        }
        TargetCheck targetCheck = checkTarget(level, stationPos, actionTarget, station.getTier());
        if (targetCheck.result() != TargetCheckResult.MINEABLE) {
            return targetCheck.result() == TargetCheckResult.CANNOT_MINE
                    ? MiningStationBlockEntity.WorkStatus.CANNOT_MINE
                    : MiningStationBlockEntity.WorkStatus.MINER_BLOCKED;
        }
        station.startMinerPathAction(decision.action(), actionTarget, targetCheck.requiredTicks());
        station.setProblemPosition(actionTarget);
        return MiningStationBlockEntity.WorkStatus.PREPARING_PATH;
    }

    /**
     * Ticks the path action started by tryStartMinerPathPreparation or tryPrepareShaftCorridor. It
     * clears the action when its block is gone, rechecks water, safety, mineability, output space
     * and the station's authorization, and breaks the block once progress reaches the required
     * ticks.
     */
    public static MiningStationBlockEntity.WorkStatus workMinerPathAction(Level level, BlockPos stationPos, MiningStationBlockEntity station) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return MiningStationBlockEntity.WorkStatus.IDLE;
        }

        MiningAreaResult areaResult = MiningAreaPlanner.validateBoundArea(serverLevel, stationPos, station.getMaxAreaSize(), station.getBoundMarkerPositions(), station.shouldCheckAreaConflicts());
        MiningStationBlockEntity.WorkStatus areaStatus = applyAreaResult(station, areaResult);
        if (areaStatus != null) {
            station.clearMinerPathAction();
            return areaStatus;
        }
        MiningArea area = areaResult.area();
        station.setResolvedArea(area);
        BlockPos target = station.getMinerPathActionTarget();
        MiningPathActionType actionType = station.getMinerPathActionType();
        // With no target or a non-mining action there is nothing to break, so the action is
        // dropped and path preparation goes on.
        if (target == null || !actionType.isMiningAction()) {
            station.clearMinerPathAction();
            return MiningStationBlockEntity.WorkStatus.PREPARING_PATH;
        }
        station.setMinerAiState(MiningWorkerAiState.CLEARING_PATH);
        // The block is already air, for example because something else removed it, so the action
        // counts as finished.
        if (serverLevel.getBlockState(target).isAir()) {
            station.clearMinerPathAction();
            station.setProblemPosition(null);
            return MiningStationBlockEntity.WorkStatus.PREPARING_PATH;
        }

        MiningStationBlockEntity.WorkStatus waterStatus = tryHandleWaterOrLava(serverLevel, target, area, station, true);
        if (waterStatus != null) {
            station.clearMinerPathActionBreakProgress();
            return waterStatus;
        }
        MiniWorkerEntity worker = station.getOwnedMiner(serverLevel);
        // The block is passed as both the waypoint and the target, so only the other rules in
        // isSafeMinerPathAction decide. The check is skipped when no owned miner is loaded.
        if (worker != null && !isSafeMinerPathAction(serverLevel, stationPos, area, station.getShaftLayoutVersion(), worker, target, actionType, target)) {
            station.clearMinerPathActionBreakProgress();
            return actionType == MiningPathActionType.CLEAR_DESCENT_BLOCK
                    ? MiningStationBlockEntity.WorkStatus.NO_SAFE_DESCENT
                    : MiningStationBlockEntity.WorkStatus.MINER_BLOCKED;
        }
        TargetCheck targetCheck = checkTarget(serverLevel, stationPos, target, station.getTier());
        if (targetCheck.result() != TargetCheckResult.MINEABLE) {
            station.clearMinerPathActionBreakProgress();
            return targetCheck.result() == TargetCheckResult.CANNOT_MINE
                    ? MiningStationBlockEntity.WorkStatus.CANNOT_MINE
                    : MiningStationBlockEntity.WorkStatus.MINER_BLOCKED;
        }
        if (isOutputCompletelyFull(station.getOutputInventory())) {
            station.clearMinerPathActionBreakProgress();
            return MiningStationBlockEntity.WorkStatus.OUTPUT_FULL;
        }

        // A miner still moving into place keeps the status PREPARING_PATH. The other refusals map
        // straight to their matching statuses.
        MiningStationBlockEntity.MiningAuthorization authorization = station.getPathActionAuthorization(serverLevel);
        switch (authorization) {
            case MOVING -> {
                station.clearMinerPathActionBreakProgress();
                return MiningStationBlockEntity.WorkStatus.PREPARING_PATH;
            }
            case BLOCKED -> {
                station.clearMinerPathActionBreakProgress();
                return MiningStationBlockEntity.WorkStatus.MINER_BLOCKED;
            }
            case NO_WORK_POSITION -> {
                station.clearMinerPathActionBreakProgress();
                return MiningStationBlockEntity.WorkStatus.NO_WORK_POSITION;
            }
            case NO_SAFE_DESCENT -> {
                station.clearMinerPathActionBreakProgress();
                return MiningStationBlockEntity.WorkStatus.NO_SAFE_DESCENT;
            }
            default -> {
            }
        }
        station.incrementMinerPathActionProgress();
        station.updateMinerPathActionBreakProgress();
        // The in-progress status is worked out before the break so that the finishing call reports
        // the same status.
        var progressStatus = getPathActionStatus(actionType);
        if (station.getMinerPathActionProgress() < station.getMinerPathActionRequiredTicks()) {
            return progressStatus;
        }
        return breakMinerPathActionTarget(serverLevel, target, station, progressStatus);
    }

    /**
     * Shows the area outline at surface height with end-rod particles, the first shaft standing
     * spots when not in unified quarry mode, and depth markers on two opposite corners. A locked
     * area in unified quarry mode is drawn as stored; otherwise the markers are validated again
     * with the conflict check turned on. Nothing is sent when the station is not within particle
     * range.
     */
    public static void spawnAreaPreview(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station) {
        if (!PerformanceTuning.isParticleVisible(level, stationPos)) {
            return;
        }

        MiningArea area;

        if (station.isUnifiedQuarryMode() && station.isAreaLocked()) {
            area = station.getLockedArea();
        } else {
            MiningAreaResult areaResult = MiningAreaPlanner.validateBoundArea(
                    level,
                    stationPos,
                    station.getMaxAreaSize(),
                    station.getBoundMarkerPositions(),
                    true
            );

            if (!areaResult.hasArea()) {
                return;
            }

            area = areaResult.area();
        }

        if (area == null) {
            return;
        }


        double topY = area.surfaceY() + 0.15D;

        // The X loop draws both Z edges including the corners; the Z loop runs from minZ+1 to
        // maxZ-1, so the corners are not drawn twice.
        for (int x = area.minX(); x <= area.maxX(); x++) {
            spawnPreviewParticle(level, x + 0.5D, topY, area.minZ() + 0.5D);
            spawnPreviewParticle(level, x + 0.5D, topY, area.maxZ() + 0.5D);
        }

        for (int z = area.minZ() + 1; z < area.maxZ(); z++) {
            spawnPreviewParticle(level, area.minX() + 0.5D, topY, z + 0.5D);
            spawnPreviewParticle(level, area.maxX() + 0.5D, topY, z + 0.5D);
        }

        if (!station.isUnifiedQuarryMode()) {
            List<BlockPos> corridorPreview = MiningShaftPlanner.getPreviewStandingPositions(
                    area,
                    stationPos,
                    station.getShaftLayoutVersion(),
                    4
            );

            // The first standing spot gets three happy-villager particles and each later spot a
            // single end rod.
            for (int i = 0; i < corridorPreview.size(); i++) {
                BlockPos pos = corridorPreview.get(i);

                level.sendParticles(
                        i == 0 ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.END_ROD,
                        pos.getX() + 0.5D,
                        pos.getY() + 0.35D,
                        pos.getZ() + 0.5D,
                        i == 0 ? 3 : 1,
                        0.08D,
                        0.08D,
                        0.08D,
                        0
                );
            }
        }

        // Depth markers are spaced a quarter of the depth apart, but never closer than 8. Example:
        // depth 64 gives step 16 and markers at 16, 32, 48 and 64; depth 20 gives step 8 and
        // markers at 8 and 16.
        int markerStep = Math.max(8, area.depthCount() / 4);

        for (int depth = markerStep; depth <= area.depthCount(); depth += markerStep) {
            double y = area.surfaceY() - depth + 0.5D;

            spawnPreviewParticle(level, area.minX() + 0.5D, y, area.minZ() + 0.5D);
            spawnPreviewParticle(level, area.maxX() + 0.5D, y, area.maxZ() + 0.5D);
        }
    }

    /**
     * Draws one diagnostic cue, in priority order. The current target always gets end rods. A
     * problem position gets the particle for the current status and ends the method. An unbound
     * station or one with no markers gets smoke on the station. Area errors get smoke on each
     * marker. Otherwise the first temporary seal gets splash, and failing that the station gets
     * end rods.
     */
    public static void spawnProblemPreview(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station) {
        if (!PerformanceTuning.isParticleVisible(level, stationPos)) {
            return;
        }

        BlockPos currentTarget = station.getCurrentTarget();

        if (currentTarget != null) {
            spawnDiagnosticParticle(level, currentTarget, ParticleTypes.END_ROD, 8);
        }

        BlockPos problemPosition = station.getProblemPosition();

        if (problemPosition != null) {
            spawnDiagnosticParticle(
                    level,
                    problemPosition,
                    particleForStatus(station.getWorkStatus()),
                    12
            );

            return;
        }

        if (station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.UNBOUND
                || station.getBoundMarkerPositions().isEmpty()) {

            spawnDiagnosticParticle(level, stationPos, ParticleTypes.SMOKE, 8);
            return;
        }

        if (station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.MISSING_MARKERS
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.MISSING_MARKER
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.INVALID_AREA
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.AREA_CLAIMED
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.AREA_CONFLICT
                || station.getWorkStatus() == MiningStationBlockEntity.WorkStatus.AREA_TOO_LARGE) {

            for (BlockPos markerPos : station.getBoundMarkerPositions()) {
                spawnDiagnosticParticle(level, markerPos, ParticleTypes.SMOKE, 6);
            }

            return;
        }

        List<BlockPos> temporarySeals = station.getTemporaryWaterSealPositions();

        if (!temporarySeals.isEmpty()) {
            spawnDiagnosticParticle(level, temporarySeals.getFirst(), ParticleTypes.SPLASH, 8);
            return;
        }

        spawnDiagnosticParticle(level, stationPos, ParticleTypes.END_ROD, 6);
    }

    /**
     * Looks for a temporary water seal that can be mined away and starts it as the target, keeping
     * the current cursor. Entries are dropped from the station's list when outside the area, on a
     * stair support, no longer a support block, or not mineable. A seal that still holds water
     * back is handed to the water handler, and the loop moves to the next seal when that handler
     * reports no problem.
     */
    private static MiningStationBlockEntity.WorkStatus tryStartTemporarySealCleanup(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station, MiningArea area) {
        for (BlockPos sealPos : station.getTemporaryWaterSealPositions()) {
            if (!area.contains(sealPos) || MiningShaftPlanner.isStairSupport(area, sealPos, stationPos, station.getShaftLayoutVersion())) {
                station.removeTemporaryWaterSeal(sealPos);
                continue;
            }

            BlockState state = level.getBlockState(sealPos);
            if (!MiningStationBlockEntity.isSupportBlockState(state)) {
                station.removeTemporaryWaterSeal(sealPos);
                continue;
            }
            if (!MiningWaterHandler.isTemporarySealSafeToClean(level, sealPos, area, stationPos, station.getShaftLayoutVersion())) {
                MiningStationBlockEntity.WorkStatus waterStatus = tryHandleWaterOrLava(level, sealPos, area, station, true);
                if (waterStatus != null) {
                    return waterStatus;
                }
                continue;
            }

            TargetCheck targetCheck = checkTarget(level, stationPos, sealPos, station.getTier());
            if (targetCheck.result() != TargetCheckResult.MINEABLE) {
                station.removeTemporaryWaterSeal(sealPos);
                continue;
            }

            station.setProblemPosition(sealPos);
            station.startTarget(sealPos, targetCheck.requiredTicks(), station.getMiningCursor());
            return MiningStationBlockEntity.WorkStatus.MINER_MOVING;
        }

        return null;
    }

    /**
     * Serves the backfill queue from its head, filling at most one position per call. Unloaded
     * positions and positions inside the area are dropped, as are positions that already hold a
     * solid block with no fluid. Lava, or fluid other than water, stops the queue with a problem
     * marker. Air or water gets a support block. The entry stays queued when no support block can
     * be placed, so it is retried later.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus tryBackfillNext(ServerLevel level, MiningStationBlockEntity station, MiningArea area) {
        while (station.hasBackfillTargets()) {
            BlockPos backfillPos = station.peekBackfillTarget();
            if (backfillPos == null) {
                return null;
            }
            if (!level.isLoaded(backfillPos) || area.contains(backfillPos)) {
                station.removeBackfillTarget(backfillPos);
                continue;
            }
            if (level.getFluidState(backfillPos).is(FluidTags.LAVA)) {
                station.setProblemPosition(backfillPos);
                return MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED;
            }
            if (!level.getFluidState(backfillPos).isEmpty() && !level.getFluidState(backfillPos).is(FluidTags.WATER)) {
                station.setProblemPosition(backfillPos);
                return MiningStationBlockEntity.WorkStatus.BLOCKED;
            }
            BlockState state = level.getBlockState(backfillPos);
            // A solid block with no fluid already fills the hole, so the entry is simply removed.
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                station.removeBackfillTarget(backfillPos);
                continue;
            }
            if (!placeSupportBlock(level, backfillPos, station)) {
                return MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS;
            }
            station.removeBackfillTarget(backfillPos);
            return MiningStationBlockEntity.WorkStatus.BACKFILLING;
        }

        return null;
    }

    /**
     * Takes the next usable position from the station's ore queue and starts it as an ore target.
     * Entries that are rejected, no longer ore, in the station column or protected are discarded.
     * Ore outside the area needs at least one support block in the reserve, because breakTarget
     * queues a backfill for it. When the queue runs dry and a branch anchor exists, branch
     * recovery decides the status.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus tryStartNextOreTarget(ServerLevel level, BlockPos stationPos, MiningStationBlockEntity station, MiningArea area) {
        while (station.hasOreTargets()) {
            BlockPos orePos = station.peekOreTarget();
            if (orePos == null) {
                return null;
            }

            BlockState state = level.getBlockState(orePos);
            if (station.isTargetRejected(orePos) || !isOreBlock(state) || isProtectedPosition(stationPos, orePos) || isProtectedBlock(level, orePos, state)) {
                station.removeOreTarget(orePos);
                continue;
            }

            if (!area.contains(orePos) && countSupportBlocks(station.getSupportReserve()) <= 0) {
                station.rejectTarget(orePos, MiningFailureReason.UNSAFE_FLOOR);
                station.removeOreTarget(orePos);
                continue;
            }
            // A water or lava problem at the ore returns at once and leaves the entry queued, so
            // it is retried after the water is handled.
            MiningStationBlockEntity.WorkStatus waterStatus = tryHandleWaterOrLava(level, orePos, area, station, true);
            if (waterStatus != null) {
                return waterStatus;
            }

            TargetCheck targetCheck = checkTarget(level, stationPos, orePos, station.getTier());
            if (targetCheck.result() == TargetCheckResult.SKIP) {
                station.removeOreTarget(orePos);
                continue;
            }
            if (targetCheck.result() == TargetCheckResult.BLOCKED) {
                station.rejectTarget(orePos, MiningFailureReason.PROTECTED_BLOCK);
                station.removeOreTarget(orePos);
                continue;
            }
            if (targetCheck.result() == TargetCheckResult.CANNOT_MINE) {
                station.rejectTarget(orePos, MiningFailureReason.PROTECTED_BLOCK);
                station.removeOreTarget(orePos);
                continue;
            }

            // With no owned miner loaded, the entry stays queued and MINER_MOVING is reported.
            if (station.getOwnedMiner(level) == null) {
                return MiningStationBlockEntity.WorkStatus.MINER_MOVING;
            }
            if (!station.canStartOreTarget(level, area, orePos)) {
                station.rejectTarget(orePos, MiningFailureReason.NO_ROUTE);
                station.removeOreTarget(orePos);
                continue;
            }

            // The entry leaves the queue only once it actually becomes the active target; the plan
            // cursor is left unchanged.
            station.removeOreTarget(orePos);
            station.startOreTarget(level, area, orePos, targetCheck.requiredTicks(), station.getMiningCursor());
            return station.isActiveTargetOreBranch()
                    ? MiningStationBlockEntity.WorkStatus.FOLLOWING_ORE
                    : MiningStationBlockEntity.WorkStatus.MINER_MOVING;
        }

        return station.hasOreBranchAnchor() ? station.beginOreBranchRecovery(level, area) : null;
    }

    /**
     * Collects the vein around the first ore found and queues all of it. It first makes sure the
     * support reserve can refill every vein block outside the area. Example: a 5-block vein with 2
     * blocks outside and 1 support block in reserve returns NEED_SUPPORT_BLOCKS and queues
     * nothing.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus queueOreVeinAndStart(ServerLevel level, BlockPos stationPos, BlockPos firstOrePos, MiningStationBlockEntity station, MiningArea area) {
        List<BlockPos> vein = scanOreVein(level, stationPos, firstOrePos, station.getTier(), area, station.getShaftLayoutVersion());
        int outsideOreCount = 0;
        for (BlockPos orePos : vein) {
            if (!area.contains(orePos)) {
                outsideOreCount++;
            }
        }
        if (outsideOreCount > 0 && countSupportBlocks(station.getSupportReserve()) < outsideOreCount) {
            return MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS;
        }

        station.addOreTargets(vein);
        return tryStartNextOreTarget(level, stationPos, station, area);
    }

    /**
     * Breadth-first search over the six neighbours collecting connected ore of the same family,
     * capped at 32 blocks, limited by the search bounds and passing over stair supports. Deepslate
     * and stone variants of one ore count as one family.
     */
    private static List<BlockPos> scanOreVein(ServerLevel level, BlockPos stationPos, BlockPos firstOrePos, MiningStationTier tier, MiningArea area, int layoutVersion) {
        OreFamily family = getOreFamily(level.getBlockState(firstOrePos));
        List<BlockPos> vein = new ArrayList<>();
        // A first position that is not a known ore forms a vein of just itself.
        if (family == null) {
            vein.add(firstOrePos);
            return vein;
        }

        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(firstOrePos.immutable());
        seen.add(firstOrePos.immutable());

        // The size cap is checked before each poll, so at most 32 blocks are collected even when
        // more connected ore remains in the queue.
        while (!queue.isEmpty() && vein.size() < MAX_ORE_VEIN_BLOCKS) {
            BlockPos pos = queue.poll();
            // Positions outside the search bounds were already marked seen when queued, so they
            // are never visited again.
            if (!isWithinOreSearchBounds(area, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (getOreFamily(state) != family || isProtectedPosition(stationPos, pos) || isProtectedBlock(level, pos, state)
                    || MiningShaftPlanner.isStairSupport(area, pos, stationPos, layoutVersion)) {
                continue;
            }
            // Ore the tier cannot mine, or that would be skipped, is left out of the vein and not
            // searched past.
            if (checkTarget(level, stationPos, pos, tier).result() != TargetCheckResult.MINEABLE) {
                continue;
            }
            if (!state.getFluidState().isEmpty()) {
                continue;
            }

            vein.add(pos);
            // Only accepted blocks add neighbours, so the search never crosses a non-ore gap; the
            // seen set keeps each neighbour from being queued twice.
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pos.relative(direction);
                if (seen.add(neighbor.immutable())) {
                    queue.add(neighbor.immutable());
                }
            }
        }

        // If even the first block is rejected, the vein is just that block. tryStartNextOreTarget
        // then checks it again and may discard it.
        return vein.isEmpty() ? List.of(firstOrePos) : vein;
    }

    /**
     * The Y range runs from minY up to but not including surfaceY. X and Z reach 2 blocks past the
     * area. Example: minX 10 and maxX 14 allow X from 8 to 16.
     */
    private static boolean isWithinOreSearchBounds(MiningArea area, BlockPos pos) {
        return pos.getY() >= area.minY()
                && pos.getY() < area.surfaceY()
                && pos.getX() >= area.minX() - ORE_VEIN_OUTSIDE_MARGIN
                && pos.getX() <= area.maxX() + ORE_VEIN_OUTSIDE_MARGIN
                && pos.getZ() >= area.minZ() - ORE_VEIN_OUTSIDE_MARGIN
                && pos.getZ() <= area.maxZ() + ORE_VEIN_OUTSIDE_MARGIN;
    }

    /**
     * Breaks the finished target. All drops are inserted inside one transaction. If a drop does
     * not fit, or the world refuses the block change, the method returns before commit and the
     * inserted items roll back, so inventory and world stay in step. After a break it queues a
     * backfill for ore outside the area, removes any seal entry, shows break particles, tries a
     * torch, resets water attempts and tells the station the target is complete.
     */
    private static MiningStationBlockEntity.WorkStatus breakTarget(ServerLevel level, BlockPos targetPos, MiningStationBlockEntity station, MiningArea area) {
        BlockState state = level.getBlockState(targetPos);
        boolean miningOre = isOreBlock(state);
        boolean cleaningSeal = station.isTemporaryWaterSeal(targetPos);
        // Read before the target is cleared below, since the station is told afterward whether the
        // finished block was an ore-branch target.
        boolean completedOreBranch = station.isActiveTargetOreBranch();
        // Drops are worked out for the tier's pickaxe, with no block entity and no breaking
        // entity.
        List<ItemStack> drops = Block.getDrops(state, level, targetPos, null, null, station.getTier().createPickaxeStack());

        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack drop : drops) {
                if (!insertDrop(station, drop, transaction)) {
                    station.setProblemPosition(targetPos);
                    station.clearBreakProgress();
                    return MiningStationBlockEntity.WorkStatus.OUTPUT_FULL;
                }
            }

            if (!level.setBlock(targetPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                station.setProblemPosition(targetPos);
                station.clearBreakProgress();
                return MiningStationBlockEntity.WorkStatus.BLOCKED;
            }
            transaction.commit();
        }

        // Ore mined outside the area leaves a hole in the surrounding wall, which goes into the
        // backfill queue to be refilled with a support block.
        if (miningOre && !area.contains(targetPos)) {
            station.addBackfillTarget(targetPos);
        }
        station.removeTemporaryWaterSeal(targetPos);
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, targetPos, Block.getId(state));
        tryPlaceWallTorch(level, targetPos, station, area);
        station.resetWaterProblemAttempts();
        station.setProblemPosition(null);
        station.clearCurrentTarget();
        station.onMiningTargetCompleted(level, area, completedOreBranch);
        if (cleaningSeal) {
            return MiningStationBlockEntity.WorkStatus.CLEANING_SEAL;
        }
        return miningOre ? MiningStationBlockEntity.WorkStatus.MINING_ORE : MiningStationBlockEntity.WorkStatus.MINING;
    }

    /**
     * Same transactional break as breakTarget, but for a path-clearing block. It queues no
     * backfill and places no torch, and clearing the action returns control to path preparation.
     */
    private static MiningStationBlockEntity.WorkStatus breakMinerPathActionTarget(ServerLevel level, BlockPos target, MiningStationBlockEntity station, MiningStationBlockEntity.WorkStatus progressStatus) {
        BlockState state = level.getBlockState(target);
        List<ItemStack> drops = Block.getDrops(state, level, target, null, null, station.getTier().createPickaxeStack());
        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack drop : drops) {
                if (!insertDrop(station, drop, transaction)) {
                    station.clearMinerPathActionBreakProgress();
                    return MiningStationBlockEntity.WorkStatus.OUTPUT_FULL;
                }
            }
            if (!level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                station.clearMinerPathActionBreakProgress();
                return MiningStationBlockEntity.WorkStatus.MINER_BLOCKED;
            }
            transaction.commit();
        }
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, target, Block.getId(state));
        station.clearMinerPathAction();
        station.setProblemPosition(null);
        return progressStatus;
    }

    /**
     * Maps a path action to the status shown while it runs; actions that mine nothing fall back to
     * PREPARING_PATH.
     */
    private static MiningStationBlockEntity.WorkStatus getPathActionStatus(MiningPathActionType actionType) {
        return switch (actionType) {
            case CLEAR_HEADROOM -> MiningStationBlockEntity.WorkStatus.CLEARING_HEADROOM;
            case CLEAR_STEP -> MiningStationBlockEntity.WorkStatus.CLEARING_STEP;
            case CLEAR_DESCENT_BLOCK -> MiningStationBlockEntity.WorkStatus.CLEARING_DESCENT;
            case NONE, WAIT_FOR_PATH, TRUE_BLOCKED -> MiningStationBlockEntity.WorkStatus.PREPARING_PATH;
        };
    }

    /**
     * Accepts a path-clearing block only if it lies in the area's column between minY and the
     * surface, at most 1 step from the waypoint and 3 from the worker (Manhattan), is not the
     * block under the worker, a stair support, in the station column or next to lava, has no
     * falling block in or above it, holds no fluid and is not protected. A descent block must also
     * sit diagonally one below the worker's feet, with open, dry space above it and a sturdy, dry
     * floor below it. Example: worker at (0,64,0), target (1,63,0) with solid (1,62,0) passes;
     * (1,62,0) as target fails.
     */
    private static boolean isSafeMinerPathAction(ServerLevel level, BlockPos stationPos, MiningArea area, int layoutVersion, MiniWorkerEntity worker, BlockPos waypoint, MiningPathActionType actionType, BlockPos target) {
        if (!area.containsHorizontal(target)
                || target.getY() < area.minY()
                || target.getY() >= area.surfaceY()
                || target.distManhattan(waypoint) > 1
                || target.distManhattan(worker.blockPosition()) > 3
                || target.equals(worker.blockPosition().below())
                || MiningShaftPlanner.isStairSupport(area, target, stationPos, layoutVersion)
                || isProtectedPosition(stationPos, target)
                || isLavaAdjacent(level, target)) {
            return false;
        }
        BlockState state = level.getBlockState(target);
        if (state.getBlock() instanceof FallingBlock
                || level.getBlockState(target.above()).getBlock() instanceof FallingBlock
                || !state.getFluidState().isEmpty()
                || isProtectedBlock(level, target, state)) {
            return false;
        }
        if (actionType != MiningPathActionType.CLEAR_DESCENT_BLOCK) {
            return true;
        }
        BlockPos workerPos = worker.blockPosition();
        BlockPos landingFloor = target.below();
        return target.getY() == workerPos.getY() - 1
                && Math.abs(target.getX() - workerPos.getX()) + Math.abs(target.getZ() - workerPos.getZ()) == 1
                && level.getFluidState(target.above()).isEmpty()
                && level.getFluidState(landingFloor).isEmpty()
                && level.getBlockState(target.above()).getCollisionShape(level, target.above()).isEmpty()
                && level.getBlockState(landingFloor).isFaceSturdy(level, landingFloor, Direction.UP);
    }

    /**
     * Classifies a block and, if it can be mined, works out its break time. Unloaded, air, station
     * column, protected, unbreakable and bedrock blocks give SKIP; any fluid gives BLOCKED; a
     * block that needs the right tool the tier lacks gives CANNOT_MINE.
     */
    private static TargetCheck checkTarget(ServerLevel level, BlockPos stationPos, BlockPos targetPos, MiningStationTier tier) {
        if (!level.isLoaded(targetPos)) {
            return TargetCheck.skip();
        }

        BlockState state = level.getBlockState(targetPos);
        if (state.isAir()) {
            return TargetCheck.skip();
        }

        if (!state.getFluidState().isEmpty()) {
            return TargetCheck.blocked();
        }

        if (isProtectedPosition(stationPos, targetPos) || isProtectedBlock(level, targetPos, state)) {
            return TargetCheck.skip();
        }

        float destroySpeed = state.getDestroySpeed(level, targetPos);
        if (destroySpeed < 0.0F || state.is(Blocks.BEDROCK)) {
            return TargetCheck.skip();
        }

        ItemStack pickaxe = tier.createPickaxeStack();
        if (state.requiresCorrectToolForDrops() && !pickaxe.isCorrectToolForDrops(state)) {
            return TargetCheck.cannotMine();
        }

        // Tool speed below 1 counts as 1. Ticks are hardness times 30 over tool speed, rounded and
        // clamped to 8..1200. Example: hardness 1.5 at speed 4 gives 45/4 = 11.25, so 11 ticks;
        // hardness 0.5 at speed 8 gives 2, raised to 8.
        float toolSpeed = Math.max(1.0F, pickaxe.getDestroySpeed(state));
        int requiredTicks = Math.max(MINING_TICK_MINIMUM, Math.min(MINING_TICK_MAXIMUM, Math.round(destroySpeed * 30.0F / toolSpeed)));
        return TargetCheck.mineable(requiredTicks);
    }

    /**
     * Makes a stair support position solid. Air gets a support block (BACKFILLING), lava stops
     * work, water gets a support block (SEALING_WATER), and a falling block is swapped for a
     * support block. Null means the existing block can stay.
     */
    private static MiningStationBlockEntity.WorkStatus ensureStableStairSupport(ServerLevel level, BlockPos supportPos, MiningStationBlockEntity station) {
        BlockState state = level.getBlockState(supportPos);

        if (state.isAir()) {
            return placeSupportBlock(level, supportPos, station)
                    ? MiningStationBlockEntity.WorkStatus.BACKFILLING
                    : MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS;
        }

        if (level.getFluidState(supportPos).is(FluidTags.LAVA)) {
            station.setProblemPosition(supportPos);
            return MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED;
        }

        if (level.getFluidState(supportPos).is(FluidTags.WATER)) {
            station.setProblemPosition(supportPos);

            return placeSupportBlock(level, supportPos, station)
                    ? MiningStationBlockEntity.WorkStatus.SEALING_WATER
                    : MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS;
        }

        if (state.getBlock() instanceof FallingBlock) {
            return replaceFallingSupport(level, supportPos, state, station);
        }

        return null;
    }

    /**
     * Looks through up to 8 blocks straight above the target for a connected stack of falling
     * blocks and starts mining the topmost one. Removing the top leaves nothing above it
     * unsupported, and the retry cursor brings the scan back so the next block down is found on a
     * later call. Example: target at Y 40, sand at 41 to 43 and stone at 44 gives 43.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus tryStartFallingBlockAbove(ServerLevel level, BlockPos stationPos, BlockPos targetPos, MiningStationBlockEntity station, int retryCursor) {
        BlockPos fallingPos = null;
        BlockPos cursor = targetPos.above();

        for (int count = 0; count < FALLING_COLUMN_SCAN_LIMIT; count++) {
            BlockState state = level.getBlockState(cursor);

            if (!(state.getBlock() instanceof FallingBlock)) {
                break;
            }

            fallingPos = cursor.immutable();
            cursor = cursor.above();
        }

        if (fallingPos == null) {
            return null;
        }

        TargetCheck targetCheck = checkTarget(level, stationPos, fallingPos, station.getTier());

        // A falling block that cannot be mined is marked as the problem, because mining under it
        // is not started.
        if (targetCheck.result() != TargetCheckResult.MINEABLE) {
            station.setProblemPosition(fallingPos);

            return targetCheck.result() == TargetCheckResult.CANNOT_MINE
                    ? MiningStationBlockEntity.WorkStatus.CANNOT_MINE
                    : MiningStationBlockEntity.WorkStatus.BLOCKED;
        }

        station.startTarget(fallingPos, targetCheck.requiredTicks(), retryCursor);
        return MiningStationBlockEntity.WorkStatus.MINER_MOVING;
    }

    /**
     * Swaps a falling block on a stair support for a support block, in one transaction: insert the
     * falling block's drops, extract one support block, set the block. Any failure returns before
     * commit, so neither inventory changes. Next to lava, plank supports are not chosen.
     */
    private static MiningStationBlockEntity.WorkStatus replaceFallingSupport(ServerLevel level, BlockPos supportPos, BlockState fallingState, MiningStationBlockEntity station) {
        ItemStack supportStack = findFirstSupportBlock(station.getSupportReserve(), isLavaAdjacent(level, supportPos));
        if (supportStack.isEmpty() || !(supportStack.getItem() instanceof BlockItem blockItem)) {
            return MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS;
        }

        BlockState supportState = blockItem.getBlock().defaultBlockState();
        List<ItemStack> drops = Block.getDrops(fallingState, level, supportPos, null, null, station.getTier().createPickaxeStack());
        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack drop : drops) {
                if (!insertDrop(station, drop, transaction)) {
                    return MiningStationBlockEntity.WorkStatus.OUTPUT_FULL;
                }
            }

            if (station.getSupportReserveHandler().extract(ItemResource.of(supportStack), 1, transaction) != 1) {
                return MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS;
            }

            if (!level.setBlock(supportPos, supportState, Block.UPDATE_ALL)) {
                station.setProblemPosition(supportPos);
                return MiningStationBlockEntity.WorkStatus.BLOCKED;
            }
            transaction.commit();
        }
        station.resetWaterProblemAttempts();
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, supportPos, Block.getId(fallingState));
        return MiningStationBlockEntity.WorkStatus.BACKFILLING;
    }

    /**
     * Records the area status on the station and turns any failure into the matching work status;
     * null means the area is valid.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus applyAreaResult(MiningStationBlockEntity station, MiningAreaResult areaResult) {
        if (areaResult.hasArea()) {
            station.setAreaStatus(MiningAreaResult.Status.VALID);
            return null;
        }

        station.setAreaStatus(areaResult.status());
        return switch (areaResult.status()) {
            case VALID -> null;
            case UNBOUND -> MiningStationBlockEntity.WorkStatus.UNBOUND;
            case MISSING_MARKERS -> MiningStationBlockEntity.WorkStatus.MISSING_MARKERS;
            case MISSING_MARKER -> MiningStationBlockEntity.WorkStatus.MISSING_MARKER;
            case AMBIGUOUS_MARKERS -> MiningStationBlockEntity.WorkStatus.AMBIGUOUS_MARKERS;
            case INVALID_AREA -> MiningStationBlockEntity.WorkStatus.INVALID_AREA;
            case AREA_TOO_LARGE -> MiningStationBlockEntity.WorkStatus.AREA_TOO_LARGE;
            case AREA_CLAIMED -> MiningStationBlockEntity.WorkStatus.AREA_CLAIMED;
            case AREA_CONFLICT -> MiningStationBlockEntity.WorkStatus.AREA_CONFLICT;
        };
    }

    /**
     * Protects the whole vertical column under and above the station, at every Y, not just the
     * station block.
     */
    private static boolean isProtectedPosition(BlockPos stationPos, BlockPos targetPos) {
        return targetPos.getX() == stationPos.getX() && targetPos.getZ() == stationPos.getZ();
    }

    /**
     * Only a position listed as a temporary seal, with water near it, is sent to the general water
     * handler.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus tryHandleTemporarySealWater(ServerLevel level, BlockPos sealPos, MiningArea area, MiningStationBlockEntity station) {
        if (station.isTemporaryWaterSeal(sealPos) && MiningWaterHandler.hasWaterNearby(level, sealPos)) {
            return tryHandleWaterOrLava(level, sealPos, area, station, true);
        }
        return null;
    }

    /**
     * Classifies water or lava at or next to the position and picks a handler. Finding no problem
     * clears the station's water action state and resets its attempt counts, so any clean check
     * resets the counts. A problem position is stored as the station's problem marker before the
     * handler runs.
     */
    private static MiningStationBlockEntity.@Nullable WorkStatus tryHandleWaterOrLava(ServerLevel level, BlockPos targetPos, MiningArea area, MiningStationBlockEntity station, boolean includeAdjacent) {
        MiningWaterHandler.WaterProblem problem = MiningWaterHandler.classify(level, targetPos, area, includeAdjacent);
        if (problem.type() == MiningWaterHandler.WaterProblemType.NONE) {
            station.clearWaterActionState();
            station.resetWaterProblemAttempts();
            return null;
        }
        BlockPos problemPos = problem.position();
        if (problemPos != null) {
            station.setProblemPosition(problemPos);
        }

        return switch (problem.type()) {
            case NONE -> null;
            case LAVA_HAZARD -> MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED;
            case INTERNAL_WATER -> tryClearInternalWater(level, area, station, problem);
            case SIDE_ENTRY_WATER -> trySealSideEntryWater(level, area, station, problem);
            case LARGE_WATER_POCKET -> recordBlockedWaterProblem(station, problem, MiningStationBlockEntity.WorkStatus.LARGE_WATER_POCKET);
            case UNSOLVABLE -> recordBlockedWaterProblem(station, problem, MiningStationBlockEntity.WorkStatus.WATER_BLOCKED);
        };
    }

    /**
     * Removes a water block inside the area once the miner is near it. The attempt is recorded
     * before removal, so the same position gives up after 4 tries. Only a real liquid block that
     * is not protected is removed. If the water is gone by now, water state resets and IDLE lets
     * the caller choose again.
     */
    private static MiningStationBlockEntity.WorkStatus tryClearInternalWater(ServerLevel level, MiningArea area, MiningStationBlockEntity station, MiningWaterHandler.WaterProblem problem) {
        BlockPos problemPos = problem.position();
        if (problemPos == null || !area.contains(problemPos)) {
            return MiningStationBlockEntity.WorkStatus.WATER_BLOCKED;
        }
        if (station.hasReachedWaterProblemAttemptLimit(problemPos, MAX_WATER_PROBLEM_ATTEMPTS)) {
            return MiningStationBlockEntity.WorkStatus.WATER_BLOCKED;
        }
        if (level.getFluidState(problemPos).is(FluidTags.LAVA)) {
            return MiningStationBlockEntity.WorkStatus.LAVA_BLOCKED;
        }
        if (!level.getFluidState(problemPos).is(FluidTags.WATER)) {
            station.clearWaterActionState();
            station.resetWaterProblemAttempts();
            return MiningStationBlockEntity.WorkStatus.IDLE;
        }

        BlockState state = level.getBlockState(problemPos);
        if (!(state.getBlock() instanceof LiquidBlock) || isProtectedBlock(level, problemPos, state)) {
            return recordBlockedWaterProblem(station, problem, MiningStationBlockEntity.WorkStatus.WATER_BLOCKED);
        }
        // CLEARING_WATER without action tells callers work is under way while the miner moves
        // closer.
        if (!station.isMinerNearActionPosition(level, area, problemPos)) {
            return MiningStationBlockEntity.WorkStatus.CLEARING_WATER;
        }
        station.recordWaterProblemAttempt(problemPos);
        if (!level.setBlock(problemPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
            return MiningStationBlockEntity.WorkStatus.WATER_BLOCKED;
        }
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, problemPos, Block.getId(state));
        return MiningStationBlockEntity.WorkStatus.CLEARING_WATER;
    }

    /**
     * Seals water entering from the side by placing a support block at the problem position once
     * the miner is near. A missing support block is reported before the attempt limit is checked,
     * and a successful placement resets the attempts.
     */
    private static MiningStationBlockEntity.WorkStatus trySealSideEntryWater(ServerLevel level, MiningArea area, MiningStationBlockEntity station, MiningWaterHandler.WaterProblem problem) {
        BlockPos problemPos = problem.position();
        if (problemPos == null) {
            return MiningStationBlockEntity.WorkStatus.WATER_BLOCKED;
        }
        if (findFirstSupportBlock(station.getSupportReserve(), isLavaAdjacent(level, problemPos)).isEmpty()) {
            return MiningStationBlockEntity.WorkStatus.NEED_SUPPORT_BLOCKS;
        }
        if (station.hasReachedWaterProblemAttemptLimit(problemPos, MAX_WATER_PROBLEM_ATTEMPTS)) {
            return MiningStationBlockEntity.WorkStatus.WATER_BLOCKED;
        }
        if (!station.isMinerNearActionPosition(level, area, problemPos)) {
            return MiningStationBlockEntity.WorkStatus.SEALING_WATER;
        }

        if (!placeSupportBlock(level, problemPos, station)) {
            return recordBlockedWaterProblem(station, problem, MiningStationBlockEntity.WorkStatus.WATER_BLOCKED);
        }
        station.resetWaterProblemAttempts();
        return MiningStationBlockEntity.WorkStatus.SEALING_WATER;
    }

    /**
     * Records one more attempt at the position. LARGE_WATER_POCKET is returned as given. Any other
     * status is returned only after 4 attempts, and WATER_BLOCKED before that.
     */
    private static MiningStationBlockEntity.WorkStatus recordBlockedWaterProblem(MiningStationBlockEntity station, MiningWaterHandler.WaterProblem problem, MiningStationBlockEntity.WorkStatus status) {
        BlockPos problemPos = problem.position();
        if (problemPos == null) {
            return MiningStationBlockEntity.WorkStatus.WATER_BLOCKED;
        }

        int attempts = station.recordWaterProblemAttempt(problemPos);
        if (status == MiningStationBlockEntity.WorkStatus.LARGE_WATER_POCKET
                || attempts >= MAX_WATER_PROBLEM_ATTEMPTS) {
            return status;
        }
        return MiningStationBlockEntity.WorkStatus.WATER_BLOCKED;
    }

    private static boolean isWaterProgressStatus(MiningStationBlockEntity.WorkStatus status) {
        return status == MiningStationBlockEntity.WorkStatus.SEALING_WATER
                || status == MiningStationBlockEntity.WorkStatus.CLEARING_WATER;
    }

    /**
     * Places one support block into air or a liquid block. The first support in the reserve is
     * chosen, skipping planks when lava or an unloaded block is adjacent. The extraction and the
     * placement share one transaction, so the item is kept if the world refuses the block. Returns
     * true only if the block was placed.
     */
    private static boolean placeSupportBlock(ServerLevel level, BlockPos pos, MiningStationBlockEntity station) {
        BlockState existingState = level.getBlockState(pos);

        if (!existingState.isAir() && !(existingState.getBlock() instanceof LiquidBlock)) {
            return false;
        }

        if (isProtectedBlock(level, pos, existingState)) {
            return false;
        }

        ItemStack supportStack = findFirstSupportBlock(station.getSupportReserve(), isLavaAdjacent(level, pos));

        if (supportStack.isEmpty() || !(supportStack.getItem() instanceof BlockItem blockItem)) {
            return false;
        }

        BlockState supportState = blockItem.getBlock().defaultBlockState();

        try (Transaction transaction = Transaction.open(null)) {
            if (station.getSupportReserveHandler().extract(ItemResource.of(supportStack), 1, transaction) != 1) {
                return false;
            }

            if (!level.setBlock(pos, supportState, Block.UPDATE_ALL)) {
                return false;
            }
            transaction.commit();
        }
        station.resetWaterProblemAttempts();
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(supportState));
        return true;
    }

    /**
     * Places a wall torch in the just-mined cell when that cell is one of its layer's planned
     * torch spots. It needs a horizontal neighbour outside the area whose face toward the cell is
     * sturdy; the first direction that works is used. The torch is taken from the reserve in the
     * same transaction as the placement.
     */
    private static void tryPlaceWallTorch(ServerLevel level, BlockPos minedPos, MiningStationBlockEntity station, MiningArea area) {
        if (!getTorchPositionsForLayer(area, minedPos.getY()).contains(minedPos)) {
            return;
        }
        BlockState currentState = level.getBlockState(minedPos);
        if (!currentState.isAir() || !level.getFluidState(minedPos).isEmpty()) {
            return;
        }

        ItemStack torchStack = findFirstTorch(station.getTorchReserve());
        if (torchStack.isEmpty()) {
            return;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos wallPos = minedPos.relative(direction);
            if (area.contains(wallPos)) {
                continue;
            }

            BlockState wallState = level.getBlockState(wallPos);
            if (!wallState.isFaceSturdy(level, wallPos, direction.getOpposite())) {
                continue;
            }

            // Wall torch FACING points away from the wall it hangs on, which is the opposite of
            // the direction from the cell to the wall.
            BlockState torchState = Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, direction.getOpposite());
            if (!torchState.canSurvive(level, minedPos)) {
                continue;
            }

            try (Transaction transaction = Transaction.open(null)) {
                if (station.getTorchReserveHandler().extract(ItemResource.of(torchStack), 1, transaction) != 1) {
                    return;
                }

                if (!level.setBlock(minedPos, torchState, Block.UPDATE_ALL)) {
                    return;
                }
                transaction.commit();
            }
            station.setLastTorchY(minedPos.getY());
            return;
        }
    }

    /**
     * Returns the planned torch cells for a layer; depth index 0 is the layer just below the
     * surface. Only every interval-th layer gets torches, and the edge used rotates with the
     * layer. Example: a 9-wide area has interval 6 and two sides. Depth 12 gives layerStep 2, so
     * one torch sits on the maxZ edge at offset 2 and one on the minZ edge (side 4 mod 4 = 0) at
     * offset 3.
     */
    private static List<BlockPos> getTorchPositionsForLayer(MiningArea area, int y) {
        int depthIndex = area.surfaceY() - 1 - y;
        if (depthIndex < 0) {
            return List.of();
        }

        int interval = getTorchIntervalForArea(area);
        if (Math.floorMod(depthIndex, interval) != 0) {
            return List.of();
        }

        int layerStep = depthIndex / interval;
        int sideCount = getTorchSideCountForArea(area);
        List<BlockPos> positions = new ArrayList<>(sideCount);
        if (sideCount == 1) {
            addTorchPosition(positions, getTorchPositionOnSide(area, y, layerStep, layerStep));
        } else if (sideCount == 2) {
            addTorchPosition(positions, getTorchPositionOnSide(area, y, layerStep, layerStep));
            // Sides layerStep and layerStep+2 are always opposite edges, so the two torches face
            // each other across the area.
            addTorchPosition(positions, getTorchPositionOnSide(area, y, layerStep + 2, layerStep + 1));
        } else {
            for (int side = 0; side < 4; side++) {
                addTorchPosition(positions, getTorchPositionOnSide(area, y, side, layerStep + side));
            }
        }
        return positions;
    }

    /**
     * Larger areas get torch layers closer together: sides up to 5 every 7 layers, up to 11 every
     * 6, up to 17 every 5, and otherwise every 4.
     */
    private static int getTorchIntervalForArea(MiningArea area) {
        int maxSide = Math.max(area.width(), area.length());
        if (maxSide <= 5) {
            return 7;
        }
        if (maxSide <= 11) {
            return 6;
        }
        if (maxSide <= 17) {
            return 5;
        }
        return 4;
    }

    /**
     * Torches per torch layer: 1 for sides up to 5, 2 for sides up to 11, and 4 above that.
     */
    private static int getTorchSideCountForArea(MiningArea area) {
        int maxSide = Math.max(area.width(), area.length());
        if (maxSide <= 5) {
            return 1;
        }
        if (maxSide <= 11) {
            return 2;
        }
        return 4;
    }

    /**
     * Side 0 is the minZ edge, 1 the maxX edge, 2 the maxZ edge and 3 the minX edge; the offset
     * places the torch along that edge's interior.
     */
    private static BlockPos getTorchPositionOnSide(MiningArea area, int y, int sideIndex, int offsetStep) {
        return switch (Math.floorMod(sideIndex, 4)) {
            case 0 -> new BlockPos(distributedInteriorCoordinate(area.minX(), area.maxX(), offsetStep), y, area.minZ());
            case 1 -> new BlockPos(area.maxX(), y, distributedInteriorCoordinate(area.minZ(), area.maxZ(), offsetStep));
            case 2 -> new BlockPos(distributedInteriorCoordinate(area.minX(), area.maxX(), offsetStep), y, area.maxZ());
            default -> new BlockPos(area.minX(), y, distributedInteriorCoordinate(area.minZ(), area.maxZ(), offsetStep));
        };
    }

    /**
     * Picks a cell on an edge away from its corners, moving 3 cells per step and wrapping.
     * Example: min 0 and max 8 give an interior of 1 to 7 (7 cells); step 3 gives 1 + 9 mod 7 = 3.
     * An edge with no interior, such as 5 to 6, falls back to the integer midpoint 5.
     */
    private static int distributedInteriorCoordinate(int min, int max, int step) {
        int innerMin = min + 1;
        int innerMax = max - 1;
        if (innerMin > innerMax) {
            return (min + max) / 2;
        }
        int range = innerMax - innerMin + 1;
        return innerMin + Math.floorMod(step * 3, range);
    }

    /**
     * Keeps each position once when two sides work out to the same cell.
     */
    private static void addTorchPosition(List<BlockPos> positions, BlockPos pos) {
        if (!positions.contains(pos)) {
            positions.add(pos);
        }
    }

    /**
     * Returns a one-item copy of the first torch stack to describe what to extract, never the
     * stack stored in the slot.
     */
    private static ItemStack findFirstTorch(SimpleContainer torchReserve) {
        for (int slot = 0; slot < torchReserve.getContainerSize(); slot++) {
            ItemStack stack = torchReserve.getItem(slot);
            if (MiningStationBlockEntity.isTorchItem(stack)) {
                return stack.copyWithCount(1);
            }
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack findFirstSupportBlock(SimpleContainer supportReserve) {
        return findFirstSupportBlock(supportReserve, false);
    }

    /**
     * With requireLavaSafe, plank supports are passed over and the next support slot is tried.
     */
    private static ItemStack findFirstSupportBlock(SimpleContainer supportReserve, boolean requireLavaSafe) {
        for (int slot = 0; slot < supportReserve.getContainerSize(); slot++) {
            ItemStack stack = supportReserve.getItem(slot);
            if (MiningStationBlockEntity.isSupportBlockItem(stack)
                    && (!requireLavaSafe || !MiningStationBlockEntity.isPlankSupportBlock(stack))) {
                return stack.copyWithCount(1);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * An unloaded neighbour counts the same as lava, so plank supports are avoided wherever the
     * surroundings cannot be read.
     */
    private static boolean isLavaAdjacent(ServerLevel level, BlockPos pos) {
        if (level.getFluidState(pos).is(FluidTags.LAVA)) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            BlockPos nearbyPos = pos.relative(direction);
            if (!level.isLoaded(nearbyPos) || level.getFluidState(nearbyPos).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Total item count over every support-block slot, not the number of slots.
     */
    private static int countSupportBlocks(SimpleContainer supportReserve) {
        int count = 0;
        for (int slot = 0; slot < supportReserve.getContainerSize(); slot++) {
            ItemStack stack = supportReserve.getItem(slot);
            if (MiningStationBlockEntity.isSupportBlockItem(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Support-block drops fill the support reserve first and the output gets the rest. Example: a
     * support drop of 3 where the reserve accepts 1 sends 2 to the output. Returns false unless
     * every item fits; whatever was inserted is undone when the caller does not commit the
     * transaction.
     */
    private static boolean insertDrop(MiningStationBlockEntity station, ItemStack drop, Transaction transaction) {
        if (drop.isEmpty()) {
            return true;
        }

        int remaining = drop.getCount();
        if (MiningStationBlockEntity.isSupportBlockItem(drop)) {
            remaining -= ResourceHandlerUtil.insertStacking(station.getSupportReserveHandler(), ItemResource.of(drop), remaining, transaction);
        }
        if (remaining <= 0) {
            return true;
        }

        int inserted = ResourceHandlerUtil.insertStacking(station.getOutputHandler(), ItemResource.of(drop), remaining, transaction);
        return inserted == remaining;
    }

    /**
     * Treats as protected the mod's own station, marker, pipe and junction blocks, any block with
     * a block entity, and any block that exposes an item handler on any side, so container-like
     * blocks are never mined.
     */
    private static boolean isProtectedBlock(ServerLevel level, BlockPos targetPos, BlockState state) {
        if (state.is(ModBlocks.MINING_MARKER.get())
                || state.is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())
                || state.getBlock() instanceof MiningStationBlock
                || state.is(ModBlocks.FARM_STATION.get())
                || state.is(ModBlocks.LUMBER_STATION.get())
                || state.is(ModBlocks.SORTING_PIPE.get())
                || state.is(ModBlocks.SORTING_JUNCTION.get())) {
            return true;
        }

        if (level.getBlockEntity(targetPos) != null) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            if (level.getCapability(Capabilities.Item.BLOCK, targetPos, direction) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Full only when every slot holds a stack at its maximum size; a single empty or partial slot
     * means there is room.
     */
    private static boolean isOutputCompletelyFull(SimpleContainer outputInventory) {
        for (int slot = 0; slot < outputInventory.getContainerSize(); slot++) {
            ItemStack stack = outputInventory.getItem(slot);
            if (stack.isEmpty() || stack.getCount() < outputInventory.getMaxStackSize(stack)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOreBlock(BlockState state) {
        return getOreFamily(state) != null;
    }

    /**
     * Stone and deepslate variants of an ore share one family, nether gold counts as gold, and
     * nether quartz has its own family; any other block gives null and is not treated as ore.
     */
    private static OreFamily getOreFamily(BlockState state) {
        if (state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE)) {
            return OreFamily.COAL;
        }
        if (state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)) {
            return OreFamily.IRON;
        }
        if (state.is(Blocks.COPPER_ORE) || state.is(Blocks.DEEPSLATE_COPPER_ORE)) {
            return OreFamily.COPPER;
        }
        if (state.is(Blocks.GOLD_ORE) || state.is(Blocks.DEEPSLATE_GOLD_ORE) || state.is(Blocks.NETHER_GOLD_ORE)) {
            return OreFamily.GOLD;
        }
        if (state.is(Blocks.REDSTONE_ORE) || state.is(Blocks.DEEPSLATE_REDSTONE_ORE)) {
            return OreFamily.REDSTONE;
        }
        if (state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE)) {
            return OreFamily.LAPIS;
        }
        if (state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)) {
            return OreFamily.DIAMOND;
        }
        if (state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE)) {
            return OreFamily.EMERALD;
        }
        if (state.is(Blocks.NETHER_QUARTZ_ORE)) {
            return OreFamily.QUARTZ;
        }
        return null;
    }

    private static void spawnPreviewParticle(ServerLevel level, double x, double y, double z) {
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1, 0.0D, 0.02D, 0.0D, 0.0D);
    }

    /**
     * Bursts the particle at the block's centre, slightly above mid-height, spread a quarter block
     * in each axis.
     */
    private static void spawnDiagnosticParticle(ServerLevel level, BlockPos pos, net.minecraft.core.particles.ParticleOptions particle, int count) {
        level.sendParticles(particle, pos.getX() + 0.5D, pos.getY() + 0.65D, pos.getZ() + 0.5D, count, 0.25D, 0.25D, 0.25D, 0.02D);
    }

    /**
     * Lava gets flame, water-related statuses get splash, supply and corridor problems get smoke,
     * and everything else gets end rods.
     */
    private static net.minecraft.core.particles.ParticleOptions particleForStatus(MiningStationBlockEntity.WorkStatus status) {
        return switch (status) {
            case LAVA_BLOCKED -> ParticleTypes.FLAME;
            case SEALING_WATER, CLEARING_WATER, CLEANING_SEAL, WATER_BLOCKED, LARGE_WATER_POCKET -> ParticleTypes.SPLASH;
            case NEED_SUPPORT_BLOCKS,
                 OUTPUT_FULL,
                 BLOCKED,
                 CANNOT_MINE,
                 NO_SHAFT_ENTRANCE,
                 INVALID_CORRIDOR -> ParticleTypes.SMOKE;
            default -> ParticleTypes.END_ROD;
        };
    }

    /**
     * Compared only by identity, to keep a vein scan to one ore kind and to decide whether a block
     * is ore at all.
     */
    private enum OreFamily {
        COAL,
        IRON,
        COPPER,
        GOLD,
        REDSTONE,
        LAPIS,
        DIAMOND,
        EMERALD,
        QUARTZ
    }

    /**
     * SKIP means ignore and move on, MINEABLE means start it, CANNOT_MINE means the tier lacks the
     * right tool, and BLOCKED means fluid is in the way.
     */
    private enum TargetCheckResult {
        SKIP,
        MINEABLE,
        CANNOT_MINE,
        BLOCKED
    }

    /**
     * requiredTicks is set only for MINEABLE; the other results carry 0.
     */
    private record TargetCheck(TargetCheckResult result, int requiredTicks) {
        private static TargetCheck skip() {
            return new TargetCheck(TargetCheckResult.SKIP, 0);
        }

        private static TargetCheck blocked() {
            return new TargetCheck(TargetCheckResult.BLOCKED, 0);
        }

        private static TargetCheck cannotMine() {
            return new TargetCheck(TargetCheckResult.CANNOT_MINE, 0);
        }

        private static TargetCheck mineable(int requiredTicks) {
            return new TargetCheck(TargetCheckResult.MINEABLE, requiredTicks);
        }
    }
}
