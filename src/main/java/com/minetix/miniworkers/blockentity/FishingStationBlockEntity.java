/*
 * Runs a fishing station that owns a worker entity and drives a fishing cycle for it. Each server
 * tick first updates the worker lifecycle, water-target validation and scanning, the area preview
 * and the countdown notices. It then checks the ENABLED property, the rod slot, the path-block
 * cooldown and the water target before stepping the task state machine. The task decides what
 * getWorkerDirective tells the worker (target, pose, held rod, look point), while the separate
 * status is what callers read for display. Catches go first into a hidden pending container and
 * are cleared only after FishingStationWorkService.tryCommitCatch returns true. All inventories,
 * counters and the water target persist through saveAdditional and loadAdditional.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.FishingStationBlock;
import com.minetix.miniworkers.entity.MiniWorkerApproach;
import com.minetix.miniworkers.entity.MiniWorkerDirective;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerRole;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;
import com.minetix.miniworkers.logic.FishingStationItemHandler;
import com.minetix.miniworkers.logic.FishingStationWorkService;
import com.minetix.miniworkers.logic.FishingWaterResolver;
import com.minetix.miniworkers.logic.FishingWaterResolver.FishingWaterStatus;
import com.minetix.miniworkers.logic.FishingWaterResolver.FishingWaterTarget;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.menu.FishingStationMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

/**
 * Acts as menu provider, worker station and receiver of the worker's navigation and lifecycle
 * callbacks, so the worker and the station share state only through the directive and these
 * callbacks.
 */
