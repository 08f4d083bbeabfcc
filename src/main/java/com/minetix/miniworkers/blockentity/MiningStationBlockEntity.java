package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.logic.MiningStationItemHandler;
import com.minetix.miniworkers.logic.MiningStationWorkService;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningPathActionType;
import com.minetix.miniworkers.logic.mining.MiningQuarryService;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.QuarryHazardPlugType;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;
import com.minetix.miniworkers.registry.ModBlockEntities;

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
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

/**
 * Block entity behind a mining station: holds the output, torch, support and upgrade inventories
 * plus all miner and quarry state, and drives work each server tick through serverTick.
 */
public class MiningStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {

    /**
     * Slot counts of the station inventories; the saved data and the menu both depend on these
     * sizes.
     */
    public static final int OUTPUT_SIZE = 36;
    public static final int TORCH_RESERVE_SIZE = 1;
    public static final int SUPPORT_RESERVE_SIZE = 2;
    public static final int MINING_UPGRADE_SIZE = 1;
    /**
     * Slot counts used by older saves, larger than the current torch and support reserves; items
     * that no longer fit are expected to move into migrationOverflow.
     */
    private static final int LEGACY_TORCH_RESERVE_SIZE = 3;
    private static final int LEGACY_SUPPORT_RESERVE_SIZE = 9;

    @Deprecated
    public static final int SEAL_BLOCK_RESERVE_SIZE = 2;

    private static final int SEARCH_COOLDOWN_TICKS = 10;
    private static final int AREA_PREVIEW_DURATION_TICKS = 100;
    private static final int AREA_PREVIEW_INTERVAL_TICKS = 10;
    private static final int PROBLEM_PREVIEW_DURATION_TICKS = 80;
    private static final int PROBLEM_PREVIEW_INTERVAL_TICKS = 5;
    private static final int BOUNDARY_REFRESH_INTERVAL_TICKS = 100;
    private static final double WORKER_SEARCH_RADIUS = 48.0D;
    private static final int WORKER_IDLE_RANGE = 3;
    private static final double MINER_ACTION_DISTANCE = 3.0D;
    private static final int MINER_BLOCKED_RETRY_TICKS = 200;
    /**
     * 20 * 60 = 1200 ticks, one minute at 20 ticks per second, before a rejected target may be
     * tried again.
     */
    private static final int REJECTED_TARGET_COOLDOWN_TICKS = 20 * 60;

