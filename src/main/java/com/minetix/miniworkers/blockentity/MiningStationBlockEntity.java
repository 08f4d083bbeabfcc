package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.entity.MiniWorkerApproach;
import com.minetix.miniworkers.entity.MiniWorkerDirective;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerRole;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;
import com.minetix.miniworkers.entity.QuarryExtractorVisualEntity;
import com.minetix.miniworkers.logic.MiningStationItemHandler;
import com.minetix.miniworkers.logic.MiningStationWorkService;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaPlanner;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobPhase;
import com.minetix.miniworkers.logic.mining.MiningJobPlanner;
import com.minetix.miniworkers.logic.mining.MiningJobType;
import com.minetix.miniworkers.logic.mining.MiningPathActionType;
import com.minetix.miniworkers.logic.mining.MiningQuarryService;
import com.minetix.miniworkers.logic.mining.MiningShaftPlanner;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.MiningWorkerPathPlanner;
import com.minetix.miniworkers.logic.mining.MiningWorkerPerception;
import com.minetix.miniworkers.logic.mining.QuarryBoundaryService;
import com.minetix.miniworkers.logic.mining.QuarryHazardPlugType;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;
import com.minetix.miniworkers.menu.MiningStationMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModEntityTypes;
import com.minetix.miniworkers.registry.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;
public class MiningStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {

    /**
     * Slot count of the main output container; isOutputCompletelyFull walks every one of these
     * slots before it reports the station as full.
     */
    public static final int OUTPUT_SIZE = 36;
    /**
     * The torch reserve is a single slot, and the torchReserve override only lets torches in.
     */
    public static final int TORCH_RESERVE_SIZE = 1;
    /**
     * Two slots for support blocks; the supportReserve override admits only stacks that pass
     * isSupportBlockItem.
     */
    public static final int SUPPORT_RESERVE_SIZE = 2;
    /**
     * The single upgrade slot; slot 0 is what getTier, getMaxAreaSize and onMiningUpgradeChanged
     * read.
     */
    public static final int MINING_UPGRADE_SIZE = 1;
    /**
     * Slot count used only when reading the torch reserve from saved data. Because it is larger
     * than TORCH_RESERVE_SIZE, every stored stack is first read into a temporary container, and
     * migrateReserveStacks then spreads it over the reserve, the output and the overflow.
     */
    private static final int LEGACY_TORCH_RESERVE_SIZE = 3;
    /**
     * Same role for the support reserve: loadAdditional reads nine slots, and whatever does not
     * fit into the two live slots moves on to the output and then to the overflow.
     */
    private static final int LEGACY_SUPPORT_RESERVE_SIZE = 9;

    @Deprecated
    public static final int SEAL_BLOCK_RESERVE_SIZE = 2;

    /**
     * Wait between target searches in serverTick and between area validations in
     * prepareUnlockedQuarry; because the counter is reset to 10 and then counted down to 0, the
     * work runs on every eleventh tick while idle.
     */
    private static final int SEARCH_COOLDOWN_TICKS = 10;
    /**
     * Length of an area preview started by showAreaPreview, which also sets
     * quarryPreviewUntilGameTime this many ticks ahead for the client.
     */
    private static final int AREA_PREVIEW_DURATION_TICKS = 100;
    /**
     * Gap between preview spawns. With 100 ticks of preview and the countdown reset to 10 after
     * each spawn, tickAreaPreview spawns on ticks 1, 12, 23 and so on up to 100, ten spawns in
     * all.
     */
    private static final int AREA_PREVIEW_INTERVAL_TICKS = 10;
    /**
     * Problem previews last 80 ticks; with a reset of 5 between spawns they spawn on ticks 1, 7,
     * 13 and so on up to 79, fourteen times.
     */
    private static final int PROBLEM_PREVIEW_DURATION_TICKS = 80;
    private static final int PROBLEM_PREVIEW_INTERVAL_TICKS = 5;
    /**
     * Shared by lockQuarryArea, showAreaPreview and shouldRefreshQuarryBoundary; the last returns
     * true on one call out of every 101.
     */
    private static final int BOUNDARY_REFRESH_INTERVAL_TICKS = 100;
    /**
     * Radius handed to workerLifecycle.tick and workerLifecycle.remove when they look for this
     * station's worker around its position.
     */
    private static final double WORKER_SEARCH_RADIUS = 48.0D;
    /**
     * Returned unchanged by getWorkerIdleRange.
     */
    private static final int WORKER_IDLE_RANGE = 3;
    /**
     * Worker reach in blocks. It is compared as a squared distance (9) against the station block's
     * centre in isOperatorNearConsole and getWorkerDirective; the other reach checks in this class
     * use the literal 9 for the same three blocks.
     */
    private static final double MINER_ACTION_DISTANCE = 3.0D;
    /**
     * Ticks a blocked action target stays blocked before tickMinerBlockedRetry forgets it; counted
     * only in worker mode, because serverTick returns before tickMinerBlockedRetry in quarry mode.
     */
    private static final int MINER_BLOCKED_RETRY_TICKS = 200;
    /**
     * 1200 ticks, one minute at the game's 20 ticks per second. rejectTarget stores this count and
     * tickRejectedTargetCooldowns lowers it by one per worker-mode tick until the entry is
     * removed.
     */
    private static final int REJECTED_TARGET_COOLDOWN_TICKS = 20 * 60;

    /**
     * Keys under which saveAdditional writes and loadAdditional reads each value. Changing one of
     * these strings makes existing saves fall back to the loader's default for that value.
     */
    private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
    private static final String TORCH_RESERVE_TAG = "TorchReserve";
    private static final String SUPPORT_RESERVE_TAG = "SupportReserve";
    private static final String MINING_UPGRADE_TAG = "MiningUpgrade";
    /**
     * Read by loadAdditional as a second source for the support reserve but never written by
     * saveAdditional.
     */
    private static final String LEGACY_SEAL_BLOCK_RESERVE_TAG = "SealBlockReserve";
    /**
     * The overflow is saved too, so stacks still waiting to be dropped survive a save made before
     * the next tick.
     */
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
    /**
     * Written only into the tag built by getUpdateTag. loadAdditional checks it first and, when it
     * is true, reads just the visual fields through loadQuarryVisualState instead of the full
     * state.
     */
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
     * Copied into quarryLayoutVersion whenever lockQuarryArea runs; saveAdditional writes the
     * version only while an area is locked.
     */
    private static final int CURRENT_QUARRY_LAYOUT_VERSION = 1;
    /**
     * Bound applied in loadAdditional: a saved maintenance queue longer than this is trimmed from
     * its tail.
     */
    private static final int MAX_SAVED_QUARRY_MAINTENANCE_TARGETS = 16;

    /**
     * Each container forwards setChanged to the block entity, so any slot edit, whether from a
     * menu or from automation, marks the station's data as needing a save.
     */
    private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Only items accepted by isTorchItem may go in; insertIntoContainer consults canPlaceItem when
     * it fills empty slots during save migration.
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

    /**
     * Only blocks accepted by isSupportBlockItem may go in, which covers both the seal and the
     * lava-cap materials shown in getWorkerDirective.
     */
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

    /**
     * A card is accepted only on blocks that support upgrade cards. Instead of just marking the
     * entity, setChanged runs onMiningUpgradeChanged, which re-checks the area or tier, refreshes
     * syncedQuarryTier and then marks the entity itself.
     */
    private final SimpleContainer miningUpgrade = new SimpleContainer(MINING_UPGRADE_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return supportsUpgradeCards() && isMiningUpgrade(stack);
        }

