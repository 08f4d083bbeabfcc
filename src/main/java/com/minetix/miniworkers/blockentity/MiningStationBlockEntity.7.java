package com.minetix.miniworkers.blockentity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobPhase;
import com.minetix.miniworkers.logic.mining.MiningJobType;
import com.minetix.miniworkers.logic.mining.MiningPathActionType;
import com.minetix.miniworkers.logic.mining.MiningQuarryService;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.QuarryHazardPlugType;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    /**
     * Each reserve forwards setChanged to the block entity, so any change to a slot marks the
     * station chunk as needing a save.
     */
    private final SimpleContainer outputInventory = new SimpleContainer(36) {
        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };
    private final SimpleContainer torchReserve = new SimpleContainer(1) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return MiningStationBlockEntity.isTorchItem(stack);
        }

        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };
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
     * Overflow has no setChanged hook. It is only filled during load migration, and its contents
     * are loaded from and cleared along with the other containers.
     */
    private final SimpleContainer migrationOverflow = new SimpleContainer(12);

    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();

    private WorkStatus workStatus = WorkStatus.IDLE;

    private int miningCursor;
    private @Nullable BlockPos currentTarget;
    private int currentMiningProgress;
    private int requiredMiningTicks;
    /**
     * Long.MIN_VALUE marks that no area signature has been computed yet.
     */
    private long areaSignature = Long.MIN_VALUE;
    private int areaWidth;
    private int areaLength;
    private int currentY;
    private int minY;
    private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;
    /**
     * Integer.MIN_VALUE means no torch has been placed yet.
     */
    private int lastTorchY = Integer.MIN_VALUE;
    private @Nullable BlockPos problemPosition;
    private int waterProblemAttempts;
    private @Nullable MiningArea resolvedArea;
    private @Nullable BlockPos minerDirectiveActionTarget;
    private @Nullable BlockPos minerBlockedActionTarget;
    private int minerBlockedRetryTicks;
    private MiningPathActionType minerPathActionType = MiningPathActionType.NONE;
    private @Nullable BlockPos minerPathActionTarget;
    private int minerPathActionProgress;
    private int minerPathActionRequiredTicks;
    private int minerPathActionBreakStage = -1;
    private @Nullable BlockPos minerCurrentWaypoint;
    private boolean minerNoSafeDescent;
    private MiningWorkerAiState minerAiState = MiningWorkerAiState.IDLE_AT_STATION;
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
    private final Deque<BlockPos> oreQueue = new ArrayDeque<>();
    private final Deque<BlockPos> backfillQueue = new ArrayDeque<>();
    private final Deque<BlockPos> temporaryWaterSeals = new ArrayDeque<>();
    private final Map<BlockPos, QuarryHazardPlugType> quarryHazardPlugs = new HashMap<>();
    private long quarryHazardCleanupAfterGameTime;
    private boolean quarryAreaLocked;
    private int quarryLayoutVersion = 1;
    private @Nullable MiningArea lockedQuarryArea;
    private boolean unifiedRuntimePrepared;
    private long quarryPreviewUntilGameTime;
    private int syncedQuarryTier = MiningStationTier.BASIC.ordinal();
    private QuarryMachinePhase quarryMachinePhase = QuarryMachinePhase.IDLE;
    private int quarryPhaseTicksRemaining;
    private int quarryPhaseDuration;
    private long quarryPhaseStartedGameTime;
    private int quarryTargetStateId = -1;
    private boolean quarryObstructionTarget;
    private int quarryObstructionScanCursor;
    private final Deque<BlockPos> quarryMaintenanceTargets = new ArrayDeque<>();
    private boolean quarryMaintenanceActive;
    private boolean quarryMaintenanceDirty;
    private int quarryMaintenanceScanRemaining;
    private boolean quarryLayerVerificationPending;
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
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A client visual sync packet carries only the fields the renderer needs. It must not
        // reach the full load below, which clears every inventory and queue that the packet never
        // includes.
        if (input.getBooleanOr("QuarryVisualSync", false)) {
            loadQuarryVisualState(input);
            return;
        }
        // Every container is cleared before loading, because a missing child tag loads nothing and
        // would otherwise leave stale items behind when the entity is reloaded in place.
        outputInventory.clearContent();
        torchReserve.clearContent();
        supportReserve.clearContent();
        miningUpgrade.clearContent();
        migrationOverflow.clearContent();
        ContainerHelper.loadAllItems(input.childOrEmpty("OutputInventory"), outputInventory.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty("MigrationOverflow"), migrationOverflow.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty("MiningUpgrade"), miningUpgrade.getItems());
        // Older saves may hold up to 3 torch slots; stacks that pass the torch filter and no
        // longer fit in the single reserve slot are moved on to the output inventory, then to the
        // overflow container, so nothing is dropped on load.
        loadReserveWithMigration(input, "TorchReserve", 3, torchReserve, outputInventory, migrationOverflow, MiningStationBlockEntity::isTorchItem);
        // Support blocks were once stored under either "SupportReserve" or "SealBlockReserve" with
        // 9 slots. The second key is read only when the first yields an empty container, so a save
        // carrying both keys keeps the first and ignores the second.
        SimpleContainer loadedSupportReserve = loadLegacyContainer(input, "SupportReserve", 9);
        if (isContainerEmpty(loadedSupportReserve)) {
            loadedSupportReserve = loadLegacyContainer(input, "SealBlockReserve", 9);
        }
        migrateReserveStacks(loadedSupportReserve, supportReserve, outputInventory, migrationOverflow, MiningStationBlockEntity::isSupportBlockItem);
        this.workStatus = WorkStatus.byId(input.getIntOr("Status", WorkStatus.IDLE.getId()));
        this.miningCursor = Math.max(0, input.getIntOr("MiningCursor", 0));
        this.currentTarget = input.getLong("CurrentTarget").map(BlockPos::of).orElse(null);
        this.currentMiningProgress = Math.max(0, input.getIntOr("CurrentMiningProgress", 0));
        this.requiredMiningTicks = Math.max(0, input.getIntOr("RequiredMiningTicks", 0));
        this.quarryMachinePhase = QuarryMachinePhase.byId(input.getIntOr("QuarryMachinePhase", 0));
        this.quarryPhaseTicksRemaining = Math.max(0, input.getIntOr("QuarryPhaseRemaining", 0));
        this.quarryPhaseDuration = Math.max(0, input.getIntOr("QuarryPhaseDuration", 0));
        this.quarryPhaseStartedGameTime = input.getLongOr("QuarryPhaseStarted", 0L);
        this.quarryTargetStateId = input.getIntOr("QuarryTargetState", -1);
        // Each hazard flag describes the current target, so it is dropped whenever there is no
        // target, even if the save has it set.
        this.quarryObstructionTarget = input.getBooleanOr("QuarryObstructionTarget", false) && currentTarget != null;
        this.quarryWaterSourceTarget = input.getBooleanOr("QuarryWaterSourceTarget", false) && currentTarget != null;
        this.quarryWaterSealTarget = input.getBooleanOr("QuarryWaterSealTarget", false) && currentTarget != null;
        this.quarryLavaSealTarget = input.getBooleanOr("QuarryLavaSealTarget", false) && currentTarget != null;
        this.quarryObstructionScanCursor = Math.max(0, input.getIntOr("QuarryObstructionScanCursor", 0));
        this.quarryPreviousVisualTarget = input.getLong("QuarryPreviousVisualTarget").map(BlockPos::of).orElse(null);
        this.quarryTargetMoveStartedGameTime = input.getLongOr("QuarryTargetMoveStarted", 0L);
        this.areaSignature = input.getLongOr("AreaSignature", Long.MIN_VALUE);
        this.lastTorchY = input.getIntOr("LastTorchY", Integer.MIN_VALUE);
        this.problemPosition = input.getLong("ProblemPosition").map(BlockPos::of).orElse(null);
        this.waterProblemAttempts = Math.max(0, input.getIntOr("WaterProblemAttempts", 0));
        this.quarryWaterGroupPosition = input.getLong("QuarryWaterGroupPosition").map(BlockPos::of).orElse(null);
        this.quarryWaterGroupAttempts = Math.max(0, input.getIntOr("QuarryWaterGroupAttempts", 0));
        this.quarryWaterSettlePosition = input.getLong("QuarryWaterSettlePosition").map(BlockPos::of).orElse(null);
        this.quarryWaterSettleTicks = Math.max(0, input.getIntOr("QuarryWaterSettleTicks", 0));
        this.quarryWaterSettleAttempts = Math.max(0, input.getIntOr("QuarryWaterSettleAttempts", 0));
        // A settle tick count means nothing without a settle position, so it is reset to keep the
        // pair consistent.
        if (this.quarryWaterSettlePosition == null) this.quarryWaterSettleTicks = 0;
        this.quarrySealAttemptPosition = input.getLong("QuarrySealAttemptPosition").map(BlockPos::of).orElse(null);
        this.quarrySealAttempts = Math.max(0, input.getIntOr("QuarrySealAttempts", 0));
        this.minerPathActionType = MiningPathActionType.byId(input.getIntOr("MinerPathActionType", 0));
        this.minerPathActionTarget = input.getLong("MinerPathActionTarget").map(BlockPos::of).orElse(null);
        this.minerPathActionProgress = Math.max(0, input.getIntOr("MinerPathActionProgress", 0));
        this.minerPathActionRequiredTicks = Math.max(0, input.getIntOr("MinerPathActionRequiredTicks", 0));
        // A path action is restored only when it is a mining action and has a target. Otherwise
        // all four fields are reset together, so progress is never kept without a target.
        if (!this.minerPathActionType.isMiningAction() || this.minerPathActionTarget == null) {
            this.minerPathActionType = MiningPathActionType.NONE;
            this.minerPathActionTarget = null;
            this.minerPathActionProgress = 0;
            this.minerPathActionRequiredTicks = 0;
        }
        // Break stage drives the block crack overlay and is not saved. It starts again at -1,
        // meaning no overlay, until the action next reports progress.
        this.minerPathActionBreakStage = -1;
        this.minerAiState = MiningWorkerAiState.byId(input.getIntOr("MinerAiState", 0));
        this.lastSafeShaftAnchor = input.getLong("LastSafeShaftAnchor").map(BlockPos::of).orElse(null);
        this.branchEntryAnchor = input.getLong("BranchEntryAnchor").map(BlockPos::of).orElse(null);
        this.recoveryTarget = input.getLong("RecoveryTarget").map(BlockPos::of).orElse(null);
        // Recovery stages run from 0 to 3. Values out of range in a save are clamped, so a stored
        // 7 becomes 3.
        this.recoveryStage = Math.clamp(input.getIntOr("RecoveryStage", 0), 0, 3);
        this.activeTargetOreBranch = input.getBooleanOr("ActiveTargetOreBranch", false) && currentTarget != null;
        loadRejectedTargets(input, this.rejectedTargetCooldowns);
        loadRejectedTargetReasons(input, this.rejectedTargetReasons);
        loadPositions(input, "BoundMarkers", this.boundMarkerPositions);
        loadPositions(input, "OreQueue", this.oreQueue);
        loadPositions(input, "BackfillQueue", this.backfillQueue);
        loadPositions(input, "TemporaryWaterSeals", this.temporaryWaterSeals);
        loadQuarryHazardPlugs(input, this.quarryHazardPlugs);
        this.quarryHazardCleanupAfterGameTime = input.getLongOr("QuarryHazardCleanupAfter", 0L);
        loadPositions(input, "QuarryMaintenanceTargets", this.quarryMaintenanceTargets);
        while (this.quarryMaintenanceTargets.size() > 16) this.quarryMaintenanceTargets.removeLast();
        this.quarryMaintenanceActive = input.getBooleanOr("QuarryMaintenanceActive", false);
        this.quarryMaintenanceDirty = input.getBooleanOr("QuarryMaintenanceDirty", false);
        this.quarryMaintenanceScanRemaining = Math.max(0, input.getIntOr("QuarryMaintenanceScanRemaining", 0));
        this.quarryLayerVerificationPending = input.getBooleanOr("QuarryLayerVerificationPending", false);
        this.quarryVerifiedLayerCursor = input.getIntOr("QuarryVerifiedLayerCursor", -1);
        this.quarryAreaLocked = input.getBooleanOr("QuarryAreaLocked", false);
        this.quarryLayoutVersion = Math.max(1, input.getIntOr("QuarryLayoutVersion", 1));
        // A locked area is rebuilt only when the stored bounds form a real box: max not below min
        // on X and Z, and the surface strictly above minY. Missing keys default to min 0 and max
        // -1, which fails the check, so the lock is dropped instead of keeping an empty or
        // inverted area.
        if (this.quarryAreaLocked) {
            int minX = input.getIntOr("QuarryMinX", 0);
            int maxX = input.getIntOr("QuarryMaxX", -1);
            int minZ = input.getIntOr("QuarryMinZ", 0);
            int maxZ = input.getIntOr("QuarryMaxZ", -1);
            int surfaceY = input.getIntOr("QuarrySurfaceY", worldPosition.getY());
            int storedMinY = input.getIntOr("QuarryMinY", worldPosition.getY());
            if (maxX >= minX && maxZ >= minZ && surfaceY > storedMinY) {
                this.lockedQuarryArea = new MiningArea(minX, maxX, minZ, maxZ, surfaceY, storedMinY);
                this.resolvedArea = this.lockedQuarryArea;
                this.areaStatus = MiningAreaResult.Status.VALID;
                this.areaWidth = this.lockedQuarryArea.width();
                this.areaLength = this.lockedQuarryArea.length();
                this.minY = this.lockedQuarryArea.minY();
                // The cursor is limited to the plan size, because the area may be smaller than
                // when the save was written. A cursor equal to the total means the plan is
                // finished, and currentY then falls back to minY instead of asking for a plan
                // position that does not exist.
                int safeCursor = Math.min(this.miningCursor, this.lockedQuarryArea.totalPlanPositions());
                this.miningCursor = safeCursor;
                this.currentY = this.currentTarget != null ? this.currentTarget.getY() : safeCursor < this.lockedQuarryArea.totalPlanPositions() ? MiningQuarryService.getPlanPosition(this.lockedQuarryArea, safeCursor).getY() : this.lockedQuarryArea.minY();
                // Hazard plugs in legacy saves are converted only after the locked area is known,
                // since this step runs after the area fields are set.
                migrateLegacyUnifiedHazardPlugs();
            } else {
                this.quarryAreaLocked = false;
                this.lockedQuarryArea = null;
            }
        }
        int storedLayoutVersion = input.getIntOr("ShaftLayoutVersion", -1);
        // A save without a layout version is treated as layout 0 when it already shows mining
        // progress, so a shaft dug under the old layout is not reinterpreted. A fresh station gets
        // layout 1. Stored values are clamped to 0 or 1.
        this.shaftLayoutVersion = storedLayoutVersion >= 0 ? Math.clamp(storedLayoutVersion, 0, 1) : hasMeaningfulMiningProgress() ? 0 : 1;
        int storedJobType = input.getIntOr("MiningJobType", -1);
        // A job type of -1 means the save has no stored job. Instead, a job is rebuilt from the
        // current target, as an ore-branch or quarry-block plan anchored at the matching anchor,
        // or from a pending recovery target, or it starts idle.
        if (storedJobType >= 0) {
            this.activeMiningJob = new MiningJob(MiningJobType.byId(storedJobType), MiningJobPhase.byId(input.getIntOr("MiningJobPhase", MiningJobPhase.PLAN.getId())), input.getLong("MiningJobTarget").map(BlockPos::of).orElse(null), input.getLong("MiningJobWorkPosition").map(BlockPos::of).orElse(null), input.getLong("MiningJobMovementGoal").map(BlockPos::of).orElse(null), input.getLong("MiningJobAnchor").map(BlockPos::of).orElse(null), MiningFailureReason.byId(input.getIntOr("MiningJobFailure", MiningFailureReason.NONE.getId())), input.getIntOr("MiningJobAttempts", 0));
        } else {
            this.activeMiningJob = this.currentTarget != null ? MiningJob.planning(this.activeTargetOreBranch ? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK, currentTarget, this.activeTargetOreBranch ? this.branchEntryAnchor : this.lastSafeShaftAnchor) : this.recoveryTarget != null ? new MiningJob(MiningJobType.RECOVER, MiningJobPhase.RECOVER, null, null, this.recoveryTarget, this.lastSafeShaftAnchor, MiningFailureReason.NONE, 0) : MiningJob.idle();
        }
        this.workerLifecycle.load(input);
        // This repeats the earlier assignment on purpose. It also clears an area resolved by an
        // earlier load when the lock is now off, so the area is resolved again at runtime.
        this.resolvedArea = isAreaLocked() ? this.lockedQuarryArea : null;
        this.unifiedRuntimePrepared = isAreaLocked();
        // Navigation feedback fields are transient. They are reset so that a reloaded worker plans
        // again from scratch instead of acting on waypoints or blocked targets from before the
        // save.
        this.minerDirectiveActionTarget = null;
        this.minerBlockedActionTarget = null;
        this.minerBlockedRetryTicks = 0;
        this.minerCurrentWaypoint = null;
        this.minerNoSafeDescent = false;
        // A disabled station always loads as paused, whatever status was saved.
        if (!isEnabled()) this.workStatus = WorkStatus.PAUSED;
    }

    private void loadQuarryVisualState(ValueInput input) {
        this.workStatus = WorkStatus.byId(input.getIntOr("Status", WorkStatus.IDLE.getId()));
        this.currentTarget = input.getBooleanOr("QuarryHasTarget", false) ? input.getLong("CurrentTarget").map(BlockPos::of).orElse(null) : null;
        this.quarryPreviewUntilGameTime = input.getLongOr("QuarryPreviewUntil", 0L);
        this.syncedQuarryTier = input.getIntOr("QuarryVisualTier", MiningStationTier.BASIC.ordinal());
        this.quarryMachinePhase = QuarryMachinePhase.byId(input.getIntOr("QuarryMachinePhase", 0));
        this.quarryPhaseTicksRemaining = Math.max(0, input.getIntOr("QuarryPhaseRemaining", 0));
        this.quarryPhaseDuration = Math.max(0, input.getIntOr("QuarryPhaseDuration", 0));
        // On the client, the phase start time is rebuilt from the client's own game time minus
        // elapsed ticks, so phase animations line up even though server and client clocks differ.
        // For example, a duration of 40 with 10 remaining at game time 1000 gives a start of 970.
        // The stored start time is used only when no level is attached yet.
        this.quarryPhaseStartedGameTime = level != null ? level.getGameTime() - Math.max(0, this.quarryPhaseDuration - this.quarryPhaseTicksRemaining) : input.getLongOr("QuarryPhaseStarted", 0L);
        this.quarryObstructionTarget = input.getBooleanOr("QuarryObstructionTarget", false) && currentTarget != null;
        this.quarryWaterSourceTarget = input.getBooleanOr("QuarryWaterSourceTarget", false) && currentTarget != null;
        this.quarryWaterSealTarget = input.getBooleanOr("QuarryWaterSealTarget", false) && currentTarget != null;
        this.quarryLavaSealTarget = input.getBooleanOr("QuarryLavaSealTarget", false) && currentTarget != null;
        this.quarryPreviousVisualTarget = input.getLong("QuarryPreviousVisualTarget").map(BlockPos::of).orElse(null);
        this.quarryTargetMoveStartedGameTime = input.getLongOr("QuarryTargetMoveStarted", 0L);

        this.quarryAreaLocked = input.getBooleanOr("QuarryAreaLocked", false);
        if (!this.quarryAreaLocked) {
            this.lockedQuarryArea = null;
            this.resolvedArea = null;
            return;
        }
        int minX = input.getIntOr("QuarryMinX", 0);
        int maxX = input.getIntOr("QuarryMaxX", -1);
        int minZ = input.getIntOr("QuarryMinZ", 0);
        int maxZ = input.getIntOr("QuarryMaxZ", -1);
        int surfaceY = input.getIntOr("QuarrySurfaceY", worldPosition.getY());
        int storedMinY = input.getIntOr("QuarryMinY", worldPosition.getY());
        if (maxX >= minX && maxZ >= minZ && surfaceY > storedMinY) {
            this.lockedQuarryArea = new MiningArea(minX, maxX, minZ, maxZ, surfaceY, storedMinY);
            this.resolvedArea = this.lockedQuarryArea;
            this.areaStatus = MiningAreaResult.Status.VALID;
            this.areaWidth = this.lockedQuarryArea.width();
            this.areaLength = this.lockedQuarryArea.length();
            this.minY = this.lockedQuarryArea.minY();
            // With no target, the visual layer defaults to just below the surface, because the
            // visual packet carries no mining cursor to derive a plan position from.
            this.currentY = this.currentTarget != null ? this.currentTarget.getY() : this.lockedQuarryArea.surfaceY() - 1;
        } else {
            this.quarryAreaLocked = false;
            this.lockedQuarryArea = null;
            this.resolvedArea = null;
        }
    }

}