    /**
     * NBT keys for saved state; renaming any of them makes existing worlds lose that value on
     * load.
     */
    private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
    private static final String TORCH_RESERVE_TAG = "TorchReserve";
    private static final String SUPPORT_RESERVE_TAG = "SupportReserve";
    private static final String MINING_UPGRADE_TAG = "MiningUpgrade";
    private static final String LEGACY_SEAL_BLOCK_RESERVE_TAG = "SealBlockReserve";
    private static final String MIGRATION_OVERFLOW_TAG = "MigrationOverflow";
    private static final String STATUS_TAG = "Status";
    private static final String MINING_CURSOR_TAG = "MiningCursor";
    private static final String CURRENT_TARGET_TAG = "CurrentTarget";
    private static final String CURRENT_PROGRESS_TAG = "CurrentMiningProgress";
    private static final String REQUIRED_TICKS_TAG = "RequiredMiningTicks";
    private static final String AREA_SIGNATURE_TAG = "AreaSignature";
    private static final String LAST_TORCH_Y_TAG = "LastTorchY";
    private static final String ORE_QUEUE_TAG = "OreQueue";
    private static final String BACKFILL_QUEUE_TAG = "BackfillQueue";
    private static final String TEMPORARY_WATER_SEALS_TAG = "TemporaryWaterSeals";
    private static final String QUARRY_HAZARD_PLUGS_TAG = "QuarryHazardPlugs";
    private static final String QUARRY_HAZARD_CLEANUP_AFTER_TAG = "QuarryHazardCleanupAfter";
    private static final String BOUND_MARKERS_TAG = "BoundMarkers";
    private static final String PROBLEM_POSITION_TAG = "ProblemPosition";
    private static final String WATER_PROBLEM_ATTEMPTS_TAG = "WaterProblemAttempts";
    private static final String PATH_ACTION_TYPE_TAG = "MinerPathActionType";
    private static final String PATH_ACTION_TARGET_TAG = "MinerPathActionTarget";
    private static final String PATH_ACTION_PROGRESS_TAG = "MinerPathActionProgress";
    private static final String PATH_ACTION_REQUIRED_TICKS_TAG = "MinerPathActionRequiredTicks";
    private static final String MINER_AI_STATE_TAG = "MinerAiState";
    private static final String LAST_SAFE_SHAFT_ANCHOR_TAG = "LastSafeShaftAnchor";
    private static final String BRANCH_ENTRY_ANCHOR_TAG = "BranchEntryAnchor";
    private static final String RECOVERY_TARGET_TAG = "RecoveryTarget";
    private static final String RECOVERY_STAGE_TAG = "RecoveryStage";
    private static final String ACTIVE_TARGET_ORE_BRANCH_TAG = "ActiveTargetOreBranch";
    private static final String REJECTED_TARGETS_TAG = "RejectedTargets";
    private static final String REJECTED_TARGET_FAILURES_TAG = "RejectedTargetFailures";
    private static final String SHAFT_LAYOUT_VERSION_TAG = "ShaftLayoutVersion";
    private static final String JOB_TYPE_TAG = "MiningJobType";
    private static final String JOB_PHASE_TAG = "MiningJobPhase";
    private static final String JOB_TARGET_TAG = "MiningJobTarget";
    private static final String JOB_WORK_POSITION_TAG = "MiningJobWorkPosition";
    private static final String JOB_MOVEMENT_GOAL_TAG = "MiningJobMovementGoal";
    private static final String JOB_ANCHOR_TAG = "MiningJobAnchor";
    private static final String JOB_FAILURE_TAG = "MiningJobFailure";
    private static final String JOB_ATTEMPTS_TAG = "MiningJobAttempts";
    private static final String QUARRY_LOCKED_TAG = "QuarryAreaLocked";
    private static final String QUARRY_LAYOUT_VERSION_TAG = "QuarryLayoutVersion";
    private static final String QUARRY_MIN_X_TAG = "QuarryMinX";
    private static final String QUARRY_MAX_X_TAG = "QuarryMaxX";
    private static final String QUARRY_MIN_Z_TAG = "QuarryMinZ";
    private static final String QUARRY_MAX_Z_TAG = "QuarryMaxZ";
    private static final String QUARRY_SURFACE_Y_TAG = "QuarrySurfaceY";
    private static final String QUARRY_MIN_Y_TAG = "QuarryMinY";
    private static final String QUARRY_VISUAL_SYNC_TAG = "QuarryVisualSync";
    private static final String QUARRY_HAS_TARGET_TAG = "QuarryHasTarget";
    private static final String QUARRY_PREVIEW_UNTIL_TAG = "QuarryPreviewUntil";
    private static final String QUARRY_VISUAL_TIER_TAG = "QuarryVisualTier";
    private static final String QUARRY_MACHINE_PHASE_TAG = "QuarryMachinePhase";
    private static final String QUARRY_PHASE_REMAINING_TAG = "QuarryPhaseRemaining";
    private static final String QUARRY_PHASE_DURATION_TAG = "QuarryPhaseDuration";
    private static final String QUARRY_PHASE_STARTED_TAG = "QuarryPhaseStarted";
    private static final String QUARRY_TARGET_STATE_TAG = "QuarryTargetState";
    private static final String QUARRY_OBSTRUCTION_TARGET_TAG = "QuarryObstructionTarget";
    private static final String QUARRY_OBSTRUCTION_SCAN_CURSOR_TAG = "QuarryObstructionScanCursor";
    private static final String QUARRY_MAINTENANCE_TARGETS_TAG = "QuarryMaintenanceTargets";
    private static final String QUARRY_MAINTENANCE_ACTIVE_TAG = "QuarryMaintenanceActive";
    private static final String QUARRY_MAINTENANCE_DIRTY_TAG = "QuarryMaintenanceDirty";
    private static final String QUARRY_MAINTENANCE_SCAN_REMAINING_TAG = "QuarryMaintenanceScanRemaining";
    private static final String QUARRY_LAYER_VERIFICATION_PENDING_TAG = "QuarryLayerVerificationPending";
    private static final String QUARRY_VERIFIED_LAYER_CURSOR_TAG = "QuarryVerifiedLayerCursor";
    private static final String QUARRY_WATER_SOURCE_TARGET_TAG = "QuarryWaterSourceTarget";
    private static final String QUARRY_WATER_SEAL_TARGET_TAG = "QuarryWaterSealTarget";
    private static final String QUARRY_LAVA_SEAL_TARGET_TAG = "QuarryLavaSealTarget";
    private static final String QUARRY_WATER_GROUP_POSITION_TAG = "QuarryWaterGroupPosition";
    private static final String QUARRY_WATER_GROUP_ATTEMPTS_TAG = "QuarryWaterGroupAttempts";
    private static final String QUARRY_WATER_SETTLE_POSITION_TAG = "QuarryWaterSettlePosition";
    private static final String QUARRY_WATER_SETTLE_TICKS_TAG = "QuarryWaterSettleTicks";
    private static final String QUARRY_WATER_SETTLE_ATTEMPTS_TAG = "QuarryWaterSettleAttempts";
    private static final String QUARRY_SEAL_ATTEMPT_POSITION_TAG = "QuarrySealAttemptPosition";
    private static final String QUARRY_SEAL_ATTEMPTS_TAG = "QuarrySealAttempts";
    private static final String QUARRY_PREVIOUS_VISUAL_TARGET_TAG = "QuarryPreviousVisualTarget";
    private static final String QUARRY_TARGET_MOVE_STARTED_TAG = "QuarryTargetMoveStarted";
    /**
     * Saved quarry layouts are compared against this version; raising it marks older layouts as
     * outdated.
     */
    private static final int CURRENT_QUARRY_LAYOUT_VERSION = 1;
    private static final int MAX_SAVED_QUARRY_MAINTENANCE_TARGETS = 16;