        @Override
        public void setChanged() {
            onMiningUpgradeChanged();
        }
    };

    /**
     * Twelve-slot holding area for stacks that fit neither their reserve nor the output while a
     * save is migrated; serverTick drops its contents at the station on the next tick through
     * dropMigrationOverflow.
     */
    private final SimpleContainer migrationOverflow = new SimpleContainer(12);

    /**
     * Transfer-API views over the containers; each is exposed by its own getter and the three are
     * also combined below.
     */
    private final ResourceHandler<ItemResource> torchReserveHandler =
            VanillaContainerWrapper.of(torchReserve);

    private final ResourceHandler<ItemResource> supportReserveHandler =
            VanillaContainerWrapper.of(supportReserve);

    private final ResourceHandler<ItemResource> outputHandler =
            VanillaContainerWrapper.of(outputInventory);

    /**
     * The handler returned by getItemHandler, built from the torch, support and output handlers.
     */
    private final ResourceHandler<ItemResource> automationHandler = new MiningStationItemHandler(
            torchReserveHandler,
            supportReserveHandler,
            outputHandler
    );
    /**
     * Tracks which worker belongs to this station. Ownership checks, lookups, release and removal
     * all go through it, and its state is saved and loaded along with the station.
     */
    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();

    /**
     * Status shown to players and sent to clients in getUpdateTag; loadAdditional forces PAUSED
     * whenever the block is disabled.
     */
    private WorkStatus workStatus = WorkStatus.IDLE;
    /**
     * Shared countdown for the worker-mode search and prepareUnlockedQuarry's validation;
     * onMiningUpgradeChanged and tickMinerRecovery set it to 0 so the next tick acts at once.
     */
    private int searchCooldown;
    /**
     * Position in the mining plan. In quarry mode it indexes MiningQuarryService plan positions
     * and equals totalPlanPositions when finished; setResolvedArea divides it by the area's cell
     * count to find how many layers are done.
     */
    private int miningCursor;
    /**
     * The block being mined; every setter stores an immutable copy.
     */
    private @Nullable BlockPos currentTarget;
    /**
     * Progress counts up toward requiredMiningTicks, which the start methods clamp to at least 1
     * so the break-stage division in updateBreakProgress never divides by zero.
     */
    private int currentMiningProgress;
    private int requiredMiningTicks;
    /**
     * Last crack stage sent to clients for currentTarget; -1 means none is showing, and
     * clearBreakProgress then skips the clear packet.
     */
    private int lastBreakStage = -1;
    /**
     * Long.MIN_VALUE marks that no area has been adopted, so the first setResolvedArea sees a
     * different signature and resets progress.
     */
    private long areaSignature = Long.MIN_VALUE;
    private int areaWidth;
    private int areaLength;
    /**
     * Layer being worked, kept for display. lockQuarryArea, setResolvedArea, startQuarryTarget,
     * completeQuarryTarget and loadAdditional all recompute it.
     */
    private int currentY;
    private int minY;
    /**
     * Result of the last area validation; getAreaWidth, getAreaLength and getWorkerLeashDistance
     * treat anything but VALID as no area.
     */
    private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;
    /**
     * Remaining ticks and spawn countdowns for the area and problem previews, advanced by
     * tickAreaPreview and tickProblemPreview.
     */
    private int areaPreviewTicks;
    private int areaPreviewCooldown;
    private int problemPreviewTicks;
    private int problemPreviewCooldown;
    /**
     * Integer.MIN_VALUE means no torch height has been recorded yet.
     */
    private int lastTorchY = Integer.MIN_VALUE;
    /**
     * Countdown behind shouldCheckAreaConflicts, which allows one check in every 41 calls.
     */
    private int conflictCheckCooldown;
    /**
     * Block the current problem refers to. While the status is CLEARING_WATER or SEALING_WATER it
     * is also the water target for directives and for the water jobs built in
     * synchronizeMiningJobStatus.
     */
    private @Nullable BlockPos problemPosition;
    /**
     * Retry counter shared by recordWaterProblemAttempt, recordQuarryLayerRetry and
     * beginQuarryWaterSettling; setProblemPosition zeroes it whenever the problem moves.
     */
    private int waterProblemAttempts;
    /**
     * Area the worker currently works in, null when no valid area is known. loadAdditional keeps
     * it only for a locked quarry.
     */
    private @Nullable MiningArea resolvedArea;
    /**
     * Last action target handed to the worker. Each change made through trackMinerActionTarget
     * clears the blocked state below, so a block only ever suppresses the target it was recorded
     * for.
     */
    private @Nullable BlockPos minerDirectiveActionTarget;
    /**
     * Target the worker could not reach. getWorkerDirective skips it and both authorization
     * methods report BLOCKED or NO_SAFE_DESCENT for it until minerBlockedRetryTicks runs out.
     */
    private @Nullable BlockPos minerBlockedActionTarget;
    private int minerBlockedRetryTicks;
    /**
     * Current path-clearing action; hasMinerPathAction needs a type other than NONE and a target.
     */
    private MiningPathActionType minerPathActionType = MiningPathActionType.NONE;
    private @Nullable BlockPos minerPathActionTarget;
    private int minerPathActionProgress;
    private int minerPathActionRequiredTicks;
    private int minerPathActionBreakStage = -1;
    /**
     * Last movement target handed out in getWorkerDirective, read by onWorkerNavigationFailed,
     * getMinerTravelStatus and rememberReachedShaftAnchor. Like the other directive fields it is
     * not saved and starts null after a load.
     */
    private @Nullable BlockPos minerCurrentWaypoint;
    /**
     * True when the blocked target failed for lack of a safe descent rather than for a plain
     * obstacle.
     */
    private boolean minerNoSafeDescent;
    private MiningWorkerAiState minerAiState = MiningWorkerAiState.IDLE_AT_STATION;
    /**
     * Most recent shaft stair spot the worker stood on safely. Recovery tries it at stage 1, and
     * new planning jobs use it as their anchor.
     */
    private @Nullable BlockPos lastSafeShaftAnchor;
    /**
     * Shaft position recorded when the worker first leaves the area to follow ore. Recovery tries
     * it first (stage 0), and tickMinerRecovery clears it once the worker is back.
     */
    private @Nullable BlockPos branchEntryAnchor;
    /**
     * Safe spot the worker is sent to after a failure; while set, it overrides the other
     * directives in getWorkerDirective.
     */
    private @Nullable BlockPos recoveryTarget;
    /**
     * Candidate selectRecoveryTarget tries next: 0 branch entry, 1 last safe anchor, 2 shaft
     * entrance, 3 home; loadAdditional clamps it to that range.
     */
    private int recoveryStage;
    /**
     * Whether currentTarget belongs to an ore branch; loadAdditional drops the flag when there is
     * no target.
     */
    private boolean activeTargetOreBranch;
    /**
     * Layout version passed to every path and shaft planner call. setResolvedArea resets it to 1
     * for a new area, and loadAdditional picks 0 for saves that show progress but store no
     * version.
     */
    private int shaftLayoutVersion = 1;
    /**
     * The worker-mode job. Every change goes through setActiveMiningJob, which marks the entity
     * only when the job really differs.
     */
    private MiningJob activeMiningJob = MiningJob.idle();
    /**
     * Countdown that makes tickMiningJobPerception look at the worker's surroundings once every
     * nine ticks.
     */
    private int minerPerceptionCooldown;
    /**
     * A target counts as rejected while it has an entry in the cooldown map. The reason map holds
     * the matching failure, and both are filled and expired together.
     */
    private final Map<BlockPos, Integer> rejectedTargetCooldowns = new HashMap<>();
    private final Map<BlockPos, MiningFailureReason> rejectedTargetReasons = new HashMap<>();
    /**
     * Up to four distinct marker positions; addBoundMarker enforces both limits.
     */
    private final List<BlockPos> boundMarkerPositions = new ArrayList<>(4);
    /**
     * Position queues kept free of duplicates by addUnique; each is saved as a flat x, y, z array.
     */
    private final Deque<BlockPos> oreQueue = new ArrayDeque<>();
    private final Deque<BlockPos> backfillQueue = new ArrayDeque<>();
    private final Deque<BlockPos> temporaryWaterSeals = new ArrayDeque<>();
    /**
     * Quarry hazard plugs by position. Only temporary types are returned by
     * getTemporaryQuarryHazardPlugPositions and count for isQuarryHazardPlugCleanupTarget.
     */
    private final Map<BlockPos, QuarryHazardPlugType> quarryHazardPlugs = new HashMap<>();
    /**
     * Earliest game time for the plug cleanup check. -1 is set by deferQuarryHazardPlugCleanup
     * when no level is attached, and clearQueuedWork resets it to 0.
     */
    private long quarryHazardCleanupAfterGameTime;
    /**
     * isAreaLocked needs both the flag and lockedQuarryArea; loadAdditional clears the flag when
     * the stored bounds do not form a valid area.
     */
    private boolean quarryAreaLocked;
    private int quarryLayoutVersion = CURRENT_QUARRY_LAYOUT_VERSION;
    private @Nullable MiningArea lockedQuarryArea;
    /**
     * Set once prepareUnlockedQuarry has wiped worker-mode state. loadAdditional sets it only for
     * locked stations, so unlocked ones repeat the wipe after every load.
     */
    private boolean unifiedRuntimePrepared;
    private int boundaryRefreshCooldown;
    /**
     * Game time up to which the quarry preview stays visible; isQuarryPreviewActive compares
     * against it inclusively.
     */
    private long quarryPreviewUntilGameTime;
    /**
     * Tier ordinal received in the client update tag; getTier uses it on the client in quarry mode
     * because the item slots are not part of that tag.
     */
    private int syncedQuarryTier = MiningStationTier.BASIC.ordinal();
    /**
     * Machine phase, its length, its remaining ticks and the game time it began;
     * setQuarryMachinePhase sets all four together and tickQuarryMachinePhase counts the remainder
     * down.
     */
    private QuarryMachinePhase quarryMachinePhase = QuarryMachinePhase.IDLE;
    private int quarryPhaseTicksRemaining;
    private int quarryPhaseDuration;
    private long quarryPhaseStartedGameTime;
    /**
     * Block state id of the quarry target when it was chosen; isCurrentQuarryTargetState compares
     * against it, and clearing a quarry target stores -1.
     */
    private int quarryTargetStateId = -1;
    /**
     * Kind of quarry target. The four kind flags are set together in startQuarryTarget and reset
     * together in clearCurrentTarget.
     */
    private boolean quarryObstructionTarget;
    /**
     * Saved progress of the obstruction scan, kept at zero or above by its setter.
     */
    private int quarryObstructionScanCursor;
    /**
     * Countdown behind shouldScanQuarryObstructions; it is not saved.
     */
    private int quarryObstructionScanCooldown;
    /**
     * Maintenance run state: a duplicate-free queue of targets, whether a run is active, whether
     * it was dirtied during the run, and how many scan positions remain.
     */
    private final Deque<BlockPos> quarryMaintenanceTargets = new ArrayDeque<>();
    private boolean quarryMaintenanceActive;
    private boolean quarryMaintenanceDirty;
    private int quarryMaintenanceScanRemaining;
    /**
     * beginQuarryMaintenance can request a layer verification; completeQuarryMaintenance then
     * stores the mining cursor of the verified layer. -1 means no layer is verified.
     */
    private boolean quarryLayerVerificationPending;
    private int quarryVerifiedLayerCursor = -1;
    private boolean quarryWaterSourceTarget;
    private boolean quarryWaterSealTarget;
    private boolean quarryLavaSealTarget;
    /**
     * Water group tracking: origins within a caller-given Manhattan radius of this position count
     * as one group sharing one attempt counter.
     */
    private @Nullable BlockPos quarryWaterGroupPosition;
    private int quarryWaterGroupAttempts;
    /**
     * Settling state: where water is expected to settle, the ticks left, and how many settle
     * rounds have run.
     */
    private @Nullable BlockPos quarryWaterSettlePosition;
    private int quarryWaterSettleTicks;
    private int quarryWaterSettleAttempts;
    /**
     * Position and consecutive count of seal attempts on one plug.
     */
    private @Nullable BlockPos quarrySealAttemptPosition;
    private int quarrySealAttempts;
    /**
     * Where the extractor was before the current target and when the move began; both go to
     * clients for the move animation.
     */
    private @Nullable BlockPos quarryPreviousVisualTarget;
    private long quarryTargetMoveStartedGameTime;
    /**
     * Entity id of the spawned extractor visual. It is not saved, so after a reload
     * updateQuarryExtractorVisual spawns and binds a new one.
     */
    private @Nullable UUID quarryExtractorVisualUuid;
    /**
     * Throttles visual refreshes to one in every four calls.
     */
    private int quarryExtractorUpdateCooldown;

    public MiningStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.MINING_STATION.get(), worldPosition, blockState);
    }

    /**
     * Per-tick entry point; all work happens on the server.
     */
    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            MiningStationBlockEntity station
    ) {
        // Client copies hold only the visual state read from the update tag, so they do no work
        // here.
        if (level.isClientSide()) {
            return;
        }

        // Stacks left over from save migration are dropped before anything else, in both modes.
        station.dropMigrationOverflow(level, pos);
        if (level instanceof ServerLevel serverLevel) {
            // Previews and worker ownership advance in both modes.
            station.tickAreaPreview(serverLevel, pos);
            station.tickProblemPreview(serverLevel, pos);
            station.tickWorkerLifecycle(serverLevel, pos);
            // Quarry mode hands the rest of the tick to MiningQuarryService and returns, so the
            // ENABLED check and every worker-mode step below are skipped.
            if (station.isUnifiedQuarryMode()) {
                MiningQuarryService.tick(serverLevel, pos, station);
                return;
            }
            // Both countdowns run before the ENABLED check, so blocked targets and rejections
            // still expire while the station is paused.
            station.tickMinerBlockedRetry();
            station.tickRejectedTargetCooldowns();
        }

        // A disabled station drops its water action, path action and target on every tick and
        // reports PAUSED.
        if (!state.getValue(MiningStationBlock.ENABLED)) {
            station.clearWaterActionState();
            station.clearMinerPathAction();
            station.clearCurrentTarget();
            station.setWorkStatus(WorkStatus.PAUSED);
            return;
        }

        if (level instanceof ServerLevel serverLevel) {
            // Perception may start a path action or fail the current job, and the checks below see
            // the result in the same tick.
            station.tickMiningJobPerception(serverLevel);
        }

        // A running path action comes before recovery and the target; a failing result is turned
        // into a rejected target and recovery by handleMinerPathActionResult.
        if (station.hasMinerPathAction()) {
            WorkStatus pathStatus = MiningStationWorkService.workMinerPathAction(
                    level,
                    pos,
                    station
            );
            if (level instanceof ServerLevel serverLevel) {
                pathStatus = station.handleMinerPathActionResult(
                        serverLevel,
                        pathStatus
                );
            }
            station.setWorkStatus(pathStatus);
            return;
        }

        // Recovery takes the tick while the worker is still travelling; once it finishes or has no
        // target it returns false and the tick goes on.
        if (level instanceof ServerLevel serverLevel
                && station.tickMinerRecovery(serverLevel)) {
            return;
        }

        // A target in progress is worked every tick without waiting for the search cooldown.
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

        // Without a target, searches are throttled: ten ticks are skipped after each search, so a
        // search runs on every eleventh idle tick.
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

    /**
     * On the client in quarry mode the upgrade slot is not synced, so the ordinal from the update
     * tag decides. Otherwise the block resolves the tier from the card in slot 0, and a block of
     * another type falls back to IRON.
     */
    public MiningStationTier getTier() {
        if (level != null && level.isClientSide() && isUnifiedQuarryMode()) {
            return MiningStationTier.byOrdinal(syncedQuarryTier);
        }
        return getBlockState().getBlock() instanceof MiningStationBlock block
                ? block.resolveTier(miningUpgrade.getItem(0))
                : MiningStationTier.IRON;
    }

    /**
     * Quarry mode depends on the block type alone, never on the card in the slot.
     */
    public boolean isUnifiedQuarryMode() {
        return supportsUpgradeCards();
    }

    public boolean isAreaLocked() {
        return quarryAreaLocked && lockedQuarryArea != null;
    }

    public @Nullable MiningArea getLockedArea() {
        return lockedQuarryArea;
    }

    /**
     * No locked area counts as fitting. A locked 20 by 20 area under a tier maximum of 16 fails,
     * which onMiningUpgradeChanged reports as NEEDS_HIGHER_TIER.
     */
    public boolean isLockedAreaWithinCurrentTier() {
        return lockedQuarryArea == null || (lockedQuarryArea.width() <= getMaxAreaSize()
                && lockedQuarryArea.length() <= getMaxAreaSize());
    }

    /**
     * True when the owned worker is alive and within three blocks of the station block's centre.
     */
    public boolean isOperatorNearConsole(ServerLevel level) {
        MiniWorkerEntity worker = getOwnedMiner(level);
        return worker != null && worker.isAlive()
                && worker.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D,
                worldPosition.getZ() + 0.5D) <= MINER_ACTION_DISTANCE * MINER_ACTION_DISTANCE;
    }

    /**
     * Answer to whether the worker may act on a target: READY within three blocks, MOVING while it
     * is missing or still far away, and the others when no standing spot exists or the target is
     * marked blocked.
     */
    public enum MiningAuthorization {
        READY,
        MOVING,
        BLOCKED,
        NO_WORK_POSITION,
        NO_SAFE_DESCENT
    }

    /**
     * Resets the legacy mining runtime once, then periodically re-validates the marker-bound area
     * until it can be locked.
     */
    public void prepareUnlockedQuarry(ServerLevel level) {
        // Runs once per load of an unlocked station, clearing every worker-mode target, queue,
        // anchor and job so quarry mode starts from a clean state.
        if (!unifiedRuntimePrepared) {
            clearCurrentTarget();
            clearQueuedWork();
            recoveryTarget = null;
            branchEntryAnchor = null;
            lastSafeShaftAnchor = null;
            setActiveMiningJob(MiningJob.idle());
            unifiedRuntimePrepared = true;
        }

        // Validation is throttled like the worker search, running on every eleventh call.
        if (searchCooldown > 0) {
            searchCooldown--;
            return;
        }

        searchCooldown = SEARCH_COOLDOWN_TICKS;
        MiningAreaResult result = MiningAreaPlanner.validateBoundArea(
                level,
                worldPosition,
                getMaxAreaSize(),
                boundMarkerPositions,
                true
        );

        // A valid area is adopted as the resolved area but not locked; only lockQuarryArea locks
        // it.
        if (result.hasArea()) {
            setResolvedArea(result.area());
            setWorkStatus(WorkStatus.AREA_READY);
        } else {
            // A failed validation drops the resolved area and maps to a player-facing status; no
            // markers and missing markers both show as NO_AREA.
            setAreaStatus(result.status());
            setWorkStatus(result.status() == MiningAreaResult.Status.UNBOUND
                    || result.status() == MiningAreaResult.Status.MISSING_MARKERS
                    ? WorkStatus.NO_AREA
                    : mapAreaStatus(result.status()));
        }
    }

    /**
     * Locks the marked area into a quarry. The loaded markers are removed and handed back to the
     * locking player, or dropped at the player's feet if the inventory is full.
     */
    public boolean lockQuarryArea(ServerLevel level, Player player) {
        // Only quarry-mode stations can lock, and only once; a second attempt reports AREA_LOCKED.
        if (!isUnifiedQuarryMode() || isAreaLocked()) {
            setWorkStatus(isAreaLocked() ? WorkStatus.AREA_LOCKED : WorkStatus.NO_AREA);
            return false;
        }

        // The markers are checked again at the moment of locking instead of trusting the last
        // periodic result.
        MiningAreaResult result = MiningAreaPlanner.validateBoundArea(
                level,
                worldPosition,
                getMaxAreaSize(),
                boundMarkerPositions,
                true
        );
        // On failure only the area status and the work status change, and the markers stay in the
        // world.
        if (!result.hasArea()) {
            setAreaStatus(result.status());
            setWorkStatus(mapAreaStatus(result.status()));
            return false;
        }

        MiningArea area = result.area();
        // Locking leaves the station disabled. setEnabled runs before the lock flag is set, so it
        // reports PAUSED, which the AREA_LOCKED status at the end replaces.
        setEnabled(false);
        clearCurrentTarget();
        clearQueuedWork();
        // Every cursor and per-run counter restarts so the plan begins at its first position.
        miningCursor = 0;
        quarryObstructionScanCursor = 0;
        resetQuarryMaintenance();
        quarryVerifiedLayerCursor = -1;
        resetQuarryWaterResolution();
        quarryPreviousVisualTarget = null;
        quarryTargetMoveStartedGameTime = 0L;
        quarryMachinePhase = QuarryMachinePhase.IDLE;
        // From here on the locked area, not the markers, defines the quarry; width, length and
        // heights are copied so the status getters keep working after the markers are gone.
        quarryAreaLocked = true;
        quarryLayoutVersion = CURRENT_QUARRY_LAYOUT_VERSION;
        lockedQuarryArea = area;
        resolvedArea = area;
        areaStatus = MiningAreaResult.Status.VALID;
        areaSignature = area.signature();
        areaWidth = area.width();
        areaLength = area.length();
        // Work starts one block below the area's surface height.
        currentY = area.surfaceY() - 1;
        minY = area.minY();

        int returnedMarkers = 0;
        // Only markers that are loaded, still marker blocks and really replaced with air are
        // counted and handed back as items.
        for (BlockPos markerPos : List.copyOf(boundMarkerPositions)) {
            if (level.isLoaded(markerPos)
                    && level.getBlockState(markerPos).is(ModBlocks.MINING_MARKER.get())
                    && level.setBlock(markerPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                returnedMarkers++;
            }
        }
        // The list is emptied even for markers that could not be removed, such as ones in unloaded
        // chunks.
        boundMarkerPositions.clear();
        if (returnedMarkers > 0) {
            ItemStack markerStack = new ItemStack(ModItems.MINING_MARKER.get(), returnedMarkers);
            // Inventory.add shrinks the stack by what it stored; with four markers and room for
            // three, one is left and dropped at the player's position.
            player.getInventory().add(markerStack);
            if (!markerStack.isEmpty()) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(), markerStack);
            }
        }

        // The boundary is drawn at once and its refresh countdown restarted, so the next periodic
        // refresh waits its full interval.
        QuarryBoundaryService.refreshLoadedBoundary(level, area);
        boundaryRefreshCooldown = BOUNDARY_REFRESH_INTERVAL_TICKS;
        setWorkStatus(WorkStatus.AREA_LOCKED);
        setChanged();
        sendQuarryVisualUpdate();
        return true;
    }

    /**
     * Converts a planner result into the status shown on the station; the switch covers every
     * planner status.
     */
    private static WorkStatus mapAreaStatus(MiningAreaResult.Status status) {
        return switch (status) {
            case VALID -> WorkStatus.AREA_READY;
            case UNBOUND, MISSING_MARKERS -> WorkStatus.NO_AREA;
            case MISSING_MARKER -> WorkStatus.MISSING_MARKER;
            case INVALID_AREA -> WorkStatus.INVALID_AREA;
            case AREA_TOO_LARGE -> WorkStatus.AREA_TOO_LARGE;
            case AREA_CLAIMED -> WorkStatus.AREA_CLAIMED;
            case AREA_CONFLICT -> WorkStatus.AREA_CONFLICT;
            case AMBIGUOUS_MARKERS -> WorkStatus.AMBIGUOUS_MARKERS;
        };
    }

    /**
     * True only for MiningStationBlock blocks that report card support; this check alone decides
     * quarry mode throughout the class.
     */
    public boolean supportsUpgradeCards() {
        return getBlockState().getBlock() instanceof MiningStationBlock block && block.supportsUpgradeCards();
    }

    /**
     * The limit comes from the block and the card in slot 0; a block of another type falls back to
     * IRON's limit.
     */
    public int getMaxAreaSize() {
        return getBlockState().getBlock() instanceof MiningStationBlock block
                ? block.resolveMaxAreaSize(miningUpgrade.getItem(0))
                : MiningStationTier.IRON.getMaxAreaSize();
    }

    public int getShaftLayoutVersion() {
        return shaftLayoutVersion;
    }

    public MiningJob getActiveMiningJob() {
        return activeMiningJob;
    }

    public @Nullable BlockPos getLastSafeShaftAnchor() {
        return lastSafeShaftAnchor;
    }

    public MiningFailureReason getMiningFailureReason() {
        return activeMiningJob.failureReason();
    }

    public SimpleContainer getOutputInventory() {
        return outputInventory;
    }

    /**
     * Full means each slot holds a stack at its own limit, the smaller of the item's and the
     * container's maximum. Any empty slot or short stack, such as 63 cobblestone in one of the 36
     * slots, returns false.
     */
    public boolean isOutputCompletelyFull() {
        for (int slot = 0; slot < outputInventory.getContainerSize(); slot++) {
            ItemStack itemStack = outputInventory.getItem(slot);
            if (itemStack.isEmpty() || itemStack.getCount() < Math.min(
                    itemStack.getMaxStackSize(),
                    outputInventory.getMaxStackSize(itemStack)
            )) {
                return false;
            }
        }
        return true;
    }

    public SimpleContainer getTorchReserve() {
        return torchReserve;
    }

    public SimpleContainer getSupportReserve() {
        return supportReserve;
    }

    public SimpleContainer getMiningUpgrade() {
        return miningUpgrade;
    }

    @Deprecated
    public SimpleContainer getSealBlockReserve() {
        return getSupportReserve();
    }

    public ResourceHandler<ItemResource> getOutputHandler() {
        return outputHandler;
    }

    public ResourceHandler<ItemResource> getTorchReserveHandler() {
        return torchReserveHandler;
    }

    public ResourceHandler<ItemResource> getSupportReserveHandler() {
        return supportReserveHandler;
    }

    @Deprecated
    public ResourceHandler<ItemResource> getSealBlockReserveHandler() {
        return getSupportReserveHandler();
    }

    public ResourceHandler<ItemResource> getItemHandler() {
        return automationHandler;
    }

    /**
     * A block without the ENABLED property counts as disabled.
     */
    public boolean isEnabled() {
        BlockState state = getBlockState();
        return state.hasProperty(MiningStationBlock.ENABLED) && state.getValue(MiningStationBlock.ENABLED);
    }

    @Override
    public MiniWorkerRole getWorkerRole() {
        return MiniWorkerRole.MINER;
    }

    /**
     * The worker counts as active exactly while the block is enabled.
     */
    @Override
    public boolean isWorkerActive() {
        return isEnabled();
    }

    @Override
    public boolean isWorkerOwnedBy(UUID workerUuid) {
        return workerLifecycle.isOwnedBy(workerUuid);
    }

    /**
     * Builds the worker's next order: where to go, how to approach, its pose and the item it
     * holds. Quarry mode only poses the operator at the console; worker mode tries recovery,
     * planning, the planned job, the general action target, the shaft entrance, holding position
     * and finally home, in that order.
     */
    @Override
    public MiniWorkerDirective getWorkerDirective() {
        // Callers on the client get a fixed idle order at home.
        if (!(level instanceof ServerLevel serverLevel)) {
            return new MiniWorkerDirective(
                    Optional.empty(),
                    MiniWorkerApproach.HOME,
                    MiniWorkerVisualState.IDLE,
                    ItemStack.EMPTY
            );
        }

        if (isUnifiedQuarryMode()) {
            // In quarry mode the worker only operates the console; its pose mirrors the machine status.
            MiniWorkerEntity operator = getOwnedMiner(serverLevel);
            // Same three-block test as isOperatorNearConsole, measured to the station block's
            // centre.
            boolean operatorNearby = operator != null
                    && operator.isAlive()
                    && operator.distanceToSqr(
                    worldPosition.getX() + 0.5D,
                    worldPosition.getY() + 0.5D,
                    worldPosition.getZ() + 0.5D
            ) <= MINER_ACTION_DISTANCE * MINER_ACTION_DISTANCE;
            // Statuses in which the machine is busy and the operator should appear to be running
            // it.
            boolean machineWorking = workStatus == WorkStatus.OPERATING
                    || workStatus == WorkStatus.MOVING_EXTRACTOR
                    || workStatus == WorkStatus.SCANNING
                    || workStatus == WorkStatus.LOWERING_PROBE
                    || workStatus == WorkStatus.PULLING_UP
                    || workStatus == WorkStatus.CLEARING_OBSTRUCTION
                    || workStatus == WorkStatus.MAINTAINING_SHAFT
                    || workStatus == WorkStatus.CLEARING_CURRENT_LAYER
                    || workStatus == WorkStatus.SEALING_WATER
                    || workStatus == WorkStatus.CAPPING_LAVA
                    || workStatus == WorkStatus.SETTLING_WATER
                    || workStatus == WorkStatus.SOLVING_WATER
                    || workStatus == WorkStatus.CLEARING_SAFETY_PLUG;
            MiniWorkerVisualState visualState;
            // Pose precedence: an absent operator is always idle, and the pumping statuses are
            // tested before the general working set, so SOLVING_WATER, which is in both, shows
            // PUMPING.
            if (!operatorNearby) {
                visualState = MiniWorkerVisualState.IDLE;
            } else if (workStatus == WorkStatus.PUMPING_WATER
                    || workStatus == WorkStatus.FINDING_WATER_SOURCE
                    || workStatus == WorkStatus.SOLVING_WATER) {
                visualState = MiniWorkerVisualState.PUMPING;
            } else if (machineWorking) {
                visualState = MiniWorkerVisualState.OPERATING;
            } else if (workStatus == WorkStatus.COMPLETE) {
                visualState = MiniWorkerVisualState.OPERATOR_COMPLETE;
            } else if (isQuarryWarningStatus(workStatus)) {
                visualState = MiniWorkerVisualState.OPERATOR_WARNING;
            } else {
                visualState = MiniWorkerVisualState.IDLE;
            }
            // Any pose other than IDLE keeps the operator at the console.
            boolean exclusiveMachineAction = visualState != MiniWorkerVisualState.IDLE;
            ItemStack heldItem;
            // Lava capping shows the first non-plank support block, water sealing shows the first
            // support block of any kind, and either can be empty when the reserve is.
            if (workStatus == WorkStatus.CAPPING_LAVA) {
                heldItem = getSafeSupportReservePreview();
            } else if (workStatus == WorkStatus.SEALING_WATER) {
                heldItem = getSupportReservePreview();
            } else if (visualState == MiniWorkerVisualState.PUMPING) {
                heldItem = new ItemStack(Items.SPONGE);
            } else if (visualState == MiniWorkerVisualState.OPERATING) {
                heldItem = new ItemStack(Items.LEVER);
            } else {
                heldItem = ItemStack.EMPTY;
            }
            // An operator standing nearby in the idle pose gets no target; otherwise it is sent to
            // the station position.
            return new MiniWorkerDirective(
                    operatorNearby && !exclusiveMachineAction
                            ? Optional.empty()
                            : Optional.of(worldPosition),
                    MiniWorkerApproach.HOME,
                    visualState,
                    heldItem
            );
        }

        // The owned worker may be null here; each branch below allows for that.
        MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(serverLevel, worldPosition, getWorkerRole());
        // If the worker has just reached its waypoint on a safe stair spot, that spot becomes the
        // last safe shaft anchor.
        rememberReachedShaftAnchor(serverLevel, worker);

        // Recovery wins unless a path action or water action is running. The worker is routed
        // toward the recovery target through shaft waypoints and told to stay put when no waypoint
        // is found.
        if (recoveryTarget != null && !hasMinerPathAction() && getWaterActionTarget() == null) {
            trackMinerActionTarget(recoveryTarget);
            BlockPos movementTarget = recoveryTarget;
            if (worker != null && resolvedArea != null) {
                movementTarget = MiningWorkerPathPlanner.resolveWorkWaypoint(
                        serverLevel, resolvedArea, worker.blockPosition(), recoveryTarget, worldPosition, shaftLayoutVersion
                ).orElse(worker.blockPosition());
            }
            minerCurrentWaypoint = movementTarget;
            return new MiniWorkerDirective(
                    Optional.of(movementTarget), MiniWorkerApproach.DIRECT, MiniWorkerVisualState.IDLE, ItemStack.EMPTY
            );
        }

        // A job still in PLAN sends the worker to its anchor, or to the shaft entrance when it has
        // none; if neither exists, the later branches decide.
        if (currentTarget != null
                && activeMiningJob.targets(currentTarget)
                && activeMiningJob.phase() == MiningJobPhase.PLAN
                && !hasMinerPathAction()
                && getWaterActionTarget() == null) {
            BlockPos planningAnchor = activeMiningJob.anchor();
            if (planningAnchor == null && resolvedArea != null) {
                planningAnchor = MiningWorkerPathPlanner.findShaftEntrance(
                        serverLevel, resolvedArea, worldPosition, shaftLayoutVersion
                ).orElse(null);
            }
            if (planningAnchor != null) {
                trackMinerActionTarget(currentTarget);
                minerCurrentWaypoint = planningAnchor;
                return new MiniWorkerDirective(
                        Optional.of(planningAnchor), MiniWorkerApproach.DIRECT, MiniWorkerVisualState.IDLE, getTier().createPickaxeStack()
                );
            }
        }

        // With a planned work position, a job in WORK with a mining status makes the worker face
        // the target; in any other case it walks to the movement goal or, lacking one, the work
        // position.
        if (currentTarget != null
                && activeMiningJob.targets(currentTarget)
                && activeMiningJob.workPosition() != null
                && !hasMinerPathAction()
                && getWaterActionTarget() == null) {
            if (activeMiningJob.phase() == MiningJobPhase.WORK && isMiningProgressStatus()) {
                trackMinerActionTarget(currentTarget);
                minerCurrentWaypoint = activeMiningJob.workPosition();
                return new MiniWorkerDirective(
                        Optional.of(currentTarget), MiniWorkerApproach.DIRECT, MiniWorkerVisualState.MINE, getMinerHeldItem(currentTarget)
                );
            }
            BlockPos movementGoal = activeMiningJob.movementGoal() != null
                    ? activeMiningJob.movementGoal() : activeMiningJob.workPosition();
            trackMinerActionTarget(currentTarget);
            minerCurrentWaypoint = movementGoal;
            return new MiniWorkerDirective(
                    Optional.of(movementGoal), MiniWorkerApproach.DIRECT, MiniWorkerVisualState.IDLE, getMinerHeldItem(currentTarget)
            );
        }

        // The general action target comes from getMinerActionTarget. A target equal to
        // minerBlockedActionTarget is skipped so the worker does not keep retrying it.
        BlockPos actionTarget = getMinerActionTarget();
        trackMinerActionTarget(actionTarget);
        minerCurrentWaypoint = null;
        if (actionTarget != null && !actionTarget.equals(minerBlockedActionTarget)) {
            // Path preparation works on the target directly once it is authorized.
            if (hasMinerPathAction() && isPathPreparationProgressStatus()
                    && getPathActionAuthorization(serverLevel) == MiningAuthorization.READY) {
                return new MiniWorkerDirective(
                        Optional.of(actionTarget), MiniWorkerApproach.DIRECT, MiniWorkerVisualState.MINE, getTier().createPickaxeStack()
                );
            }

            // The worker needs a safe spot near the target; without one this branch is skipped and
            // the worker parks, holds or goes home below.
            Optional<BlockPos> standingPosition = MiningWorkerPathPlanner.findSafeStandingPosition(
                    serverLevel, actionTarget, resolvedArea, worldPosition, shaftLayoutVersion
            );
            if (standingPosition.isPresent()) {
                // Mining the current target starts only when the status shows mining progress and
                // authorization is READY.
                if (actionTarget.equals(currentTarget) && isMiningProgressStatus()
                        && getMiningAuthorization(serverLevel, actionTarget) == MiningAuthorization.READY) {
                    return new MiniWorkerDirective(
                            Optional.of(actionTarget),
                            MiniWorkerApproach.DIRECT,
                            MiniWorkerVisualState.MINE,
                            getMinerHeldItem(actionTarget)
                    );
                }

                // A water action starts as soon as the worker is close to its standing position.
                if (actionTarget.equals(getWaterActionTarget())
                        && isWorkerNearPosition(worker, standingPosition.get())) {
                    return new MiniWorkerDirective(
                            Optional.of(actionTarget),
                            MiniWorkerApproach.DIRECT,
                            MiniWorkerVisualState.MINE,
                            getMinerHeldItem(actionTarget)
                    );
                }

                // Otherwise the worker walks toward the standing spot through shaft waypoints,
                // staying where it is when none is found; the waypoint is remembered for
                // onWorkerNavigationFailed.
                BlockPos movementTarget = standingPosition.get();
                if (worker != null && resolvedArea != null) {
                    movementTarget = MiningWorkerPathPlanner.resolveWorkWaypoint(
                            serverLevel, resolvedArea, worker.blockPosition(), movementTarget, worldPosition, shaftLayoutVersion
                    ).orElse(worker.blockPosition());
                }
                minerCurrentWaypoint = movementTarget.immutable();
                return new MiniWorkerDirective(
                        Optional.of(movementTarget),
                        MiniWorkerApproach.DIRECT,
                        MiniWorkerVisualState.IDLE,
                        getMinerHeldItem(actionTarget)
                );
            }
        }

        // An enabled, idle station with a valid area parks the worker at the shaft entrance.
        if (shouldIdleAtShaftEntrance() && resolvedArea != null) {
            Optional<BlockPos> entrance = MiningWorkerPathPlanner.findShaftEntrance(
                    serverLevel, resolvedArea, worldPosition, shaftLayoutVersion
            );
            if (entrance.isPresent()) {
                return new MiniWorkerDirective(
                        entrance,
                        MiniWorkerApproach.DIRECT,
                        MiniWorkerVisualState.IDLE,
                        getTier().createPickaxeStack()
                );
            }
        }

        // In an active work status between targets the worker stays where it stands instead of
        // walking home.
        if (worker != null && shouldHoldPositionBetweenTargets()) {
            return new MiniWorkerDirective(
                    Optional.of(worker.blockPosition()),
                    MiniWorkerApproach.DIRECT,
                    MiniWorkerVisualState.IDLE,
                    getTier().createPickaxeStack()
            );
        }

        // Every remaining case sends the worker home.
        return createReturnDirective(serverLevel, worker);
    }

	/**
	 * Quarry mode keeps the operator within eight blocks. In worker mode the leash is the depth
	 * from the station down to minY plus the area size plus 16, at least 48; a station at Y 64
	 * with minY -60 and size 16 gets 124 + 16 + 16 = 156.
	 */
	@Override
	public double getWorkerLeashDistance() {
		if (isUnifiedQuarryMode()) {
			return 8;
		}
		int verticalDepth = areaStatus == MiningAreaResult.Status.VALID ? Math.max(0, worldPosition.getY() - minY) : 0;
		return Math.max(48.0, verticalDepth + getMaxAreaSize() + 16.0);
	}

	@Override
	public int getWorkerIdleRange() {
		return WORKER_IDLE_RANGE;
	}

	/**
	 * Called when the worker cannot path to its waypoint. Quarry mode ignores it. Otherwise the
	 * station first tries to prepare a route, and only when that fails does it block the target or
	 * fail the job.
	 */
	@Override
	public void onWorkerNavigationFailed() {
		if (isUnifiedQuarryMode()) {
			return;
		}
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		// All three are set only after getWorkerDirective has sent the worker somewhere; without
		// them there is no route to repair.
		if (minerDirectiveActionTarget == null || minerCurrentWaypoint == null || resolvedArea == null) {
			return;
		}

		MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(serverLevel, worldPosition, getWorkerRole());
		if (worker == null) {
			return;
		}

		// The local view around the worker and its waypoint decides what route preparation can do.
		MiningWorkerPerception.LocalView localView = MiningWorkerPerception.inspect(serverLevel, worker.blockPosition(),
				minerCurrentWaypoint, resolvedArea);
		WorkStatus preparationStatus = MiningStationWorkService.tryStartMinerPathPreparation(serverLevel, worldPosition,
				this, resolvedArea, worker, minerCurrentWaypoint, localView);
		// During recovery a route that cannot be prepared moves on to the next recovery stage
		// instead of blocking the worker.
		if (isRecoveryJob() && !hasMinerPathAction() && (preparationStatus == null
				|| preparationStatus == WorkStatus.MINER_BLOCKED || preparationStatus == WorkStatus.NO_SAFE_DESCENT
				|| preparationStatus == WorkStatus.CANNOT_MINE || preparationStatus == WorkStatus.LAVA_BLOCKED)) {
			advanceRecoveryTarget(serverLevel);
			return;
		}
		// A returned status means preparation ran; on the blocking statuses the target is blocked
		// for MINER_BLOCKED_RETRY_TICKS, with NO_SAFE_DESCENT recorded separately.
		if (preparationStatus != null) {
			setWorkStatus(preparationStatus);
			if (preparationStatus == WorkStatus.NO_SAFE_DESCENT) {
				markMinerMovementBlocked(minerDirectiveActionTarget, true);
			} else if (preparationStatus == WorkStatus.MINER_BLOCKED || preparationStatus == WorkStatus.CANNOT_MINE
					|| preparationStatus == WorkStatus.LAVA_BLOCKED) {
				markMinerMovementBlocked(minerDirectiveActionTarget, false);
			}
			// If no path action started and a target is active, the job fails: lava maps to
			// LAVA_BLOCKED, no safe descent to UNSAFE_FLOOR and the other two to PROTECTED_BLOCK;
			// the target is then rejected and recovery begins.
			if (!hasMinerPathAction() && currentTarget != null && (preparationStatus == WorkStatus.MINER_BLOCKED
					|| preparationStatus == WorkStatus.NO_SAFE_DESCENT || preparationStatus == WorkStatus.CANNOT_MINE
					|| preparationStatus == WorkStatus.LAVA_BLOCKED)) {
				MiningFailureReason reason = preparationStatus == WorkStatus.LAVA_BLOCKED
						? MiningFailureReason.LAVA_BLOCKED
						: preparationStatus == WorkStatus.NO_SAFE_DESCENT ? MiningFailureReason.UNSAFE_FLOOR
								: MiningFailureReason.PROTECTED_BLOCK;
				setActiveMiningJob(activeMiningJob.failed(reason));
				rejectTarget(currentTarget, reason);
				handlePlannedJobFailure(serverLevel, resolvedArea, currentTarget, reason);
			}
			return;
		}
		// A null status means preparation had nothing to offer; an active target then fails as
		// VANILLA_NAV_FAILED, while an action without a target is only blocked.
		if (currentTarget != null) {
			setActiveMiningJob(activeMiningJob.failed(MiningFailureReason.VANILLA_NAV_FAILED));
			rejectTarget(currentTarget, MiningFailureReason.VANILLA_NAV_FAILED);
			handlePlannedJobFailure(serverLevel, resolvedArea, currentTarget, MiningFailureReason.VANILLA_NAV_FAILED);
		} else {
			markMinerMovementBlocked(minerDirectiveActionTarget, false);
		}
	}

	/**
	 * The entity is marked changed only when the lifecycle actually released that worker.
	 */
	@Override
	public void onWorkerRemoved(UUID workerUuid) {
		if (workerLifecycle.release(workerUuid)) {
			setChanged();
		}
	}

	public boolean isMinerMovementBlocked() {
		return minerBlockedActionTarget != null;
	}

	/**
	 * Check order matters: a different target or no standing spot gives NO_WORK_POSITION before
	 * the blocked check, and a missing worker gives MOVING. The standing spot comes from the job's
	 * plan when the job targets this block, otherwise from the path planner.
	 */
	public MiningAuthorization getMiningAuthorization(ServerLevel level, BlockPos target) {
		if (currentTarget == null || !currentTarget.equals(target)) {
			return MiningAuthorization.NO_WORK_POSITION;
		}
		Optional<BlockPos> standingPosition = activeMiningJob.targets(target)
				&& activeMiningJob.workPosition() != null
						? Optional.of(activeMiningJob.workPosition())
						: MiningWorkerPathPlanner.findSafeStandingPosition(level, target, resolvedArea, worldPosition,
								shaftLayoutVersion);
		if (standingPosition.isEmpty()) {
			return MiningAuthorization.NO_WORK_POSITION;
		}
		if (target.equals(minerBlockedActionTarget)) {
			return minerNoSafeDescent ? MiningAuthorization.NO_SAFE_DESCENT : MiningAuthorization.BLOCKED;
		}
		MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
		if (worker == null || !worker.isAlive()) {
			return MiningAuthorization.MOVING;
		}
		BlockPos workPosition = standingPosition.get();
		// Distance is measured to the spot's centre in x and z but at its floor height; a squared
		// 9 is three blocks.
		return worker.distanceToSqr(workPosition.getX() + 0.5, workPosition.getY(), workPosition.getZ() + 0.5) <= 9
				? MiningAuthorization.READY
				: MiningAuthorization.MOVING;
	}

	/**
	 * Path actions are authorized against the action block's own centre rather than a standing
	 * spot, again within three blocks.
	 */
	public MiningAuthorization getPathActionAuthorization(ServerLevel level) {
		if (!hasMinerPathAction()) {
			return MiningAuthorization.NO_WORK_POSITION;
		}
		// minerPathActionTarget cannot be null here because hasMinerPathAction already checked it.
		if (minerPathActionTarget.equals(minerBlockedActionTarget)) {
			return minerNoSafeDescent ? MiningAuthorization.NO_SAFE_DESCENT : MiningAuthorization.BLOCKED;
		}
		MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
		if (worker == null || !worker.isAlive()) {
			return MiningAuthorization.MOVING;
		}
		return worker.distanceToSqr(minerPathActionTarget.getX() + 0.5, minerPathActionTarget.getY() + 0.5,
				minerPathActionTarget.getZ() + 0.5) <= 9 ? MiningAuthorization.READY : MiningAuthorization.MOVING;
	}

	public @Nullable MiniWorkerEntity getOwnedMiner(ServerLevel level) {
		return workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
	}

	/**
	 * Recomputes a standing spot for the given area instead of reading the job's plan.
	 */
	public boolean isMinerNearActionPosition(ServerLevel level, MiningArea area, BlockPos target) {
		MiniWorkerEntity worker = getOwnedMiner(level);
		Optional<BlockPos> standingPosition = MiningWorkerPathPlanner.findSafeStandingPosition(level, target, area,
				worldPosition, shaftLayoutVersion);
		return worker != null && standingPosition.isPresent() && worker.distanceToSqr(
				standingPosition.get().getX() + 0.5, standingPosition.get().getY(),
				standingPosition.get().getZ() + 0.5) <= 9;
	}

	public MiningWorkerAiState getMinerAiState() {
		return minerAiState;
	}

	/**
	 * The entity is marked changed only on a real state change.
	 */
	public void setMinerAiState(MiningWorkerAiState state) {
		if (minerAiState != state) {
			minerAiState = state;
			setChanged();
		}
	}

	/**
	 * Returns null when the job can go on or was planned again; a status only when planning failed
	 * and recovery began.
	 */
	public @Nullable WorkStatus prepareActiveMiningJob(ServerLevel level, MiningArea area, BlockPos target) {
		// A job for another target, an idle job, or a failed or finished one is replaced by a
		// fresh planning job, typed and anchored by whether the target is part of an ore branch.
		if (!activeMiningJob.targets(target) || activeMiningJob.type() == MiningJobType.IDLE
				|| activeMiningJob.phase() == MiningJobPhase.FAILED || activeMiningJob.phase() == MiningJobPhase.DONE) {
			MiningJobType type = activeTargetOreBranch
					? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK;
			BlockPos anchor = activeTargetOreBranch ? branchEntryAnchor : lastSafeShaftAnchor;
			setActiveMiningJob(MiningJob.planning(type, target, anchor));
		}
		MiniWorkerEntity worker = getOwnedMiner(level);
		// Coming within two blocks (squared 4) of the movement goal counts as reaching it.
		boolean movementGoalReached = worker != null && activeMiningJob.movementGoal() != null
				&& worker.distanceToSqr(activeMiningJob.movementGoal().getX() + 0.5,
						activeMiningJob.movementGoal().getY(),
						activeMiningJob.movementGoal().getZ() + 0.5) <= 4;
		// Plan again while still in PLAN, when the plan lacks a work position or movement goal,
		// after any failure, or when a movement phase has reached its goal and needs its next leg.
		boolean needsPlan = activeMiningJob.phase() == MiningJobPhase.PLAN
				|| activeMiningJob.workPosition() == null || activeMiningJob.movementGoal() == null
				|| activeMiningJob.failureReason() != MiningFailureReason.NONE
				|| movementGoalReached && activeMiningJob.phase().isMovementPhase();
		if (!needsPlan) {
			return null;
		}

		// On failure the planner's problem position is recorded, the job fails, the target is
		// rejected for the full cooldown and recovery starts.
		MiningJobPlanner.PlanResult result = MiningJobPlanner.planTarget(level, this, area, activeMiningJob);
		if (!result.isSuccess()) {
			MiningFailureReason reason = result.failureReason();
			result.problemPosition().ifPresent(this::setProblemPosition);
			setActiveMiningJob(activeMiningJob.failed(reason));
			rejectTarget(target, reason);
			return handlePlannedJobFailure(level, area, target, reason);
		}
		// A successful result is expected to carry a route; orElseThrow throws if it does not.
		setActiveMiningJob(activeMiningJob.withPlan(result.phase(), result.route().orElseThrow()));
		return null;
	}

	/**
	 * Shared failure path. Ore-branch failures discard the rest of the ore queue and send the
	 * worker back toward the shaft; other failures with no branch anchor recover toward the last
	 * safe position instead.
	 */
	private WorkStatus handlePlannedJobFailure(ServerLevel level, MiningArea area, BlockPos target,
			MiningFailureReason reason) {
		boolean oreBranch = activeTargetOreBranch
				|| activeMiningJob.type() == MiningJobType.FOLLOW_ORE_BRANCH;
		// The crack overlay is removed while currentTarget still names the failed block.
		clearBreakProgress();
		if (oreBranch) {
			deferRemainingOreTargets();
		}
		// false keeps the failed job in place; beginRecovery then replaces it with a recovery job
		// that carries the same reason.
		clearCurrentTarget(false);
		if (!oreBranch && branchEntryAnchor == null) {
			beginRecovery(level, area, MiningWorkerAiState.RECOVERING_POSITION, reason);
			// RECOVERING only when a recovery target was found.
			return recoveryTarget == null ? WorkStatus.MINER_BLOCKED : WorkStatus.RECOVERING;
		}
		beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT, reason);
		return WorkStatus.RETURNING_TO_SHAFT;
	}

	/**
	 * Lets other code fail the job for a target with its own reason, with the same rejection and
	 * recovery as a planning failure.
	 */
	public WorkStatus failActiveMiningJob(ServerLevel level, MiningArea area, BlockPos target,
			MiningFailureReason reason) {
		setActiveMiningJob(activeMiningJob.failed(reason));
		rejectTarget(target, reason);
		return handlePlannedJobFailure(level, area, target, reason);
	}

	/**
	 * The equality check keeps an identical job from marking the entity changed on every tick.
	 */
	private void setActiveMiningJob(MiningJob job) {
		if (!activeMiningJob.equals(job)) {
			activeMiningJob = job;
			setChanged();
		}
	}

	/**
	 * An ore target may start only if it is not rejected, has a safe standing spot, the worker
	 * exists and can path there (or is already within three blocks), and a path back to the anchor
	 * exists. With no safe anchor, only targets inside the area are allowed.
	 */
	public boolean canStartOreTarget(ServerLevel level, MiningArea area, BlockPos target) {
		if (isTargetRejected(target)) {
			return false;
		}
		Optional<BlockPos> standingPosition = MiningWorkerPathPlanner.findSafeStandingPosition(level, target, area,
				worldPosition, shaftLayoutVersion);
		MiniWorkerEntity worker = getOwnedMiner(level);
		if (standingPosition.isEmpty() || worker == null) {
			return false;
		}
		BlockPos workPosition = standingPosition.get();
		boolean alreadyNear = worker.distanceToSqr(workPosition.getX() + 0.5, workPosition.getY(),
				workPosition.getZ() + 0.5) <= 9;
		if (!alreadyNear) {
			var path = worker.getNavigation().createPath(workPosition, 0);
			if (path == null || !path.canReach()) {
				return false;
			}
		}
		BlockPos anchor = branchEntryAnchor != null ? branchEntryAnchor : lastSafeShaftAnchor;
		if (anchor == null || !MiningWorkerPathPlanner.isSafeStandingPosition(level, anchor)) {
			return area.contains(target);
		}
		var returnPath = worker.getNavigation().createPath(anchor, 0);
		return returnPath != null && returnPath.canReach();
	}

	/**
	 * A target outside the area, or any target while a branch is open, counts as an ore branch.
	 * The branch entry anchor is taken once, from the last safe anchor or else the shaft entrance.
	 */
	public void startOreTarget(ServerLevel level, MiningArea area, BlockPos target, int requiredMiningTicks,
			int nextMiningCursor) {
		boolean enteringBranch = !area.contains(target) || branchEntryAnchor != null;
		if (enteringBranch && branchEntryAnchor == null) {
			branchEntryAnchor = lastSafeShaftAnchor;
			if (branchEntryAnchor == null) {
				branchEntryAnchor = MiningWorkerPathPlanner
						.findShaftEntrance(level, area, worldPosition, shaftLayoutVersion)
						.orElse(null);
			}
		}
		// startTarget resets the ore flag and the job, so both are set again right after it.
		startTarget(target, requiredMiningTicks, nextMiningCursor);
		activeTargetOreBranch = enteringBranch;
		setActiveMiningJob(MiningJob.planning(
				enteringBranch ? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK, target,
				enteringBranch ? branchEntryAnchor : lastSafeShaftAnchor));
		setMinerAiState(enteringBranch ? MiningWorkerAiState.FOLLOWING_ORE_BRANCH : MiningWorkerAiState.MOVING_TO_WORK);
		setChanged();
	}

	public boolean isActiveTargetOreBranch() {
		return activeTargetOreBranch;
	}

	public boolean hasOreBranchAnchor() {
		return branchEntryAnchor != null;
	}

	/**
	 * Drops the target and heads back toward the shaft; MINER_BLOCKED when no recovery spot
	 * exists.
	 */
	public WorkStatus beginOreBranchRecovery(ServerLevel level, MiningArea area) {
		clearCurrentTarget();
		beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT);
		return recoveryTarget != null ? WorkStatus.RETURNING_TO_SHAFT : WorkStatus.MINER_BLOCKED;
	}

	/**
	 * Without a reason the rejection is recorded as NO_ROUTE.
	 */
	public void rejectTarget(BlockPos target) {
		rejectTarget(target, MiningFailureReason.NO_ROUTE);
	}

	/**
	 * Rejecting a position again restarts its full cooldown and overwrites its reason.
	 */
	public void rejectTarget(BlockPos target, MiningFailureReason reason) {
		rejectedTargetCooldowns.put(target.immutable(), REJECTED_TARGET_COOLDOWN_TICKS);
		rejectedTargetReasons.put(target.immutable(), reason);
		setChanged();
	}

	/**
	 * Only the cooldown map decides whether a target is rejected.
	 */
	public boolean isTargetRejected(BlockPos target) {
		return rejectedTargetCooldowns.containsKey(target);
	}

	/**
	 * Every queued ore block is rejected as NO_ROUTE for the full cooldown and the queue emptied,
	 * so the rest of a failed branch is not tried again at once.
	 */
	private void deferRemainingOreTargets() {
		for (BlockPos target : oreQueue) {
			rejectedTargetCooldowns.put(target.immutable(), REJECTED_TARGET_COOLDOWN_TICKS);
			rejectedTargetReasons.put(target.immutable(), MiningFailureReason.NO_ROUTE);
		}
		if (!oreQueue.isEmpty()) {
			oreQueue.clear();
			setChanged();
		}
	}

	/**
	 * Keeps a failure reason the job already has and only falls back to NO_WORK_POSITION. Like
	 * handlePlannedJobFailure it sends ore branches back to the shaft and other targets to
	 * recovery, but reports NO_WORK_POSITION rather than MINER_BLOCKED when no recovery spot
	 * exists.
	 */
	public WorkStatus handleNoWorkPosition(ServerLevel level, MiningArea area, BlockPos target) {
		boolean oreBranch = activeTargetOreBranch;
		MiningFailureReason reason = activeMiningJob.failureReason() == MiningFailureReason.NONE
				? MiningFailureReason.NO_WORK_POSITION
				: activeMiningJob.failureReason();
		setActiveMiningJob(activeMiningJob.failed(reason));
		rejectTarget(target, reason);
		if (oreBranch) {
			deferRemainingOreTargets();
		}
		clearCurrentTarget();
		if (!oreBranch && branchEntryAnchor == null) {
			beginRecovery(level, area, MiningWorkerAiState.RECOVERING_POSITION, reason);
			return recoveryTarget != null
					? WorkStatus.RECOVERING
					: WorkStatus.NO_WORK_POSITION;
		}
		beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT, reason);
		return WorkStatus.RETURNING_TO_SHAFT;
	}

	/**
	 * An ore branch whose queue is empty ends with a return to the shaft; otherwise the AI state
	 * shows which kind of work continues.
	 */
	public void onMiningTargetCompleted(ServerLevel level, MiningArea area, boolean completedOreBranch) {
		if (completedOreBranch && !hasOreTargets()) {
			beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT);
			return;
		}
		setMinerAiState(
				completedOreBranch ? MiningWorkerAiState.FOLLOWING_ORE_BRANCH : MiningWorkerAiState.MOVING_TO_WORK);
	}

	/**
	 * Status while travelling: planning phases map directly, then a waypoint below the worker
	 * means DESCENDING, then ore branches, then GOING_TO_WORK for that phase or MINER_MOVING
	 * otherwise. The later branches also update the AI state.
	 */
	public WorkStatus getMinerTravelStatus(ServerLevel level) {
		if (activeMiningJob.phase() == MiningJobPhase.PLAN) {
			return WorkStatus.PLANNING;
		}
		if (activeMiningJob.phase() == MiningJobPhase.GO_TO_ANCHOR) {
			return WorkStatus.GOING_TO_SHAFT;
		}
		if (activeMiningJob.phase() == MiningJobPhase.PREPARE_ROUTE) {
			return WorkStatus.PREPARING_SHAFT;
		}
		MiniWorkerEntity worker = getOwnedMiner(level);
		if (worker != null && minerCurrentWaypoint != null && minerCurrentWaypoint.getY() < worker.blockPosition().getY()) {
			setMinerAiState(MiningWorkerAiState.DESCENDING);
			return WorkStatus.DESCENDING;
		}
		if (activeTargetOreBranch) {
			setMinerAiState(MiningWorkerAiState.FOLLOWING_ORE_BRANCH);
			return WorkStatus.FOLLOWING_ORE;
		}
		setMinerAiState(MiningWorkerAiState.MOVING_TO_WORK);
		return activeMiningJob.phase() == MiningJobPhase.GO_TO_WORK ? WorkStatus.GOING_TO_WORK : WorkStatus.MINER_MOVING;
	}

	/**
	 * Statuses that give the operator its warning pose; getMinerMovementStatus maps the same set
	 * to BLOCKED in quarry mode.
	 */
	private static boolean isQuarryWarningStatus(WorkStatus status) {
		return status == WorkStatus.OUTPUT_FULL
				|| status == WorkStatus.LAVA_BLOCKED
				|| status == WorkStatus.NEEDS_HIGHER_TIER
				|| status == WorkStatus.CANNOT_MINE
				|| status == WorkStatus.BLOCKED
				|| status == WorkStatus.WATER_BLOCKED
				|| status == WorkStatus.EXTERNAL_WATER_SOURCE
				|| status == WorkStatus.UNSTABLE_WATER
				|| status == WorkStatus.NEED_SEAL_BLOCKS
				|| status == WorkStatus.NEED_SAFE_SEAL_BLOCK
				|| status == WorkStatus.OBSTRUCTION_BLOCKED
				|| status == WorkStatus.PROTECTED_OBSTRUCTION
				|| status == WorkStatus.NEED_PLAYER_ACCESS;
	}

    /**
     * Coarse movement summary reported by getMinerMovementStatus.
     */
    public enum MinerMovementStatus {
        IDLE,
        MOVING,
        BLOCKED,
        RETURNING,
        WORKING;

        /**
         * Indexes by ordinal and returns IDLE for out-of-range ids, so reordering the constants
         * changes what an id means.
         */
        public static MinerMovementStatus byId(int id) {
            MinerMovementStatus[] values = values();
            return id >= 0 && id < values.length ? values[id] : IDLE;
        }
    }

    /**
     * Quarry mode derives it from the status alone. Worker mode checks, in order, a failed job, a
     * return or recover job, working phases, movement phases, a blocked target, recovery,
     * route-failure statuses and an action target, and finally treats disabled, output-full or
     * invalid-area stations as returning.
     */
    public MinerMovementStatus getMinerMovementStatus() {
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
                // A missing operator reads as moving.
                case OPERATOR_MISSING -> MinerMovementStatus.MOVING;
                default -> MinerMovementStatus.IDLE;
            };
        }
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
        // With an action target, mining, seal cleaning, water clearing and path-clearing statuses
        // count as working; any other status as moving.
        if (minerDirectiveActionTarget != null) {
            return workStatus == WorkStatus.MINING
                    || workStatus == WorkStatus.MINING_ORE
                    || workStatus == WorkStatus.CLEANING_SEAL
                    || workStatus == WorkStatus.CLEARING_WATER
                    || isPathPreparationProgressStatus()
                    ? MinerMovementStatus.WORKING
                    : MinerMovementStatus.MOVING;
        }
        if (!isEnabled() || workStatus == WorkStatus.OUTPUT_FULL || areaStatus != MiningAreaResult.Status.VALID) {
            return MinerMovementStatus.RETURNING;
        }
        return MinerMovementStatus.IDLE;
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    /**
     * Server only. Flag 3 updates neighbours and notifies clients. Disabling pauses a quarry
     * without losing its target, but drops the worker-mode target and water action.
     */
    public void setEnabled(boolean enabled) {
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            if (state.getValue(MiningStationBlock.ENABLED) != enabled) {
                level.setBlock(worldPosition, state.setValue(MiningStationBlock.ENABLED, enabled), 3);
            }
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

    /**
     * Runs whenever the upgrade container changes. With a locked area only the status is checked
     * against the new tier; an unlocked quarry drops its target and revalidates the markers under
     * the new size limit.
     */
    private void onMiningUpgradeChanged() {
        if (supportsUpgradeCards()) {
            searchCooldown = 0;
            if (isAreaLocked()) {
                // A card whose limit is below the locked size gives NEEDS_HIGHER_TIER; otherwise
                // IDLE when enabled and AREA_LOCKED when not.
                setWorkStatus(isLockedAreaWithinCurrentTier() ? isEnabled() ? WorkStatus.IDLE : WorkStatus.AREA_LOCKED
                        : WorkStatus.NEEDS_HIGHER_TIER);
            } else {
                clearCurrentTarget();
                revalidateBoundArea();
                setWorkStatus(isEnabled() ? WorkStatus.IDLE : WorkStatus.PAUSED);
            }
        }
        // Runs in both modes so the tier sent to clients follows the card.
        syncedQuarryTier = MiningStationTier.fromUpgradeStack(miningUpgrade.getItem(0)).ordinal();
        setChanged();
        sendQuarryVisualUpdate();
    }

    /**
     * Needs a server level; on the client nothing happens.
     */
    private void revalidateBoundArea() {
        if (level instanceof ServerLevel serverLevel) {
            // A locked area is kept as-is instead of being re-planned from the markers
            if (isAreaLocked()) {
                setResolvedArea(lockedQuarryArea);
                return;
            }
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

    /**
     * Job synchronisation runs even when the status is unchanged; the save mark and the client
     * update only on a change.
     */
    public void setWorkStatus(WorkStatus workStatus) {
        boolean changed = this.workStatus != workStatus;
        this.workStatus = workStatus;
        synchronizeMiningJobStatus(workStatus);
        if (changed) {
            setChanged();
            sendQuarryVisualUpdate();
        }
    }

    /**
     * Keeps activeMiningJob in step with the status: mining statuses move a job into WORK, failure
     * statuses stamp a reason, and the two water statuses replace the job with a water job aimed
     * at problemPosition.
     */
    private void synchronizeMiningJobStatus(WorkStatus status) {
        switch (status) {
            case IDLE:
                // IDLE resets the job only when nothing is in flight, so a brief idle status does
                // not lose a target, path action or recovery.
                if (currentTarget == null && recoveryTarget == null && !hasMinerPathAction()) {
                    setActiveMiningJob(MiningJob.idle());
                }
                break;
            case MINING:
            case MINING_ORE:
            case CLEANING_SEAL:
                // An idle job is left alone, so a status never creates work by itself.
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
                // Target and movement goal are both the problem block. The job is rebuilt on each
                // call, and setActiveMiningJob ignores one that equals the current job.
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
                // All route-related failures are recorded under NO_ROUTE.
                setActiveMiningJob(activeMiningJob.withFailure(MiningFailureReason.NO_ROUTE));
                break;
            default:
                break;
        }
    }

    public int getMiningCursor() {
        return miningCursor;
    }

    /**
     * Marks changed only when the cursor moves.
     */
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
     * Order matters: break progress is cleared while currentTarget still names the old block, then
     * the target, progress and cursor are set and a planning job toward the last safe anchor
     * begins.
     */
    public void startTarget(BlockPos targetPos, int requiredMiningTicks, int nextMiningCursor) {
        clearWaterActionState();
        clearMinerPathAction();
        clearBreakProgress();
        currentTarget = targetPos.immutable();
        currentMiningProgress = 0;
        // At least one tick so updateBreakProgress never divides by zero.
        this.requiredMiningTicks = Math.max(1, requiredMiningTicks);
        miningCursor = nextMiningCursor;
        activeTargetOreBranch = false;
        setActiveMiningJob(MiningJob.planning(MiningJobType.MINE_QUARRY_BLOCK, targetPos, lastSafeShaftAnchor));
        setMinerAiState(MiningWorkerAiState.MOVING_TO_WORK);
        // A new action target also lifts any blocked state left from the previous one.
        trackMinerActionTarget(targetPos);
        setChanged();
    }

    /**
     * The public variants differ only in which kind flag they set; this one sets none.
     */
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

    /**
     * The previous visual target is the old target, else the one already remembered, else the plan
     * position just before the cursor; cursor 5 gives plan position 4, clamped to the last plan
     * index. The machine then enters MOVE_TO_COLUMN for moveTicks.
     */
    private void startQuarryTarget(BlockPos targetPos, int requiredMiningTicks, BlockState targetState,
            boolean obstructionTarget, int moveTicks, boolean waterSourceTarget, boolean waterSealTarget,
            boolean lavaSealTarget) {
        clearBreakProgress();
        // Remember where the extractor came from so the client can animate the move
        quarryPreviousVisualTarget = currentTarget != null ? currentTarget.immutable() : quarryPreviousVisualTarget;
        if (quarryPreviousVisualTarget == null && lockedQuarryArea != null && miningCursor > 0) {
            quarryPreviousVisualTarget = MiningQuarryService.getPlanPosition(lockedQuarryArea,
                    Math.min(miningCursor - 1, lockedQuarryArea.totalPlanPositions() - 1));
        }
        currentTarget = targetPos.immutable();
        // The move start time lets clients animate the extractor; 0 without a level.
        quarryTargetMoveStartedGameTime = level != null ? level.getGameTime() : 0L;
        currentMiningProgress = 0;
        this.requiredMiningTicks = Math.max(1, requiredMiningTicks);
        currentY = targetPos.getY();
        // The stored id lets isCurrentQuarryTargetState notice if the block was changed before it
        // was broken.
        quarryTargetStateId = Block.getId(targetState);
        quarryObstructionTarget = obstructionTarget;
        quarryWaterSourceTarget = waterSourceTarget;
        quarryWaterSealTarget = waterSealTarget;
        quarryLavaSealTarget = lavaSealTarget;
        activeTargetOreBranch = false;
        // Quarry mode uses no worker job, so any job is reset to idle.
        setActiveMiningJob(MiningJob.idle());
        setQuarryMachinePhase(QuarryMachinePhase.MOVE_TO_COLUMN, moveTicks);
        setChanged();
        sendQuarryVisualUpdate();
    }

    /**
     * Finishes the current quarry target. The obstruction flag is read before clearCurrentTarget
     * resets it; obstructions leave the cursor where it is, other targets advance it by one, and
     * currentY follows the layer of the next plan position while one remains.
     */
    public void completeQuarryTarget() {
        boolean completedObstruction = quarryObstructionTarget;
        int nextCursor = miningCursor + 1;
        if (currentTarget != null) {
            quarryPreviousVisualTarget = currentTarget.immutable();
        }
        clearCurrentTarget();
        // Clearing an obstruction does not advance the mining plan
        if (completedObstruction) {
            if (lockedQuarryArea != null && miningCursor < lockedQuarryArea.totalPlanPositions()) {
                currentY = MiningQuarryService.getPlanPosition(lockedQuarryArea, miningCursor).getY();
            }
            setChanged();
            return;
        }
        setMiningCursor(nextCursor);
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
        // With a radius of 4, a last origin at (0,10,0) and a new one at (2,10,1) are 3 apart, so
        // the count rises; an origin at (5,10,0) starts a new group at 1.
        if (quarryWaterGroupPosition != null && quarryWaterGroupPosition.distManhattan(immutable) <= groupRadius) {
            quarryWaterGroupAttempts++;
        } else {
            quarryWaterGroupPosition = immutable;
            quarryWaterGroupAttempts = 1;
        }
        setChanged();
        return quarryWaterGroupAttempts;
    }

    /**
     * Adopts a new group with zero attempts only when none exists or the origin lies outside the
     * radius; a nearby origin keeps the current count.
     */
    public void rememberQuarryWaterGroup(BlockPos origin, int groupRadius) {
        BlockPos immutable = origin.immutable();
        if (quarryWaterGroupPosition == null || quarryWaterGroupPosition.distManhattan(immutable) > groupRadius) {
            quarryWaterGroupPosition = immutable;
            quarryWaterGroupAttempts = 0;
            setChanged();
        }
    }

    public @Nullable BlockPos getQuarryWaterGroupPosition() {
        return quarryWaterGroupPosition;
    }

    /**
     * Clears group tracking, settling and seal attempts together.
     */
    public void resetQuarryWaterResolution() {
        if (quarryWaterGroupPosition != null || quarryWaterGroupAttempts != 0) {
            quarryWaterGroupPosition = null;
            quarryWaterGroupAttempts = 0;
            setChanged();
        }
        clearQuarryWaterSettling();
        resetQuarrySealAttempts();
    }

    /**
     * Starts a settle timer of at least one tick at the flow origin, which also becomes the group
     * and problem position. resetAttempts starts counting afresh; otherwise this counts as one
     * more settle round. The water problem counter is zeroed.
     */
    public void beginQuarryWaterSettling(BlockPos flowOrigin, int ticks, boolean resetAttempts) {
        quarryWaterSettlePosition = flowOrigin.immutable();
        quarryWaterSettleTicks = Math.max(1, ticks);
        if (resetAttempts) {
            quarryWaterSettleAttempts = 0;
            quarryWaterGroupAttempts = 0;
        } else {
            quarryWaterSettleAttempts++;
        }
        quarryWaterGroupPosition = flowOrigin.immutable();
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
        // No active settling counts as settled. With 3 ticks left, three calls return false,
        // false, then true.
        if (quarryWaterSettlePosition == null) {
            return true;
        }
        if (quarryWaterSettleTicks > 0) {
            quarryWaterSettleTicks--;
            setChanged();
        }
        return quarryWaterSettleTicks <= 0;
    }

    /**
     * Full reset including the attempt count, unlike stopQuarryWaterSettling.
     */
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

    /**
     * Counts consecutive attempts at one plug; a different position restarts the count at 1.
     */
    public int recordQuarrySealAttempt(BlockPos plugPosition) {
        BlockPos immutable = plugPosition.immutable();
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

    /**
     * Negative durations become 0, which tickQuarryMachinePhase reports as done on its first call.
     * The start time and a client update let clients animate the phase.
     */
    public void setQuarryMachinePhase(QuarryMachinePhase phase, int durationTicks) {
        quarryMachinePhase = phase;
        quarryPhaseDuration = Math.max(0, durationTicks);
        quarryPhaseTicksRemaining = quarryPhaseDuration;
        quarryPhaseStartedGameTime = level == null ? 0L : level.getGameTime();
        setChanged();
        sendQuarryVisualUpdate();
    }

    /**
     * A 2-tick phase returns false then true; a 0-tick phase returns true at once.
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
     * With an interval of 20 the first call returns true and the next 20 return false.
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
     * Only the first call of a run sets up the scan; later calls can only add the
     * layer-verification request, which is OR-ed in and so stays set until the run ends.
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
     * Negative counts are ignored and the remainder stops at zero; 5 remaining minus 8 gives 0.
     */
    public void consumeQuarryMaintenanceScanPositions(int count) {
        int remaining = Math.max(0, quarryMaintenanceScanRemaining - Math.max(0, count));
        if (remaining != quarryMaintenanceScanRemaining) {
            quarryMaintenanceScanRemaining = remaining;
            setChanged();
        }
    }

    /**
     * Restarting also clears the dirty flag.
     */
    public void restartQuarryMaintenanceScan(int scanSize) {
        quarryMaintenanceScanRemaining = Math.max(0, scanSize);
        quarryMaintenanceDirty = false;
        setChanged();
    }

    public boolean isQuarryMaintenanceDirty() {
        return quarryMaintenanceDirty;
    }

    /**
     * An already queued position counts as success; a full queue refuses new ones.
     */
    public boolean enqueueQuarryMaintenanceTarget(BlockPos target, int capacity) {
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
     * When verification was requested, the current cursor is stored as the verified layer before
     * the run state is wiped.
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
     * Unlike completeQuarryMaintenance it records no verified layer and leaves the save mark to
     * its callers.
     */
    private void resetQuarryMaintenance() {
        quarryMaintenanceTargets.clear();
        quarryMaintenanceActive = false;
        quarryMaintenanceDirty = false;
        quarryMaintenanceScanRemaining = 0;
        quarryLayerVerificationPending = false;
    }

    /**
     * Moves the cursor to the end of the plan, so getQuarryProgressPercent reports 100, and clears
     * all run state before reporting COMPLETE.
     */
    public void finishQuarry() {
        clearCurrentTarget();
        resetQuarryMaintenance();
        resetQuarryWaterResolution();
        if (lockedQuarryArea != null) {
            miningCursor = lockedQuarryArea.totalPlanPositions();
            currentY = lockedQuarryArea.minY();
        }
        setProblemPosition(null);
        setWorkStatus(WorkStatus.COMPLETE);
        setChanged();
        sendQuarryVisualUpdate();
    }

    /**
     * Only the crack overlay goes; the target and its progress stay so work can resume.
     */
    public void pauseQuarryProgress() {
        clearBreakProgress();
    }

    public void setCurrentQuarryLayer(int y) {
        if (currentY != y) {
            currentY = y;
            setChanged();
        }
    }

    /**
     * Percent of the current layer, not of the whole quarry. With 25 cells per layer, cursor 37
     * and a target half mined, 12 cells are done plus 0.5, and 12.5 × 100 / 25 gives 50.
     */
    public int getQuarryProgressPercent() {
        if (lockedQuarryArea == null) {
            return 0;
        }

        int cells = Math.max(1, lockedQuarryArea.cellCount());
        if (miningCursor >= lockedQuarryArea.totalPlanPositions()) {
            return 100;
        }

        int completedInLayer = Math.floorMod(miningCursor, cells);
        double targetFraction = currentTarget != null && requiredMiningTicks > 0
                ? Math.min(1.0D, currentMiningProgress / (double) requiredMiningTicks)
                : 0.0D;
        return Math.clamp((int) Math.round((completedInLayer + targetFraction) * 100.0D / cells), 0, 100);
    }

    public int getQuarrySurfaceY() {
        // Without a locked area it falls back to one above the current layer.
        return lockedQuarryArea != null ? lockedQuarryArea.surfaceY() : currentY + 1;
    }

    public boolean isQuarryPreviewActive() {
        return level != null && level.getGameTime() <= quarryPreviewUntilGameTime;
    }

    /**
     * The visual exists for a locked quarry in quarry mode; it goes away on COMPLETE, and while
     * the station is disabled, unless a preview is running.
     */
    public boolean shouldHaveQuarryExtractorVisual() {
        return isUnifiedQuarryMode()
                && isAreaLocked()
                && lockedQuarryArea != null
                && (workStatus != WorkStatus.COMPLETE || isQuarryPreviewActive())
                && (isEnabled() || isQuarryPreviewActive());
    }

    /**
     * Reuses the known entity only while it is still bound to this station; otherwise it spawns
     * and binds a new one and remembers its id. If creating or adding fails, a later call tries
     * again.
     */
    public void updateQuarryExtractorVisual(ServerLevel level) {
        if (!shouldHaveQuarryExtractorVisual()) {
            removeQuarryExtractorVisual(level);
            return;
        }

        QuarryExtractorVisualEntity visual = null;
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
            if (!level.addFreshEntity(visual)) {
                return;
            }
            quarryExtractorVisualUuid = visual.getUUID();
        }

        // After a spawn the next refresh runs at once, then one runs on every fourth call.
        if (quarryExtractorUpdateCooldown > 0) {
            quarryExtractorUpdateCooldown--;
            return;
        }

        quarryExtractorUpdateCooldown = 3;
        visual.updateFromStation(this);
    }

    /**
     * Discards the entity only when it is an extractor visual, but drops the stored id either way.
     */
    public void removeQuarryExtractorVisual(ServerLevel level) {
        if (quarryExtractorVisualUuid == null) {
            return;
        }

        Entity existing = level.getEntity(quarryExtractorVisualUuid);
        if (existing instanceof QuarryExtractorVisualEntity) {
            existing.discard();
        }
        quarryExtractorVisualUuid = null;
        quarryExtractorUpdateCooldown = 0;
    }

    /**
     * Returns true once every 101 calls.
     */
    public boolean shouldRefreshQuarryBoundary() {
        if (boundaryRefreshCooldown > 0) {
            boundaryRefreshCooldown--;
            return false;
        }

        boundaryRefreshCooldown = BOUNDARY_REFRESH_INTERVAL_TICKS;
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
     * The path action is cleared first. Target fields reset only when something is set, and quarry
     * fields only in quarry mode. clearJob drops the job only for target-bound types, so recovery
     * and water jobs survive.
     */
    private void clearCurrentTarget(boolean clearJob) {
        clearMinerPathAction();
        if (currentTarget != null || currentMiningProgress != 0 || requiredMiningTicks != 0) {
            clearBreakProgress();
            currentTarget = null;
            currentMiningProgress = 0;
            requiredMiningTicks = 0;
            activeTargetOreBranch = false;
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
        if (clearJob && (
                activeMiningJob.type() == MiningJobType.MINE_QUARRY_BLOCK
                        || activeMiningJob.type() == MiningJobType.FOLLOW_ORE_BRANCH
                        || activeMiningJob.type() == MiningJobType.BUILD_SHAFT_ROUTE
        )) {
            setActiveMiningJob(MiningJob.idle());
        }
    }

    /**
     * Stage is progress × 10 / required, capped at 9; 7 of 20 ticks gives stage 3. Only a changed
     * stage is sent.
     */
    public void updateBreakProgress() {
        if (!(level instanceof ServerLevel serverLevel) || currentTarget == null || requiredMiningTicks <= 0) {
            return;
        }

        int stage = Math.min(9, currentMiningProgress * 10 / requiredMiningTicks);
        if (stage != lastBreakStage) {
            serverLevel.destroyBlockProgress(getBreakerId(), currentTarget, stage);
            lastBreakStage = stage;
        }
    }

    /**
     * Stage -1 removes the overlay; it is sent only when a stage was showing.
     */
    public void clearBreakProgress() {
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

    /**
     * The new BUILD_SHAFT_ROUTE job in PREPARE_ROUTE keeps the previous movement goal, anchor and
     * attempt count.
     */
    public void startMinerPathAction(MiningPathActionType actionType, BlockPos target, int requiredTicks) {
        clearMinerPathAction();
        minerPathActionType = actionType;
        minerPathActionTarget = target.immutable();
        minerPathActionProgress = 0;
        minerPathActionRequiredTicks = Math.max(1, requiredTicks);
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

    /**
     * Afterwards the job is rebuilt from what remains: recovery keeps its AI state (shaft return
     * only at stage 0 with a branch anchor), a target gets a fresh planning job, and otherwise the
     * job goes idle.
     */
    public void clearMinerPathAction() {
        if (!hasMinerPathAction() && minerPathActionProgress == 0 && minerPathActionRequiredTicks == 0) {
            return;
        }

        clearMinerPathActionBreakProgress();
        minerPathActionType = MiningPathActionType.NONE;
        minerPathActionTarget = null;
        minerPathActionProgress = 0;
        minerPathActionRequiredTicks = 0;
        trackMinerActionTarget(currentTarget);
        if (recoveryTarget != null) {
            setMinerAiState(recoveryStage == 0 && branchEntryAnchor != null
                    ? MiningWorkerAiState.RETURNING_TO_SHAFT
                    : MiningWorkerAiState.RECOVERING_POSITION);
        } else if (currentTarget != null) {
            setActiveMiningJob(MiningJob.planning(activeTargetOreBranch ? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK,
                    currentTarget, activeTargetOreBranch ? branchEntryAnchor : lastSafeShaftAnchor));
            setMinerAiState(activeTargetOreBranch ? MiningWorkerAiState.FOLLOWING_ORE_BRANCH : MiningWorkerAiState.MOVING_TO_WORK);
        } else {
            setActiveMiningJob(MiningJob.idle());
        }
        setChanged();
    }

    /**
     * A different signature means a different area, so all worker-mode progress, queues, anchors,
     * rejections and problems are wiped and the layout version reset. Dimensions and currentY are
     * refreshed on every call.
     */
    public void setResolvedArea(MiningArea area) {
        this.resolvedArea = area;
        long signature = area.signature();
        boolean changed = false;
        if (areaStatus != MiningAreaResult.Status.VALID) {
            areaStatus = MiningAreaResult.Status.VALID;
            changed = true;
        }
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
        // Without a target, currentY is the surface minus the finished layers, capped at the
        // depth: surface 70, 25 cells, cursor 60 and depth 50 give 70 − min(50, 2) = 68.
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
        if (changed) {
            setChanged();
        }
    }

    /**
     * Any status other than VALID drops the resolved area even when the status is unchanged. A
     * real change clears the target, and a change to non-VALID also wipes queues, anchors and
     * rejections and sends the worker back to the station.
     */
    public void setAreaStatus(MiningAreaResult.Status areaStatus) {
        if (areaStatus != MiningAreaResult.Status.VALID) {
            resolvedArea = null;
        }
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

    /**
     * Width and length read as zero unless the area is valid.
     */
    public int getAreaWidth() {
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

    /**
     * Returns an unmodifiable copy.
     */
    public List<BlockPos> getBoundMarkerPositions() {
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

    /**
     * Locked stations refuse new markers. Otherwise up to four distinct positions are kept, and
     * each addition clears queued work and the target so planning restarts.
     */
    public boolean addBoundMarker(BlockPos markerPos) {
        if (isAreaLocked()) {
            setWorkStatus(WorkStatus.AREA_LOCKED);
            return false;
        }
        BlockPos immutable = markerPos.immutable();
        if (boundMarkerPositions.contains(immutable) || boundMarkerPositions.size() >= 4) {
            return false;
        }
        boundMarkerPositions.add(immutable);
        clearQueuedWork();
        clearCurrentTarget();
        setChanged();
        return true;
    }

    /**
     * The remaining markers decide the status: none left gives UNBOUND, some left MISSING_MARKERS.
     */
    public boolean removeBoundMarker(BlockPos markerPos) {
        if (boundMarkerPositions.remove(markerPos)) {
            clearQueuedWork();
            clearCurrentTarget();
            setAreaStatus(boundMarkerPositions.isEmpty() ? MiningAreaResult.Status.UNBOUND : MiningAreaResult.Status.MISSING_MARKERS);
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Unlinks only loaded markers that still point at this station, then clears the list and the
     * area.
     */
    public void clearBoundMarkersAndLoadedMarkers(ServerLevel level) {
        for (BlockPos markerPos : boundMarkerPositions) {
            if (level.isLoaded(markerPos) && level.getBlockEntity(markerPos) instanceof MiningMarkerBlockEntity marker && marker.isLinkedTo(worldPosition)) {
                marker.clearLinkedStation();
            }
        }
        if (!boundMarkerPositions.isEmpty()) {
            boundMarkerPositions.clear();
            clearQueuedWork();
            clearCurrentTarget();
            setAreaStatus(MiningAreaResult.Status.UNBOUND);
            setChanged();
        }
    }

    /**
     * Returns true once every 41 calls.
     */
    public boolean shouldCheckAreaConflicts() {
        if (conflictCheckCooldown > 0) {
            conflictCheckCooldown--;
            return false;
        }

        conflictCheckCooldown = 40;
        return true;
    }

    public boolean hasOreTargets() {
        return !oreQueue.isEmpty();
    }

    public @Nullable BlockPos peekOreTarget() {
        return oreQueue.peekFirst();
    }

    /**
     * Rejected and already queued positions are skipped, and the entity is marked only when
     * something was added.
     */
    public void addOreTargets(Collection<BlockPos> targets) {
        boolean changed = false;

        for (BlockPos target : targets) {
            if (!isTargetRejected(target)) {
                changed |= addUnique(oreQueue, target);
            }
        }

        if (changed) {
            setChanged();
        }
    }

    public @Nullable BlockPos pollOreTarget() {
        BlockPos target = oreQueue.pollFirst();

        if (target != null) {
            setChanged();
        }

        return target;
    }

    public void removeOreTarget(BlockPos target) {
        if (removePosition(oreQueue, target)) {
            setChanged();
        }
    }

    public boolean hasBackfillTargets() {
        return !backfillQueue.isEmpty();
    }

    public @Nullable BlockPos peekBackfillTarget() {
        return backfillQueue.peekFirst();
    }

    public void addBackfillTarget(BlockPos target) {
        if (addUnique(backfillQueue, target)) {
            setChanged();
        }
    }

    public void removeBackfillTarget(BlockPos target) {
        if (removePosition(backfillQueue, target)) {
            setChanged();
        }
    }

    public void addTemporaryWaterSeal(BlockPos target) {
        if (addUnique(temporaryWaterSeals, target)) {
            setChanged();
        }
    }

    /**
     * put returns the previous type, so re-adding a plug with the same type does not mark the
     * entity. Temporary plugs push the cleanup check at least 40 ticks ahead.
     */
    public void addQuarryHazardPlug(BlockPos target, QuarryHazardPlugType type) {
        BlockPos immutable = target.immutable();
        if (quarryHazardPlugs.put(immutable, type) != type) {
            setChanged();
        }
        if (type.isTemporary() && level != null) {
            deferQuarryHazardPlugCleanup(40);
        }
    }

    public void removeTemporaryWaterSeal(BlockPos target) {
        if (removePosition(temporaryWaterSeals, target)) {
            setChanged();
        }
    }

    public boolean isTemporaryWaterSeal(BlockPos pos) {
        return temporaryWaterSeals.contains(pos);
    }

    public void removeQuarryHazardPlug(BlockPos target) {
        if (quarryHazardPlugs.remove(target) != null) {
            setChanged();
        }
    }

    public boolean isQuarryHazardPlug(BlockPos pos) {
        return quarryHazardPlugs.containsKey(pos);
    }

    public @Nullable QuarryHazardPlugType getQuarryHazardPlugType(BlockPos pos) {
        return quarryHazardPlugs.get(pos);
    }

    /**
     * Sorted so callers see a stable order whatever the HashMap order is.
     */
    public List<BlockPos> getTemporaryQuarryHazardPlugPositions() {
        return quarryHazardPlugs.entrySet().stream()
                .filter(entry -> entry.getValue().isTemporary())
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    /**
     * True when the current target is itself a temporary plug.
     */
    public boolean isQuarryHazardPlugCleanupTarget() {
        QuarryHazardPlugType type = currentTarget == null ? null : quarryHazardPlugs.get(currentTarget);
        return type != null && type.isTemporary();
    }

    /**
     * A stored -1 becomes now + 40 and the check waits; otherwise the check is allowed once the
     * game time reaches the stored value.
     */
    public boolean canCheckQuarryHazardPlugCleanup(long gameTime) {
        // A negative value means the cleanup was deferred while no level was available
        if (quarryHazardCleanupAfterGameTime < 0L) {
            quarryHazardCleanupAfterGameTime = gameTime + 40L;
            setChanged();
            return false;
        }
        return gameTime >= quarryHazardCleanupAfterGameTime;
    }

    /**
     * Never moves the check earlier: with the next check at 1050 and now at 1000, deferring by 40
     * keeps 1050. Without a level it stores -1, so the first check after loading sets a real time.
     */
    public void deferQuarryHazardPlugCleanup(int ticks) {
        if (level == null) {
            quarryHazardCleanupAfterGameTime = -1L;
            setChanged();
            return;
        }
        long gameTime = level != null ? level.getGameTime() : 0L;
        long nextCheck = gameTime + Math.max(1, ticks);
        if (nextCheck > quarryHazardCleanupAfterGameTime) {
            quarryHazardCleanupAfterGameTime = nextCheck;
            setChanged();
        }
    }

    /**
     * Turns temporary water seals into hazard plugs for a locked quarry: positions inside the area
     * become internal lava caps, the rest wall water plugs, and plugs already present keep their
     * type. loadAdditional calls it, possibly before a level is attached.
     */
    private void migrateLegacyUnifiedHazardPlugs() {
        if (isUnifiedQuarryMode() && lockedQuarryArea != null && !temporaryWaterSeals.isEmpty()) {
            for (BlockPos pos : temporaryWaterSeals) {
                quarryHazardPlugs.putIfAbsent(pos.immutable(), lockedQuarryArea.contains(pos)
                        ? QuarryHazardPlugType.INTERNAL_LAVA_CAP
                        : QuarryHazardPlugType.WALL_WATER_PLUG);
            }
            temporaryWaterSeals.clear();
            deferQuarryHazardPlugCleanup(40);
            setChanged();
        }
    }

    public List<BlockPos> getTemporaryWaterSealPositions() {
        return List.copyOf(temporaryWaterSeals);
    }

    public @Nullable BlockPos getProblemPosition() {
        return problemPosition;
    }

    public boolean isClearingWater() {
        return workStatus == WorkStatus.CLEARING_WATER || workStatus == WorkStatus.SEALING_WATER;
    }

    /**
     * The problem block is the water target only while the status is one of the two water
     * statuses.
     */
    public @Nullable BlockPos getWaterActionTarget() {
        return isClearingWater() ? problemPosition : null;
    }

    /**
     * Outside those statuses the problem position is left alone.
     */
    public void clearWaterActionState() {
        if (!isClearingWater()) {
            return;
        }

        problemPosition = null;
        waterProblemAttempts = 0;
        setChanged();
    }

    /**
     * Moving the problem restarts the attempt count; setting the same position keeps it.
     */
    public void setProblemPosition(@Nullable BlockPos problemPosition) {
        BlockPos immutable = problemPosition == null ? null : problemPosition.immutable();

        if (!Objects.equals(this.problemPosition, immutable)) {
            this.problemPosition = immutable;
            waterProblemAttempts = 0;
            setChanged();
        }
    }

    /**
     * Returns the new count: 1 for a new position, one more for the same one.
     */
    public int recordWaterProblemAttempt(BlockPos problemPosition) {
        BlockPos immutable = problemPosition.immutable();

        if (immutable.equals(this.problemPosition)) {
            waterProblemAttempts++;
        } else {
            this.problemPosition = immutable;
            waterProblemAttempts = 1;
        }

        setChanged();
        return waterProblemAttempts;
    }

    /**
     * Unlike recordWaterProblemAttempt, this always adds one, even when the position changes.
     */
    public int recordQuarryLayerRetry(BlockPos problemPosition) {
        this.problemPosition = problemPosition.immutable();
        waterProblemAttempts++;
        setChanged();
        return waterProblemAttempts;
    }

    /**
     * False for any other position, whatever the count.
     */
    public boolean hasReachedWaterProblemAttemptLimit(BlockPos problemPosition, int maxAttempts) {
        return problemPosition.equals(this.problemPosition)
                && waterProblemAttempts >= maxAttempts;
    }

    public void resetWaterProblemAttempts() {
        if (waterProblemAttempts != 0) {
            waterProblemAttempts = 0;
            setChanged();
        }
    }

    /**
     * Also resets maintenance and the cleanup time; the entity is marked only when something was
     * pending.
     */
    private void clearQueuedWork() {
        if (!oreQueue.isEmpty() || !backfillQueue.isEmpty() || !temporaryWaterSeals.isEmpty()
                || !quarryHazardPlugs.isEmpty()
                || quarryMaintenanceActive || !quarryMaintenanceTargets.isEmpty()) {
            oreQueue.clear();
            backfillQueue.clear();
            temporaryWaterSeals.clear();
            quarryHazardPlugs.clear();
            quarryHazardCleanupAfterGameTime = 0L;
            resetQuarryMaintenance();
            setChanged();
        }
    }

    /**
     * Any of these signs of earlier work makes loadAdditional choose layout version 0 for a save
     * that stores none.
     */
    private boolean hasMeaningfulMiningProgress() {
        return miningCursor > 0
                || currentTarget != null
                || currentMiningProgress > 0
                || hasMinerPathAction()
                || !oreQueue.isEmpty()
                || !backfillQueue.isEmpty()
                || !temporaryWaterSeals.isEmpty()
                || !quarryHazardPlugs.isEmpty()
                || lastSafeShaftAnchor != null
                || branchEntryAnchor != null;
    }

    private void clearProblemDiagnostics() {
        if (problemPosition != null || waterProblemAttempts != 0) {
            problemPosition = null;
            waterProblemAttempts = 0;
            setChanged();
        }
    }

    /**
     * Restarts the particle preview, extends the client preview window, and for a locked quarry
     * redraws the boundary at once.
     */
    public void showAreaPreview() {
        areaPreviewTicks = AREA_PREVIEW_DURATION_TICKS;
        areaPreviewCooldown = 0;
        if (level != null) {
            quarryPreviewUntilGameTime = level.getGameTime() + AREA_PREVIEW_DURATION_TICKS;
        }
        if (level instanceof ServerLevel serverLevel && isAreaLocked()) {
            QuarryBoundaryService.refreshLoadedBoundary(serverLevel, lockedQuarryArea);
            boundaryRefreshCooldown = BOUNDARY_REFRESH_INTERVAL_TICKS;
        }
        sendQuarryVisualUpdate();
    }

    /**
     * Restarts the problem particles; the first spawn happens on the next server tick.
     */
    public void showProblemPreview() {
        problemPreviewTicks = PROBLEM_PREVIEW_DURATION_TICKS;
        problemPreviewCooldown = 0;
    }

    /**
     * Card-capable stations share one name; others use their tier's container key.
     */
    @Override
    public Component getDisplayName() {
        return Component.translatable(supportsUpgradeCards()
                ? "container.miniworkers.mining_station"
                : getTier().getContainerTranslationKey());
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MiningStationMenu(containerId, inventory, this);
    }

    /**
     * Clients receive the tag built by getUpdateTag.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Holds only visual fields plus the sync flag; inventories and worker state stay on the
     * server.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(QUARRY_VISUAL_SYNC_TAG, true);
        tag.putBoolean(QUARRY_LOCKED_TAG, isAreaLocked());
        tag.putInt(STATUS_TAG, workStatus.getId());
        tag.putBoolean(QUARRY_HAS_TARGET_TAG, currentTarget != null);
        if (currentTarget != null) tag.putLong(CURRENT_TARGET_TAG, currentTarget.asLong());
        tag.putLong(QUARRY_PREVIEW_UNTIL_TAG, quarryPreviewUntilGameTime);
        tag.putInt(QUARRY_VISUAL_TIER_TAG, getTier().ordinal());
        tag.putInt(QUARRY_MACHINE_PHASE_TAG, quarryMachinePhase.getId());
        tag.putInt(QUARRY_PHASE_REMAINING_TAG, quarryPhaseTicksRemaining);
        tag.putInt(QUARRY_PHASE_DURATION_TAG, quarryPhaseDuration);
        tag.putLong(QUARRY_PHASE_STARTED_TAG, quarryPhaseStartedGameTime);
        tag.putBoolean(QUARRY_OBSTRUCTION_TARGET_TAG, quarryObstructionTarget);
        tag.putBoolean(QUARRY_WATER_SOURCE_TARGET_TAG, quarryWaterSourceTarget);
        tag.putBoolean(QUARRY_WATER_SEAL_TARGET_TAG, quarryWaterSealTarget);
        tag.putBoolean(QUARRY_LAVA_SEAL_TARGET_TAG, quarryLavaSealTarget);
        if (quarryPreviousVisualTarget != null) {
            tag.putLong(QUARRY_PREVIOUS_VISUAL_TARGET_TAG, quarryPreviousVisualTarget.asLong());
        }
        tag.putLong(QUARRY_TARGET_MOVE_STARTED_TAG, quarryTargetMoveStartedGameTime);
        if (isAreaLocked()) {
            tag.putInt(QUARRY_MIN_X_TAG, lockedQuarryArea.minX());
            tag.putInt(QUARRY_MAX_X_TAG, lockedQuarryArea.maxX());
            tag.putInt(QUARRY_MIN_Z_TAG, lockedQuarryArea.minZ());
            tag.putInt(QUARRY_MAX_Z_TAG, lockedQuarryArea.maxZ());
            tag.putInt(QUARRY_SURFACE_Y_TAG, lockedQuarryArea.surfaceY());
            tag.putInt(QUARRY_MIN_Y_TAG, lockedQuarryArea.minY());
        }
        return tag;
    }

    /**
     * Flag 2 sends the block to clients without neighbour updates; only quarry mode syncs this
     * way.
     */
    private void sendQuarryVisualUpdate() {
        if (level == null || level.isClientSide() || !isUnifiedQuarryMode()) {
            return;
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * Full load path for saved data; an update tag is recognised by its flag and read separately.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        if (input.getBooleanOr(QUARRY_VISUAL_SYNC_TAG, false)) {
            loadQuarryVisualState(input);
            return;
        }
        // Containers are emptied first so slots missing from the data end up empty.
        outputInventory.clearContent();
        torchReserve.clearContent();
        supportReserve.clearContent();
        miningUpgrade.clearContent();
        migrationOverflow.clearContent();
        ContainerHelper.loadAllItems(input.childOrEmpty(OUTPUT_INVENTORY_TAG), outputInventory.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(MIGRATION_OVERFLOW_TAG), migrationOverflow.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(MINING_UPGRADE_TAG), miningUpgrade.getItems());
        // Three full torch stacks in a save put 64 into the reserve and 128 into the output, with
        // anything left going to the overflow.
        loadReserveWithMigration(input, TORCH_RESERVE_TAG, LEGACY_TORCH_RESERVE_SIZE, torchReserve, outputInventory, migrationOverflow, MiningStationBlockEntity::isTorchItem);
        // Support blocks were once stored under either SUPPORT_RESERVE_TAG or LEGACY_SEAL_BLOCK_RESERVE_TAG with
        // 9 slots. The second key is read only when the first yields an empty container, so a save
        // carrying both keys keeps the first and ignores the second.
        SimpleContainer loadedSupportReserve = loadLegacyContainer(input, SUPPORT_RESERVE_TAG, LEGACY_SUPPORT_RESERVE_SIZE);
        if (isContainerEmpty(loadedSupportReserve)) {
            loadedSupportReserve = loadLegacyContainer(input, LEGACY_SEAL_BLOCK_RESERVE_TAG, LEGACY_SUPPORT_RESERVE_SIZE);
        }
        migrateReserveStacks(loadedSupportReserve, supportReserve, outputInventory, migrationOverflow, MiningStationBlockEntity::isSupportBlockItem);
        this.workStatus = WorkStatus.byId(input.getIntOr(STATUS_TAG, WorkStatus.IDLE.getId()));
        this.miningCursor = Math.max(0, input.getIntOr(MINING_CURSOR_TAG, 0));
        this.currentTarget = input.getLong(CURRENT_TARGET_TAG).map(BlockPos::of).orElse(null);
        this.currentMiningProgress = Math.max(0, input.getIntOr(CURRENT_PROGRESS_TAG, 0));
        this.requiredMiningTicks = Math.max(0, input.getIntOr(REQUIRED_TICKS_TAG, 0));
        this.quarryMachinePhase = QuarryMachinePhase.byId(input.getIntOr(QUARRY_MACHINE_PHASE_TAG, 0));
        this.quarryPhaseTicksRemaining = Math.max(0, input.getIntOr(QUARRY_PHASE_REMAINING_TAG, 0));
        this.quarryPhaseDuration = Math.max(0, input.getIntOr(QUARRY_PHASE_DURATION_TAG, 0));
        this.quarryPhaseStartedGameTime = input.getLongOr(QUARRY_PHASE_STARTED_TAG, 0L);
        this.quarryTargetStateId = input.getIntOr(QUARRY_TARGET_STATE_TAG, -1);
        // The kind flags survive only together with a target.
        this.quarryObstructionTarget = input.getBooleanOr(QUARRY_OBSTRUCTION_TARGET_TAG, false) && currentTarget != null;
        this.quarryWaterSourceTarget = input.getBooleanOr(QUARRY_WATER_SOURCE_TARGET_TAG, false) && currentTarget != null;
        this.quarryWaterSealTarget = input.getBooleanOr(QUARRY_WATER_SEAL_TARGET_TAG, false) && currentTarget != null;
        this.quarryLavaSealTarget = input.getBooleanOr(QUARRY_LAVA_SEAL_TARGET_TAG, false) && currentTarget != null;
        this.quarryObstructionScanCursor = Math.max(0, input.getIntOr(QUARRY_OBSTRUCTION_SCAN_CURSOR_TAG, 0));
        this.quarryPreviousVisualTarget = input.getLong(QUARRY_PREVIOUS_VISUAL_TARGET_TAG).map(BlockPos::of).orElse(null);
        this.quarryTargetMoveStartedGameTime = input.getLongOr(QUARRY_TARGET_MOVE_STARTED_TAG, 0L);
        this.areaSignature = input.getLongOr(AREA_SIGNATURE_TAG, Long.MIN_VALUE);
        this.lastTorchY = input.getIntOr(LAST_TORCH_Y_TAG, Integer.MIN_VALUE);
        this.problemPosition = input.getLong(PROBLEM_POSITION_TAG).map(BlockPos::of).orElse(null);
        this.waterProblemAttempts = Math.max(0, input.getIntOr(WATER_PROBLEM_ATTEMPTS_TAG, 0));
        this.quarryWaterGroupPosition = input.getLong(QUARRY_WATER_GROUP_POSITION_TAG).map(BlockPos::of).orElse(null);
        this.quarryWaterGroupAttempts = Math.max(0, input.getIntOr(QUARRY_WATER_GROUP_ATTEMPTS_TAG, 0));
        this.quarryWaterSettlePosition = input.getLong(QUARRY_WATER_SETTLE_POSITION_TAG).map(BlockPos::of).orElse(null);
        this.quarryWaterSettleTicks = Math.max(0, input.getIntOr(QUARRY_WATER_SETTLE_TICKS_TAG, 0));
        this.quarryWaterSettleAttempts = Math.max(0, input.getIntOr(QUARRY_WATER_SETTLE_ATTEMPTS_TAG, 0));
        // A settle timer without a position is zeroed.
        if (this.quarryWaterSettlePosition == null) this.quarryWaterSettleTicks = 0;
        this.quarrySealAttemptPosition = input.getLong(QUARRY_SEAL_ATTEMPT_POSITION_TAG).map(BlockPos::of).orElse(null);
        this.quarrySealAttempts = Math.max(0, input.getIntOr(QUARRY_SEAL_ATTEMPTS_TAG, 0));
        this.minerPathActionType = MiningPathActionType.byId(input.getIntOr(PATH_ACTION_TYPE_TAG, 0));
        this.minerPathActionTarget = input.getLong(PATH_ACTION_TARGET_TAG).map(BlockPos::of).orElse(null);
        this.minerPathActionProgress = Math.max(0, input.getIntOr(PATH_ACTION_PROGRESS_TAG, 0));
        this.minerPathActionRequiredTicks = Math.max(0, input.getIntOr(PATH_ACTION_REQUIRED_TICKS_TAG, 0));
        // An action that is not a mining action or lacks a target is dropped entirely.
        if (!this.minerPathActionType.isMiningAction() || this.minerPathActionTarget == null) {
            this.minerPathActionType = MiningPathActionType.NONE;
            this.minerPathActionTarget = null;
            this.minerPathActionProgress = 0;
            this.minerPathActionRequiredTicks = 0;
        }
        // The crack overlay is not restored; it is sent again from stage -1.
        this.minerPathActionBreakStage = -1;
        this.minerAiState = MiningWorkerAiState.byId(input.getIntOr(MINER_AI_STATE_TAG, 0));
        this.lastSafeShaftAnchor = input.getLong(LAST_SAFE_SHAFT_ANCHOR_TAG).map(BlockPos::of).orElse(null);
        this.branchEntryAnchor = input.getLong(BRANCH_ENTRY_ANCHOR_TAG).map(BlockPos::of).orElse(null);
        this.recoveryTarget = input.getLong(RECOVERY_TARGET_TAG).map(BlockPos::of).orElse(null);
        this.recoveryStage = Math.clamp(input.getIntOr(RECOVERY_STAGE_TAG, 0), 0, 3);
        this.activeTargetOreBranch = input.getBooleanOr(ACTIVE_TARGET_ORE_BRANCH_TAG, false) && currentTarget != null;
        loadRejectedTargets(input, this.rejectedTargetCooldowns);
        loadRejectedTargetReasons(input, this.rejectedTargetReasons);
        loadPositions(input, BOUND_MARKERS_TAG, this.boundMarkerPositions);
        loadPositions(input, ORE_QUEUE_TAG, this.oreQueue);
        loadPositions(input, BACKFILL_QUEUE_TAG, this.backfillQueue);
        loadPositions(input, TEMPORARY_WATER_SEALS_TAG, this.temporaryWaterSeals);
        loadQuarryHazardPlugs(input, this.quarryHazardPlugs);
        this.quarryHazardCleanupAfterGameTime = input.getLongOr(QUARRY_HAZARD_CLEANUP_AFTER_TAG, 0L);
        loadPositions(input, QUARRY_MAINTENANCE_TARGETS_TAG, this.quarryMaintenanceTargets);
        while (this.quarryMaintenanceTargets.size() > MAX_SAVED_QUARRY_MAINTENANCE_TARGETS) this.quarryMaintenanceTargets.removeLast();
        this.quarryMaintenanceActive = input.getBooleanOr(QUARRY_MAINTENANCE_ACTIVE_TAG, false);
        this.quarryMaintenanceDirty = input.getBooleanOr(QUARRY_MAINTENANCE_DIRTY_TAG, false);
        this.quarryMaintenanceScanRemaining = Math.max(0, input.getIntOr(QUARRY_MAINTENANCE_SCAN_REMAINING_TAG, 0));
        this.quarryLayerVerificationPending = input.getBooleanOr(QUARRY_LAYER_VERIFICATION_PENDING_TAG, false);
        this.quarryVerifiedLayerCursor = input.getIntOr(QUARRY_VERIFIED_LAYER_CURSOR_TAG, -1);
        this.quarryAreaLocked = input.getBooleanOr(QUARRY_LOCKED_TAG, false);
        this.quarryLayoutVersion = Math.max(1, input.getIntOr(QUARRY_LAYOUT_VERSION_TAG, 1));
        // Defaults of 0 and -1 make missing bounds fail the check, as does a surface not above
        // minY; a failed check unlocks the station.
        if (this.quarryAreaLocked) {
            int minX = input.getIntOr(QUARRY_MIN_X_TAG, 0);
            int maxX = input.getIntOr(QUARRY_MAX_X_TAG, -1);
            int minZ = input.getIntOr(QUARRY_MIN_Z_TAG, 0);
            int maxZ = input.getIntOr(QUARRY_MAX_Z_TAG, -1);
            int surfaceY = input.getIntOr(QUARRY_SURFACE_Y_TAG, worldPosition.getY());
            int storedMinY = input.getIntOr(QUARRY_MIN_Y_TAG, worldPosition.getY());
            if (maxX >= minX && maxZ >= minZ && surfaceY > storedMinY) {
                this.lockedQuarryArea = new MiningArea(minX, maxX, minZ, maxZ, surfaceY, storedMinY);
                this.resolvedArea = this.lockedQuarryArea;
                this.areaStatus = MiningAreaResult.Status.VALID;
                this.areaWidth = this.lockedQuarryArea.width();
                this.areaLength = this.lockedQuarryArea.length();
                this.minY = this.lockedQuarryArea.minY();
                // The cursor is capped at the plan length; currentY follows the target, else the
                // plan position, else the bottom once finished.
                int safeCursor = Math.min(this.miningCursor, this.lockedQuarryArea.totalPlanPositions());
                this.miningCursor = safeCursor;
                this.currentY = this.currentTarget != null ? this.currentTarget.getY() : safeCursor < this.lockedQuarryArea.totalPlanPositions() ? MiningQuarryService.getPlanPosition(this.lockedQuarryArea, safeCursor).getY() : this.lockedQuarryArea.minY();
                migrateLegacyUnifiedHazardPlugs();
            } else {
                this.quarryAreaLocked = false;
                this.lockedQuarryArea = null;
            }
        }
        int storedLayoutVersion = input.getIntOr(SHAFT_LAYOUT_VERSION_TAG, -1);
        // A stored version is clamped to 0 or 1; saves without one get 0 when they show progress
        // and 1 otherwise.
        this.shaftLayoutVersion = storedLayoutVersion >= 0 ? Math.clamp(storedLayoutVersion, 0, 1) : hasMeaningfulMiningProgress() ? 0 : 1;
        // A stored job type is restored as is; otherwise a planning job is rebuilt for the target,
        // a recovery job for a recovery target, or the job is idle.
        int storedJobType = input.getIntOr(JOB_TYPE_TAG, -1);
        if (storedJobType >= 0) {
            this.activeMiningJob = new MiningJob(MiningJobType.byId(storedJobType), MiningJobPhase.byId(input.getIntOr(JOB_PHASE_TAG, MiningJobPhase.PLAN.getId())), input.getLong(JOB_TARGET_TAG).map(BlockPos::of).orElse(null), input.getLong(JOB_WORK_POSITION_TAG).map(BlockPos::of).orElse(null), input.getLong(JOB_MOVEMENT_GOAL_TAG).map(BlockPos::of).orElse(null), input.getLong(JOB_ANCHOR_TAG).map(BlockPos::of).orElse(null), MiningFailureReason.byId(input.getIntOr(JOB_FAILURE_TAG, MiningFailureReason.NONE.getId())), input.getIntOr(JOB_ATTEMPTS_TAG, 0));
        } else {
            this.activeMiningJob = this.currentTarget != null ? MiningJob.planning(this.activeTargetOreBranch ? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK, currentTarget, this.activeTargetOreBranch ? this.branchEntryAnchor : this.lastSafeShaftAnchor) : this.recoveryTarget != null ? new MiningJob(MiningJobType.RECOVER, MiningJobPhase.RECOVER, null, null, this.recoveryTarget, this.lastSafeShaftAnchor, MiningFailureReason.NONE, 0) : MiningJob.idle();
        }
        this.workerLifecycle.load(input);
        // Only a locked quarry keeps its area; other stations find theirs again through
        // validation.
        this.resolvedArea = isAreaLocked() ? this.lockedQuarryArea : null;
        this.unifiedRuntimePrepared = isAreaLocked();
        // Directive and blocked state are not saved and start clear.
        this.minerDirectiveActionTarget = null;
        this.minerBlockedActionTarget = null;
        this.minerBlockedRetryTicks = 0;
        this.minerCurrentWaypoint = null;
        this.minerNoSafeDescent = false;
        // isEnabled reads the block state, so a disabled block always loads as PAUSED.
        if (!isEnabled()) this.workStatus = WorkStatus.PAUSED;
    }

    /**
     * Client-side read of the tag built by getUpdateTag.
     */
    private void loadQuarryVisualState(ValueInput input) {
        this.workStatus = WorkStatus.byId(input.getIntOr(STATUS_TAG, WorkStatus.IDLE.getId()));
        this.currentTarget = input.getBooleanOr(QUARRY_HAS_TARGET_TAG, false) ? input.getLong(CURRENT_TARGET_TAG).map(BlockPos::of).orElse(null) : null;
        this.quarryPreviewUntilGameTime = input.getLongOr(QUARRY_PREVIEW_UNTIL_TAG, 0L);
        this.syncedQuarryTier = input.getIntOr(QUARRY_VISUAL_TIER_TAG, MiningStationTier.BASIC.ordinal());
        this.quarryMachinePhase = QuarryMachinePhase.byId(input.getIntOr(QUARRY_MACHINE_PHASE_TAG, 0));
        this.quarryPhaseTicksRemaining = Math.max(0, input.getIntOr(QUARRY_PHASE_REMAINING_TAG, 0));
        this.quarryPhaseDuration = Math.max(0, input.getIntOr(QUARRY_PHASE_DURATION_TAG, 0));
        // The start time is rebuilt on the client's own clock: with a 40-tick duration, 15
        // remaining and client time 1000, the phase began at 975. Without a level the stored time
        // is used.
        this.quarryPhaseStartedGameTime = level != null ? level.getGameTime() - Math.max(0, this.quarryPhaseDuration - this.quarryPhaseTicksRemaining) : input.getLongOr(QUARRY_PHASE_STARTED_TAG, 0L);
        this.quarryObstructionTarget = input.getBooleanOr(QUARRY_OBSTRUCTION_TARGET_TAG, false) && currentTarget != null;
        this.quarryWaterSourceTarget = input.getBooleanOr(QUARRY_WATER_SOURCE_TARGET_TAG, false) && currentTarget != null;
        this.quarryWaterSealTarget = input.getBooleanOr(QUARRY_WATER_SEAL_TARGET_TAG, false) && currentTarget != null;
        this.quarryLavaSealTarget = input.getBooleanOr(QUARRY_LAVA_SEAL_TARGET_TAG, false) && currentTarget != null;
        this.quarryPreviousVisualTarget = input.getLong(QUARRY_PREVIOUS_VISUAL_TARGET_TAG).map(BlockPos::of).orElse(null);
        this.quarryTargetMoveStartedGameTime = input.getLongOr(QUARRY_TARGET_MOVE_STARTED_TAG, 0L);

        this.quarryAreaLocked = input.getBooleanOr(QUARRY_LOCKED_TAG, false);
        if (!this.quarryAreaLocked) {
            this.lockedQuarryArea = null;
            this.resolvedArea = null;
            return;
        }
        int minX = input.getIntOr(QUARRY_MIN_X_TAG, 0);
        int maxX = input.getIntOr(QUARRY_MAX_X_TAG, -1);
        int minZ = input.getIntOr(QUARRY_MIN_Z_TAG, 0);
        int maxZ = input.getIntOr(QUARRY_MAX_Z_TAG, -1);
        int surfaceY = input.getIntOr(QUARRY_SURFACE_Y_TAG, worldPosition.getY());
        int storedMinY = input.getIntOr(QUARRY_MIN_Y_TAG, worldPosition.getY());
        if (maxX >= minX && maxZ >= minZ && surfaceY > storedMinY) {
            this.lockedQuarryArea = new MiningArea(minX, maxX, minZ, maxZ, surfaceY, storedMinY);
            this.resolvedArea = this.lockedQuarryArea;
            this.areaStatus = MiningAreaResult.Status.VALID;
            this.areaWidth = this.lockedQuarryArea.width();
            this.areaLength = this.lockedQuarryArea.length();
            this.minY = this.lockedQuarryArea.minY();
            // The cursor is not in the update tag, so without a target the first layer below the
            // surface is shown.
            this.currentY = this.currentTarget != null ? this.currentTarget.getY() : this.lockedQuarryArea.surfaceY() - 1;
        } else {
            this.quarryAreaLocked = false;
            this.lockedQuarryArea = null;
            this.resolvedArea = null;
        }
    }

    /**
     * Writes the values that loadAdditional reads back.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output.child(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());
        ContainerHelper.saveAllItems(output.child(TORCH_RESERVE_TAG), this.torchReserve.getItems());
        ContainerHelper.saveAllItems(output.child(SUPPORT_RESERVE_TAG), this.supportReserve.getItems());
        ContainerHelper.saveAllItems(output.child(MINING_UPGRADE_TAG), this.miningUpgrade.getItems());
        ContainerHelper.saveAllItems(output.child(MIGRATION_OVERFLOW_TAG), this.migrationOverflow.getItems());
        output.putInt(STATUS_TAG, this.workStatus.getId());
        output.putInt(MINING_CURSOR_TAG, this.miningCursor);
        if (this.currentTarget != null) {
            output.putLong(CURRENT_TARGET_TAG, this.currentTarget.asLong());
        }

        output.putInt(CURRENT_PROGRESS_TAG, this.currentMiningProgress);
        output.putInt(REQUIRED_TICKS_TAG, this.requiredMiningTicks);
        output.putInt(QUARRY_MACHINE_PHASE_TAG, this.quarryMachinePhase.getId());
        output.putInt(QUARRY_PHASE_REMAINING_TAG, this.quarryPhaseTicksRemaining);
        output.putInt(QUARRY_PHASE_DURATION_TAG, this.quarryPhaseDuration);
        output.putLong(QUARRY_PHASE_STARTED_TAG, this.quarryPhaseStartedGameTime);
        output.putInt(QUARRY_TARGET_STATE_TAG, this.quarryTargetStateId);
        output.putBoolean(QUARRY_OBSTRUCTION_TARGET_TAG, this.quarryObstructionTarget);
        output.putBoolean(QUARRY_WATER_SOURCE_TARGET_TAG, this.quarryWaterSourceTarget);
        output.putBoolean(QUARRY_WATER_SEAL_TARGET_TAG, this.quarryWaterSealTarget);
        output.putBoolean(QUARRY_LAVA_SEAL_TARGET_TAG, this.quarryLavaSealTarget);
        output.putInt(QUARRY_OBSTRUCTION_SCAN_CURSOR_TAG, this.quarryObstructionScanCursor);
        if (this.quarryPreviousVisualTarget != null) {
            output.putLong(QUARRY_PREVIOUS_VISUAL_TARGET_TAG, this.quarryPreviousVisualTarget.asLong());
        }
        output.putLong(QUARRY_TARGET_MOVE_STARTED_TAG, this.quarryTargetMoveStartedGameTime);
        output.putLong(AREA_SIGNATURE_TAG, this.areaSignature);
        output.putInt(LAST_TORCH_Y_TAG, this.lastTorchY);
        if (this.problemPosition != null) {
            output.putLong(PROBLEM_POSITION_TAG, this.problemPosition.asLong());
        }

        output.putInt(WATER_PROBLEM_ATTEMPTS_TAG, this.waterProblemAttempts);
        if (this.quarryWaterGroupPosition != null) {
            output.putLong(QUARRY_WATER_GROUP_POSITION_TAG, this.quarryWaterGroupPosition.asLong());
        }
        output.putInt(QUARRY_WATER_GROUP_ATTEMPTS_TAG, this.quarryWaterGroupAttempts);
        if (this.quarryWaterSettlePosition != null) {
            output.putLong(QUARRY_WATER_SETTLE_POSITION_TAG, this.quarryWaterSettlePosition.asLong());
        }
        output.putInt(QUARRY_WATER_SETTLE_TICKS_TAG, this.quarryWaterSettleTicks);
        output.putInt(QUARRY_WATER_SETTLE_ATTEMPTS_TAG, this.quarryWaterSettleAttempts);
        if (this.quarrySealAttemptPosition != null) {
            output.putLong(QUARRY_SEAL_ATTEMPT_POSITION_TAG, this.quarrySealAttemptPosition.asLong());
        }
        output.putInt(QUARRY_SEAL_ATTEMPTS_TAG, this.quarrySealAttempts);
        // Only a running path action is written; loadAdditional reads a missing one as none.
        if (this.hasMinerPathAction()) {
            output.putInt(PATH_ACTION_TYPE_TAG, this.minerPathActionType.getId());
            output.putLong(PATH_ACTION_TARGET_TAG, this.minerPathActionTarget.asLong());
            output.putInt(PATH_ACTION_PROGRESS_TAG, this.minerPathActionProgress);
            output.putInt(PATH_ACTION_REQUIRED_TICKS_TAG, this.minerPathActionRequiredTicks);
        }

        output.putInt(MINER_AI_STATE_TAG, this.minerAiState.getId());
        if (this.lastSafeShaftAnchor != null) {
            output.putLong(LAST_SAFE_SHAFT_ANCHOR_TAG, this.lastSafeShaftAnchor.asLong());
        }
        if (this.branchEntryAnchor != null) {
            output.putLong(BRANCH_ENTRY_ANCHOR_TAG, this.branchEntryAnchor.asLong());
        }
        if (this.recoveryTarget != null) {
            output.putLong(RECOVERY_TARGET_TAG, this.recoveryTarget.asLong());
        }
        output.putInt(RECOVERY_STAGE_TAG, this.recoveryStage);
        output.putBoolean(ACTIVE_TARGET_ORE_BRANCH_TAG, this.activeTargetOreBranch);
        output.putInt(SHAFT_LAYOUT_VERSION_TAG, this.shaftLayoutVersion);
        output.putInt(JOB_TYPE_TAG, this.activeMiningJob.type().getId());
        output.putInt(JOB_PHASE_TAG, this.activeMiningJob.phase().getId());
        if (this.activeMiningJob.target() != null) {
            output.putLong(JOB_TARGET_TAG, this.activeMiningJob.target().asLong());
        }
        if (this.activeMiningJob.workPosition() != null) {
            output.putLong(JOB_WORK_POSITION_TAG, this.activeMiningJob.workPosition().asLong());
        }
        if (this.activeMiningJob.movementGoal() != null) {
            output.putLong(JOB_MOVEMENT_GOAL_TAG, this.activeMiningJob.movementGoal().asLong());
        }
        if (this.activeMiningJob.anchor() != null) {
            output.putLong(JOB_ANCHOR_TAG, this.activeMiningJob.anchor().asLong());
        }
        output.putInt(JOB_FAILURE_TAG, this.activeMiningJob.failureReason().getId());
        output.putInt(JOB_ATTEMPTS_TAG, this.activeMiningJob.attempts());
        output.putIntArray(REJECTED_TARGETS_TAG, encodeRejectedTargets(this.rejectedTargetCooldowns));
        output.putIntArray(REJECTED_TARGET_FAILURES_TAG, encodeRejectedTargetReasons(this.rejectedTargetReasons));
        output.putIntArray(BOUND_MARKERS_TAG, encodePositions(this.boundMarkerPositions));
        output.putIntArray(ORE_QUEUE_TAG, encodePositions(this.oreQueue));
        output.putIntArray(BACKFILL_QUEUE_TAG, encodePositions(this.backfillQueue));
        output.putIntArray(TEMPORARY_WATER_SEALS_TAG, encodePositions(this.temporaryWaterSeals));
        output.putIntArray(QUARRY_HAZARD_PLUGS_TAG, encodeQuarryHazardPlugs(this.quarryHazardPlugs));
        output.putLong(QUARRY_HAZARD_CLEANUP_AFTER_TAG, this.quarryHazardCleanupAfterGameTime);
        output.putIntArray(QUARRY_MAINTENANCE_TARGETS_TAG, encodePositions(this.quarryMaintenanceTargets));
        output.putBoolean(QUARRY_MAINTENANCE_ACTIVE_TAG, this.quarryMaintenanceActive);
        output.putBoolean(QUARRY_MAINTENANCE_DIRTY_TAG, this.quarryMaintenanceDirty);
        output.putInt(QUARRY_MAINTENANCE_SCAN_REMAINING_TAG, this.quarryMaintenanceScanRemaining);
        output.putBoolean(QUARRY_LAYER_VERIFICATION_PENDING_TAG, this.quarryLayerVerificationPending);
        output.putInt(QUARRY_VERIFIED_LAYER_CURSOR_TAG, this.quarryVerifiedLayerCursor);
        // Bounds and layout version are written only while an area is locked.
        output.putBoolean(QUARRY_LOCKED_TAG, this.isAreaLocked());
        if (this.isAreaLocked()) {
            output.putInt(QUARRY_LAYOUT_VERSION_TAG, this.quarryLayoutVersion);
            output.putInt(QUARRY_MIN_X_TAG, this.lockedQuarryArea.minX());
            output.putInt(QUARRY_MAX_X_TAG, this.lockedQuarryArea.maxX());
            output.putInt(QUARRY_MIN_Z_TAG, this.lockedQuarryArea.minZ());
            output.putInt(QUARRY_MAX_Z_TAG, this.lockedQuarryArea.maxZ());
            output.putInt(QUARRY_SURFACE_Y_TAG, this.lockedQuarryArea.surfaceY());
            output.putInt(QUARRY_MIN_Y_TAG, this.lockedQuarryArea.minY());
        }
        this.workerLifecycle.save(output);
    }

    /**
     * Crack overlays go first; on the server the boundary, extractor visual, worker and marker
     * links follow, and then all five containers drop their contents at the station.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        this.clearBreakProgress();
        this.clearMinerPathActionBreakProgress();
        if (this.level != null && !this.level.isClientSide()) {
            if (this.level instanceof ServerLevel serverLevel) {
                if (this.isUnifiedQuarryMode() && this.isAreaLocked()) {
                    QuarryBoundaryService.removeLoadedBoundary(serverLevel, this.lockedQuarryArea);
                }
                this.removeQuarryExtractorVisual(serverLevel);
                this.workerLifecycle.remove(serverLevel, pos, this.getWorkerRole(), WORKER_SEARCH_RADIUS);
                this.clearBoundMarkersAndLoadedMarkers(serverLevel);
            }

            Containers.dropContents(this.level, pos, this.outputInventory);
            Containers.dropContents(this.level, pos, this.torchReserve);
            Containers.dropContents(this.level, pos, this.supportReserve);
            Containers.dropContents(this.level, pos, this.miningUpgrade);
            Containers.dropContents(this.level, pos, this.migrationOverflow);
        }

        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Spawns on the first tick and then every eleventh tick until the preview ends.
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

        this.areaPreviewCooldown = AREA_PREVIEW_INTERVAL_TICKS;
        MiningStationWorkService.spawnAreaPreview(level, pos, this);
    }

    private void tickProblemPreview(ServerLevel level, BlockPos pos) {
        if (this.problemPreviewTicks <= 0) {
            return;
        }

        this.problemPreviewTicks--;
        if (this.problemPreviewCooldown > 0) {
            this.problemPreviewCooldown--;
            return;
        }

        this.problemPreviewCooldown = PROBLEM_PREVIEW_INTERVAL_TICKS;
        MiningStationWorkService.spawnProblemPreview(level, pos, this);
    }

    /**
     * Marks the entity when the lifecycle reports a change.
     */
    private void tickWorkerLifecycle(ServerLevel level, BlockPos stationPos) {
        if (this.workerLifecycle.tick(level, stationPos, this.getWorkerRole(), WORKER_SEARCH_RADIUS)) {
            this.setChanged();
        }
    }

    /**
     * After MINER_BLOCKED_RETRY_TICKS calls the blocked target and its descent flag are forgotten.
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
     * Checks every ninth tick for an obstacle near a target job's movement goal. Only jobs in a
     * movement phase with a goal qualify, and the worker must be within three blocks (Manhattan)
     * yet more than two blocks straight-line away from the goal.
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
        if (goalDistance <= 4.0D) {
            return;
        }
        if (worker.blockPosition().distManhattan(goal) > 3) {
            return;
        }

        MiningWorkerPerception.LocalView view =
                MiningWorkerPerception.inspect(level, worker.blockPosition(), goal, this.resolvedArea);
        // Nothing to do when the next step is walkable and the worker is not in danger.
        if (view.nextStepWalkable() && !view.standingInDanger()) {
            return;
        }

        WorkStatus status = MiningStationWorkService.tryStartMinerPathPreparation(
                level, this.worldPosition, this, this.resolvedArea, worker, goal, view);
        if (status == null) {
            return;
        }

        this.setWorkStatus(status);
        // Failures map to reasons as in onWorkerNavigationFailed.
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
     * Other statuses pass through unchanged. For failures the target is read before
     * clearMinerPathAction rebuilds the job, the job fails with the mapped reason, and when a
     * target and area exist the target is rejected and recovery begins.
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
            case MINER_BLOCKED, NO_WORK_POSITION -> MiningFailureReason.NO_ROUTE;
            default -> MiningFailureReason.NONE;
        };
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
     * Each entry loses one tick; entries at zero or below lose both cooldown and reason.
     */
    private void tickRejectedTargetCooldowns() {
        this.rejectedTargetCooldowns.replaceAll((pos, ticks) -> ticks - 1);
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
     * Returns true while recovery uses this tick. With no worker it only reports status; an
     * unloaded or unsafe target moves to the next stage; arriving within two blocks ends recovery.
     */
    private boolean tickMinerRecovery(ServerLevel level) {
        if (!this.isRecoveryJob() || this.recoveryTarget == null) {
            return false;
        }
        // Revalidation can drop the recovery when the area turns out invalid, because
        // setAreaStatus clears recoveryTarget on a change.
        if (this.resolvedArea == null) {
            this.revalidateBoundArea();
        }
        if (this.recoveryTarget == null) {
            return false;
        }

        MiniWorkerEntity worker = this.getOwnedMiner(level);
        if (worker == null) {
            this.setWorkStatus(this.getRecoveryWorkStatus());
            return true;
        }
        if (!level.isLoaded(this.recoveryTarget)
                || !MiningWorkerPathPlanner.isSafeStandingPosition(level, this.recoveryTarget)) {
            this.advanceRecoveryTarget(level);
            return this.recoveryTarget != null;
        }
        double distance = worker.distanceToSqr(
                this.recoveryTarget.getX() + 0.5D,
                this.recoveryTarget.getY(),
                this.recoveryTarget.getZ() + 0.5D);
        if (distance <= 4.0D) {
            // A shaft stair spot reached during recovery becomes the new safe anchor.
            if (this.resolvedArea != null
                    && MiningShaftPlanner.isStairStandingPosition(
                    this.resolvedArea, this.recoveryTarget, this.worldPosition, this.shaftLayoutVersion)) {
                this.setLastSafeShaftAnchor(this.recoveryTarget);
            }
            boolean returnedFromBranch = this.branchEntryAnchor != null;
            this.recoveryTarget = null;
            this.recoveryStage = 0;
            // Returning ends the branch, so the next target is planned from the shaft.
            if (returnedFromBranch) {
                this.branchEntryAnchor = null;
            }
            this.setMinerAiState(MiningWorkerAiState.MOVING_TO_WORK);
            // A zero cooldown makes the next tick search at once.
            this.searchCooldown = 0;
            this.setWorkStatus(WorkStatus.IDLE);
            this.setChanged();
            return false;
        }

        this.setWorkStatus(this.getRecoveryWorkStatus());
        return true;
    }

private void beginRecovery(ServerLevel level, MiningArea area, MiningWorkerAiState recoveryState) {
	beginRecovery(level, area, recoveryState, MiningFailureReason.NONE);
}

/**
 * RETURNING_TO_SHAFT starts at stage 0 and tries the branch entry first; other states start at
 * stage 1.
 */
private void beginRecovery(
		ServerLevel level,
		MiningArea area,
		MiningWorkerAiState recoveryState,
		MiningFailureReason failureReason
) {
	resolvedArea = area;
	setMinerAiState(recoveryState);
	recoveryStage = recoveryState == MiningWorkerAiState.RETURNING_TO_SHAFT ? 0 : 1;
	selectRecoveryTarget(level);
	updateRecoveryJob(failureReason);
}

/**
 * Moves on to the next candidate, keeping the current failure reason.
 */
private void advanceRecoveryTarget(ServerLevel level) {
	recoveryStage++;
	setMinerAiState(MiningWorkerAiState.RECOVERING_POSITION);
	selectRecoveryTarget(level);
	updateRecoveryJob(activeMiningJob.failureReason());
}

/**
 * Tries candidates from recoveryStage upward, skipping null, unloaded and unsafe ones. With no
 * branch anchor and an unsafe last anchor the stage ends at 2, the shaft entrance; if all fail the
 * stage reaches 4 and the miner is blocked.
 */
private void selectRecoveryTarget(ServerLevel level) {
	recoveryTarget = null;
	// Stages in order: branch entry, last safe shaft anchor, shaft entrance, then home.
	while (recoveryTarget == null && recoveryStage <= 3) {
		BlockPos candidate = switch (recoveryStage) {
			case 0 -> branchEntryAnchor;
			case 1 -> lastSafeShaftAnchor;
			case 2 -> resolvedArea == null
					? null
					: MiningWorkerPathPlanner.findShaftEntrance(level, resolvedArea, worldPosition, shaftLayoutVersion).orElse(null);
			default -> MiniWorkerEntity.findSafeHomePosition(level, worldPosition);
		};
		if (candidate == null
				|| !level.isLoaded(candidate)
				|| !MiningWorkerPathPlanner.isSafeStandingPosition(level, candidate)) {
			recoveryStage++;
			continue;
		}

		recoveryTarget = candidate.immutable();
	}

	if (recoveryTarget == null) {
		setMinerAiState(MiningWorkerAiState.BLOCKED);
		setWorkStatus(WorkStatus.MINER_BLOCKED);
	}
	setChanged();
}

/**
 * RETURN_TO_ANCHOR (phase RETURN) while a branch anchor exists and home is not yet the target;
 * otherwise RECOVER, or FAILED when no target was found.
 */
private void updateRecoveryJob(MiningFailureReason failureReason) {
	MiningJobType type = branchEntryAnchor != null && recoveryStage < 3
			? MiningJobType.RETURN_TO_ANCHOR
			: MiningJobType.RECOVER;
	MiningJobPhase phase = type == MiningJobType.RETURN_TO_ANCHOR
			? MiningJobPhase.RETURN
			: recoveryTarget == null
			? MiningJobPhase.FAILED
			: MiningJobPhase.RECOVER;
	setActiveMiningJob(new MiningJob(
			type,
			phase,
			null,
			null,
			recoveryTarget,
			branchEntryAnchor != null ? branchEntryAnchor : lastSafeShaftAnchor,
			failureReason,
			activeMiningJob.attempts()
	));
}

private WorkStatus getRecoveryWorkStatus() {
	return activeMiningJob.type() == MiningJobType.RETURN_TO_ANCHOR
			? WorkStatus.RETURNING_TO_SHAFT
			: WorkStatus.RECOVERING;
}

/**
 * A recovery target alone also counts, whatever the job type.
 */
private boolean isRecoveryJob() {
	return activeMiningJob.type() == MiningJobType.RETURN_TO_ANCHOR
			|| activeMiningJob.type() == MiningJobType.RECOVER
			|| recoveryTarget != null;
}

/**
 * The worker must be within two blocks of the waypoint, and the waypoint must be a shaft stair
 * spot that is safe to stand on.
 */
private void rememberReachedShaftAnchor(ServerLevel level, @Nullable MiniWorkerEntity worker) {
	if (worker == null || resolvedArea == null) {
		return;
	}

	BlockPos waypoint = minerCurrentWaypoint;
	if (waypoint == null
			|| worker.distanceToSqr(waypoint.getX() + 0.5D, waypoint.getY(), waypoint.getZ() + 0.5D) > 4.0D) {
		return;
	}

	if (MiningShaftPlanner.isStairStandingPosition(resolvedArea, waypoint, worldPosition, shaftLayoutVersion)
			&& MiningWorkerPathPlanner.isSafeStandingPosition(level, waypoint)) {
		setLastSafeShaftAnchor(waypoint);
	}
}

private void setLastSafeShaftAnchor(BlockPos anchor) {
	BlockPos immutable = anchor.immutable();
	if (!immutable.equals(lastSafeShaftAnchor)) {
		lastSafeShaftAnchor = immutable;
		setChanged();
	}
}

/**
 * Home is routed through shaft waypoints when an area exists; with no waypoint the worker holds
 * position.
 */
private MiniWorkerDirective createReturnDirective(ServerLevel level, @Nullable MiniWorkerEntity worker) {
	BlockPos home = MiniWorkerEntity.findSafeHomePosition(level, worldPosition);
	BlockPos target = home;
	if (worker != null && resolvedArea != null) {
		target = MiningWorkerPathPlanner
				.resolveReturnWaypoint(level, resolvedArea, worker.blockPosition(), home, worldPosition, shaftLayoutVersion)
				.orElse(worker.blockPosition());
	}
	return new MiniWorkerDirective(
			Optional.of(target),
			MiniWorkerApproach.HOME,
			MiniWorkerVisualState.IDLE,
			ItemStack.EMPTY
	);
}

/**
 * Order: water action, path action, current target, then the problem block while a support status
 * is active.
 */
private @Nullable BlockPos getMinerActionTarget() {
	BlockPos waterAction = getWaterActionTarget();
	if (waterAction != null) {
		return waterAction;
	}
	if (hasMinerPathAction()) {
		return minerPathActionTarget;
	}
	if (currentTarget != null) {
		return currentTarget;
	}
	if (isSupportVisualStatus()) {
		return problemPosition;
	}
	return null;
}

/**
 * A sponge only while clearing water at the water target; support statuses show a support block
 * when one is stocked; otherwise the tier's pickaxe.
 */
private ItemStack getMinerHeldItem(BlockPos actionTarget) {
	if (actionTarget.equals(getWaterActionTarget()) && workStatus == WorkStatus.CLEARING_WATER) {
		return new ItemStack(Items.SPONGE);
	}
	if (isSupportVisualStatus()) {
		ItemStack building = getSupportReservePreview();
		if (!building.isEmpty()) {
			return building;
		}
	}
	return getTier().createPickaxeStack();
}

/**
 * Returns a one-item copy, so the reserve stack itself is untouched.
 */
private ItemStack getSupportReservePreview() {
	for (int slot = 0; slot < supportReserve.getContainerSize(); slot++) {
		ItemStack stack = supportReserve.getItem(slot);
		if (!stack.isEmpty()) {
			return stack.copyWithCount(1);
		}
	}
	return ItemStack.EMPTY;
}

/**
 * Same scan but skipping planks; used for the lava-capping pose.
 */
private ItemStack getSafeSupportReservePreview() {
	for (int slot = 0; slot < supportReserve.getContainerSize(); slot++) {
		ItemStack stack = supportReserve.getItem(slot);
		if (!stack.isEmpty() && !isPlankSupportBlock(stack)) {
			return stack.copyWithCount(1);
		}
	}
	return ItemStack.EMPTY;
}

	private boolean isSupportVisualStatus() {
		return workStatus == WorkStatus.SEALING_WATER
				|| workStatus == WorkStatus.CAPPING_LAVA
				|| workStatus == WorkStatus.BACKFILLING
				|| workStatus == WorkStatus.NEED_SUPPORT_BLOCKS;
	}

	private boolean isMiningProgressStatus() {
		return workStatus == WorkStatus.MINING
				|| workStatus == WorkStatus.MINING_ORE
				|| workStatus == WorkStatus.CLEANING_SEAL;
	}

	private boolean isPathPreparationProgressStatus() {
		return workStatus == WorkStatus.CLEARING_HEADROOM
				|| workStatus == WorkStatus.CLEARING_STEP
				|| workStatus == WorkStatus.CLEARING_DESCENT;
	}

	/**
	 * Within three blocks of the spot's centre, measured at its floor height.
	 */
	private boolean isWorkerNearPosition(@Nullable MiniWorkerEntity worker, BlockPos position) {
		return worker != null
				&& worker.distanceToSqr(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D) <= 9.0D;
	}

	private boolean shouldIdleAtShaftEntrance() {
		return isEnabled()
				&& areaStatus == MiningAreaResult.Status.VALID
				&& workStatus == WorkStatus.IDLE;
	}

	private boolean shouldHoldPositionBetweenTargets() {
		return isEnabled()
				&& areaStatus == MiningAreaResult.Status.VALID
				&& (workStatus == WorkStatus.MINING
				|| workStatus == WorkStatus.MINING_ORE
				|| workStatus == WorkStatus.CLEARING_WATER
				|| workStatus == WorkStatus.CLEANING_SEAL
				|| workStatus == WorkStatus.SEALING_WATER
				|| workStatus == WorkStatus.CAPPING_LAVA
				|| workStatus == WorkStatus.SETTLING_WATER
				|| workStatus == WorkStatus.BACKFILLING);
	}

	/**
	 * A new action target resets the blocked state and its timer; the same target keeps them.
	 */
	private void trackMinerActionTarget(@Nullable BlockPos actionTarget) {
		BlockPos immutableTarget = actionTarget == null ? null : actionTarget.immutable();
		if (!Objects.equals(minerDirectiveActionTarget, immutableTarget)) {
			minerDirectiveActionTarget = immutableTarget;
			minerBlockedActionTarget = null;
			minerBlockedRetryTicks = 0;
			minerNoSafeDescent = false;
		}
	}

	/**
	 * Marking the same target again does not restart its timer.
	 */
	private void markMinerMovementBlocked(BlockPos actionTarget, boolean noSafeDescent) {
		BlockPos immutableTarget = actionTarget.immutable();
		if (!immutableTarget.equals(minerBlockedActionTarget)) {
			minerBlockedActionTarget = immutableTarget;
			minerBlockedRetryTicks = MINER_BLOCKED_RETRY_TICKS;
			minerNoSafeDescent = noSafeDescent;
			setChanged();
		}
	}

	public static boolean isTorchItem(ItemStack stack) {
		return stack.is(Items.TORCH);
	}

	public static boolean isMiningUpgrade(ItemStack stack) {
		return MiningStationTier.isUpgradeCard(stack);
	}

	/**
	 * Only block items whose default state passes isSupportBlockState qualify.
	 */
	public static boolean isSupportBlockItem(ItemStack stack) {
		return stack.getItem() instanceof BlockItem blockItem
				&& isSupportBlockState(blockItem.getBlock().defaultBlockState());
	}

	public static boolean isPlankSupportBlock(ItemStack stack) {
		return stack.getItem() instanceof BlockItem blockItem
				&& blockItem.getBlock().defaultBlockState().is(BlockTags.PLANKS);
	}

	@Deprecated
	public static boolean isSealBlockItem(ItemStack stack) {
		return isSupportBlockItem(stack);
	}

	/**
	 * A support block has no block entity or fluid, does not fall, has a full collision cube, and
	 * is one of the listed stones, dirt or any planks.
	 */
	public static boolean isSupportBlockState(BlockState state) {
		return !state.hasBlockEntity()
				&& state.getFluidState().isEmpty()
				&& !(state.getBlock() instanceof FallingBlock)
				&& Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
				&& (state.is(Blocks.COBBLESTONE)
				|| state.is(Blocks.COBBLED_DEEPSLATE)
				|| state.is(Blocks.DIRT)
				|| state.is(Blocks.STONE)
				|| state.is(Blocks.ANDESITE)
				|| state.is(Blocks.DIORITE)
				|| state.is(Blocks.GRANITE)
				|| state.is(Blocks.DEEPSLATE)
				|| state.is(BlockTags.PLANKS));
	}

	@Deprecated
	public static boolean isSealBlockState(BlockState state) {
		return isSupportBlockState(state);
	}

	private static boolean isContainerEmpty(SimpleContainer container) {
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			if (!container.getItem(slot).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the saved key at its larger slot count and spreads the stacks.
	 */
	private static void loadReserveWithMigration(
			ValueInput input,
			String key,
			int legacySize,
			SimpleContainer reserve,
			SimpleContainer inventory,
			SimpleContainer overflow,
			Predicate<ItemStack> totalFilter
	) {
		SimpleContainer legacyReserve = loadLegacyContainer(input, key, legacySize);
		migrateReserveStacks(legacyReserve, reserve, inventory, overflow, totalFilter);
	}

	private static SimpleContainer loadLegacyContainer(ValueInput input, String key, int legacySize) {
		SimpleContainer legacyReserve = new SimpleContainer(legacySize);
		ContainerHelper.loadAllItems(input.childOrEmpty(key), legacyReserve.getItems());
		return legacyReserve;
	}

	/**
	 * Each stack goes to the reserve if the filter accepts it, then any remainder to the
	 * inventory, then to the overflow.
	 */
	private static void migrateReserveStacks(
			SimpleContainer legacyReserve,
			SimpleContainer reserve,
			SimpleContainer inventory,
			SimpleContainer overflow,
			Predicate<ItemStack> totalFilter
	) {
		for (int slot = 0; slot < legacyReserve.getContainerSize(); slot++) {
			ItemStack remainder = legacyReserve.getItem(slot).copy();
			if (remainder.isEmpty()) {
				continue;
			}

			if (totalFilter.test(remainder)) {
				remainder = insertIntoContainer(reserve, remainder);
			}
			if (!remainder.isEmpty()) {
				remainder = insertIntoContainer(inventory, remainder);
			}
			if (!remainder.isEmpty()) {
				insertIntoContainer(overflow, remainder);
			}
		}
	}

	/**
	 * Drops and clears the overflow only when it holds something.
	 */
	private void dropMigrationOverflow(Level level, BlockPos pos) {
		if (isContainerEmpty(migrationOverflow)) {
			return;
		}

		Containers.dropContents(level, pos, migrationOverflow);
		migrationOverflow.clearContent();
		setChanged();
	}

	/**
	 * First tops up matching stacks, then fills empty slots that accept the item. 80 torches into
	 * a container with 40 torches in one slot put 24 there and 56 into the next empty slot;
	 * anything left is returned.
	 */
	private static ItemStack insertIntoContainer(SimpleContainer container, ItemStack stack) {
		ItemStack remainder = stack.copy();
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			ItemStack existing = container.getItem(slot);
			if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remainder)) {
				continue;
			}

			int maxSize = Math.min(existing.getMaxStackSize(), container.getMaxStackSize(existing));
			int moved = Math.min(remainder.getCount(), maxSize - existing.getCount());
			if (moved <= 0) {
				continue;
			}

			existing.grow(moved);
			remainder.shrink(moved);
			container.setChanged();
			if (remainder.isEmpty()) {
				return ItemStack.EMPTY;
			}
		}

		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			// Empty slots that refuse the item, such as non-torches in the torch reserve, are
			// skipped.
			if (!container.getItem(slot).isEmpty() || !container.canPlaceItem(slot, remainder)) {
				continue;
			}

			int moved = Math.min(remainder.getCount(), container.getMaxStackSize(remainder));
			ItemStack inserted = remainder.copyWithCount(moved);
			container.setItem(slot, inserted);
			remainder.shrink(moved);
			if (remainder.isEmpty()) {
				return ItemStack.EMPTY;
			}
		}

		return remainder;
	}

	/**
	 * Stored immutable so later equality checks match; contains is a linear scan.
	 */
	private static boolean addUnique(Deque<BlockPos> positions, BlockPos position) {
		BlockPos immutable = position.immutable();
		if (positions.contains(immutable)) {
			return false;
		}

		positions.addLast(immutable);
		return true;
	}

	private static boolean removePosition(Deque<BlockPos> positions, BlockPos position) {
		return positions.remove(position);
	}

	/**
	 * Reads flat x, y, z triples; a trailing partial triple is ignored, so 7 values give two
	 * positions.
	 */
	private static void loadPositions(ValueInput input, String key, Deque<BlockPos> positions) {
		positions.clear();
		int[] values = input.getIntArray(key).orElse(new int[0]);
		for (int index = 0; index + 2 < values.length; index += 3) {
			positions.addLast(new BlockPos(values[index], values[index + 1], values[index + 2]));
		}
	}

	private static void loadPositions(ValueInput input, String key, List<BlockPos> positions) {
		positions.clear();
		int[] values = input.getIntArray(key).orElse(new int[0]);
		for (int index = 0; index + 2 < values.length; index += 3) {
			positions.add(new BlockPos(values[index], values[index + 1], values[index + 2]));
		}
	}

	/**
	 * Reads groups of four: x, y, z and the plug type id.
	 */
	private static void loadQuarryHazardPlugs(ValueInput input, Map<BlockPos, QuarryHazardPlugType> plugs) {
		plugs.clear();
		int[] values = input.getIntArray(QUARRY_HAZARD_PLUGS_TAG).orElse(new int[0]);
		for (int index = 0; index + 3 < values.length; index += 4) {
			plugs.put(
					new BlockPos(values[index], values[index + 1], values[index + 2]),
					QuarryHazardPlugType.byId(values[index + 3])
			);
		}
	}

	private static int[] encodeQuarryHazardPlugs(Map<BlockPos, QuarryHazardPlugType> plugs) {
		int[] values = new int[plugs.size() * 4];
		int index = 0;
		for (Map.Entry<BlockPos, QuarryHazardPlugType> entry : plugs.entrySet()) {
			BlockPos position = entry.getKey();
			values[index++] = position.getX();
			values[index++] = position.getY();
			values[index++] = position.getZ();
			values[index++] = entry.getValue().getId();
		}
		return values;
	}

	/**
	 * Stored ticks below 1 load as 1, so such an entry expires on the next cooldown tick.
	 */
	private static void loadRejectedTargets(ValueInput input, Map<BlockPos, Integer> rejectedTargets) {
		rejectedTargets.clear();
		int[] values = input.getIntArray(REJECTED_TARGETS_TAG).orElse(new int[0]);
		for (int index = 0; index + 3 < values.length; index += 4) {
			int ticks = Math.max(1, values[index + 3]);
			rejectedTargets.put(
					new BlockPos(values[index], values[index + 1], values[index + 2]),
					ticks
			);
		}
	}

	/**
	 * Same four-value layout as the hazard plugs, with the remaining ticks last.
	 */
	private static int[] encodeRejectedTargets(Map<BlockPos, Integer> rejectedTargets) {
		int[] values = new int[rejectedTargets.size() * 4];
		int index = 0;
		for (Map.Entry<BlockPos, Integer> entry : rejectedTargets.entrySet()) {
			BlockPos position = entry.getKey();
			values[index++] = position.getX();
			values[index++] = position.getY();
			values[index++] = position.getZ();
			values[index++] = entry.getValue();
		}
		return values;
	}

	private static void loadRejectedTargetReasons(ValueInput input, Map<BlockPos, MiningFailureReason> rejectedReasons) {
		rejectedReasons.clear();
		int[] values = input.getIntArray(REJECTED_TARGET_FAILURES_TAG).orElse(new int[0]);
		for (int index = 0; index + 3 < values.length; index += 4) {
			rejectedReasons.put(
					new BlockPos(values[index], values[index + 1], values[index + 2]),
					MiningFailureReason.byId(values[index + 3])
			);
		}
	}

    // Packs each entry as x, y, z, reason id.
    private static int[] encodeRejectedTargetReasons(Map<BlockPos, MiningFailureReason> rejectedReasons) {
        int[] encoded = new int[rejectedReasons.size() * 4];
        int index = 0;
        for (Map.Entry<BlockPos, MiningFailureReason> entry : rejectedReasons.entrySet()) {
            BlockPos pos = entry.getKey();
            encoded[index++] = pos.getX();
            encoded[index++] = pos.getY();
            encoded[index++] = pos.getZ();
            encoded[index++] = entry.getValue().getId();
        }
        return encoded;
    }

    // Packs each position as x, y, z.
    private static int[] encodePositions(Collection<BlockPos> positions) {
        int[] encoded = new int[positions.size() * 3];
        int index = 0;
        for (BlockPos pos : positions) {
            encoded[index++] = pos.getX();
            encoded[index++] = pos.getY();
            encoded[index++] = pos.getZ();
        }
        return encoded;
    }

    /**
     * Crack overlays are keyed by this id, so each station's overlay is separate.
     */
    private int getBreakerId() {
        return worldPosition.hashCode();
    }

    // Differs from getBreakerId so both break progresses can exist at once.
    private int getPathActionBreakerId() {
        return worldPosition.hashCode() ^ 0x5a17;
    }

    /**
     * Ids are saved and sent to clients, so they must stay fixed.
     */
    public enum WorkStatus {
        IDLE(0),
        MINING(1),
        OUTPUT_FULL(2),
        CANNOT_MINE(3),
        BLOCKED(4),
        DONE(5),
        PAUSED(6),
        MISSING_MARKERS(7),
        INVALID_AREA(8),
        AREA_TOO_LARGE(9),
        SEALING_WATER(10),
        NEED_SUPPORT_BLOCKS(11),
        LAVA_BLOCKED(12),
        MINING_ORE(13),
        BACKFILLING(14),
        WATER_BLOCKED(15),
        AMBIGUOUS_MARKERS(16),
        UNBOUND(17),
        MISSING_MARKER(18),
        AREA_CLAIMED(19),
        AREA_CONFLICT(20),
        CLEARING_WATER(21),
        CLEANING_SEAL(22),
        LARGE_WATER_POCKET(23),
        MINER_MOVING(24),
        MINER_BLOCKED(25),
        NO_WORK_POSITION(26),
        PREPARING_PATH(27),
        CLEARING_HEADROOM(28),
        CLEARING_STEP(29),
        CLEARING_DESCENT(30),
        DESCENDING(31),
        NO_SAFE_DESCENT(32),
        FOLLOWING_ORE(33),
        RETURNING_TO_SHAFT(34),
        RECOVERING(35),
        NO_SHAFT_ENTRANCE(36),
        INVALID_CORRIDOR(37),
        PREPARING_SHAFT(38),
        PLANNING(39),
        GOING_TO_SHAFT(40),
        GOING_TO_WORK(41),
        NO_AREA(42),
        AREA_READY(43),
        AREA_LOCKED(44),
        OPERATOR_MISSING(45),
        OPERATING(46),
        PUMPING_WATER(47),
        NEEDS_HIGHER_TIER(48),
        COMPLETE(49),
        MOVING_EXTRACTOR(50),
        SCANNING(51),
        LOWERING_PROBE(52),
        PULLING_UP(53),
        CLEARING_OBSTRUCTION(54),
        OBSTRUCTION_BLOCKED(55),
        MAINTAINING_SHAFT(56),
        CLEARING_CURRENT_LAYER(57),
        FINDING_WATER_SOURCE(58),
        EXTERNAL_WATER_SOURCE(59),
        UNSTABLE_WATER(60),
        NEED_SEAL_BLOCKS(61),
        NEED_SAFE_SEAL_BLOCK(62),
        SOLVING_WATER(63),
        SETTLING_WATER(64),
        CAPPING_LAVA(65),
        PROTECTED_OBSTRUCTION(66),
        NEED_PLAYER_ACCESS(67),
        CLEARING_SAFETY_PLUG(68);

        private final int id;

        WorkStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Linear scan over the constants; unknown ids fall back to IDLE.
         */
        public static WorkStatus byId(int id) {
            for (WorkStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return IDLE;
        }
    }
}
