package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.QuarryExtractorVisualEntity;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobPhase;
import com.minetix.miniworkers.logic.mining.MiningJobType;
import com.minetix.miniworkers.logic.mining.MiningPathActionType;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;
import com.minetix.miniworkers.registry.ModEntityTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    private WorkStatus workStatus = WorkStatus.IDLE;
    private int miningCursor;
    private @Nullable BlockPos currentTarget;
    private int currentMiningProgress;
    private int requiredMiningTicks;
    private int lastBreakStage = -1;
    private long areaSignature = Long.MIN_VALUE;
    private int areaWidth;
    private int areaLength;
    private int currentY;
    private int minY;
    private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;
    private int lastTorchY = Integer.MIN_VALUE;
    private @Nullable MiningArea resolvedArea;
    private MiningPathActionType minerPathActionType = MiningPathActionType.NONE;
    private @Nullable BlockPos minerPathActionTarget;
    private int minerPathActionProgress;
    private int minerPathActionRequiredTicks;
    private int minerPathActionBreakStage = -1;
    private @Nullable BlockPos lastSafeShaftAnchor;
    private @Nullable BlockPos branchEntryAnchor;
    private @Nullable BlockPos recoveryTarget;
    private int recoveryStage;
    private boolean activeTargetOreBranch;
    private int shaftLayoutVersion = 1;
    private MiningJob activeMiningJob = MiningJob.idle();
    private final Map<BlockPos, Integer> rejectedTargetCooldowns = new HashMap<>();
    private final Map<BlockPos, MiningFailureReason> rejectedTargetReasons = new HashMap<>();
    private final List<BlockPos> boundMarkerPositions = new ArrayList<>(4);
    private @Nullable MiningArea lockedQuarryArea;
    private int boundaryRefreshCooldown;
    private long quarryPreviewUntilGameTime;
    private QuarryMachinePhase quarryMachinePhase = QuarryMachinePhase.IDLE;
    private int quarryPhaseTicksRemaining;
    private int quarryPhaseDuration;
    private long quarryPhaseStartedGameTime;
    private int quarryTargetStateId = -1;
    private boolean quarryObstructionTarget;
    private int quarryObstructionScanCursor;
    private int quarryObstructionScanCooldown;
    private final Deque<BlockPos> quarryMaintenanceTargets = new ArrayDeque<>();
    private boolean quarryMaintenanceActive;
    private boolean quarryMaintenanceDirty;
    private int quarryMaintenanceScanRemaining;
    private boolean quarryLayerVerificationPending;
    private int quarryVerifiedLayerCursor = -1;
    private boolean quarryWaterSourceTarget;
    private boolean quarryWaterSealTarget;
    private boolean quarryLavaSealTarget;
    private @Nullable UUID quarryExtractorVisualUuid;
    private int quarryExtractorUpdateCooldown;

    public void setQuarryMachinePhase(QuarryMachinePhase phase, int durationTicks) {
        quarryMachinePhase = phase;
        // Negative durations are treated as zero, so the phase completes on the next tick check.
        quarryPhaseDuration = Math.max(0, durationTicks);
        quarryPhaseTicksRemaining = quarryPhaseDuration;
        // Start time is 0 when there is no level yet.
        quarryPhaseStartedGameTime = level == null ? 0L : level.getGameTime();
        setChanged();
        sendQuarryVisualUpdate();
    }

    /**
     * Returns true once the countdown reaches zero; with zero duration this is true on the first
     * call.
     */
    public boolean tickQuarryMachinePhase() {
        if (quarryPhaseTicksRemaining > 0) {
            quarryPhaseTicksRemaining--;
            setChanged();
        }
        return quarryPhaseTicksRemaining <= 0;
    }

    public int getQuarryObstructionScanCursor() {
        return quarryObstructionScanCursor;
    }

    public void setQuarryObstructionScanCursor(int cursor) {
        quarryObstructionScanCursor = Math.max(0, cursor);
        setChanged();
    }

    /**
     * Returns true once, then false for the next intervalTicks calls. Example: interval 3 means
     * true every fourth call.
     */
    public boolean shouldScanQuarryObstructions(int intervalTicks) {
        if (quarryObstructionScanCooldown > 0) {
            quarryObstructionScanCooldown--;
            return false;
        }
        quarryObstructionScanCooldown = intervalTicks;
        return true;
    }

    public boolean isQuarryMaintenanceActive() {
        return quarryMaintenanceActive;
    }

    public boolean isQuarryLayerVerificationPending() {
        return quarryLayerVerificationPending;
    }

    public boolean isQuarryLayerVerifiedAt(int cursor) {
        return quarryVerifiedLayerCursor == cursor;
    }

    /**
     * Starting is idempotent: an active run keeps its scan budget and dirty flag, and verification
     * requests accumulate through OR.
     */
    public void beginQuarryMaintenance(int scanSize, boolean verifyLayer) {
        if (!quarryMaintenanceActive) {
            quarryMaintenanceActive = true;
            quarryMaintenanceDirty = false;
            quarryMaintenanceScanRemaining = Math.max(0, scanSize);
        }
        quarryLayerVerificationPending |= verifyLayer;
        setChanged();
    }

    public void markQuarryMaintenanceDirty() {
        if (!quarryMaintenanceDirty) {
            quarryMaintenanceDirty = true;
            setChanged();
        }
    }

    public int getQuarryMaintenanceScanRemaining() {
        return quarryMaintenanceScanRemaining;
    }

    /**
     * The budget never drops below zero, and a negative count is ignored.
     */
    public void consumeQuarryMaintenanceScanPositions(int count) {
        int remaining = Math.max(0, quarryMaintenanceScanRemaining - Math.max(0, count));
        if (remaining != quarryMaintenanceScanRemaining) {
            quarryMaintenanceScanRemaining = remaining;
            setChanged();
        }
    }

    public void restartQuarryMaintenanceScan(int scanSize) {
        quarryMaintenanceScanRemaining = Math.max(0, scanSize);
        quarryMaintenanceDirty = false;
        setChanged();
    }

    public boolean isQuarryMaintenanceDirty() {
        return quarryMaintenanceDirty;
    }

    /**
     * Returns true for a target already queued, so duplicates count as accepted. False means the
     * queue is full.
     */
    public boolean enqueueQuarryMaintenanceTarget(BlockPos target, int capacity) {
        // Stored immutable so a mutable position changed later by the caller cannot corrupt the
        // queue or its contains check.
        BlockPos immutable = target.immutable();
        if (quarryMaintenanceTargets.contains(immutable)) {
            return true;
        }
        if (quarryMaintenanceTargets.size() >= capacity) {
            return false;
        }
        quarryMaintenanceTargets.addLast(immutable);
        setChanged();
        return true;
    }

    public boolean hasQuarryMaintenanceTarget() {
        return !quarryMaintenanceTargets.isEmpty();
    }

    public @Nullable BlockPos pollQuarryMaintenanceTarget() {
        BlockPos target = quarryMaintenanceTargets.pollFirst();
        if (target != null) {
            setChanged();
        }
        return target;
    }

    /**
     * The layer counts as verified only if verification was requested during this maintenance run.
     */
    public void completeQuarryMaintenance() {
        if (quarryLayerVerificationPending) {
            quarryVerifiedLayerCursor = miningCursor;
        }
        quarryMaintenanceTargets.clear();
        quarryMaintenanceActive = false;
        quarryMaintenanceDirty = false;
        quarryMaintenanceScanRemaining = 0;
        quarryLayerVerificationPending = false;
        setChanged();
    }

    /**
     * Unlike completing, resetting does not record a verified layer and does not mark the entity
     * changed.
     */
    private void resetQuarryMaintenance() {
        quarryMaintenanceTargets.clear();
        quarryMaintenanceActive = false;
        quarryMaintenanceDirty = false;
        quarryMaintenanceScanRemaining = 0;
        quarryLayerVerificationPending = false;
    }

    public void finishQuarry() {
        clearCurrentTarget();
        resetQuarryMaintenance();
        resetQuarryWaterResolution();
        if (lockedQuarryArea != null) {
            // The cursor is moved to the plan end so progress reports 100 and the quarry does not
            // resume.
            miningCursor = lockedQuarryArea.totalPlanPositions();
            currentY = lockedQuarryArea.minY();
        }
        setProblemPosition(null);
        setWorkStatus(WorkStatus.COMPLETE);
        setChanged();
        sendQuarryVisualUpdate();
    }

    public void pauseQuarryProgress() {
        clearBreakProgress();
    }

    public void setCurrentQuarryLayer(int y) {
        if (currentY != y) {
            currentY = y;
            setChanged();
        }
    }

    public int getQuarryProgressPercent() {
        if (lockedQuarryArea == null) {
            return 0;
        }

        // At least 1 so an empty area never divides by zero.
        int cells = Math.max(1, lockedQuarryArea.cellCount());
        // Once the cursor reaches the full plan the quarry reports 100 regardless of the layer
        // math.
        if (miningCursor >= lockedQuarryArea.totalPlanPositions()) {
            return 100;
        }

        // floorMod keeps the in-layer count non-negative even if the cursor were negative.
        int completedInLayer = Math.floorMod(miningCursor, cells);
        double targetFraction = currentTarget != null && requiredMiningTicks > 0
                ? Math.min(1.0D, currentMiningProgress / (double) requiredMiningTicks)
                : 0.0D;
        // Progress is within the current layer only: whole cells done plus the fraction of the
        // block being mined. Example: 9 cells, cursor 22, target half done gives (4 + 0.5) * 100 /
        // 9 = 50.
        return Math.clamp((int) Math.round(((double) completedInLayer + targetFraction) * 100.0D / cells), 0, 100);
    }

    public int getQuarrySurfaceY() {
        return lockedQuarryArea != null ? lockedQuarryArea.surfaceY() : currentY + 1;
    }

    public boolean isQuarryPreviewActive() {
        // The preview stays on up to and including its end tick; it is always off with no level.
        return level != null && level.getGameTime() <= quarryPreviewUntilGameTime;
    }

    /**
     * The visual exists only for a locked unified quarry that is unfinished or previewing, and
     * enabled or previewing.
     */
    public boolean shouldHaveQuarryExtractorVisual() {
        return isUnifiedQuarryMode()
                && isAreaLocked()
                && lockedQuarryArea != null
                && (workStatus != WorkStatus.COMPLETE || isQuarryPreviewActive())
                && (isEnabled() || isQuarryPreviewActive());
    }

    public void updateQuarryExtractorVisual(ServerLevel level) {
        if (!shouldHaveQuarryExtractorVisual()) {
            removeQuarryExtractorVisual(level);
            return;
        }

        QuarryExtractorVisualEntity visual = null;
        // The stored UUID is reused only if that entity still exists and is bound to this station;
        // otherwise a new one is spawned.
        if (quarryExtractorVisualUuid != null) {
            Entity existing = level.getEntity(quarryExtractorVisualUuid);
            if (existing instanceof QuarryExtractorVisualEntity extractor && extractor.isBoundTo(worldPosition)) {
                visual = extractor;
            }
        }

        if (visual == null) {
            visual = ModEntityTypes.QUARRY_EXTRACTOR_VISUAL.get().create(level, EntitySpawnReason.TRIGGERED);
            if (visual == null) {
                return;
            }
            visual.bindToStation(worldPosition);
            visual.updateFromStation(this);
            // If the spawn fails the UUID is not stored, so the next call tries again.
            if (!level.addFreshEntity(visual)) {
                return;
            }
            quarryExtractorVisualUuid = visual.getUUID();
        }

        // After spawning or an update, the visual is refreshed only every fourth call.
        if (quarryExtractorUpdateCooldown > 0) {
            quarryExtractorUpdateCooldown--;
            return;
        }

        quarryExtractorUpdateCooldown = 3;
        visual.updateFromStation(this);
    }

    public void removeQuarryExtractorVisual(ServerLevel level) {
        if (quarryExtractorVisualUuid == null) {
            return;
        }

        Entity existing = level.getEntity(quarryExtractorVisualUuid);
        // The UUID is cleared even when the entity is missing or of another type, so a stale id is
        // not kept.
        if (existing instanceof QuarryExtractorVisualEntity) {
            existing.discard();
        }
        quarryExtractorVisualUuid = null;
        quarryExtractorUpdateCooldown = 0;
    }

    /**
     * True once, then false for the next 100 calls.
     */
    public boolean shouldRefreshQuarryBoundary() {
        if (boundaryRefreshCooldown > 0) {
            boundaryRefreshCooldown--;
            return false;
        }

        boundaryRefreshCooldown = 100;
        return true;
    }

    public void incrementMiningProgress() {
        currentMiningProgress++;
        setChanged();
    }

    public void clearCurrentTarget() {
        clearCurrentTarget(true);
    }

    /**
     * clearJob false keeps the active job, letting a caller swap the target without dropping the
     * job.
     */
    private void clearCurrentTarget(boolean clearJob) {
        clearMinerPathAction();
        // Skips the reset when nothing is set, so no needless setChanged or feedback call happens.
        if (currentTarget != null || currentMiningProgress != 0 || requiredMiningTicks != 0) {
            clearBreakProgress();
            currentTarget = null;
            currentMiningProgress = 0;
            requiredMiningTicks = 0;
            activeTargetOreBranch = false;
            // Quarry phase and target flags are reset only in unified quarry mode; other modes
            // leave them alone.
            if (isUnifiedQuarryMode()) {
                quarryMachinePhase = QuarryMachinePhase.IDLE;
                quarryPhaseTicksRemaining = 0;
                quarryPhaseDuration = 0;
                quarryTargetStateId = -1;
                quarryObstructionTarget = false;
                quarryWaterSourceTarget = false;
                quarryWaterSealTarget = false;
                quarryLavaSealTarget = false;
            }
            trackMinerActionTarget(null);
            setChanged();
        }
        // Only target-bound job types are cleared; other job types survive losing the target.
        if (clearJob && (
                activeMiningJob.type() == MiningJobType.MINE_QUARRY_BLOCK
                        || activeMiningJob.type() == MiningJobType.FOLLOW_ORE_BRANCH
                        || activeMiningJob.type() == MiningJobType.BUILD_SHAFT_ROUTE
        )) {
            setActiveMiningJob(MiningJob.idle());
        }
    }

    public void updateBreakProgress() {
        if (!(level instanceof ServerLevel serverLevel) || currentTarget == null || requiredMiningTicks <= 0) {
            return;
        }

        // Crack stage is progress scaled to 0..9, capped at 9 so a full or overshooting count
        // never sends 10. Example: 7 of 20 ticks gives 70/20 = 3.
        int stage = Math.min(9, currentMiningProgress * 10 / requiredMiningTicks);
        // Sends a packet only when the stage changes, so repeated ticks at the same stage stay
        // quiet.
        if (stage != lastBreakStage) {
            serverLevel.destroyBlockProgress(getBreakerId(), currentTarget, stage);
            lastBreakStage = stage;
        }
    }

    public void clearBreakProgress() {
        // Stage -1 clears the crack overlay; it is sent only if a stage was actually shown for
        // this target.
        if (level instanceof ServerLevel serverLevel && currentTarget != null && lastBreakStage >= 0) {
            serverLevel.destroyBlockProgress(getBreakerId(), currentTarget, -1);
        }
        lastBreakStage = -1;
    }

    public boolean hasMinerPathAction() {
        return minerPathActionType != MiningPathActionType.NONE && minerPathActionTarget != null;
    }

    public MiningPathActionType getMinerPathActionType() {
        return minerPathActionType;
    }

    @Nullable
    public BlockPos getMinerPathActionTarget() {
        return minerPathActionTarget;
    }

    public int getMinerPathActionProgress() {
        return minerPathActionProgress;
    }

    public int getMinerPathActionRequiredTicks() {
        return minerPathActionRequiredTicks;
    }

    public void startMinerPathAction(MiningPathActionType actionType, BlockPos target, int requiredTicks) {
        // Any previous action is cleared first so its crack overlay and tracking do not linger.
        clearMinerPathAction();
        minerPathActionType = actionType;
        minerPathActionTarget = target.immutable();
        minerPathActionProgress = 0;
        // At least one tick, so the stage division in the break progress update never divides by
        // zero.
        minerPathActionRequiredTicks = Math.max(1, requiredTicks);
        // The job keeps its movement goal, anchor and attempt count; only type, phase and target
        // change.
        setActiveMiningJob(new MiningJob(
                MiningJobType.BUILD_SHAFT_ROUTE,
                MiningJobPhase.PREPARE_ROUTE,
                target,
                target,
                activeMiningJob.movementGoal(),
                activeMiningJob.anchor(),
                MiningFailureReason.NONE,
                activeMiningJob.attempts()
        ));
        setMinerAiState(MiningWorkerAiState.CLEARING_PATH);
        trackMinerActionTarget(target);
        setChanged();
    }

    public void incrementMinerPathActionProgress() {
        minerPathActionProgress++;
        setChanged();
    }

    public void updateMinerPathActionBreakProgress() {
        if (!(level instanceof ServerLevel serverLevel) || minerPathActionTarget == null || minerPathActionRequiredTicks <= 0) {
            return;
        }

        int stage = Math.min(9, minerPathActionProgress * 10 / minerPathActionRequiredTicks);
        if (stage != minerPathActionBreakStage) {
            serverLevel.destroyBlockProgress(getPathActionBreakerId(), minerPathActionTarget, stage);
            minerPathActionBreakStage = stage;
        }
    }

    public void clearMinerPathActionBreakProgress() {
        if (level instanceof ServerLevel serverLevel && minerPathActionTarget != null && minerPathActionBreakStage >= 0) {
            serverLevel.destroyBlockProgress(getPathActionBreakerId(), minerPathActionTarget, -1);
        }
        minerPathActionBreakStage = -1;
    }

    public void clearMinerPathAction() {
        // Nothing to clear when no action exists and counters are already zero, which avoids
        // rewriting the AI state and job.
        if (!hasMinerPathAction() && minerPathActionProgress == 0 && minerPathActionRequiredTicks == 0) {
            return;
        }

        // The crack overlay is cleared before the target is nulled, since clearing needs the
        // target position.
        clearMinerPathActionBreakProgress();
        minerPathActionType = MiningPathActionType.NONE;
        minerPathActionTarget = null;
        minerPathActionProgress = 0;
        minerPathActionRequiredTicks = 0;
        // Action tracking falls back to the main target, or to none if there is no target.
        trackMinerActionTarget(currentTarget);
        // After a path action the AI resumes in priority order: recovery first, then the pending
        // target, else idle.
        if (recoveryTarget != null) {
            setMinerAiState(recoveryStage == 0 && branchEntryAnchor != null
                    ? MiningWorkerAiState.RETURNING_TO_SHAFT
                    : MiningWorkerAiState.RECOVERING_POSITION);
        } else if (currentTarget != null) {
            // Ore-branch targets anchor to the branch entry; plain quarry targets anchor to the
            // last safe shaft point.
            setActiveMiningJob(MiningJob.planning(activeTargetOreBranch ? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK,
                    currentTarget, activeTargetOreBranch ? branchEntryAnchor : lastSafeShaftAnchor));
            setMinerAiState(activeTargetOreBranch ? MiningWorkerAiState.FOLLOWING_ORE_BRANCH : MiningWorkerAiState.MOVING_TO_WORK);
        } else {
            setActiveMiningJob(MiningJob.idle());
        }
        setChanged();
    }

    public void setResolvedArea(MiningArea area) {
        this.resolvedArea = area;
        long signature = area.signature();
        boolean changed = false;
        // Any resolved area implies a valid status, even if nothing else changed.
        if (areaStatus != MiningAreaResult.Status.VALID) {
            areaStatus = MiningAreaResult.Status.VALID;
            changed = true;
        }
        // A new signature means a different area, so all progress, anchors, recovery and rejection
        // memory belong to the old one and are dropped.
        if (areaSignature != signature) {
            clearCurrentTarget();
            miningCursor = 0;
            clearQueuedWork();
            clearProblemDiagnostics();
            lastSafeShaftAnchor = null;
            branchEntryAnchor = null;
            recoveryTarget = null;
            recoveryStage = 0;
            rejectedTargetCooldowns.clear();
            rejectedTargetReasons.clear();
            shaftLayoutVersion = 1;
            setMinerAiState(MiningWorkerAiState.MOVING_TO_WORK);
            setActiveMiningJob(MiningJob.idle());
            areaSignature = signature;
            changed = true;
        }

        int resolvedWidth = area.width();
        int resolvedLength = area.length();
        int resolvedMinY = area.minY();
        // With no target, the layer is derived from how many full layers the cursor has passed,
        // capped at the area depth. Example: surfaceY 64, 9 cells, cursor 20 gives 64 - 2 = 62.
        int resolvedCurrentY = currentTarget != null
                ? currentTarget.getY()
                : area.surfaceY() - Math.min(area.depthCount(), miningCursor / Math.max(1, area.cellCount()));
        if (areaWidth != resolvedWidth
                || areaLength != resolvedLength
                || minY != resolvedMinY
                || currentY != resolvedCurrentY) {
            areaWidth = resolvedWidth;
            areaLength = resolvedLength;
            minY = resolvedMinY;
            currentY = resolvedCurrentY;
            changed = true;
        }
        // setChanged only when a stored field really moved, to avoid marking the chunk dirty every
        // resolve.
        if (changed) {
            setChanged();
        }
    }

    public void setAreaStatus(MiningAreaResult.Status areaStatus) {
        // Any non-valid status drops the cached area at once, even when the status itself is
        // unchanged.
        if (areaStatus != MiningAreaResult.Status.VALID) {
            resolvedArea = null;
        }
        // Resets run only on a real status change, so repeated reports of the same status keep
        // work state.
        if (this.areaStatus != areaStatus) {
            clearCurrentTarget();
            this.areaStatus = areaStatus;
            if (areaStatus != MiningAreaResult.Status.VALID) {
                areaWidth = 0;
                areaLength = 0;
                clearQueuedWork();
                clearProblemDiagnostics();
                lastSafeShaftAnchor = null;
                branchEntryAnchor = null;
                recoveryTarget = null;
                recoveryStage = 0;
                rejectedTargetCooldowns.clear();
                rejectedTargetReasons.clear();
                setMinerAiState(MiningWorkerAiState.RETURNING_TO_STATION);
            }
            setChanged();
        }
    }

    public int getAreaWidth() {
        // Size reads as zero unless the area is valid, whatever the stored fields hold.
        return areaStatus == MiningAreaResult.Status.VALID ? areaWidth : 0;
    }

    public int getAreaLength() {
        return areaStatus == MiningAreaResult.Status.VALID ? areaLength : 0;
    }

    public int getCurrentY() {
        return currentY;
    }

    public int getMinY() {
        return minY;
    }

    public MiningAreaResult.Status getAreaStatus() {
        return areaStatus;
    }

    public int getLastTorchY() {
        return lastTorchY;
    }

    public void setLastTorchY(int lastTorchY) {
        if (this.lastTorchY != lastTorchY) {
            this.lastTorchY = lastTorchY;
            setChanged();
        }
    }

    public List<BlockPos> getBoundMarkerPositions() {
        // Returns an unmodifiable copy so callers cannot change the bound markers.
        return List.copyOf(boundMarkerPositions);
    }

    public int getBoundMarkerCount() {
        return boundMarkerPositions.size();
    }

    public boolean hasBoundMarker(BlockPos markerPos) {
        return boundMarkerPositions.contains(markerPos);
    }

    public boolean hasAnyBoundMarkers() {
        return !boundMarkerPositions.isEmpty();
    }

    public boolean addBoundMarker(BlockPos markerPos) {
        // Markers cannot change while the area is locked; the status reports why the add was
        // refused.
        if (isAreaLocked()) {
            setWorkStatus(WorkStatus.AREA_LOCKED);
            return false;
        }
        BlockPos immutable = markerPos.immutable();
        // At most four markers, and no duplicates.
        if (boundMarkerPositions.contains(immutable) || boundMarkerPositions.size() >= 4) {
            return false;
        }
        boundMarkerPositions.add(immutable);
        // A new marker changes the area, so queued work and the current target no longer apply.
        clearQueuedWork();
        clearCurrentTarget();
        setChanged();
        return true;
    }

}
