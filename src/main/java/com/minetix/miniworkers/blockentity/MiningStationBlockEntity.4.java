package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaPlanner;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobPhase;
import com.minetix.miniworkers.logic.mining.MiningJobType;
import com.minetix.miniworkers.logic.mining.MiningQuarryService;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity
        implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    private WorkStatus workStatus = WorkStatus.IDLE;
    private int searchCooldown;
    private int miningCursor;
    private @Nullable BlockPos currentTarget;
    private int currentMiningProgress;
    private int requiredMiningTicks;
    private int currentY;
    private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;
    private @Nullable BlockPos problemPosition;
    private int waterProblemAttempts;
    private @Nullable BlockPos minerDirectiveActionTarget;
    private @Nullable BlockPos minerBlockedActionTarget;
    private @Nullable BlockPos lastSafeShaftAnchor;
    private @Nullable BlockPos recoveryTarget;
    private boolean activeTargetOreBranch;
    private MiningJob activeMiningJob = MiningJob.idle();
    private final List<BlockPos> boundMarkerPositions = new ArrayList<>(4);
    private @Nullable MiningArea lockedQuarryArea;
    private int syncedQuarryTier = MiningStationTier.BASIC.ordinal();
    private QuarryMachinePhase quarryMachinePhase = QuarryMachinePhase.IDLE;
    private int quarryPhaseDuration;
    private long quarryPhaseStartedGameTime;
    private int quarryTargetStateId = -1;
    private boolean quarryObstructionTarget;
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

    public enum MinerMovementStatus {
        IDLE,
        MOVING,
        BLOCKED,
        RETURNING,
        WORKING;

        /**
         * Out-of-range ids, such as a negative or stale synced value, fall back to IDLE instead of
         * throwing.
         */
        public static MinerMovementStatus byId(int id) {
            MinerMovementStatus[] values = values();
            return id >= 0 && id < values.length ? values[id] : IDLE;
        }
    }

    public MinerMovementStatus getMinerMovementStatus() {
        // In unified quarry mode the status maps straight from workStatus; the job-based checks
        // below apply only to the worker mode.
        if (isUnifiedQuarryMode()) {
            return switch (workStatus) {
                case OUTPUT_FULL,
                        CANNOT_MINE,
                        BLOCKED,
                        LAVA_BLOCKED,
                        WATER_BLOCKED,
                        NEEDS_HIGHER_TIER,
                        OBSTRUCTION_BLOCKED,
                        EXTERNAL_WATER_SOURCE,
                        UNSTABLE_WATER,
                        NEED_SEAL_BLOCKS,
                        NEED_SAFE_SEAL_BLOCK,
                        PROTECTED_OBSTRUCTION,
                        NEED_PLAYER_ACCESS ->
                    MinerMovementStatus.BLOCKED;
                case SEALING_WATER,
                        OPERATING,
                        PUMPING_WATER,
                        MOVING_EXTRACTOR,
                        SCANNING,
                        LOWERING_PROBE,
                        PULLING_UP,
                        CLEARING_OBSTRUCTION,
                        MAINTAINING_SHAFT,
                        CLEARING_CURRENT_LAYER,
                        FINDING_WATER_SOURCE,
                        SOLVING_WATER,
                        SETTLING_WATER,
                        CAPPING_LAVA,
                        CLEARING_SAFETY_PLUG ->
                    MinerMovementStatus.WORKING;
                case OPERATOR_MISSING -> MinerMovementStatus.MOVING;
                default -> MinerMovementStatus.IDLE;
            };
        }
        // Order matters: a failed job reports BLOCKED even when it is a return or recovery job,
        // and return jobs win over work or movement phases.
        if (activeMiningJob.phase() == MiningJobPhase.FAILED) {
            return MinerMovementStatus.BLOCKED;
        }
        if (activeMiningJob.type() == MiningJobType.RETURN_TO_ANCHOR
                || activeMiningJob.type() == MiningJobType.RECOVER) {
            return MinerMovementStatus.RETURNING;
        }
        if (activeMiningJob.phase() == MiningJobPhase.WORK
                || activeMiningJob.phase() == MiningJobPhase.PREPARE_ROUTE) {
            return MinerMovementStatus.WORKING;
        }
        if (activeMiningJob.phase().isMovementPhase()) {
            return MinerMovementStatus.MOVING;
        }
        if (minerBlockedActionTarget != null) {
            return MinerMovementStatus.BLOCKED;
        }
        if (isRecoveryJob()) {
            return MinerMovementStatus.RETURNING;
        }
        if (workStatus == WorkStatus.NO_WORK_POSITION
                || workStatus == WorkStatus.NO_SAFE_DESCENT
                || workStatus == WorkStatus.NO_SHAFT_ENTRANCE
                || workStatus == WorkStatus.INVALID_CORRIDOR) {
            return MinerMovementStatus.BLOCKED;
        }
        // A pending directive reads as WORKING only while a working status is set; otherwise the
        // miner is still travelling to it.
        if (minerDirectiveActionTarget != null) {
            return workStatus == WorkStatus.MINING
                    || workStatus == WorkStatus.MINING_ORE
                    || workStatus == WorkStatus.CLEANING_SEAL
                    || workStatus == WorkStatus.CLEARING_WATER
                    || isPathPreparationProgressStatus()
                    ? MinerMovementStatus.WORKING
                    : MinerMovementStatus.MOVING;
        }
        // Disabled, full output or an invalid area all send the miner back rather than leaving it
        // idle.
        if (!isEnabled() || workStatus == WorkStatus.OUTPUT_FULL || areaStatus != MiningAreaResult.Status.VALID) {
            return MinerMovementStatus.RETURNING;
        }
        return MinerMovementStatus.IDLE;
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    public void setEnabled(boolean enabled) {
        // Only the server changes the block state and status; on the client this call does
        // nothing.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // The block is only rewritten when the flag actually differs, avoiding a needless
            // update with flag 3, which notifies neighbours and clients.
            if (state.getValue(MiningStationBlock.ENABLED) != enabled) {
                level.setBlock(worldPosition, state.setValue(MiningStationBlock.ENABLED, enabled), 3);
            }
            // Quarry mode pauses and keeps its progress, while worker mode drops its water action
            // and current target.
            if (!enabled) {
                if (isUnifiedQuarryMode()) {
                    pauseQuarryProgress();
                } else {
                    clearWaterActionState();
                    clearCurrentTarget();
                }
            }
            // A disabled quarry with a locked area reports AREA_LOCKED rather than PAUSED.
            setWorkStatus(enabled ? WorkStatus.IDLE
                    : isUnifiedQuarryMode() && isAreaLocked() ? WorkStatus.AREA_LOCKED : WorkStatus.PAUSED);
        }
    }

    private void onMiningUpgradeChanged() {
        if (supportsUpgradeCards()) {
            // Resetting the cooldown lets the new tier be used on the next search instead of after
            // the wait.
            searchCooldown = 0;
            if (isAreaLocked()) {
                // A locked area is kept; if the new tier can no longer cover it the station
                // reports NEEDS_HIGHER_TIER instead of unlocking.
                setWorkStatus(isLockedAreaWithinCurrentTier() ? isEnabled() ? WorkStatus.IDLE : WorkStatus.AREA_LOCKED
                        : WorkStatus.NEEDS_HIGHER_TIER);
            } else {
                clearCurrentTarget();
                revalidateBoundArea();
                setWorkStatus(isEnabled() ? WorkStatus.IDLE : WorkStatus.PAUSED);
            }
        }
        // The tier is synced even when upgrade cards are unsupported, so the client view always
        // matches the inserted item.
        syncedQuarryTier = MiningStationTier.fromUpgradeStack(miningUpgrade.getItem(0)).ordinal();
        setChanged();
        sendQuarryVisualUpdate();
    }

    private void revalidateBoundArea() {
        if (level instanceof ServerLevel serverLevel) {
            // A locked area is kept as-is instead of being re-planned from the markers
            if (isAreaLocked()) {
                setResolvedArea(lockedQuarryArea);
                return;
            }
            // A failed validation only updates the status and keeps the previously resolved area.
            MiningAreaResult result = MiningAreaPlanner.validateBoundArea(serverLevel, worldPosition, getMaxAreaSize(),
                    boundMarkerPositions, true);
            if (result.hasArea()) {
                setResolvedArea(result.area());
            } else {
                setAreaStatus(result.status());
            }
        }
    }

    public WorkStatus getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(WorkStatus workStatus) {
        boolean changed = this.workStatus != workStatus;
        this.workStatus = workStatus;
        // The job is synchronised on every call, even when the status is unchanged, so a repeated
        // status still refreshes the job; saving and client updates happen only on a real change.
        synchronizeMiningJobStatus(workStatus);
        if (changed) {
            setChanged();
            sendQuarryVisualUpdate();
        }
    }

    private void synchronizeMiningJobStatus(WorkStatus status) {
        switch (status) {
            case IDLE:
                // IDLE only clears the job when nothing is pending: no target, no recovery target
                // and no path action.
                if (currentTarget == null && recoveryTarget == null && !hasMinerPathAction()) {
                    setActiveMiningJob(MiningJob.idle());
                }
                break;
            case MINING:
            case MINING_ORE:
            case CLEANING_SEAL:
                // An idle job is not promoted to WORK, so a mining status without a planned job
                // leaves the job idle.
                if (!activeMiningJob.isIdle()) {
                    setActiveMiningJob(activeMiningJob.withPhase(MiningJobPhase.WORK));
                }
                break;
            case OUTPUT_FULL:
                setActiveMiningJob(activeMiningJob.withFailure(MiningFailureReason.OUTPUT_FULL));
                break;
            case DONE:
                setActiveMiningJob(activeMiningJob.withPhase(MiningJobPhase.DONE));
                break;
            case SEALING_WATER:
                // Water jobs are rebuilt from problemPosition and lastSafeShaftAnchor, so those
                // must be set before the status changes.
                setActiveMiningJob(new MiningJob(MiningJobType.SEAL_WATER, MiningJobPhase.WORK, problemPosition, null,
                        problemPosition, lastSafeShaftAnchor, MiningFailureReason.NONE, 0));
                break;
            case LAVA_BLOCKED:
                setActiveMiningJob(activeMiningJob.withFailure(MiningFailureReason.LAVA_BLOCKED));
                break;
            case WATER_BLOCKED:
            case LARGE_WATER_POCKET:
                setActiveMiningJob(activeMiningJob.withFailure(MiningFailureReason.WATER_BLOCKED));
                break;
            case CLEARING_WATER:
                setActiveMiningJob(new MiningJob(MiningJobType.CLEAR_WATER, MiningJobPhase.WORK, problemPosition, null,
                        problemPosition, lastSafeShaftAnchor, MiningFailureReason.NONE, 0));
                break;
            case MINER_BLOCKED:
            case NO_WORK_POSITION:
            case NO_SAFE_DESCENT:
            case NO_SHAFT_ENTRANCE:
            case INVALID_CORRIDOR:
                setActiveMiningJob(activeMiningJob.withFailure(MiningFailureReason.NO_ROUTE));
                break;
            default:
                break;
        }
    }

    public int getMiningCursor() {
        return miningCursor;
    }

    public void setMiningCursor(int miningCursor) {
        if (this.miningCursor != miningCursor) {
            this.miningCursor = miningCursor;
            setChanged();
        }
    }

    public boolean hasCurrentTarget() {
        return currentTarget != null;
    }

    public @Nullable BlockPos getCurrentTarget() {
        return currentTarget;
    }

    public int getCurrentMiningProgress() {
        return currentMiningProgress;
    }

    public int getRequiredMiningTicks() {
        return requiredMiningTicks;
    }

    /**
     * Resets all water, path and break state first so nothing from the previous target leaks into
     * the new one.
     */
    public void startTarget(BlockPos targetPos, int requiredMiningTicks, int nextMiningCursor) {
        clearWaterActionState();
        clearMinerPathAction();
        clearBreakProgress();
        currentTarget = targetPos.immutable();
        currentMiningProgress = 0;
        // At least one tick is required, so a zero or negative duration cannot finish instantly or
        // divide by zero in progress displays.
        this.requiredMiningTicks = Math.max(1, requiredMiningTicks);
        miningCursor = nextMiningCursor;
        activeTargetOreBranch = false;
        setActiveMiningJob(MiningJob.planning(MiningJobType.MINE_QUARRY_BLOCK, targetPos, lastSafeShaftAnchor));
        setMinerAiState(MiningWorkerAiState.MOVING_TO_WORK);
        trackMinerActionTarget(targetPos);
        setChanged();
    }

    public void startQuarryTarget(BlockPos targetPos, int requiredMiningTicks, BlockState targetState,
            boolean obstructionTarget, int moveTicks) {
        startQuarryTarget(targetPos, requiredMiningTicks, targetState, obstructionTarget, moveTicks, false);
    }

    public void startQuarryWaterSourceTarget(BlockPos targetPos, int requiredMiningTicks, BlockState targetState,
            boolean obstructionTarget, int moveTicks) {
        startQuarryTarget(targetPos, requiredMiningTicks, targetState, obstructionTarget, moveTicks, true);
    }

    public void startQuarryWaterSealTarget(BlockPos targetPos, int requiredMiningTicks, BlockState targetState,
            boolean obstructionTarget, int moveTicks) {
        startQuarryTarget(targetPos, requiredMiningTicks, targetState, obstructionTarget, moveTicks, false, true, false);
    }

    public void startQuarryLavaSealTarget(BlockPos targetPos, int requiredMiningTicks, BlockState targetState,
            boolean obstructionTarget, int moveTicks) {
        startQuarryTarget(targetPos, requiredMiningTicks, targetState, obstructionTarget, moveTicks, false, false, true);
    }

    private void startQuarryTarget(BlockPos targetPos, int requiredMiningTicks, BlockState targetState,
            boolean obstructionTarget, int moveTicks, boolean waterSourceTarget) {
        startQuarryTarget(targetPos, requiredMiningTicks, targetState, obstructionTarget, moveTicks, waterSourceTarget,
                false, false);
    }

    private void startQuarryTarget(BlockPos targetPos, int requiredMiningTicks, BlockState targetState,
            boolean obstructionTarget, int moveTicks, boolean waterSourceTarget, boolean waterSealTarget,
            boolean lavaSealTarget) {
        clearBreakProgress();
        // Remember where the extractor came from so the client can animate the move
        quarryPreviousVisualTarget = currentTarget != null ? currentTarget.immutable() : quarryPreviousVisualTarget;
        // With no prior target, the extractor is shown as coming from the previous plan position;
        // the index is clamped to the last plan entry so a cursor past the end still resolves.
        if (quarryPreviousVisualTarget == null && lockedQuarryArea != null && miningCursor > 0) {
            quarryPreviousVisualTarget = MiningQuarryService.getPlanPosition(lockedQuarryArea,
                    Math.min(miningCursor - 1, lockedQuarryArea.totalPlanPositions() - 1));
        }
        currentTarget = targetPos.immutable();
        quarryTargetMoveStartedGameTime = level != null ? level.getGameTime() : 0L;
        currentMiningProgress = 0;
        this.requiredMiningTicks = Math.max(1, requiredMiningTicks);
        currentY = targetPos.getY();
        // The block state id is stored so isCurrentQuarryTargetState can detect the target
        // changing before it is mined.
        quarryTargetStateId = Block.getId(targetState);
        quarryObstructionTarget = obstructionTarget;
        quarryWaterSourceTarget = waterSourceTarget;
        quarryWaterSealTarget = waterSealTarget;
        quarryLavaSealTarget = lavaSealTarget;
        activeTargetOreBranch = false;
        // Quarry targets run on the machine phase, not on a mining job, so any job is reset to
        // idle.
        setActiveMiningJob(MiningJob.idle());
        setQuarryMachinePhase(QuarryMachinePhase.MOVE_TO_COLUMN, moveTicks);
        setChanged();
        sendQuarryVisualUpdate();
    }

    public void completeQuarryTarget() {
        // Captured before clearCurrentTarget, which may reset the obstruction flag along with the
        // rest of the target state.
        boolean completedObstruction = quarryObstructionTarget;
        // Computed from the cursor before clearing, so a completed block advances exactly one plan
        // step, e.g. cursor 7 becomes 8.
        int nextCursor = miningCursor + 1;
        if (currentTarget != null) {
            quarryPreviousVisualTarget = currentTarget.immutable();
        }
        clearCurrentTarget();
        // Clearing an obstruction does not advance the mining plan
        if (completedObstruction) {
            // currentY follows the plan entry still at the cursor, since the obstruction was
            // cleared on the way to it; the bound check keeps a finished plan from being indexed.
            if (lockedQuarryArea != null && miningCursor < lockedQuarryArea.totalPlanPositions()) {
                currentY = MiningQuarryService.getPlanPosition(lockedQuarryArea, miningCursor).getY();
            }
            setChanged();
            return;
        }
        setMiningCursor(nextCursor);
        // Past the last plan position currentY is left at the finished block's height.
        if (lockedQuarryArea != null && nextCursor < lockedQuarryArea.totalPlanPositions()) {
            currentY = MiningQuarryService.getPlanPosition(lockedQuarryArea, nextCursor).getY();
        }
        setChanged();
    }

    public QuarryMachinePhase getQuarryMachinePhase() {
        return quarryMachinePhase;
    }

    public int getQuarryPhaseDuration() {
        return quarryPhaseDuration;
    }

    public long getQuarryPhaseStartedGameTime() {
        return quarryPhaseStartedGameTime;
    }

    public @Nullable BlockPos getQuarryPreviousVisualTarget() {
        return quarryPreviousVisualTarget;
    }

    public long getQuarryTargetMoveStartedGameTime() {
        return quarryTargetMoveStartedGameTime;
    }

    public boolean isQuarryObstructionTarget() {
        return quarryObstructionTarget;
    }

    public boolean isQuarryWaterSourceTarget() {
        return quarryWaterSourceTarget;
    }

    public boolean isQuarryWaterSealTarget() {
        return quarryWaterSealTarget;
    }

    public boolean isQuarryLavaSealTarget() {
        return quarryLavaSealTarget;
    }

    public boolean isQuarryHazardSealTarget() {
        return quarryWaterSealTarget || quarryLavaSealTarget;
    }

    /** Counts attempts on a water group; origins within groupRadius of the last one count as the same group. */
    public int recordQuarryWaterGroupAttempt(BlockPos origin, int groupRadius) {
        BlockPos immutable = origin.immutable();
        // Distance is Manhattan, e.g. with radius 3 an origin 2 east and 1 up of the last still
        // counts as the same group.
        if (quarryWaterGroupPosition != null && quarryWaterGroupPosition.distManhattan(immutable) <= groupRadius) {
            quarryWaterGroupAttempts++;
        } else {
            quarryWaterGroupPosition = immutable;
            quarryWaterGroupAttempts = 1;
        }
        setChanged();
        return quarryWaterGroupAttempts;
    }

    public void rememberQuarryWaterGroup(BlockPos origin, int groupRadius) {
        BlockPos immutable = origin.immutable();
        // Unlike recording, remembering a new group starts its count at zero rather than one.
        if (quarryWaterGroupPosition == null || quarryWaterGroupPosition.distManhattan(immutable) > groupRadius) {
            quarryWaterGroupPosition = immutable;
            quarryWaterGroupAttempts = 0;
            setChanged();
        }
    }

    public @Nullable BlockPos getQuarryWaterGroupPosition() {
        return quarryWaterGroupPosition;
    }

    public void resetQuarryWaterResolution() {
        if (quarryWaterGroupPosition != null || quarryWaterGroupAttempts != 0) {
            quarryWaterGroupPosition = null;
            quarryWaterGroupAttempts = 0;
            setChanged();
        }
        clearQuarryWaterSettling();
        resetQuarrySealAttempts();
    }

    public void beginQuarryWaterSettling(BlockPos flowOrigin, int ticks, boolean resetAttempts) {
        quarryWaterSettlePosition = flowOrigin.immutable();
        // At least one tick so a settle period is never skipped; the group position moves to the
        // flow origin as well.
        quarryWaterSettleTicks = Math.max(1, ticks);
        // A fresh settle clears both settle and group counts; a repeat settle only increments the
        // settle count.
        if (resetAttempts) {
            quarryWaterSettleAttempts = 0;
            quarryWaterGroupAttempts = 0;
        } else {
            quarryWaterSettleAttempts++;
        }
        quarryWaterGroupPosition = flowOrigin.immutable();
        // The generic water problem counter restarts because the problem position now points at
        // this flow origin.
        waterProblemAttempts = 0;
        problemPosition = flowOrigin.immutable();
        setChanged();
    }

    public boolean isQuarryWaterSettling() {
        return quarryWaterSettlePosition != null;
    }

    public @Nullable BlockPos getQuarryWaterSettlePosition() {
        return quarryWaterSettlePosition;
    }

    public int getQuarryWaterSettleAttempts() {
        return quarryWaterSettleAttempts;
    }

    /** Counts down the settle timer; returns true once the water has had time to settle. */
    public boolean tickQuarryWaterSettling() {
        if (quarryWaterSettlePosition == null) {
            // With no settle in progress the water counts as settled straight away.
            return true;
        }
        if (quarryWaterSettleTicks > 0) {
            quarryWaterSettleTicks--;
            setChanged();
        }
        return quarryWaterSettleTicks <= 0;
    }

    public void clearQuarryWaterSettling() {
        if (quarryWaterSettlePosition != null || quarryWaterSettleTicks != 0 || quarryWaterSettleAttempts != 0) {
            quarryWaterSettlePosition = null;
            quarryWaterSettleTicks = 0;
            quarryWaterSettleAttempts = 0;
            setChanged();
        }
    }

    /** Stops the current settle timer but keeps the attempt count. */
    public void stopQuarryWaterSettling() {
        if (quarryWaterSettlePosition != null || quarryWaterSettleTicks != 0) {
            quarryWaterSettlePosition = null;
            quarryWaterSettleTicks = 0;
            setChanged();
        }
    }

    public int recordQuarrySealAttempt(BlockPos plugPosition) {
        BlockPos immutable = plugPosition.immutable();
        // A different plug position restarts the count at 1; the same position keeps incrementing.
        if (!immutable.equals(quarrySealAttemptPosition)) {
            quarrySealAttemptPosition = immutable;
            quarrySealAttempts = 1;
        } else {
            quarrySealAttempts++;
        }
        setChanged();
        return quarrySealAttempts;
    }

    public void resetQuarrySealAttempts() {
        if (quarrySealAttemptPosition != null || quarrySealAttempts != 0) {
            quarrySealAttemptPosition = null;
            quarrySealAttempts = 0;
            setChanged();
        }
    }

    public boolean isCurrentQuarryTargetState(BlockState state) {
        return quarryTargetStateId == Block.getId(state);
    }
}
