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
import com.minetix.miniworkers.logic.MiningStationItemHandler;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaPlanner;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobPhase;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.MiningWorkerPathPlanner;
import com.minetix.miniworkers.logic.mining.QuarryBoundaryService;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity implements MenuProvider,
        MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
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
            return MiningStationBlockEntity.isSupportBlockItem(stack);
        }

        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };
    private final ResourceHandler<ItemResource> torchReserveHandler = VanillaContainerWrapper.of(torchReserve);
    private final ResourceHandler<ItemResource> supportReserveHandler = VanillaContainerWrapper.of(supportReserve);
    private final ResourceHandler<ItemResource> outputHandler = VanillaContainerWrapper.of(outputInventory);
    private final ResourceHandler<ItemResource> automationHandler = new MiningStationItemHandler(torchReserveHandler,
            supportReserveHandler, outputHandler);
    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();
    private WorkStatus workStatus = WorkStatus.IDLE;
    private int searchCooldown;
    private int miningCursor;
    private @Nullable BlockPos currentTarget;
    private long areaSignature = Long.MIN_VALUE;
    private int areaWidth;
    private int areaLength;
    private int currentY;
    private int minY;
    private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;
    private @Nullable MiningArea resolvedArea;
    private @Nullable BlockPos minerBlockedActionTarget;
    private @Nullable BlockPos minerCurrentWaypoint;
    private @Nullable BlockPos lastSafeShaftAnchor;
    private @Nullable BlockPos branchEntryAnchor;
    private @Nullable BlockPos recoveryTarget;
    private int shaftLayoutVersion = 1;
    private MiningJob activeMiningJob = MiningJob.idle();
    private final List<BlockPos> boundMarkerPositions = new ArrayList<>(4);
    private boolean quarryAreaLocked;
    private int quarryLayoutVersion = 1;
    private @Nullable MiningArea lockedQuarryArea;
    private boolean unifiedRuntimePrepared;
    private int boundaryRefreshCooldown;
    private QuarryMachinePhase quarryMachinePhase = QuarryMachinePhase.IDLE;
    private int quarryObstructionScanCursor;
    private int quarryVerifiedLayerCursor = -1;
    private @Nullable BlockPos quarryPreviousVisualTarget;
    private long quarryTargetMoveStartedGameTime;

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
        // The one-time reset clears any leftover mining target, queue, recovery and anchor state
        // from the non-quarry runtime; the flag keeps it from running again on later ticks.
        if (!unifiedRuntimePrepared) {
            clearCurrentTarget();
            clearQueuedWork();
            recoveryTarget = null;
            branchEntryAnchor = null;
            lastSafeShaftAnchor = null;
            setActiveMiningJob(MiningJob.idle());
            unifiedRuntimePrepared = true;
        }

        // Re-validation of the marker area is throttled: after each check searchCooldown is set to
        // 10, so the planner runs at most once every 11 calls.
        if (searchCooldown > 0) {
            searchCooldown--;
            return;
        }

        searchCooldown = 10;
        MiningAreaResult result = MiningAreaPlanner.validateBoundArea(
                level,
                worldPosition,
                getMaxAreaSize(),
                boundMarkerPositions,
                true
        );

        if (result.hasArea()) {
            setResolvedArea(result.area());
            setWorkStatus(WorkStatus.AREA_READY);
        } else {
            setAreaStatus(result.status());
            // UNBOUND and MISSING_MARKERS both mean there is simply no area yet and map to
            // NO_AREA; every other failure status keeps its own specific work status via
            // mapAreaStatus.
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
        // Fails if the station is not in quarry mode or is already locked; the reported status
        // distinguishes the two cases.
        if (!isUnifiedQuarryMode() || isAreaLocked()) {
            setWorkStatus(isAreaLocked() ? WorkStatus.AREA_LOCKED : WorkStatus.NO_AREA);
            return false;
        }

        // The area is re-validated at lock time rather than trusting resolvedArea, since markers
        // may have changed since the last periodic check.
        MiningAreaResult result = MiningAreaPlanner.validateBoundArea(
                level,
                worldPosition,
                getMaxAreaSize(),
                boundMarkerPositions,
                true
        );
        if (!result.hasArea()) {
            setAreaStatus(result.status());
            setWorkStatus(mapAreaStatus(result.status()));
            return false;
        }

        MiningArea area = result.area();
        // Locking disables the station and wipes every piece of per-target and quarry progress
        // state, so a freshly locked quarry always starts at cursor 0, layer -1 and the IDLE
        // machine phase with layout version 1.
        setEnabled(false);
        clearCurrentTarget();
        clearQueuedWork();
        miningCursor = 0;
        quarryObstructionScanCursor = 0;
        resetQuarryMaintenance();
        quarryVerifiedLayerCursor = -1;
        resetQuarryWaterResolution();
        quarryPreviousVisualTarget = null;
        quarryTargetMoveStartedGameTime = 0L;
        quarryMachinePhase = QuarryMachinePhase.IDLE;
        quarryAreaLocked = true;
        quarryLayoutVersion = 1;
        lockedQuarryArea = area;
        resolvedArea = area;
        areaStatus = MiningAreaResult.Status.VALID;
        areaSignature = area.signature();
        areaWidth = area.width();
        areaLength = area.length();
        // Quarry work starts one block below the area's surface level and descends towards minY.
        currentY = area.surfaceY() - 1;
        minY = area.minY();

        int returnedMarkers = 0;
        // Iterates a copy of the bound marker list so it can be cleared afterwards without
        // affecting the loop; only markers that are loaded, still a mining marker block and
        // actually replaced by air are counted as returned.
        for (BlockPos markerPos : List.copyOf(boundMarkerPositions)) {
            if (level.isLoaded(markerPos)
                    && level.getBlockState(markerPos).is(ModBlocks.MINING_MARKER.get())
                    && level.setBlock(markerPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                returnedMarkers++;
            }
        }
        boundMarkerPositions.clear();
        if (returnedMarkers > 0) {
            ItemStack markerStack = new ItemStack(ModItems.MINING_MARKER.get(), returnedMarkers);
            // Inventory.add shrinks the stack by whatever it could insert, so any remainder left
            // in markerStack is what did not fit and is dropped at the player's position instead
            // of being lost.
            player.getInventory().add(markerStack);
            if (!markerStack.isEmpty()) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(), markerStack);
            }
        }

        // The boundary is drawn only for loaded chunks here; boundaryRefreshCooldown of 100 ticks
        // schedules the next refresh.
        QuarryBoundaryService.refreshLoadedBoundary(level, area);
        boundaryRefreshCooldown = 100;
        setWorkStatus(WorkStatus.AREA_LOCKED);
        setChanged();
        sendQuarryVisualUpdate();
        return true;
    }

    /**
     * Exhaustive switch over every area status; adding a status to MiningAreaResult.Status
     * requires a case here or the switch expression no longer compiles.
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

    public boolean supportsUpgradeCards() {
        return getBlockState().getBlock() instanceof MiningStationBlock block && block.supportsUpgradeCards();
    }

    /**
     * Non-station blocks fall back to the iron tier limit; otherwise the block decides the limit
     * from the item in the upgrade slot.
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
     * A slot counts as full only when it holds the smaller of the item's own stack limit and the
     * container's limit for that item; any empty or partial slot means output can still accept
     * something.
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

    public boolean isEnabled() {
        // Returns false rather than throwing when the current block state lacks the ENABLED
        // property.
        BlockState state = getBlockState();
        return state.hasProperty(MiningStationBlock.ENABLED) && state.getValue(MiningStationBlock.ENABLED);
    }

    @Override
    public MiniWorkerRole getWorkerRole() {
        return MiniWorkerRole.MINER;
    }

    @Override
    public boolean isWorkerActive() {
        return isEnabled();
    }

    @Override
    public boolean isWorkerOwnedBy(UUID workerUuid) {
        return workerLifecycle.isOwnedBy(workerUuid);
    }

    @Override
    public MiniWorkerDirective getWorkerDirective() {
        // On the client side there is no worker logic, so the directive is a plain idle return to
        // home with nothing in hand.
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
            // The operator must be alive and within 3 blocks of the station's centre (distance
            // squared compared to 9) for any working pose to show.
            boolean operatorNearby = operator != null
                    && operator.isAlive()
                    && operator.distanceToSqr(
                    worldPosition.getX() + 0.5D,
                    worldPosition.getY() + 0.5D,
                    worldPosition.getZ() + 0.5D
            ) <= 3.0D * 3.0D;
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
            // Order matters: pumping-related statuses are checked before the general working set,
            // so SOLVING_WATER, which appears in both, shows the pumping pose.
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
            // Any non-idle pose pins the operator to the station position; only a nearby operator
            // with nothing to show is left free to move.
            boolean exclusiveMachineAction = visualState != MiniWorkerVisualState.IDLE;
            ItemStack heldItem;
            // Lava capping and water sealing show the block about to be used from the support
            // reserve; other poses show a fixed prop item.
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
            return new MiniWorkerDirective(
                    operatorNearby && !exclusiveMachineAction
                            ? Optional.empty()
                            : Optional.of(worldPosition),
                    MiniWorkerApproach.HOME,
                    visualState,
                    heldItem
            );
        }

        MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(serverLevel, worldPosition, getWorkerRole());
        // Records the shaft anchor the worker has reached before any directive is chosen, so later
        // recovery can fall back to the last safe position.
        rememberReachedShaftAnchor(serverLevel, worker);

        // Recovery takes priority over mining, but only while no path or water action is pending;
        // the worker walks via a planned waypoint and stays in place if no waypoint is found.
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

        // During the PLAN phase the worker waits at the job's anchor, or at the shaft entrance
        // when the job has none; if neither exists this branch is skipped.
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

        if (currentTarget != null
                && activeMiningJob.targets(currentTarget)
                && activeMiningJob.workPosition() != null
                && !hasMinerPathAction()
                && getWaterActionTarget() == null) {
            // Mining only starts once the job is in WORK and the status still reports mining
            // progress; otherwise the worker keeps walking to the movement goal, or to the work
            // position when no separate goal is set.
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

        BlockPos actionTarget = getMinerActionTarget();
        trackMinerActionTarget(actionTarget);
        minerCurrentWaypoint = null;
        // A target that was previously blocked is not retried here, which keeps the worker from
        // looping on an unreachable block.
        if (actionTarget != null && !actionTarget.equals(minerBlockedActionTarget)) {
            // Path preparation works on the target directly once it is authorized.
            if (hasMinerPathAction() && isPathPreparationProgressStatus()
                    && getPathActionAuthorization(serverLevel) == MiningAuthorization.READY) {
                return new MiniWorkerDirective(
                        Optional.of(actionTarget), MiniWorkerApproach.DIRECT, MiniWorkerVisualState.MINE, getTier().createPickaxeStack()
                );
            }

            Optional<BlockPos> standingPosition = MiningWorkerPathPlanner.findSafeStandingPosition(
                    serverLevel, actionTarget, resolvedArea, worldPosition, shaftLayoutVersion
            );
            if (standingPosition.isPresent()) {
                // Mining the current target needs a safe standing position, a progress status and
                // READY authorization all at once; failing any one of these makes the worker walk
                // to the standing position instead.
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

                BlockPos movementTarget = standingPosition.get();
                if (worker != null && resolvedArea != null) {
                    movementTarget = MiningWorkerPathPlanner.resolveWorkWaypoint(
                            serverLevel, resolvedArea, worker.blockPosition(), movementTarget, worldPosition, shaftLayoutVersion
                    ).orElse(worker.blockPosition());
                }
                // Stored as immutable because the waypoint may come from a mutable position
                // returned by the planner.
                minerCurrentWaypoint = movementTarget.immutable();
                return new MiniWorkerDirective(
                        Optional.of(movementTarget),
                        MiniWorkerApproach.DIRECT,
                        MiniWorkerVisualState.IDLE,
                        getMinerHeldItem(actionTarget)
                );
            }
        }

        // Fallbacks run in order: shaft entrance, then holding the current position between
        // targets, then the normal return directive.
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

        if (worker != null && shouldHoldPositionBetweenTargets()) {
            return new MiniWorkerDirective(
                    Optional.of(worker.blockPosition()),
                    MiniWorkerApproach.DIRECT,
                    MiniWorkerVisualState.IDLE,
                    getTier().createPickaxeStack()
            );
        }

        return createReturnDirective(serverLevel, worker);
    }
}
