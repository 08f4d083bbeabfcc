package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.logic.MiningStationWorkService;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobType;
import com.minetix.miniworkers.logic.mining.MiningPathActionType;
import com.minetix.miniworkers.logic.mining.MiningShaftPlanner;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.MiningWorkerPathPlanner;
import com.minetix.miniworkers.logic.mining.MiningWorkerPerception;
import com.minetix.miniworkers.logic.mining.QuarryBoundaryService;
import com.minetix.miniworkers.logic.mining.QuarryHazardPlugType;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity
        implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    /**
     * Output slots forward their change notifications to the block entity, so any insert or
     * extract by a menu or hopper marks the chunk dirty and the items are saved.
     */
    private final SimpleContainer outputInventory = new SimpleContainer(36) {
        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };
    /**
     * The single torch slot accepts only stacks that pass isTorchItem, so automation cannot fill
     * it with other items.
     */
    private final SimpleContainer torchReserve = new SimpleContainer(1) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isTorchItem(stack);
        }

        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };
    /**
     * The two support slots accept only stacks that pass isSupportBlockItem.
     */
    private final SimpleContainer supportReserve = new SimpleContainer(2) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isSupportBlockItem(stack);
        }

        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };
    /**
     * This container has no setChanged override, so edits made directly to it do not mark the
     * block entity dirty; it is still saved and dropped with the others.
     */
    private final SimpleContainer migrationOverflow = new SimpleContainer(12);
    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();
    private WorkStatus workStatus = WorkStatus.IDLE;
    private int searchCooldown;
    private int miningCursor;
    private @Nullable BlockPos currentTarget;
    private int currentMiningProgress;
    private int requiredMiningTicks;
    /**
     * Long.MIN_VALUE marks that no area signature has been recorded yet.
     */
    private long areaSignature = Long.MIN_VALUE;
    private int areaPreviewTicks;
    private int areaPreviewCooldown;
    private int problemPreviewTicks;
    private int problemPreviewCooldown;
    /**
     * Integer.MIN_VALUE means no torch height has been recorded yet.
     */
    private int lastTorchY = Integer.MIN_VALUE;
    private @Nullable BlockPos problemPosition;
    private int waterProblemAttempts;
    private @Nullable MiningArea resolvedArea;
    private @Nullable BlockPos minerBlockedActionTarget;
    private int minerBlockedRetryTicks;
    private MiningPathActionType minerPathActionType = MiningPathActionType.NONE;
    private @Nullable BlockPos minerPathActionTarget;
    private int minerPathActionProgress;
    private int minerPathActionRequiredTicks;
    private boolean minerNoSafeDescent;
    private MiningWorkerAiState minerAiState = MiningWorkerAiState.IDLE_AT_STATION;
    private @Nullable BlockPos lastSafeShaftAnchor;
    private @Nullable BlockPos branchEntryAnchor;
    private @Nullable BlockPos recoveryTarget;
    private int recoveryStage;
    private boolean activeTargetOreBranch;
    private int shaftLayoutVersion = 1;
    private MiningJob activeMiningJob = MiningJob.idle();
    private int minerPerceptionCooldown;
    private final Map<BlockPos, Integer> rejectedTargetCooldowns = new HashMap<>();
    private final Map<BlockPos, MiningFailureReason> rejectedTargetReasons = new HashMap<>();
    private final List<BlockPos> boundMarkerPositions = new ArrayList<>(4);
    private final Deque<BlockPos> oreQueue = new ArrayDeque<>();
    private final Deque<BlockPos> backfillQueue = new ArrayDeque<>();
    private final Deque<BlockPos> temporaryWaterSeals = new ArrayDeque<>();
    private final Map<BlockPos, QuarryHazardPlugType> quarryHazardPlugs = new HashMap<>();
    private long quarryHazardCleanupAfterGameTime;
    private int quarryLayoutVersion = 1;
    private @Nullable MiningArea lockedQuarryArea;
    private QuarryMachinePhase quarryMachinePhase = QuarryMachinePhase.IDLE;
    private int quarryPhaseTicksRemaining;
    private int quarryPhaseDuration;
    private long quarryPhaseStartedGameTime;
    /**
     * -1 means no quarry target block state is recorded.
     */
    private int quarryTargetStateId = -1;
    private boolean quarryObstructionTarget;
    private int quarryObstructionScanCursor;
    private final Deque<BlockPos> quarryMaintenanceTargets = new ArrayDeque<>();
    private boolean quarryMaintenanceActive;
    private boolean quarryMaintenanceDirty;
    private int quarryMaintenanceScanRemaining;
    private boolean quarryLayerVerificationPending;
    /**
     * -1 means no quarry layer has been verified yet.
     */
    private int quarryVerifiedLayerCursor = -1;
    private boolean quarryWaterSourceTarget;
    private boolean quarryWaterSealTarget;
    private boolean quarryLavaSealTarget;
    private @Nullable BlockPos quarryWaterGroupPosition;
    private int quarryWaterGroupAttempts;
    private @Nullable BlockPos quarryWaterSettlePosition;
    private int quarryWaterSettleTicks;
    private int quarryWaterSettleAttempts;
    private @Nullable BlockPos quarrySealAttemptPosition;
    private int quarrySealAttempts;
    private @Nullable BlockPos quarryPreviousVisualTarget;
    private long quarryTargetMoveStartedGameTime;

    /**
     * Nullable positions are written only when present, so their keys are absent rather than
     * holding a placeholder value. Any loading code has to treat a missing key as null.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output.child("OutputInventory"), this.outputInventory.getItems());
        ContainerHelper.saveAllItems(output.child("TorchReserve"), this.torchReserve.getItems());
        ContainerHelper.saveAllItems(output.child("SupportReserve"), this.supportReserve.getItems());
        ContainerHelper.saveAllItems(output.child("MiningUpgrade"), this.miningUpgrade.getItems());
        ContainerHelper.saveAllItems(output.child("MigrationOverflow"), this.migrationOverflow.getItems());
        output.putInt("Status", this.workStatus.getId());
        output.putInt("MiningCursor", this.miningCursor);
        if (this.currentTarget != null) {
            output.putLong("CurrentTarget", this.currentTarget.asLong());
        }

        output.putInt("CurrentMiningProgress", this.currentMiningProgress);
        output.putInt("RequiredMiningTicks", this.requiredMiningTicks);
        output.putInt("QuarryMachinePhase", this.quarryMachinePhase.getId());
        output.putInt("QuarryPhaseRemaining", this.quarryPhaseTicksRemaining);
        output.putInt("QuarryPhaseDuration", this.quarryPhaseDuration);
        output.putLong("QuarryPhaseStarted", this.quarryPhaseStartedGameTime);
        output.putInt("QuarryTargetState", this.quarryTargetStateId);
        output.putBoolean("QuarryObstructionTarget", this.quarryObstructionTarget);
        output.putBoolean("QuarryWaterSourceTarget", this.quarryWaterSourceTarget);
        output.putBoolean("QuarryWaterSealTarget", this.quarryWaterSealTarget);
        output.putBoolean("QuarryLavaSealTarget", this.quarryLavaSealTarget);
        output.putInt("QuarryObstructionScanCursor", this.quarryObstructionScanCursor);
        if (this.quarryPreviousVisualTarget != null) {
            output.putLong("QuarryPreviousVisualTarget", this.quarryPreviousVisualTarget.asLong());
        }
        output.putLong("QuarryTargetMoveStarted", this.quarryTargetMoveStartedGameTime);
        output.putLong("AreaSignature", this.areaSignature);
        output.putInt("LastTorchY", this.lastTorchY);
        if (this.problemPosition != null) {
            output.putLong("ProblemPosition", this.problemPosition.asLong());
        }

        output.putInt("WaterProblemAttempts", this.waterProblemAttempts);
        if (this.quarryWaterGroupPosition != null) {
            output.putLong("QuarryWaterGroupPosition", this.quarryWaterGroupPosition.asLong());
        }
        output.putInt("QuarryWaterGroupAttempts", this.quarryWaterGroupAttempts);
        if (this.quarryWaterSettlePosition != null) {
            output.putLong("QuarryWaterSettlePosition", this.quarryWaterSettlePosition.asLong());
        }
        output.putInt("QuarryWaterSettleTicks", this.quarryWaterSettleTicks);
        output.putInt("QuarryWaterSettleAttempts", this.quarryWaterSettleAttempts);
        if (this.quarrySealAttemptPosition != null) {
            output.putLong("QuarrySealAttemptPosition", this.quarrySealAttemptPosition.asLong());
        }
        output.putInt("QuarrySealAttempts", this.quarrySealAttempts);
        // The path action fields are written only as a group, and only while an action is active,
        // so the dereference of minerPathActionTarget here depends on hasMinerPathAction
        // guaranteeing a non-null target.
        if (this.hasMinerPathAction()) {
            output.putInt("MinerPathActionType", this.minerPathActionType.getId());
            output.putLong("MinerPathActionTarget", this.minerPathActionTarget.asLong());
            output.putInt("MinerPathActionProgress", this.minerPathActionProgress);
            output.putInt("MinerPathActionRequiredTicks", this.minerPathActionRequiredTicks);
        }

        output.putInt("MinerAiState", this.minerAiState.getId());
        if (this.lastSafeShaftAnchor != null) {
            output.putLong("LastSafeShaftAnchor", this.lastSafeShaftAnchor.asLong());
        }
        if (this.branchEntryAnchor != null) {
            output.putLong("BranchEntryAnchor", this.branchEntryAnchor.asLong());
        }
        if (this.recoveryTarget != null) {
            output.putLong("RecoveryTarget", this.recoveryTarget.asLong());
        }
        output.putInt("RecoveryStage", this.recoveryStage);
        output.putBoolean("ActiveTargetOreBranch", this.activeTargetOreBranch);
        output.putInt("ShaftLayoutVersion", this.shaftLayoutVersion);
        output.putInt("MiningJobType", this.activeMiningJob.type().getId());
        output.putInt("MiningJobPhase", this.activeMiningJob.phase().getId());
        if (this.activeMiningJob.target() != null) {
            output.putLong("MiningJobTarget", this.activeMiningJob.target().asLong());
        }
        if (this.activeMiningJob.workPosition() != null) {
            output.putLong("MiningJobWorkPosition", this.activeMiningJob.workPosition().asLong());
        }
        if (this.activeMiningJob.movementGoal() != null) {
            output.putLong("MiningJobMovementGoal", this.activeMiningJob.movementGoal().asLong());
        }
        if (this.activeMiningJob.anchor() != null) {
            output.putLong("MiningJobAnchor", this.activeMiningJob.anchor().asLong());
        }
        output.putInt("MiningJobFailure", this.activeMiningJob.failureReason().getId());
        output.putInt("MiningJobAttempts", this.activeMiningJob.attempts());
        // Rejected positions and their cooldowns are stored in one int array and their failure
        // reasons in a second; both come from maps with the same keys.
        output.putIntArray("RejectedTargets", encodeRejectedTargets(this.rejectedTargetCooldowns));
        output.putIntArray("RejectedTargetFailures", encodeRejectedTargetReasons(this.rejectedTargetReasons));
        output.putIntArray("BoundMarkers", encodePositions(this.boundMarkerPositions));
        output.putIntArray("OreQueue", encodePositions(this.oreQueue));
        output.putIntArray("BackfillQueue", encodePositions(this.backfillQueue));
        output.putIntArray("TemporaryWaterSeals", encodePositions(this.temporaryWaterSeals));
        output.putIntArray("QuarryHazardPlugs", encodeQuarryHazardPlugs(this.quarryHazardPlugs));
        output.putLong("QuarryHazardCleanupAfter", this.quarryHazardCleanupAfterGameTime);
        output.putIntArray("QuarryMaintenanceTargets", encodePositions(this.quarryMaintenanceTargets));
        output.putBoolean("QuarryMaintenanceActive", this.quarryMaintenanceActive);
        output.putBoolean("QuarryMaintenanceDirty", this.quarryMaintenanceDirty);
        output.putInt("QuarryMaintenanceScanRemaining", this.quarryMaintenanceScanRemaining);
        output.putBoolean("QuarryLayerVerificationPending", this.quarryLayerVerificationPending);
        output.putInt("QuarryVerifiedLayerCursor", this.quarryVerifiedLayerCursor);
        // The lock flag is always written, but the bounds and layout version are written only when
        // the area is locked; a reader should check the flag before reading them.
        output.putBoolean("QuarryAreaLocked", this.isAreaLocked());
        if (this.isAreaLocked()) {
            output.putInt("QuarryLayoutVersion", this.quarryLayoutVersion);
            output.putInt("QuarryMinX", this.lockedQuarryArea.minX());
            output.putInt("QuarryMaxX", this.lockedQuarryArea.maxX());
            output.putInt("QuarryMinZ", this.lockedQuarryArea.minZ());
            output.putInt("QuarryMaxZ", this.lockedQuarryArea.maxZ());
            output.putInt("QuarrySurfaceY", this.lockedQuarryArea.surfaceY());
            output.putInt("QuarryMinY", this.lockedQuarryArea.minY());
        }
        this.workerLifecycle.save(output);
    }

    /**
     * Break progress is cleared on both sides before the server-only cleanup runs, so no crack
     * overlay stays on the blocks that were being mined.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        this.clearBreakProgress();
        this.clearMinerPathActionBreakProgress();
        if (this.level != null && !this.level.isClientSide()) {
            if (this.level instanceof ServerLevel serverLevel) {
                // The loaded boundary is removed only in unified quarry mode with a locked area,
                // since that is the only case that uses lockedQuarryArea here.
                if (this.isUnifiedQuarryMode() && this.isAreaLocked()) {
                    QuarryBoundaryService.removeLoadedBoundary(serverLevel, this.lockedQuarryArea);
                }
                this.removeQuarryExtractorVisual(serverLevel);
                // 48.0 is the same radius passed to the lifecycle tick, so removal searches as far
                // as the tick tracks the worker.
                this.workerLifecycle.remove(serverLevel, pos, this.getWorkerRole(), 48.0D);
                this.clearBoundMarkersAndLoadedMarkers(serverLevel);
            }

            // Every container is dropped, including the overflow slots, so no items are lost when
            // the station is broken. This runs only on the server.
            Containers.dropContents(this.level, pos, this.outputInventory);
            Containers.dropContents(this.level, pos, this.torchReserve);
            Containers.dropContents(this.level, pos, this.supportReserve);
            Containers.dropContents(this.level, pos, this.miningUpgrade);
            Containers.dropContents(this.level, pos, this.migrationOverflow);
        }

        super.preRemoveSideEffects(pos, state);
    }

    /**
     * This runs only while areaPreviewTicks is positive. It spawns the preview once, then every
     * 11th tick, because the cooldown is reset to 10 and counts down before the next spawn. For
     * example, 40 preview ticks give spawns at ticks 1, 12, 23 and 34.
     */
    private void tickAreaPreview(ServerLevel level, BlockPos pos) {
        if (this.areaPreviewTicks <= 0) {
            return;
        }

        this.areaPreviewTicks--;
        if (this.areaPreviewCooldown > 0) {
            this.areaPreviewCooldown--;
            return;
        }

        this.areaPreviewCooldown = 10;
        MiningStationWorkService.spawnAreaPreview(level, pos, this);
    }

    /**
     * This has the same pattern as the area preview but uses a 5-tick cooldown, so it spawns once
     * every 6 ticks while problemPreviewTicks stays positive.
     */
    private void tickProblemPreview(ServerLevel level, BlockPos pos) {
        if (this.problemPreviewTicks <= 0) {
            return;
        }

        this.problemPreviewTicks--;
        if (this.problemPreviewCooldown > 0) {
            this.problemPreviewCooldown--;
            return;
        }

        this.problemPreviewCooldown = 5;
        MiningStationWorkService.spawnProblemPreview(level, pos, this);
    }

    private void tickWorkerLifecycle(ServerLevel level, BlockPos stationPos) {
        if (this.workerLifecycle.tick(level, stationPos, this.getWorkerRole(), 48.0D)) {
            this.setChanged();
        }
    }

    /**
     * The blocked target and the no-safe-descent flag are cleared only on the tick the counter
     * reaches exactly zero. Both stay set for the whole retry window.
     */
    private void tickMinerBlockedRetry() {
        if (this.minerBlockedRetryTicks <= 0) {
            return;
        }

        this.minerBlockedRetryTicks--;
        if (this.minerBlockedRetryTicks == 0) {
            this.minerBlockedActionTarget = null;
            this.minerNoSafeDescent = false;
        }
    }

    /**
     * Perception is throttled to one inspection every 9 ticks. It runs only for a movement phase
     * of a job that is neither returning nor recovering, has a goal and has no path action in
     * progress.
     */
    private void tickMiningJobPerception(ServerLevel level) {
        if (this.minerPerceptionCooldown > 0) {
            this.minerPerceptionCooldown--;
            return;
        }
        this.minerPerceptionCooldown = 8;
        if (this.resolvedArea == null || this.hasMinerPathAction() || this.activeMiningJob.isIdle()
                || this.activeMiningJob.type() == MiningJobType.RETURN_TO_ANCHOR
                || this.activeMiningJob.type() == MiningJobType.RECOVER
                || !this.activeMiningJob.phase().isMovementPhase()
                || this.activeMiningJob.movementGoal() == null) {
            return;
        }

        MiniWorkerEntity worker = this.getOwnedMiner(level);
        if (worker == null) {
            return;
        }

        BlockPos goal = this.activeMiningJob.movementGoal();
        double goalDistance = worker.distanceToSqr(goal.getX() + 0.5D, goal.getY(), goal.getZ() + 0.5D);
        // A squared distance of 4 is 2 blocks, so a worker already this close to the goal is
        // treated as having arrived.
        if (goalDistance <= 4.0D) {
            return;
        }
        // Only goals within 3 blocks Manhattan distance are inspected, so local perception handles
        // only the next few steps.
        if (worker.blockPosition().distManhattan(goal) > 3) {
            return;
        }

        MiningWorkerPerception.LocalView view =
                MiningWorkerPerception.inspect(level, worker.blockPosition(), goal, this.resolvedArea);
        // No preparation is needed when the next step can be walked and the worker is not standing
        // in danger.
        if (view.nextStepWalkable() && !view.standingInDanger()) {
            return;
        }

        WorkStatus status = MiningStationWorkService.tryStartMinerPathPreparation(
                level, this.worldPosition, this, this.resolvedArea, worker, goal, view);
        if (status == null) {
            return;
        }

        this.setWorkStatus(status);
        // The target is rejected only when no path action was started; a started action may still
        // clear the way.
        if (!this.hasMinerPathAction() && (status == WorkStatus.LAVA_BLOCKED
                || status == WorkStatus.MINER_BLOCKED
                || status == WorkStatus.NO_SAFE_DESCENT
                || status == WorkStatus.CANNOT_MINE)
                && this.currentTarget != null) {
            MiningFailureReason reason = status == WorkStatus.LAVA_BLOCKED
                    ? MiningFailureReason.LAVA_BLOCKED
                    : status == WorkStatus.NO_SAFE_DESCENT
                    ? MiningFailureReason.UNSAFE_FLOOR
                    : MiningFailureReason.PROTECTED_BLOCK;
            this.setActiveMiningJob(this.activeMiningJob.failed(reason));
            this.rejectTarget(this.currentTarget, reason);
            this.handlePlannedJobFailure(level, this.resolvedArea, this.currentTarget, reason);
        }
    }

    /**
     * Statuses other than the five blocking ones pass through unchanged.
     */
    private WorkStatus handleMinerPathActionResult(ServerLevel level, WorkStatus status) {
        if (status != WorkStatus.MINER_BLOCKED
                && status != WorkStatus.NO_WORK_POSITION
                && status != WorkStatus.NO_SAFE_DESCENT
                && status != WorkStatus.CANNOT_MINE
                && status != WorkStatus.LAVA_BLOCKED) {
            return status;
        }

        // A failed path action rejects the current target right away.
        MiningFailureReason reason = switch (status) {
            case LAVA_BLOCKED -> MiningFailureReason.LAVA_BLOCKED;
            case NO_SAFE_DESCENT -> MiningFailureReason.UNSAFE_FLOOR;
            case CANNOT_MINE -> MiningFailureReason.PROTECTED_BLOCK;
            // Both a blocked miner and a missing work position mean the target cannot be reached.
            case MINER_BLOCKED, NO_WORK_POSITION -> MiningFailureReason.NO_ROUTE;
            default -> MiningFailureReason.NONE;
        };
        // The target is captured before the path action is cleared, so the rejection uses the
        // target the action was working toward.
        BlockPos failedTarget = this.currentTarget;
        this.clearMinerPathAction();
        this.setActiveMiningJob(this.activeMiningJob.failed(reason));
        if (failedTarget != null && this.resolvedArea != null) {
            this.rejectTarget(failedTarget, reason);
            return this.handlePlannedJobFailure(level, this.resolvedArea, failedTarget, reason);
        }
        return status;
    }

    /**
     * Every cooldown drops by one per call. Entries at zero or below are removed from both maps
     * together, so a position never keeps a reason without a cooldown.
     */
    private void tickRejectedTargetCooldowns() {
        this.rejectedTargetCooldowns.replaceAll((pos, ticks) -> ticks - 1);
        // Expired keys are collected first, because removing entries while streaming the map would
        // fail.
        List<BlockPos> expired = this.rejectedTargetCooldowns.entrySet().stream()
                .filter(entry -> entry.getValue() <= 0)
                .map(Map.Entry::getKey)
                .toList();
        if (!expired.isEmpty()) {
            expired.forEach(this.rejectedTargetCooldowns::remove);
            expired.forEach(this.rejectedTargetReasons::remove);
            this.setChanged();
        }
    }

    /**
     * The return value is true while recovery still owns this tick, and false when there is
     * nothing to recover or recovery just finished.
     */
    private boolean tickMinerRecovery(ServerLevel level) {
        if (!this.isRecoveryJob() || this.recoveryTarget == null) {
            return false;
        }
        if (this.resolvedArea == null) {
            // Revalidating the area can clear recoveryTarget, so the target is checked again
            // below.
            this.revalidateBoundArea();
        }
        if (this.recoveryTarget == null) {
            return false;
        }

        MiniWorkerEntity worker = this.getOwnedMiner(level);
        // Without a worker, recovery only reports its status and waits.
        if (worker == null) {
            this.setWorkStatus(this.getRecoveryWorkStatus());
            return true;
        }
        // An unloaded or unsafe target is skipped in favour of the next candidate. Recovery
        // continues only if one was found.
        if (!level.isLoaded(this.recoveryTarget)
                || !MiningWorkerPathPlanner.isSafeStandingPosition(level, this.recoveryTarget)) {
            this.advanceRecoveryTarget(level);
            return this.recoveryTarget != null;
        }
        double distance = worker.distanceToSqr(
                this.recoveryTarget.getX() + 0.5D,
                this.recoveryTarget.getY(),
                this.recoveryTarget.getZ() + 0.5D);
        // Arriving within 2 blocks ends recovery. A stair position also becomes the new safe
        // anchor, and the search cooldown is reset so work resumes on the next tick.
        if (distance <= 4.0D) {
            if (this.resolvedArea != null
                    && MiningShaftPlanner.isStairStandingPosition(
                    this.resolvedArea, this.recoveryTarget, this.worldPosition, this.shaftLayoutVersion)) {
                this.setLastSafeShaftAnchor(this.recoveryTarget);
            }
            boolean returnedFromBranch = this.branchEntryAnchor != null;
            this.recoveryTarget = null;
            this.recoveryStage = 0;
            if (returnedFromBranch) {
                this.branchEntryAnchor = null;
            }
            this.setMinerAiState(MiningWorkerAiState.MOVING_TO_WORK);
            this.searchCooldown = 0;
            this.setWorkStatus(WorkStatus.IDLE);
            this.setChanged();
            return false;
        }

        this.setWorkStatus(this.getRecoveryWorkStatus());
        return true;
    }
}