    /**
     * Every inventory forwards setChanged to the block entity so changes are marked for saving.
     */
    private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Only torch items can be inserted, by players or through the automation handler.
     */
    private final SimpleContainer torchReserve = new SimpleContainer(TORCH_RESERVE_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isTorchItem(stack);
        }

        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };

    private final SimpleContainer supportReserve = new SimpleContainer(SUPPORT_RESERVE_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isSupportBlockItem(stack);
        }

        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };

    private final SimpleContainer miningUpgrade = new SimpleContainer(MINING_UPGRADE_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Upgrades are refused entirely on blocks that do not support upgrade cards.
            return supportsUpgradeCards() && isMiningUpgrade(stack);
        }

        @Override
        public void setChanged() {
            // Unlike the other containers this calls onMiningUpgradeChanged instead of the block
            // entity setChanged directly, since a changed upgrade changes the tier.
            onMiningUpgradeChanged();
        }
    };

    /**
     * Holds items from older larger reserves that no longer fit; serverTick calls
     * dropMigrationOverflow on it every tick.
     */
    private final SimpleContainer migrationOverflow = new SimpleContainer(12);

    private final ResourceHandler<ItemResource> torchReserveHandler =
            VanillaContainerWrapper.of(torchReserve);

    private final ResourceHandler<ItemResource> supportReserveHandler =
            VanillaContainerWrapper.of(supportReserve);

    private final ResourceHandler<ItemResource> outputHandler =
            VanillaContainerWrapper.of(outputInventory);

    /**
     * Combined handler exposed to automation, wrapping the torch, support and output handlers.
     */
    private final ResourceHandler<ItemResource> automationHandler = new MiningStationItemHandler(
            torchReserveHandler,
            supportReserveHandler,
            outputHandler
    );
    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();

    private WorkStatus workStatus = WorkStatus.IDLE;
    private int searchCooldown;
    private int miningCursor;
    private @Nullable BlockPos currentTarget;
    private int currentMiningProgress;
    private int requiredMiningTicks;
    /**
     * -1 means no break stage is being shown yet.
     */
    private int lastBreakStage = -1;
    /**
     * Long.MIN_VALUE means no area has been computed yet, so the first comparison always sees a
     * change.
     */
    private long areaSignature = Long.MIN_VALUE;
    private int areaWidth;
    private int areaLength;
    private int currentY;
    private int minY;
    private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;
    private int areaPreviewTicks;
    private int areaPreviewCooldown;
    private int problemPreviewTicks;
    private int problemPreviewCooldown;
    /**
     * Integer.MIN_VALUE means no torch has been placed yet.
     */
    private int lastTorchY = Integer.MIN_VALUE;
    private int conflictCheckCooldown;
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
    private int minerPerceptionCooldown;
    /**
     * Counts down the ticks until each rejected position may be targeted again; the reasons map is
     * keyed by the same positions.
     */
    private final Map<BlockPos, Integer> rejectedTargetCooldowns = new HashMap<>();
    private final Map<BlockPos, MiningFailureReason> rejectedTargetReasons = new HashMap<>();
    private final List<BlockPos> boundMarkerPositions = new ArrayList<>(4);
    private final Deque<BlockPos> oreQueue = new ArrayDeque<>();
    private final Deque<BlockPos> backfillQueue = new ArrayDeque<>();
    private final Deque<BlockPos> temporaryWaterSeals = new ArrayDeque<>();
    private final Map<BlockPos, QuarryHazardPlugType> quarryHazardPlugs = new HashMap<>();
    private long quarryHazardCleanupAfterGameTime;
    private boolean quarryAreaLocked;
    private int quarryLayoutVersion = CURRENT_QUARRY_LAYOUT_VERSION;
    private @Nullable MiningArea lockedQuarryArea;
    private boolean unifiedRuntimePrepared;
    private int boundaryRefreshCooldown;
    private long quarryPreviewUntilGameTime;
    private int syncedQuarryTier = MiningStationTier.BASIC.ordinal();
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
    private @Nullable UUID quarryExtractorVisualUuid;
    private int quarryExtractorUpdateCooldown;

    public MiningStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.MINING_STATION.get(), worldPosition, blockState);
    }

    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            MiningStationBlockEntity station
    ) {
        if (level.isClientSide()) {
            return;
        }

        // Runs before any mode or ENABLED check, so leftover migration items are handled even
        // while the station is paused or running as a quarry.
        station.dropMigrationOverflow(level, pos);
        if (level instanceof ServerLevel serverLevel) {
            station.tickAreaPreview(serverLevel, pos);
            station.tickProblemPreview(serverLevel, pos);
            station.tickWorkerLifecycle(serverLevel, pos);
            // Quarry mode hands the whole tick to MiningQuarryService and returns, so the
            // blocked-retry and rejected-target cooldowns below, the ENABLED pause and the miner
            // pipeline never run for a quarry station.
            if (station.isUnifiedQuarryMode()) {
                MiningQuarryService.tick(serverLevel, pos, station);
                return;
            }
            station.tickMinerBlockedRetry();
            station.tickRejectedTargetCooldowns();
        }

        // A disabled station drops its water action, path action and current target every tick, so
        // re-enabling starts from a fresh search rather than resuming a half-finished break.
        if (!state.getValue(MiningStationBlock.ENABLED)) {
            station.clearWaterActionState();
            station.clearMinerPathAction();
            station.clearCurrentTarget();
            station.setWorkStatus(WorkStatus.PAUSED);
            return;
        }

        if (level instanceof ServerLevel serverLevel) {
            station.tickMiningJobPerception(serverLevel);
        }

        // Order matters: a pending path action runs first, then recovery, then the current target,
        // then a new search; each branch returns, so only one kind of work happens per tick.
        if (station.hasMinerPathAction()) {
            WorkStatus pathStatus = MiningStationWorkService.workMinerPathAction(
                    level,
                    pos,
                    station
            );
            // The result of the path action is only post-processed on a ServerLevel; on any other
            // Level the raw status from the work service is stored as it is.
            if (level instanceof ServerLevel serverLevel) {
                pathStatus = station.handleMinerPathActionResult(
                        serverLevel,
                        pathStatus
                );
            }
            station.setWorkStatus(pathStatus);
            return;
        }

        if (level instanceof ServerLevel serverLevel
                && station.tickMinerRecovery(serverLevel)) {
            return;
        }

        if (station.hasCurrentTarget()) {
            station.setWorkStatus(
                    MiningStationWorkService.workCurrentTarget(
                            level,
                            pos,
                            station
                    )
            );
            return;
        }

        // Searches are throttled: after one search the next comes SEARCH_COOLDOWN_TICKS later,
        // e.g. 10 ticks is about half a second at 20 ticks per second. The cooldown only counts
        // down while there is no target and no path action.
        if (station.searchCooldown > 0) {
            station.searchCooldown--;
            return;
        }

        station.searchCooldown = SEARCH_COOLDOWN_TICKS;
        station.setWorkStatus(
                MiningStationWorkService.findAndStartNextTarget(
                        level,
                        pos,
                        station
                )
        );
    }

    public MiningStationTier getTier() {
        // The client reads the tier synced from the server in quarry mode; otherwise the tier
        // comes from the block and the upgrade slot, falling back to IRON when the block is not a
        // MiningStationBlock.
        if (level != null && level.isClientSide() && isUnifiedQuarryMode()) {
            return MiningStationTier.byOrdinal(syncedQuarryTier);
        }
        return getBlockState().getBlock() instanceof MiningStationBlock block
                ? block.resolveTier(miningUpgrade.getItem(0))
                : MiningStationTier.IRON;
    }

    public boolean isUnifiedQuarryMode() {
        // Quarry mode is the same condition that allows upgrade cards, so any block that takes an
        // upgrade card always runs the quarry path in serverTick.
        return supportsUpgradeCards();
    }

    public boolean isAreaLocked() {
        // Both the flag and the stored area are needed; a set flag with no area does not count as
        // locked.
        return quarryAreaLocked && lockedQuarryArea != null;
    }

    public @Nullable MiningArea getLockedArea() {
        return lockedQuarryArea;
    }

    /**
     * An unlocked station (no stored area) counts as within the tier; otherwise both width and
     * length must fit under getMaxAreaSize.
     */
    public boolean isLockedAreaWithinCurrentTier() {
        return lockedQuarryArea == null || (lockedQuarryArea.width() <= getMaxAreaSize()
                && lockedQuarryArea.length() <= getMaxAreaSize());
    }

    /**
     * Compares squared distance from the centre of the station block: 9.0 means within 3 blocks,
     * matching MINER_ACTION_DISTANCE. False when there is no owned miner or it is dead.
     */
    public boolean isOperatorNearConsole(ServerLevel level) {
        MiniWorkerEntity worker = getOwnedMiner(level);
        return worker != null && worker.isAlive()
                && worker.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D,
                worldPosition.getZ() + 0.5D) <= 9.0D;
    }
}