public class FishingStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation,
        MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    public static final int ROD_SLOT_SIZE = 1;
    public static final int OUTPUT_SIZE = 18;
    /**
     * Same capacity as the output; storePendingCatch keeps at most this many stacks of one catch.
     */
    private static final int PENDING_CATCH_SIZE = 18;

    /**
     * Counted with a post-decrement test (cooldown-- <= 0), so a reset to 100 fires again 101
     * ticks later; validation of an existing target likewise repeats every 21 ticks.
     */
    private static final int WATER_SCAN_INTERVAL_TICKS = 100;
    private static final int WATER_VALIDATION_INTERVAL_TICKS = 20;
    /**
     * Cast and reel lengths are loaded into the shared actionTicks countdown; the cast one is
     * decremented before it is tested, so it lasts exactly 30 ticks.
     */
    private static final int CAST_TICKS = 30;
    private static final int REEL_TICKS = 24;
    /**
     * After a rejected commit, reeling shows OUTPUT_FULL and waits this long before trying again.
     */
    private static final int OUTPUT_RETRY_TICKS = 40;
    /**
     * Set by onWorkerNavigationFailed; while it counts down, serverTick holds the status at
     * PATH_BLOCKED and the failed standing spot is kept for the resolver.
     */
    private static final int PATH_BLOCKED_TICKS = 100;
    /**
     * Keeps ROD_BROKEN on screen for this long after a break before the status falls back to
     * NEED_FISHING_ROD.
     */
    private static final int ROD_BROKEN_NOTICE_TICKS = 100;
    /**
     * With the cooldown logic in tickPreview, a 100-tick preview emits a burst on ticks 1, 12, 23
     * ... 100, that is every 11 ticks and 10 bursts, when particles are visible.
     */
    private static final int AREA_PREVIEW_TICKS = 100;
    private static final int AREA_PREVIEW_INTERVAL_TICKS = 10;
    private static final double WORKER_SEARCH_RADIUS = 20.0;
    private static final double WORKER_ACTION_DISTANCE = 1.4;

    /**
     * These keys are the saved layout read back by loadAdditional; renaming one makes older saves
     * load that value as its default.
     */
    private static final String ROD_INVENTORY_TAG = "RodInventory";
    private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
    private static final String PENDING_CATCH_TAG = "PendingCatch";
    private static final String TASK_TAG = "FishingTask";
    private static final String ACTION_TICKS_TAG = "ActionTicks";
    private static final String WAIT_TICKS_TAG = "WaitTicks";
    private static final String TOTAL_WAIT_TICKS_TAG = "TotalWaitTicks";
    private static final String OUTPUT_RETRY_TAG = "OutputRetryTicks";
    private static final String PATH_BLOCKED_TAG = "PathBlockedTicks";
    private static final String ROD_BROKEN_TAG = "RodBrokenTicks";
    private static final String WATER_POS_TAG = "WaterPos";
    private static final String STANDING_POS_TAG = "StandingPos";

    /**
     * Player-facing state. The explicit ids keep the numeric value independent of declaration
     * order.
     */
    public enum FishingStatus {
        PAUSED(0),
        WAITING(1),
        NEED_FISHING_ROD(2),
        NO_WATER(3),
        SCANNING_WATER(4),
        MOVING_TO_WATER(5),
        CASTING(6),
        WAITING_FOR_BITE(7),
        REELING_IN(8),
        OUTPUT_FULL(9),
        ROD_BROKEN(10),
        PATH_BLOCKED(11),
        NO_CAST_SPOT(12),
        WATER_OBSTRUCTED(13),
        BITE(14);

        private final int id;

        FishingStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Linear scan over the values; an unknown id maps to WAITING rather than throwing.
         */
        public static FishingStatus byId(int id) {
            for (FishingStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return WAITING;
        }
    }

    /**
     * Internal step of the fishing cycle, saved by name. getWorkerDirective and tickFishing both
     * switch on it.
     */
    private enum FishingTask {
        IDLE,
        MOVE_TO_WATER,
        CASTING,
        WAITING_FOR_BITE,
        REELING_IN,
        RETURN_HOME;

        /**
         * valueOf throws for a name that is not a constant, so bad or renamed saved names come
         * back as IDLE.
         */
        private static FishingTask byName(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException exception) {
                return IDLE;
            }
        }
    }

    /**
     * Accepts only FishingRodItem stacks, one item per slot. setChanged is forwarded so edits made
     * through menus or the handler mark the block entity dirty.
     */
    private final SimpleContainer rodInventory = new SimpleContainer(ROD_SLOT_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isCompatibleFishingRod(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            FishingStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Forwards setChanged for the same reason as the rod slot; it accepts any item.
     */
    private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
        @Override
        public void setChanged() {
            FishingStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Holds a generated catch until it is committed. It has no setChanged forwarding, so the code
     * that fills or clears it marks the entity dirty itself.
     */
    private final SimpleContainer pendingCatch = new SimpleContainer(PENDING_CATCH_SIZE);
    private final ResourceHandler<ItemResource> rodHandler = VanillaContainerWrapper.of(this.rodInventory);
    private final ResourceHandler<ItemResource> outputHandler = VanillaContainerWrapper.of(this.outputInventory);
    /**
     * Automation sees a single handler built from the rod and output wrappers; getOutputHandler
     * exposes only the output.
     */
    private final ResourceHandler<ItemResource> automationHandler =
            new FishingStationItemHandler(this.rodHandler, this.outputHandler);
    /**
     * Tracks which worker this station owns; ticked, saved and loaded alongside the station.
     */
    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();

    private FishingStatus status = FishingStatus.WAITING;
    /**
     * Result of the last resolve or failed validation; getFailureStatus turns it into a
     * FishingStatus when there is no target.
     */
    private FishingWaterStatus waterStatus = FishingWaterStatus.SCANNING;
    /**
     * Null means no usable spot; every path that reaches getWaterTarget runs only after a non-null
     * check in serverTick.
     */
    private @Nullable FishingWaterTarget waterTarget;
    /**
     * Standing spot the worker last failed to reach, passed to the resolver until tickNotices
     * clears it.
     */
    private @Nullable BlockPos blockedStandingPos;
    /**
     * Candidate positions from the last resolve, used by tickPreview to show why no target was
     * chosen.
     */
    private @Nullable BlockPos previewWaterPos;
    private @Nullable BlockPos previewStandingPos;
    private FishingTask task = FishingTask.IDLE;
    private int waterScanCooldown;
    private int waterValidationCooldown;
    /**
     * Shared countdown for casting and reeling.
     */
    private int actionTicks;
    /**
     * Ticks left until the bite. totalWaitTicks keeps the starting length so getCatchProgress can
     * compute a percentage.
     */
    private int waitTicks;
    private int totalWaitTicks;
    private int outputRetryTicks;
    private int pathBlockedTicks;
    private int rodBrokenTicks;
    private int previewTicks;
    private int previewCooldown;
    /**
     * Not saved, so a reload restarts the four-catch count that triggers a rescan.
     */
    private int successfulCatchesAtSpot;

    public FishingStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.FISHING_STATION.get(), worldPosition, blockState);
        // Offset the first scan per position so stations don't all scan on the same tick.
        this.waterScanCooldown = PerformanceTuning.staggeredDelay(
                worldPosition.asLong() ^ 0x464953484552L,
                WATER_SCAN_INTERVAL_TICKS);
    }

    /**
     * The four housekeeping ticks run before any gate, so timers, validation and scanning keep
     * going while paused or without a rod. The gate order sets priority: a disabled station with
     * no rod reports PAUSED, not NEED_FISHING_ROD.
     */
    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            FishingStationBlockEntity station) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        station.tickWorkerLifecycle(serverLevel);
        station.tickWaterTarget(serverLevel);
        station.tickPreview(serverLevel);
        station.tickNotices();
        if (!state.getValue(FishingStationBlock.ENABLED)) {
            station.cancelFishing(FishingStatus.PAUSED);
            return;
        }
        if (!station.hasFishingRod()) {
            station.cancelFishing(station.rodBrokenTicks > 0
                    ? FishingStatus.ROD_BROKEN
                    : FishingStatus.NEED_FISHING_ROD);
            return;
        }
        // No cancelFishing here, because onWorkerNavigationFailed has already reset the task to
        // IDLE.
        if (station.pathBlockedTicks > 0) {
            station.setStatus(FishingStatus.PATH_BLOCKED);
            return;
        }
        if (station.waterTarget == null) {
            station.cancelFishing(station.getFailureStatus());
            return;
        }
        // Reached only with a water target, which the NPE-throwing getWaterTarget in tickFishing
        // relies on.
        station.tickFishing(serverLevel);
    }

    public SimpleContainer getRodInventory() {
        return this.rodInventory;
    }

    public SimpleContainer getOutputInventory() {
        return this.outputInventory;
    }

    public ResourceHandler<ItemResource> getItemHandler() {
        return this.automationHandler;
    }

    public ResourceHandler<ItemResource> getOutputHandler() {
        return this.outputHandler;
    }

    /**
     * Returns copies in an unmodifiable list, skipping empty slots, so callers cannot change the
     * stored catch.
     */
    public List<ItemStack> getPendingCatchItems() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < this.pendingCatch.getContainerSize(); slot++) {
            ItemStack stack = this.pendingCatch.getItem(slot);
            if (!stack.isEmpty()) {
                stacks.add(stack.copy());
            }
        }
        return List.copyOf(stacks);
    }

    /**
     * Throws on null; call it only after checking waterTarget.
     */
    public FishingWaterTarget getWaterTarget() {
        return Objects.requireNonNull(this.waterTarget);
    }

    public boolean isEnabled() {
        return getBlockState().getValue(FishingStationBlock.ENABLED);
    }

    public void setEnabled(boolean enabled) {
        // Returns early without a level or when the state already matches, so repeated calls do
        // not rewrite the block.
        if (this.level == null || isEnabled() == enabled) {
            return;
        }

        this.level.setBlock(
                this.worldPosition,
                getBlockState().setValue(FishingStationBlock.ENABLED, enabled),
                Block.UPDATE_ALL);
        // Disabling cancels right away instead of waiting for the next serverTick to see the new
        // block state.
        if (!enabled) {
            cancelFishing(FishingStatus.PAUSED);
        }
        setChanged();
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    public FishingStatus getStatus() {
        return this.status;
    }

    public FishingWaterStatus getWaterStatus() {
        return this.waterStatus;
    }

    /**
     * While reeling or stalled on a full output the catch already exists, so progress shows 100.
     * During the wait, a 200-tick wait with 50 left gives (150 * 100) / 200 = 75.
     */
    public int getCatchProgress() {
        if (this.task == FishingTask.REELING_IN || this.status == FishingStatus.OUTPUT_FULL) {
            return 100;
        }
        if (this.task == FishingTask.WAITING_FOR_BITE && this.totalWaitTicks > 0) {
            return Math.clamp(
                    ((this.totalWaitTicks - this.waitTicks) * 100) / this.totalWaitTicks,
                    0,
                    100);
        }
        return 0;
    }

    /**
     * Resolves immediately rather than on the scan timer. Setting the cooldown to 0 makes
     * tickPreview emit a burst on the very next tick.
     */
    public void showWaterPreview() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }

        resolveWaterTarget(serverLevel);
        this.previewTicks = AREA_PREVIEW_TICKS;
        this.previewCooldown = 0;
    }

    public static boolean isCompatibleFishingRod(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof FishingRodItem;
    }

    @Override
    public MiniWorkerRole getWorkerRole() {
        return MiniWorkerRole.FISHER;
    }

    @Override
    public boolean isWorkerActive() {
        // Same three conditions serverTick checks before fishing; the path-block cooldown is not
        // part of it.
        return isEnabled() && hasFishingRod() && this.waterTarget != null;
    }

    @Override
    public boolean isWorkerOwnedBy(UUID workerUuid) {
        return this.workerLifecycle.isOwnedBy(workerUuid);
    }

    /**
     * Builds the worker's orders entirely from the current task and water target. Moving, casting,
     * waiting and reeling all send the worker to the standing spot with an exact approach. The rod
     * is held and the water watched only while there is a target and the worker is not heading
     * home.
     */
    @Override
    public MiniWorkerDirective getWorkerDirective() {
        BlockPos target = switch (this.task) {
            case IDLE -> null;
            case MOVE_TO_WATER, CASTING, WAITING_FOR_BITE, REELING_IN ->
                    this.waterTarget == null ? null : this.waterTarget.standingPos();
            case RETURN_HOME -> this.worldPosition;
        };
        MiniWorkerApproach approach = this.task == FishingTask.RETURN_HOME
                ? MiniWorkerApproach.HOME
                : MiniWorkerApproach.EXACT;
        MiniWorkerVisualState state = switch (this.task) {
            case CASTING -> MiniWorkerVisualState.FISH_CAST;
            case WAITING_FOR_BITE -> MiniWorkerVisualState.FISH_WAIT;
            // When reeling stalls on a full output, the pose falls back to waiting.
            case REELING_IN -> this.status == FishingStatus.OUTPUT_FULL
                    ? MiniWorkerVisualState.FISH_WAIT
                    : MiniWorkerVisualState.FISH_REEL;
            default -> MiniWorkerVisualState.IDLE;
        };
        ItemStack heldRod = target != null && this.task != FishingTask.RETURN_HOME
                ? this.rodInventory.getItem(0)
                : ItemStack.EMPTY;
        Optional<BlockPos> lookTarget = this.waterTarget == null || this.task == FishingTask.RETURN_HOME
                ? Optional.empty()
                : Optional.of(this.waterTarget.waterPos());
        // The fishing-line target is sent only while waiting or actively reeling, so casting and a
        // stalled reel show no line.
        boolean showingFishingVisual = this.task == FishingTask.WAITING_FOR_BITE
                || (this.task == FishingTask.REELING_IN && this.status != FishingStatus.OUTPUT_FULL);
        Optional<BlockPos> fishingTarget = this.waterTarget == null || !showingFishingVisual
                ? Optional.empty()
                : Optional.of(this.waterTarget.waterPos());
        return new MiniWorkerDirective(
                Optional.ofNullable(target),
                approach,
                state,
                heldRod,
                lookTarget,
                fishingTarget,
                this.task == FishingTask.WAITING_FOR_BITE && this.waitTicks <= 20);
    }

    @Override
    public double getWorkerLeashDistance() {
        return 16.0;
    }

    @Override
    public int getWorkerIdleRange() {
        return 4;
    }

    @Override
    public void onWorkerNavigationFailed() {
        this.task = FishingTask.IDLE;
        // Remembers the unreachable spot and drops the target. serverTick then reports
        // PATH_BLOCKED until pathBlockedTicks runs out. Any pending catch is kept and later
        // resumed through cancelFishing.
        this.blockedStandingPos = this.waterTarget == null ? null : this.waterTarget.standingPos();
        this.waterTarget = null;
        this.waterStatus = FishingWaterStatus.SCANNING;
        this.waterScanCooldown = WATER_SCAN_INTERVAL_TICKS;
        this.pathBlockedTicks = PATH_BLOCKED_TICKS;
        setStatus(FishingStatus.PATH_BLOCKED);
        setChanged();
    }

    @Override
    public void onWorkerRemoved(UUID workerUuid) {
        // release reports whether anything changed, so the entity is marked dirty only then.
        if (this.workerLifecycle.release(workerUuid)) {
            setChanged();
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.miniworkers.fishing_station");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FishingStationMenu(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first matters because loadAdditional may be called on a live entity; slots
        // missing from the save would otherwise keep old items.
        this.rodInventory.clearContent();
        this.outputInventory.clearContent();
        this.pendingCatch.clearContent();
        ContainerHelper.loadAllItems(input.childOrEmpty(ROD_INVENTORY_TAG), this.rodInventory.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(PENDING_CATCH_TAG), this.pendingCatch.getItems());
        this.task = FishingTask.byName(input.getStringOr(TASK_TAG, FishingTask.IDLE.name()));
        // Counters are clamped at 0 so a corrupted negative value cannot stretch a countdown.
        this.actionTicks = Math.max(0, input.getIntOr(ACTION_TICKS_TAG, 0));
        this.waitTicks = Math.max(0, input.getIntOr(WAIT_TICKS_TAG, 0));
        this.totalWaitTicks = Math.max(0, input.getIntOr(TOTAL_WAIT_TICKS_TAG, 0));
        this.outputRetryTicks = Math.max(0, input.getIntOr(OUTPUT_RETRY_TAG, 0));
        this.pathBlockedTicks = Math.max(0, input.getIntOr(PATH_BLOCKED_TAG, 0));
        this.rodBrokenTicks = Math.max(0, input.getIntOr(ROD_BROKEN_TAG, 0));
        Optional<Long> waterPos = input.getLong(WATER_POS_TAG);
        Optional<Long> standingPos = input.getLong(STANDING_POS_TAG);
        // A target is restored only when both positions were saved, matching saveAdditional, which
        // writes both or neither.
        this.waterTarget = waterPos.isPresent() && standingPos.isPresent()
                ? new FishingWaterTarget(
                BlockPos.of(waterPos.get()),
                BlockPos.of(standingPos.get()))
                : null;
        this.waterStatus = this.waterTarget == null
                ? FishingWaterStatus.SCANNING
                : FishingWaterStatus.WATER_READY;
        // Status is not saved and is rebuilt from the block state. The two zeroed cooldowns make
        // the first tick both validate the restored target and run a fresh resolve.
        this.status = isEnabled() ? FishingStatus.WAITING : FishingStatus.PAUSED;
        this.waterScanCooldown = 0;
        this.waterValidationCooldown = 0;
        this.workerLifecycle.load(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output.child(ROD_INVENTORY_TAG), this.rodInventory.getItems());
        ContainerHelper.saveAllItems(output.child(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());
        ContainerHelper.saveAllItems(output.child(PENDING_CATCH_TAG), this.pendingCatch.getItems());
        output.putString(TASK_TAG, this.task.name());
        output.putInt(ACTION_TICKS_TAG, this.actionTicks);
        output.putInt(WAIT_TICKS_TAG, this.waitTicks);
        output.putInt(TOTAL_WAIT_TICKS_TAG, this.totalWaitTicks);
        output.putInt(OUTPUT_RETRY_TAG, this.outputRetryTicks);
        output.putInt(PATH_BLOCKED_TAG, this.pathBlockedTicks);
        output.putInt(ROD_BROKEN_TAG, this.rodBrokenTicks);
        // Absence of both keys is what loadAdditional reads back as no target.
        if (this.waterTarget != null) {
            output.putLong(WATER_POS_TAG, this.waterTarget.waterPos().asLong());
            output.putLong(STANDING_POS_TAG, this.waterTarget.standingPos().asLong());
        }
        this.workerLifecycle.save(output);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Runs only on the server. The owned worker within 20 blocks is removed, then the rod and
        // output are dropped at the block.
        if (this.level != null && !this.level.isClientSide()) {
            if (this.level instanceof ServerLevel serverLevel) {
                this.workerLifecycle.remove(
                        serverLevel,
                        pos,
                        getWorkerRole(),
                        WORKER_SEARCH_RADIUS);
            }
            Containers.dropContents(this.level, pos, this.rodInventory);
            Containers.dropContents(this.level, pos, this.outputInventory);
        }
        super.preRemoveSideEffects(pos, state);
    }

    private void tickWorkerLifecycle(ServerLevel level) {
        // tick returns true when ownership changed, which must be persisted.
        if (this.workerLifecycle.tick(level, this.worldPosition, getWorkerRole(), WORKER_SEARCH_RADIUS)) {
            setChanged();
        }
    }

    private void tickWaterTarget(ServerLevel level) {
        // With the post-decrement, a cooldown of 0 validates and resets to 20, giving a check
        // every 21 ticks. A target that no longer validates is dropped and its status recorded.
        if (this.waterTarget != null && this.waterValidationCooldown-- <= 0) {
            this.waterValidationCooldown = WATER_VALIDATION_INTERVAL_TICKS;
            FishingWaterStatus validation = FishingWaterResolver.validate(level, this.waterTarget);
            if (validation != FishingWaterStatus.WATER_READY) {
                this.waterTarget = null;
                this.waterStatus = validation;
                // Zeroing the scan cooldown makes the check below fire in this same call, so a
                // replacement spot is searched for on the same tick.
                this.waterScanCooldown = 0;
                cancelFishing(getFailureStatus());
            }
        }
        if (this.waterScanCooldown-- <= 0) {
            resolveWaterTarget(level);
        }
    }

    private void resolveWaterTarget(ServerLevel level) {
        // The worker may be null; it is passed to the resolver as is.
        MiniWorkerEntity worker = this.workerLifecycle.findOwnedWorker(
                level,
                this.worldPosition,
                getWorkerRole());
        FishingWaterResolver.Resolution resolution = FishingWaterResolver.resolve(
                level,
                this.worldPosition,
                worker,
                this.blockedStandingPos);
        // All four results are taken together, so preview positions always describe the latest
        // resolve.
        this.waterTarget = resolution.target();
        this.waterStatus = resolution.status();
        this.previewWaterPos = resolution.previewWaterPos();
        this.previewStandingPos = resolution.previewStandingPos();
        // A fresh resolve restarts both timers, so a new target is not revalidated on the very
        // next tick.
        this.waterScanCooldown = WATER_SCAN_INTERVAL_TICKS;
        this.waterValidationCooldown = WATER_VALIDATION_INTERVAL_TICKS;
        setChanged();
    }

    private void tickFishing(ServerLevel level) {
        MiniWorkerEntity worker = this.workerLifecycle.findOwnedWorker(
                level,
                this.worldPosition,
                getWorkerRole());
        switch (this.task) {
            // IDLE lasts one tick before movement starts.
            case IDLE -> {
                this.task = FishingTask.MOVE_TO_WATER;
                setStatus(FishingStatus.MOVING_TO_WATER);
            }
            case MOVE_TO_WATER -> {
                setStatus(FishingStatus.MOVING_TO_WATER);
                // Waits until the owned worker is within 1.4 blocks of the standing spot. A catch
                // left pending, after an interruption or a reload, goes straight to reeling
                // instead of casting over it, with whatever actionTicks remains.
                if (worker != null && isWorkerClose(worker, getWaterTarget().standingPos())) {
                    if (this.pendingCatch.isEmpty()) {
                        beginCasting(level);
                    } else {
                        this.task = FishingTask.REELING_IN;
                        setStatus(FishingStatus.REELING_IN);
                    }
                }
            }
            case CASTING -> {
                setStatus(FishingStatus.CASTING);
                // Pre-decrement, so 30 ticks pass before the wait is chosen. If the worker has
                // disappeared by then, the cast is abandoned and the worker must reach the spot
                // again.
                if (--this.actionTicks <= 0) {
                    if (worker == null) {
                        this.task = FishingTask.MOVE_TO_WATER;
                        return;
                    }
                    // The wait length depends on the rod and the worker and is computed by the
                    // work service.
                    this.totalWaitTicks = FishingStationWorkService.createWaitTime(
                            level,
                            this.rodInventory.getItem(0),
                            worker);
                    this.waitTicks = this.totalWaitTicks;
                    this.task = FishingTask.WAITING_FOR_BITE;
                    setStatus(FishingStatus.WAITING_FOR_BITE);
                    playCastImpact(level);
                    setChanged();
                }
            }
            case WAITING_FOR_BITE -> {
                setStatus(this.waitTicks <= 20
                        ? FishingStatus.BITE
                        : FishingStatus.WAITING_FOR_BITE);
                // Leaving the spot mid-wait discards the wait; with no pending catch the next
                // arrival casts again.
                if (worker == null || !isWorkerClose(worker, getWaterTarget().standingPos())) {
                    this.task = FishingTask.MOVE_TO_WATER;
                    this.waitTicks = 0;
                    this.totalWaitTicks = 0;
                    setStatus(FishingStatus.MOVING_TO_WATER);
                    setChanged();
                    return;
                }
                // Each tick decrements and returns, so the catch is generated on the tick after
                // the count reaches 0. From 100, waiting particles show at 80, 40 and 0, the
                // pre-bite particle at 30 and the bite splash at 20. The entity is marked dirty
                // every 20 ticks rather than every tick.
                if (this.waitTicks > 0) {
                    this.waitTicks--;
                    if (this.waitTicks == 20) {
                        playBiteEffect(level);
                    } else if (this.waitTicks == 30) {
                        showPreBiteParticle(level);
                    }
                    if (this.waitTicks % 40 == 0) {
                        showWaitingParticle(level);
                    }
                    if (this.waitTicks % 20 == 0) {
                        setChanged();
                    }
                    return;
                }
                // Storing before reeling means the catch survives the worker walking away or a
                // reload; the 24-tick reel then runs in tickReeling.
                storePendingCatch(FishingStationWorkService.generateCatch(
                        level,
                        this,
                        worker,
                        this.rodInventory.getItem(0)));
                this.task = FishingTask.REELING_IN;
                this.actionTicks = REEL_TICKS;
                setStatus(FishingStatus.REELING_IN);
                setChanged();
            }
            case REELING_IN -> tickReeling(level, worker);
            case RETURN_HOME -> {
                setStatus(FishingStatus.WAITING);
                // A missing worker also counts as arrived, so the task cannot get stuck here.
                if (worker == null || isWorkerClose(worker, this.worldPosition)) {
                    this.task = FishingTask.IDLE;
                }
            }
        }
    }

    /**
     * Checks run in order: worker presence, reel countdown, empty pending catch, retry cooldown,
     * commit. A commit is attempted only once the worker is on the spot and the reel has finished.
     */
    private void tickReeling(ServerLevel level, @Nullable MiniWorkerEntity worker) {
        if (worker == null || !isWorkerClose(worker, getWaterTarget().standingPos())) {
            this.task = FishingTask.MOVE_TO_WATER;
            setStatus(FishingStatus.MOVING_TO_WATER);
            setChanged();
            return;
        }
        if (this.actionTicks > 0) {
            setStatus(FishingStatus.REELING_IN);
            this.actionTicks--;
            return;
        }
        // Nothing to commit, for example when reached with no catch stored, so the cycle starts
        // over from the spot.
        if (this.pendingCatch.isEmpty()) {
            this.task = FishingTask.MOVE_TO_WATER;
            setStatus(FishingStatus.MOVING_TO_WATER);
            return;
        }
        if (this.outputRetryTicks > 0) {
            this.outputRetryTicks--;
            setStatus(FishingStatus.OUTPUT_FULL);
            return;
        }
        // On rejection the catch stays pending. With output full, the next attempt comes after the
        // 40-tick retry countdown, shown as OUTPUT_FULL throughout.
        if (!FishingStationWorkService.tryCommitCatch(this)) {
            this.outputRetryTicks = OUTPUT_RETRY_TICKS;
            setStatus(FishingStatus.OUTPUT_FULL);
            return;
        }

        // Cleared only after a successful commit. The rod is damaged once per committed catch and
        // the effects play whether or not it broke.
        clearPendingCatch();
        boolean broke = FishingStationWorkService.damageRodAfterCatch(level, this, worker);
        playCatchEffects(level);
        // A break stops fishing and starts the 100-tick ROD_BROKEN notice that serverTick shows
        // while the rod slot fails the rod check.
        if (broke) {
            this.rodBrokenTicks = ROD_BROKEN_NOTICE_TICKS;
            this.task = FishingTask.IDLE;
            setStatus(FishingStatus.ROD_BROKEN);
        } else {
            this.successfulCatchesAtSpot++;
            // On every fourth catch the count resets and the zeroed scan cooldown forces a fresh
            // resolve next tick, so the station moves spots; other catches recast at once.
            if (this.successfulCatchesAtSpot >= 4) {
                this.successfulCatchesAtSpot = 0;
                this.task = FishingTask.IDLE;
                this.waterScanCooldown = 0;
                setStatus(FishingStatus.MOVING_TO_WATER);
            } else {
                beginCasting(level);
            }
        }
        setChanged();
    }

    /**
     * Clears any leftover wait so getCatchProgress reads 0 during the cast.
     */
    private void beginCasting(ServerLevel level) {
        this.task = FishingTask.CASTING;
        this.actionTicks = CAST_TICKS;
        this.waitTicks = 0;
        this.totalWaitTicks = 0;
        setStatus(FishingStatus.CASTING);
        BlockPos water = getWaterTarget().waterPos();
        // The throw sound plays at the water, not at the worker.
        level.playSound(null, water, SoundEvents.FISHING_BOBBER_THROW, SoundSource.NEUTRAL, 0.45F, 1.0F);
        setChanged();
    }

    /**
     * Cast, bite and catch effects always send particles; only the waiting and pre-bite particles
     * check PerformanceTuning.isParticleVisible.
     */
    private void playCastImpact(ServerLevel level) {
        BlockPos water = getWaterTarget().waterPos();
        level.sendParticles(ParticleTypes.SPLASH,
                water.getX() + 0.5,
                getWaterSurfaceY(level, water),
                water.getZ() + 0.5,
                4,
                0.20,
                0.05,
                0.20,
                0.08);
    }

    private void playBiteEffect(ServerLevel level) {
        BlockPos water = getWaterTarget().waterPos();
        double surfaceY = getWaterSurfaceY(level, water);
        level.sendParticles(ParticleTypes.SPLASH,
                water.getX() + 0.5,
                surfaceY,
                water.getZ() + 0.5,
                5,
                0.18,
                0.04,
                0.18,
                0.07);
        level.playSound(null, water, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.55F, 1.0F);
    }

    private void showPreBiteParticle(ServerLevel level) {
        if (!PerformanceTuning.isParticleVisible(level, this.worldPosition)) {
            return;
        }

        BlockPos water = getWaterTarget().waterPos();
        level.sendParticles(ParticleTypes.FISHING,
                water.getX() + 0.5,
                getWaterSurfaceY(level, water),
                water.getZ() + 0.5,
                1,
                0.08,
                0.0,
                0.08,
                0.01);
    }

    private void playCatchEffects(ServerLevel level) {
        BlockPos water = getWaterTarget().waterPos();
        level.sendParticles(ParticleTypes.SPLASH,
                water.getX() + 0.5,
                getWaterSurfaceY(level, water),
                water.getZ() + 0.5,
                8,
                0.30,
                0.08,
                0.30,
                0.12);
        level.playSound(null, water, SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 0.7F, 1.0F);
    }

    private void showWaitingParticle(ServerLevel level) {
        if (!PerformanceTuning.isParticleVisible(level, this.worldPosition)) {
            return;
        }

        BlockPos water = getWaterTarget().waterPos();
        level.sendParticles(ParticleTypes.FISHING,
                water.getX() + 0.5,
                getWaterSurfaceY(level, water),
                water.getZ() + 0.5,
                1,
                0.15,
                0.0,
                0.15,
                0.02);
    }

    /**
     * Adds the fluid's height inside the block to its base Y, so particles sit on the water
     * surface rather than at the block bottom.
     */
    private double getWaterSurfaceY(ServerLevel level, BlockPos water) {
        return water.getY() + level.getFluidState(water).getHeight(level, water);
    }

    /**
     * Spends one preview tick even when a burst is skipped, so the preview always ends on time.
     */
    private void tickPreview(ServerLevel level) {
        if (this.previewTicks <= 0) {
            return;
        }

        this.previewTicks--;
        // A burst goes out when the cooldown was already 0, then the cooldown resets to 10.
        if (this.previewCooldown-- > 0
                || !PerformanceTuning.isParticleVisible(level, this.worldPosition)) {
            return;
        }
        this.previewCooldown = AREA_PREVIEW_INTERVAL_TICKS;

        if (this.waterTarget == null) {
            // Falls back to the station itself when the resolver found no candidate water, so the
            // warning smoke still appears somewhere.
            BlockPos warningPos = this.previewWaterPos == null ? this.worldPosition : this.previewWaterPos;
            if (this.previewWaterPos != null) {
                level.sendParticles(ParticleTypes.SPLASH,
                        warningPos.getX() + 0.5,
                        warningPos.getY() + 1.03,
                        warningPos.getZ() + 0.5,
                        2,
                        0.15,
                        0.02,
                        0.15,
                        0.02);
            }
            // Marks a reachable-looking but blocked standing spot; every other failure shows smoke
            // at the warning position.
            if (this.waterStatus == FishingWaterStatus.PATH_BLOCKED && this.previewStandingPos != null) {
                BlockPos standing = this.previewStandingPos;
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                        standing.getX() + 0.5,
                        standing.getY() + 0.8,
                        standing.getZ() + 0.5,
                        1,
                        0.10,
                        0.10,
                        0.10,
                        0.0);
            } else {
                level.sendParticles(ParticleTypes.SMOKE,
                        warningPos.getX() + 0.5,
                        warningPos.getY() + 1.2,
                        warningPos.getZ() + 0.5,
                        2,
                        0.15,
                        0.08,
                        0.15,
                        0.01);
            }
            return;
        }

        // With a valid target, splashes mark the water and green particles mark where the worker
        // will stand.
        BlockPos water = this.waterTarget.waterPos();
        BlockPos standing = this.waterTarget.standingPos();
        level.sendParticles(ParticleTypes.SPLASH,
                water.getX() + 0.5,
                water.getY() + 1.03,
                water.getZ() + 0.5,
                3,
                0.25,
                0.02,
                0.25,
                0.03);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                standing.getX() + 0.5,
                standing.getY() + 0.15,
                standing.getZ() + 0.5,
                2,
                0.20,
                0.05,
                0.20,
                0.01);
    }

    private void tickNotices() {
        // When the block expires, the failed spot is forgotten and the scan cooldown is zeroed, so
        // the next tick resolves again from scratch.
        if (this.pathBlockedTicks > 0) {
            this.pathBlockedTicks--;
            if (this.pathBlockedTicks == 0) {
                this.blockedStandingPos = null;
                this.waterScanCooldown = 0;
                this.waterStatus = FishingWaterStatus.SCANNING;
            }
        }
        if (this.rodBrokenTicks > 0) {
            this.rodBrokenTicks--;
        }
    }

    private boolean hasFishingRod() {
        return isCompatibleFishingRod(this.rodInventory.getItem(0));
    }

    /**
     * WATER_READY maps to WAITING because a ready target means no failure to report.
     */
    private FishingStatus getFailureStatus() {
        return switch (this.waterStatus) {
            case SCANNING -> FishingStatus.SCANNING_WATER;
            case NO_WATER -> FishingStatus.NO_WATER;
            case NO_CAST_SPOT -> FishingStatus.NO_CAST_SPOT;
            case PATH_BLOCKED -> FishingStatus.PATH_BLOCKED;
            case WATER_OBSTRUCTED -> FishingStatus.WATER_OBSTRUCTED;
            case WATER_READY -> FishingStatus.WAITING;
        };
    }

    /**
     * Compares against the block's centre, as the worker's own stop check does, within 1.4 blocks
     * (squared to 1.96).
     */
    private boolean isWorkerClose(MiniWorkerEntity worker, BlockPos pos) {
        return worker.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                <= WORKER_ACTION_DISTANCE * WORKER_ACTION_DISTANCE;
    }

    private void storePendingCatch(List<ItemStack> catches) {
        // Replaces any previous catch with copies, keeping only the first 18 stacks.
        this.pendingCatch.clearContent();
        for (int slot = 0; slot < Math.min(catches.size(), this.pendingCatch.getContainerSize()); slot++) {
            this.pendingCatch.setItem(slot, catches.get(slot).copy());
        }
    }

    private void clearPendingCatch() {
        this.pendingCatch.clearContent();
    }

    /**
     * Called every tick while a gate fails in serverTick. With a catch pending, the task is set to
     * REELING_IN and actionTicks and outputRetryTicks are kept, so when fishing resumes the catch
     * is committed before another cast.
     */
    private void cancelFishing(FishingStatus reason) {
        if (!this.pendingCatch.isEmpty()) {
            this.task = FishingTask.REELING_IN;
            this.waitTicks = 0;
            this.totalWaitTicks = 0;
            setStatus(reason);
            setChanged();
            return;
        }
        // Resets counters only when leaving an active task, so repeated calls while idle do not
        // mark the entity dirty.
        if (this.task != FishingTask.IDLE || !this.pendingCatch.isEmpty()) {
            this.task = FishingTask.IDLE;
            this.actionTicks = 0;
            this.waitTicks = 0;
            this.totalWaitTicks = 0;
            this.outputRetryTicks = 0;
            setChanged();
        }
        setStatus(reason);
    }

    private void setStatus(FishingStatus status) {
        // Marks dirty only on a real change, since this is called on most ticks.
        if (this.status != status) {
            this.status = status;
            setChanged();
        }
    }
}
