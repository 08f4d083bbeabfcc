/*
 * Runs a farm station: it holds the station's item storage and settings, and the task and
 * animation state of the one worker that serves it. serverTick first advances the area preview,
 * the blocked-target cooldowns, the action timer and the worker lifecycle. Then, while the block
 * is enabled, it runs FarmStationWorkService.runWorkCycle every 20 ticks, or every 40 when nothing
 * is pending. That cycle receives this station and drives it through public methods such as
 * startTask, completeCurrentTask, advanceTaskWait and markCurrentTaskBlocked. A task is a type
 * plus a target. Completing one starts a short visible action, and getWorkerDirective reports both
 * to the worker. Saving keeps the inventories and settings, while loading resets the task, action
 * and blocked-target state.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.FarmStationBlock;
import com.minetix.miniworkers.entity.MiniWorkerApproach;
import com.minetix.miniworkers.entity.MiniWorkerDirective;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerRole;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;
import com.minetix.miniworkers.logic.FarmAreaAdoptionService;
import com.minetix.miniworkers.logic.FarmSeedReserveService;
import com.minetix.miniworkers.logic.FarmStationItemHandler;
import com.minetix.miniworkers.logic.FarmStationWorkService;
import com.minetix.miniworkers.menu.FarmStationMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

/**
 * As a MenuProvider it opens the station menu. Through the worker interfaces it tells the worker
 * where to go and how, and a navigation failure reported back marks the current task as blocked.
 */
public class FarmStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback {
    /**
     * Slot counts of the five containers. The automation handler exposes the first four, but the
     * worker carry is left out of it.
     */
    public static final int SEED_RESERVE_SIZE = 4;
    public static final int SOIL_SUPPLY_SIZE = 1;
    public static final int WATER_TOOL_SIZE = 1;
    public static final int OUTPUT_SIZE = 18;
    public static final int FARM_WORKER_BACKPACK_SLOTS = 8;
    /**
     * The work radius is always kept on the grid MIN + n*STEP inside [MIN, MAX], so the reachable
     * values are 4, 6, 8, 10 and 12.
     */
    public static final int MIN_WORK_RADIUS = 4;
    public static final int DEFAULT_WORK_RADIUS = 8;
    public static final int MAX_WORK_RADIUS = 12;
    public static final int WORK_RADIUS_STEP = 2;
    /**
     * Also the step used to count down blocked-target cooldowns, so those decay in 20-tick chunks.
     */
    private static final int WORK_INTERVAL_TICKS = 20;
    private static final int AREA_PREVIEW_DURATION_TICKS = 100;
    private static final int AREA_PREVIEW_INTERVAL_TICKS = 10;
    private static final double WORKER_SEARCH_RADIUS = 30.0;
    /**
     * Length of the visible action that starts when a task completes; tickWorkerVisualState clears
     * it when the count reaches zero.
     */
    private static final int WORKER_ACTION_DURATION_TICKS = 24;
    /**
     * After this many advanceTaskWait calls without progress, the task is marked blocked.
     */
    private static final int TASK_TIMEOUT_CYCLES = 15;
    /**
     * A blocked target stays skipped for up to this many ticks, lowered by 20 at each decay step,
     * so ten steps in all.
     */
    private static final int BLOCKED_TARGET_COOLDOWN_TICKS = 200;
    /**
     * After this many recorded harvests the worker is asked to unload, even if the carry has room
     * left.
     */
    private static final int MAX_HARVESTS_BEFORE_UNLOAD = 24;
    /**
     * Starting seed reserve target, also restored on load until refreshSeedReserveTarget
     * recomputes it.
     */
    private static final int DEFAULT_SEED_RESERVE_TARGET = 8;
    /**
     * NBT keys. Changing any of them makes existing saves load that part as empty or as its
     * default.
     */
    private static final String SEED_RESERVE_TAG = "SeedReserve";
    private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
    private static final String SOIL_SUPPLY_TAG = "SoilSupply";
    private static final String WATER_TOOL_TAG = "WaterTool";
    private static final String WORK_COOLDOWN_TAG = "WorkCooldown";
    private static final String WORK_STATUS_TAG = "WorkStatus";
    private static final String WORK_RADIUS_TAG = "WorkRadius";
    private static final String TARGET_CROP_TAG = "TargetCrop";
    private static final String AREA_MODE_TAG = "AreaMode";
    private static final String MANAGED_FARM_CELLS_TAG = "ManagedFarmCells";
    private static final String MANAGED_WATER_CELLS_TAG = "ManagedWaterCells";
    private static final String WORKER_CARRY_TAG = "WorkerCarry";

    /**
     * Accepts only the four replant items. Every container forwards setChanged to the block
     * entity, so any edit through a container marks the station dirty for saving.
     */
    private final SimpleContainer seedReserve = new SimpleContainer(SEED_RESERVE_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return FarmStationBlockEntity.isValidReplantItem(stack);
        }

        @Override
        public void setChanged() {
            FarmStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Output has no placement filter, so anything can be inserted here.
     */
    private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
        @Override
        public void setChanged() {
            FarmStationBlockEntity.this.setChanged();
        }
    };

    private final SimpleContainer soilSupply = new SimpleContainer(SOIL_SUPPLY_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return FarmStationBlockEntity.isValidSoilItem(stack);
        }

        @Override
        public void setChanged() {
            FarmStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Holds at most one water bucket, because the stack limit is forced to 1.
     */
    private final SimpleContainer waterTool = new SimpleContainer(WATER_TOOL_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return FarmStationBlockEntity.isWaterBucket(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            FarmStationBlockEntity.this.setChanged();
        }
    };

    /**
     * The worker's backpack lives on the station, so it is saved, dropped and counted here rather
     * than on the entity.
     */
    private final SimpleContainer workerCarry = new SimpleContainer(FARM_WORKER_BACKPACK_SLOTS) {
        @Override
        public void setChanged() {
            FarmStationBlockEntity.this.setChanged();
        }
    };

    /**
     * Each wrapper views its container directly, so changes through a handler and through the
     * container are the same change.
     */
    private final ResourceHandler<ItemResource> seedReserveHandler = VanillaContainerWrapper.of(seedReserve);
    private final ResourceHandler<ItemResource> soilSupplyHandler = VanillaContainerWrapper.of(soilSupply);
    private final ResourceHandler<ItemResource> waterToolHandler = VanillaContainerWrapper.of(waterTool);
    private final ResourceHandler<ItemResource> outputHandler = VanillaContainerWrapper.of(outputInventory);
    private final ResourceHandler<ItemResource> workerCarryHandler = VanillaContainerWrapper.of(workerCarry);
    /**
     * Combined handler for automation, built from the seed, soil, water and output handlers; the
     * worker carry is not part of it.
     */
    private final ResourceHandler<ItemResource> automationHandler = new FarmStationItemHandler(
            seedReserveHandler, soilSupplyHandler, waterToolHandler, outputHandler);
    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();

    /**
     * Ticks left before the next work cycle; zero means the cycle runs on the next enabled tick.
     */
    private int workCooldown;
    private WorkStatus workStatus = WorkStatus.WAITING;
    private int workRadius = DEFAULT_WORK_RADIUS;
    private int areaPreviewTicks;
    private int areaPreviewCooldown;
    private TargetCrop targetCrop = TargetCrop.WHEAT;
    /**
     * Position the worker is told to go to or act on. It follows the task target while a task runs
     * and stays on it during the action that follows.
     */
    private @Nullable BlockPos currentWorkerTarget;
    private MiniWorkerVisualState currentWorkerAction = MiniWorkerVisualState.IDLE;
    private int workerActionTicks;
    private FarmTaskType currentTaskType = FarmTaskType.IDLE;
    /**
     * Target of the pending task. hasCurrentTask needs both this and a non-IDLE type.
     */
    private @Nullable BlockPos currentTaskTarget;
    /**
     * Number of advanceTaskWait calls since the task started, compared with TASK_TIMEOUT_CYCLES.
     */
    private int taskWaitCycles;
    /**
     * Target position mapped to its remaining cooldown in ticks; an entry is removed once the
     * value drops to zero or below.
     */
    private final Map<BlockPos, Integer> blockedTaskTargets = new HashMap<>();
    private FarmAreaMode areaMode = FarmAreaMode.NEW_FIELD;
    /**
     * Insertion order is kept, so encodePositions saves the cells in the order they were adopted
     * or added.
     */
    private final Set<BlockPos> managedFarmCells = new LinkedHashSet<>();
    private final Set<BlockPos> managedWaterCells = new LinkedHashSet<>();
    /**
     * Used by getTaskLocalityScore to favour targets near the last finished one; it is not saved.
     */
    private @Nullable BlockPos lastCompletedTaskTarget;
    private int harvestsSinceUnload;
    private boolean workerUnloadRequested;
    /**
     * Item shown while unloading after the carry has already been emptied.
     */
    private ItemStack workerCarryVisualItem = ItemStack.EMPTY;
    private int seedReserveTarget = DEFAULT_SEED_RESERVE_TARGET;
    /**
     * Tick counter that spaces the blocked-target decay to every 20 ticks.
     */
    private int blockedTargetCooldownTick;

    public FarmStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.FARM_STATION.get(), worldPosition, blockState);
    }

    /**
     * Steps run in a fixed order. Preview, cooldown decay, the action timer and the lifecycle run
     * even while the block is disabled, and the work cycle runs only when it is enabled.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, FarmStationBlockEntity station) {
        if (level.isClientSide()) {
            return;
        }

        if (level instanceof ServerLevel serverLevel) {
            station.tickAreaPreview(serverLevel, pos);
            station.tickWorkerVisualState();
            station.tickWorkerLifecycle(serverLevel, pos);
        }

        // While disabled, the task and action are cleared again on every tick, so anything started
        // in the meantime does not survive.
        if (!state.getValue(FarmStationBlock.ENABLED)) {
            station.cancelCurrentTask();
            station.clearWorkerAction();
            station.setWorkStatus(WorkStatus.PAUSED);
            return;
        }

        // The cooldown is decremented, and the cycle runs on the tick it reaches zero. With a
        // value of 20, the cycle runs on the 20th tick after it was set; with a value of 0 it runs
        // at once.
        if (station.workCooldown > 0) {
            station.workCooldown--;
            if (station.workCooldown > 0) {
                return;
            }
        }

        // Reset before the cycle runs, so a longer wait the cycle sets (as adoptExistingFarm does
        // on failure) stays in place, unless the idle check below replaces it with 40.
        station.workCooldown = WORK_INTERVAL_TICKS;
        if (level instanceof ServerLevel serverLevel) {
            station.refreshSeedReserveTarget(serverLevel, pos);
        }
        // The status returned by the cycle is shown to players, and setWorkStatus marks the
        // station dirty only when it differs.
        station.setWorkStatus(FarmStationWorkService.runWorkCycle(level, pos, station));
        // Nothing is queued and no action is playing, so the next check waits 40 ticks instead of
        // 20.
        if (!station.hasCurrentTask() && !station.hasActiveWorkerAction()) {
            station.workCooldown = WORK_INTERVAL_TICKS * 2;
        }
    }

    /**
     * The getters return the live containers and handlers, not copies, so callers edit the
     * station's real storage.
     */
    public SimpleContainer getSeedReserve() {
        return seedReserve;
    }

    public SimpleContainer getOutputInventory() {
        return outputInventory;
    }

    public SimpleContainer getSoilSupply() {
        return soilSupply;
    }

    public SimpleContainer getWaterTool() {
        return waterTool;
    }

    public ResourceHandler<ItemResource> getSeedReserveHandler() {
        return seedReserveHandler;
    }

    public ResourceHandler<ItemResource> getOutputHandler() {
        return outputHandler;
    }

    public ResourceHandler<ItemResource> getSoilSupplyHandler() {
        return soilSupplyHandler;
    }

    public ResourceHandler<ItemResource> getWorkerCarryHandler() {
        return workerCarryHandler;
    }

    /**
     * The water tool has one slot, so slot 0 is the only place a bucket can be.
     */
    public boolean hasWaterBucket() {
        return isWaterBucket(waterTool.getItem(0));
    }

    public boolean hasWorkerCarryItems() {
        return !workerCarry.isEmpty();
    }

    public boolean isWorkerCarryEmpty() {
        return workerCarry.isEmpty();
    }

    /**
     * Each harvest counts toward the unload threshold. For example, the 24th harvest requests an
     * unload even when the carry is mostly empty.
     */
    public void recordHarvestInCarry() {
        harvestsSinceUnload++;
        if (harvestsSinceUnload >= MAX_HARVESTS_BEFORE_UNLOAD || isWorkerCarryNearlyFull()) {
            workerUnloadRequested = true;
        }
        setChanged();
    }

    /**
     * Marks dirty only on the first request, so repeated calls do not cause repeated saves.
     */
    public void requestWorkerUnload() {
        if (!workerUnloadRequested) {
            workerUnloadRequested = true;
            setChanged();
        }
    }

    /**
     * An empty carry never asks for an unload, even when the flag is set.
     */
    public boolean shouldWorkerUnload() {
        return hasWorkerCarryItems() && (workerUnloadRequested || isWorkerCarryNearlyFull());
    }

    // Nearly full means at least three quarters of the backpack capacity is used.
    private boolean isWorkerCarryNearlyFull() {
        // Each empty slot counts at the container's stack limit, and a filled slot at the limit
        // for its item. With 8 empty-limit slots of 64, capacity is 512, and 384 stored items
        // gives 1536 >= 1536, so the carry counts as nearly full.
        int storedItems = 0;
        int capacity = 0;
        for (int slot = 0; slot < workerCarry.getContainerSize(); slot++) {
            ItemStack stack = workerCarry.getItem(slot);
            storedItems += stack.getCount();
            capacity += stack.isEmpty() ? workerCarry.getMaxStackSize() : workerCarry.getMaxStackSize(stack);
        }
        return capacity > 0 && storedItems * 4 >= capacity * 3;
    }

    /**
     * Resets only when the carry is fully empty. A partial unload keeps the request flag, so the
     * worker goes back again.
     */
    public void finishWorkerUnload() {
        if (workerCarry.isEmpty()) {
            harvestsSinceUnload = 0;
            workerUnloadRequested = false;
            setChanged();
        }
    }

    /**
     * Returns one item from the first filled slot. When the carry is empty it falls back to the
     * item saved by completeWorkerUnload, so the unloading animation still shows something.
     */
    public ItemStack getWorkerCarriedRepresentative() {
        for (int slot = 0; slot < workerCarry.getContainerSize(); slot++) {
            ItemStack stack = workerCarry.getItem(slot);
            if (!stack.isEmpty()) {
                return stack.copyWithCount(1);
            }
        }
        return workerCarryVisualItem.copy();
    }

    public int getSeedReserveTarget() {
        return seedReserveTarget;
    }

    /**
     * The count is worked out by FarmSeedReserveService from this station's state.
     */
    public int getSelectedSeedReserveCount() {
        return FarmSeedReserveService.countSelectedReserve(this);
    }

    /**
     * The target comes from FarmSeedReserveService and is written only on change, to avoid
     * needless dirty marks on every cycle.
     */
    private void refreshSeedReserveTarget(ServerLevel level, BlockPos stationPos) {
        int target = FarmSeedReserveService.calculateTarget(level, stationPos, this);
        if (seedReserveTarget != target) {
            seedReserveTarget = target;
            setChanged();
        }
    }

    public ResourceHandler<ItemResource> getItemHandler() {
        return automationHandler;
    }

    /**
     * hasProperty guards against a block state without the ENABLED property, in which case the
     * station counts as disabled.
     */
    public boolean isEnabled() {
        BlockState state = getBlockState();
        return state.hasProperty(FarmStationBlock.ENABLED) && state.getValue(FarmStationBlock.ENABLED);
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    /**
     * Works on the server only. The block state changes only when it differs, but the task and
     * status are reset on every call.
     */
    public void setEnabled(boolean enabled) {
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        if (state.getValue(FarmStationBlock.ENABLED) != enabled) {
            level.setBlock(worldPosition, state.setValue(FarmStationBlock.ENABLED, enabled), Block.UPDATE_ALL);
        }
        // Disabling drops the task and action right away, instead of waiting for the next
        // serverTick.
        if (!enabled) {
            cancelCurrentTask();
            clearWorkerAction();
        }
        setWorkStatus(enabled ? WorkStatus.WAITING : WorkStatus.PAUSED);
    }

    public WorkStatus getWorkStatus() {
        return workStatus;
    }

    public int getWorkRadius() {
        return workRadius;
    }

    /**
     * The sum is normalized. For example, 8 + 1 becomes 10 and 12 + 2 stays 12.
     */
    public void adjustWorkRadius(int amount) {
        setWorkRadius(workRadius + amount);
    }

    /**
     * A radius change cancels the task, since its target may now lie outside the area.
     */
    public void setWorkRadius(int workRadius) {
        int normalized = normalizeWorkRadius(workRadius);
        if (this.workRadius != normalized) {
            this.workRadius = normalized;
            cancelCurrentTask();
            setChanged();
        }
    }

    public void setWorkStatus(WorkStatus workStatus) {
        if (this.workStatus != workStatus) {
            this.workStatus = workStatus;
            setChanged();
        }
    }

    public TargetCrop getTargetCrop() {
        return targetCrop;
    }

    /**
     * A crop change cancels the task, because a planting or replacement target picked for the old
     * crop no longer fits.
     */
    public void setTargetCrop(TargetCrop targetCrop) {
        if (this.targetCrop != targetCrop) {
            this.targetCrop = targetCrop;
            cancelCurrentTask();
            setChanged();
        }
    }

    /**
     * Cycles in declaration order, WHEAT, CARROT, POTATO, BEETROOT, and then back to WHEAT.
     */
    public void cycleTargetCrop() {
        setTargetCrop(targetCrop.next());
    }

    public FarmAreaMode getAreaMode() {
        return areaMode;
    }

    /**
     * Switching to EXISTING_FARM with no adopted cells shows NO_FARM at once; any other change
     * shows WAITING.
     */
    public void setAreaMode(FarmAreaMode areaMode) {
        if (this.areaMode != areaMode) {
            this.areaMode = areaMode;
            cancelCurrentTask();
            setWorkStatus(areaMode == FarmAreaMode.EXISTING_FARM && managedFarmCells.isEmpty()
                    ? WorkStatus.NO_FARM : WorkStatus.WAITING);
            setChanged();
        }
    }

    public void cycleAreaMode() {
        setAreaMode(areaMode == FarmAreaMode.NEW_FIELD ? FarmAreaMode.EXISTING_FARM : FarmAreaMode.NEW_FIELD);
    }

    /**
     * On success the adopted cells replace the old sets and the mode becomes EXISTING_FARM. On
     * failure the old cells and mode stay, a status is shown and the next cycle is pushed back to
     * 60 ticks.
     */
    public void adoptExistingFarm(ServerLevel level) {
        FarmAreaAdoptionService.AdoptionResult result = FarmAreaAdoptionService.adopt(level, worldPosition, workRadius);
        if (result.status() == FarmAreaAdoptionService.Status.SUCCESS) {
            managedFarmCells.clear();
            managedFarmCells.addAll(result.farmCells());
            managedWaterCells.clear();
            managedWaterCells.addAll(result.waterCells());
            areaMode = FarmAreaMode.EXISTING_FARM;
            cancelCurrentTask();
            setWorkStatus(WorkStatus.WAITING);
            setChanged();
        } else {
            setWorkStatus(result.status() == FarmAreaAdoptionService.Status.TOO_LARGE
                    ? WorkStatus.FARM_TOO_LARGE : WorkStatus.NO_FARM);
            workCooldown = WORK_INTERVAL_TICKS * 3;
        }
    }

    /**
     * Does nothing when the station is already in NEW_FIELD with no stored cells, so it causes no
     * dirty mark or task cancel.
     */
    public void clearAdoptedFarm() {
        if (!managedFarmCells.isEmpty() || !managedWaterCells.isEmpty() || areaMode != FarmAreaMode.NEW_FIELD) {
            managedFarmCells.clear();
            managedWaterCells.clear();
            areaMode = FarmAreaMode.NEW_FIELD;
            cancelCurrentTask();
            setWorkStatus(WorkStatus.WAITING);
            setChanged();
        }
    }

    /**
     * Returns immutable snapshots in insertion order, so callers cannot change the managed sets.
     */
    public List<BlockPos> getManagedFarmCells() {
        return List.copyOf(managedFarmCells);
    }

    public List<BlockPos> getManagedWaterCells() {
        return List.copyOf(managedWaterCells);
    }

    public boolean isManagedFarmCell(BlockPos cropPos) {
        return managedFarmCells.contains(cropPos);
    }

    /**
     * Only in EXISTING_FARM mode. The cell one block above the water is moved from the farm set to
     * the water set; for example, water at (10,63,5) stores (10,64,5).
     */
    public void rememberManagedWaterCell(BlockPos waterPos) {
        if (areaMode != FarmAreaMode.EXISTING_FARM) {
            return;
        }
        BlockPos waterAnchor = waterPos.above().immutable();
        // remove and add each report whether the set changed, and a dirty mark follows only if
        // either did.
        boolean changed = managedFarmCells.remove(waterAnchor);
        changed |= managedWaterCells.add(waterAnchor);
        if (changed) {
            setChanged();
        }
    }

    public @Nullable BlockPos getCurrentWorkerTarget() {
        return currentWorkerTarget;
    }

    public MiniWorkerVisualState getCurrentWorkerAction() {
        return currentWorkerAction;
    }

    /**
     * While an action plays, the held state is that action. Otherwise it is the task's visual
     * state, so the worker shows the right tool while walking to the target.
     */
    public MiniWorkerVisualState getCurrentWorkerHeldState() {
        return currentWorkerAction.isWorking() ? currentWorkerAction : currentTaskType.getVisualState();
    }

    @Override
    public MiniWorkerRole getWorkerRole() {
        return MiniWorkerRole.FARMER;
    }

    @Override
    public boolean isWorkerActive() {
        return isEnabled();
    }

    @Override
    public MiniWorkerDirective getWorkerDirective() {
        // Water and soil tasks approach from a safe adjacent spot, unloading goes home, and every
        // other task goes directly to the target.
        MiniWorkerApproach approach = switch (currentTaskType) {
            case PLACE_WATER, RESTORE_WATER, PLACE_SOIL -> MiniWorkerApproach.SAFE_ADJACENT;
            case UNLOAD_BACKPACK -> MiniWorkerApproach.HOME;
            default -> MiniWorkerApproach.DIRECT;
        };
        return new MiniWorkerDirective(Optional.ofNullable(currentWorkerTarget), approach, currentWorkerAction,
                getWorkerVisualHeldItem());
    }

    /**
     * workRadius is always normalized to at least 4, so this always yields 4.
     */
    @Override
    public int getWorkerIdleRange() {
        return Math.min(4, workRadius);
    }

    /**
     * Treated the same as a task timeout: the target gets a cooldown and the status becomes
     * PATH_BLOCKED.
     */
    @Override
    public void onWorkerNavigationFailed() {
        markCurrentTaskBlocked();
    }

    /**
     * Picks a new display item from the held state on each call. For planting, replacing and
     * harvesting it shows the selected crop's planting item.
     */
    private ItemStack getWorkerVisualHeldItem() {
        return switch (getCurrentWorkerHeldState()) {
            case REPAIR_FARMLAND, CLEAR_VEGETATION -> new ItemStack(Items.IRON_HOE);
            case PLACE_WATER -> new ItemStack(Items.WATER_BUCKET);
            case PLACE_SOIL -> new ItemStack(Items.DIRT);
            case PLANT, REPLACE_CROP, HARVEST -> new ItemStack(targetCrop.getPlantingItem());
            case RETURNING, UNLOADING -> getWorkerCarriedRepresentative();
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Restarts the 24-tick action timer; calling it again during an action replaces the target and
     * visual.
     */
    public void beginWorkerAction(BlockPos target, MiniWorkerVisualState action) {
        currentWorkerTarget = target.immutable();
        currentWorkerAction = action;
        workerActionTicks = WORKER_ACTION_DURATION_TICKS;
    }

    public boolean hasActiveWorkerAction() {
        return workerActionTicks > 0;
    }

    public boolean hasCurrentTask() {
        return currentTaskType != FarmTaskType.IDLE && currentTaskTarget != null;
    }

    public FarmTaskType getCurrentTaskType() {
        return currentTaskType;
    }

    public @Nullable BlockPos getCurrentTaskTarget() {
        return currentTaskTarget;
    }

    /**
     * Resets the wait counter and points the worker at the target with an IDLE action, so any
     * previous action visual is replaced while the worker moves.
     */
    public void startTask(FarmTaskType taskType, BlockPos target) {
        currentTaskType = taskType;
        currentTaskTarget = target.immutable();
        taskWaitCycles = 0;
        currentWorkerTarget = target.immutable();
        currentWorkerAction = MiniWorkerVisualState.IDLE;
    }

    /**
     * If a target exists, it is remembered for locality scoring and starts the visible action
     * there. If there is no target, the task is still cleared but no action starts.
     */
    public void completeCurrentTask(MiniWorkerVisualState action) {
        if (currentTaskTarget != null) {
            lastCompletedTaskTarget = currentTaskTarget.immutable();
            beginWorkerAction(currentTaskTarget, action);
        }
        currentTaskType = FarmTaskType.IDLE;
        currentTaskTarget = null;
        taskWaitCycles = 0;
    }

    /**
     * The visual item must be stored before completing, so the UNLOADING action can show it;
     * clearWorkerAction resets it when the action ends.
     */
    public void completeWorkerUnload(ItemStack representative) {
        workerCarryVisualItem = representative.copyWithCount(1);
        completeCurrentTask(MiniWorkerVisualState.UNLOADING);
    }

    /**
     * Keeps an action that is still playing, so its animation finishes; otherwise the worker's
     * target and visual are cleared too.
     */
    public void cancelCurrentTask() {
        currentTaskType = FarmTaskType.IDLE;
        currentTaskTarget = null;
        taskWaitCycles = 0;
        if (!hasActiveWorkerAction()) {
            clearWorkerAction();
        }
    }

    /**
     * Returns true when the task times out. The first 14 calls return false, and the 15th marks
     * the task blocked and cancels it.
     */
    public boolean advanceTaskWait() {
        taskWaitCycles++;
        if (taskWaitCycles < TASK_TIMEOUT_CYCLES) {
            return false;
        }
        markCurrentTaskBlocked();
        return true;
    }

    /**
     * For CLEAR_WATER_SPOT the blocked key is the position below the target, so a lookup for that
     * task must use that lower position. A repeat block resets the cooldown to 200.
     */
    public void markCurrentTaskBlocked() {
        if (currentTaskTarget != null) {
            BlockPos blockedTarget = currentTaskType == FarmTaskType.CLEAR_WATER_SPOT
                    ? currentTaskTarget.below() : currentTaskTarget;
            blockedTaskTargets.put(blockedTarget.immutable(), BLOCKED_TARGET_COOLDOWN_TICKS);
        }
        cancelCurrentTask();
        setWorkStatus(WorkStatus.PATH_BLOCKED);
    }

    /**
     * Exact position match against the map keys, which are stored as immutable positions.
     */
    public boolean isTargetTemporarilyBlocked(BlockPos target) {
        return blockedTaskTargets.containsKey(target);
    }

    public boolean hasTemporarilyBlockedTargets() {
        return !blockedTaskTargets.isEmpty();
    }

    /**
     * Compares squared distances to the block centre, avoiding a square root. For example, a
     * distance of 2 checks against 4.
     */
    public boolean isWorkerCloseTo(ServerLevel level, BlockPos target, double distance) {
        MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
        return worker != null && worker.isAlive()
                && worker.distanceToSqr(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5) <= distance * distance;
    }

    /**
     * A lower score means a closer task. It is the squared distance from the worker, or from the
     * station when no live worker is found, plus 0.6 times the squared distance from the last
     * finished target. For example, 16 plus 0.6 times 25 gives 31.
     */
    public double getTaskLocalityScore(ServerLevel level, BlockPos target) {
        double score = 0.0;
        MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
        if (worker != null && worker.isAlive()) {
            score += worker.distanceToSqr(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        } else {
            score += target.distSqr(worldPosition);
        }
        if (lastCompletedTaskTarget != null) {
            score += target.distSqr(lastCompletedTaskTarget) * 0.6;
        }
        return score;
    }

    /**
     * Covers the radius or the farthest adopted cell, whichever is larger, plus 4. For example,
     * radius 8 with the farthest cell at squared distance 400 gives 20 + 4 = 24.
     */
    @Override
    public double getWorkerLeashDistance() {
        double managedDistanceSqr = 0.0;
        if (areaMode == FarmAreaMode.EXISTING_FARM) {
            for (BlockPos cell : managedFarmCells) {
                managedDistanceSqr = Math.max(managedDistanceSqr, cell.distSqr(worldPosition));
            }
        }
        return Math.max(workRadius, Math.sqrt(managedDistanceSqr)) + 4.0;
    }

    @Override
    public boolean isWorkerOwnedBy(UUID workerUuid) {
        return workerLifecycle.isOwnedBy(workerUuid);
    }

    /**
     * A cooldown of 0 spawns on the next tick. After that, particles spawn every 11 ticks, giving
     * 10 spawns over the 100-tick window.
     */
    public void showAreaPreview() {
        areaPreviewTicks = AREA_PREVIEW_DURATION_TICKS;
        areaPreviewCooldown = 0;
    }

    /**
     * Matches the planting items of the four TargetCrop values and is used as the seed reserve's
     * slot filter.
     */
    public static boolean isValidReplantItem(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS)
                || stack.is(Items.CARROT)
                || stack.is(Items.POTATO)
                || stack.is(Items.BEETROOT_SEEDS);
    }

    /**
     * Filter for the soil slot; only these four dirt-like blocks are accepted.
     */
    public static boolean isValidSoilItem(ItemStack stack) {
        return stack.is(Items.DIRT)
                || stack.is(Items.GRASS_BLOCK)
                || stack.is(Items.COARSE_DIRT)
                || stack.is(Items.ROOTED_DIRT);
    }

    public static boolean isWaterBucket(ItemStack stack) {
        return stack.is(Items.WATER_BUCKET);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.miniworkers.farm_station");
    }

    /**
     * Refreshes the seed target first, so the menu opens showing a current value rather than the
     * default.
     */
    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            refreshSeedReserveTarget(serverLevel, worldPosition);
        }
        return new FarmStationMenu(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The containers are cleared first, because loading only fills slots that appear in the
        // data and would otherwise leave old stacks in place.
        seedReserve.clearContent();
        outputInventory.clearContent();
        soilSupply.clearContent();
        waterTool.clearContent();
        workerCarry.clearContent();
        ContainerHelper.loadAllItems(input.childOrEmpty(SEED_RESERVE_TAG), seedReserve.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(SOIL_SUPPLY_TAG), soilSupply.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(WATER_TOOL_TAG), waterTool.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(WORKER_CARRY_TAG), workerCarry.getItems());
        // When there is no OutputInventory child, the output items are read from the top level of
        // the data instead.
        if (input.child(OUTPUT_INVENTORY_TAG).isPresent()) {
            ContainerHelper.loadAllItems(input.childOrEmpty(OUTPUT_INVENTORY_TAG), outputInventory.getItems());
        } else {
            ContainerHelper.loadAllItems(input, outputInventory.getItems());
        }
        workCooldown = input.getIntOr(WORK_COOLDOWN_TAG, 0);
        // Each byId falls back to a default for an unknown id, and the radius is normalized again,
        // so bad saved values still give a valid state.
        workStatus = WorkStatus.byId(input.getIntOr(WORK_STATUS_TAG, WorkStatus.WAITING.getId()));
        workRadius = normalizeWorkRadius(input.getIntOr(WORK_RADIUS_TAG, DEFAULT_WORK_RADIUS));
        targetCrop = TargetCrop.byId(input.getIntOr(TARGET_CROP_TAG, TargetCrop.WHEAT.getId()));
        areaMode = FarmAreaMode.byId(input.getIntOr(AREA_MODE_TAG, FarmAreaMode.NEW_FIELD.getId()));
        loadPositions(input, MANAGED_FARM_CELLS_TAG, managedFarmCells);
        loadPositions(input, MANAGED_WATER_CELLS_TAG, managedWaterCells);
        workerLifecycle.load(input);
        // Task, action, blocked targets and counters are not saved, so they start fresh after
        // every load.
        clearWorkerAction();
        cancelCurrentTask();
        blockedTaskTargets.clear();
        lastCompletedTaskTarget = null;
        harvestsSinceUnload = 0;
        // Items found in the carry after loading make the worker unload before doing other work.
        workerUnloadRequested = !workerCarry.isEmpty();
        workerCarryVisualItem = ItemStack.EMPTY;
        seedReserveTarget = DEFAULT_SEED_RESERVE_TARGET;
        // A disabled block always loads as PAUSED, whatever status was saved.
        if (!isEnabled()) {
            workStatus = WorkStatus.PAUSED;
        }
    }

    /**
     * Saves inventories, settings, cells and the lifecycle; the transient state reset in
     * loadAdditional is left out on purpose.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output.child(SEED_RESERVE_TAG), seedReserve.getItems());
        ContainerHelper.saveAllItems(output.child(OUTPUT_INVENTORY_TAG), outputInventory.getItems());
        ContainerHelper.saveAllItems(output.child(SOIL_SUPPLY_TAG), soilSupply.getItems());
        ContainerHelper.saveAllItems(output.child(WATER_TOOL_TAG), waterTool.getItems());
        ContainerHelper.saveAllItems(output.child(WORKER_CARRY_TAG), workerCarry.getItems());
        output.putInt(WORK_COOLDOWN_TAG, workCooldown);
        output.putInt(WORK_STATUS_TAG, workStatus.getId());
        output.putInt(WORK_RADIUS_TAG, workRadius);
        output.putInt(TARGET_CROP_TAG, targetCrop.getId());
        output.putInt(AREA_MODE_TAG, areaMode.getId());
        output.putIntArray(MANAGED_FARM_CELLS_TAG, encodePositions(managedFarmCells));
        output.putIntArray(MANAGED_WATER_CELLS_TAG, encodePositions(managedWaterCells));
        workerLifecycle.save(output);
    }

    /**
     * Removes the worker through the lifecycle, then drops all five containers, including the
     * worker's carry, at the station position.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            if (level instanceof ServerLevel serverLevel) {
                workerLifecycle.remove(serverLevel, pos, getWorkerRole(), WORKER_SEARCH_RADIUS);
            }
            Containers.dropContents(level, pos, seedReserve);
            Containers.dropContents(level, pos, outputInventory);
            Containers.dropContents(level, pos, soilSupply);
            Containers.dropContents(level, pos, waterTool);
            Containers.dropContents(level, pos, workerCarry);
        }
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Each status has an explicit id, and that id is what gets saved, so reordering constants does
     * not change saved data.
     */
    public enum WorkStatus {
        HARVESTING(0),
        PAUSED(1),
        OUTPUT_FULL(2),
        NEED_SEEDS(3),
        WAITING(4),
        PLANTING(5),
        REPAIRING(6),
        REPLACING(7),
        MOVING(8),
        WORKER_BLOCKED(9),
        NEED_WATER(10),
        NEED_SOIL(11),
        PLACING_WATER(12),
        PLACING_SOIL(13),
        FARM_TOO_LARGE(14),
        NO_FARM(15),
        NO_WATER_SPOT(16),
        PATH_BLOCKED(17),
        CLEARING(18),
        RESTORING_WATER(19),
        RETURNING(20),
        UNLOADING(21),
        RESTOCKING_SEEDS(22),
        NO_BUILDABLE_GROUND(23);

        private final int id;

        WorkStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static WorkStatus byId(int id) {
            for (WorkStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return WAITING;
        }
    }

    /**
     * Any id other than 1 loads as NEW_FIELD.
     */
    public enum FarmAreaMode {
        NEW_FIELD(0),
        EXISTING_FARM(1);

        private final int id;

        FarmAreaMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static FarmAreaMode byId(int id) {
            return id == EXISTING_FARM.id ? EXISTING_FARM : NEW_FIELD;
        }
    }

    /**
     * Has no id because task types are never saved.
     */
    public enum FarmTaskType {
        IDLE,
        HARVEST,
        PLANT,
        REPAIR_FARMLAND,
        PLACE_WATER,
        RESTORE_WATER,
        PLACE_SOIL,
        CLEAR_VEGETATION,
        CLEAR_WATER_SPOT,
        UNLOAD_BACKPACK,
        REPLACE_CROP;

        /**
         * Maps each task to the visual the worker shows while heading to it. The two water tasks
         * share PLACE_WATER, and the two clearing tasks share CLEAR_VEGETATION.
         */
        public MiniWorkerVisualState getVisualState() {
            return switch (this) {
                case IDLE -> MiniWorkerVisualState.IDLE;
                case HARVEST -> MiniWorkerVisualState.HARVEST;
                case PLANT -> MiniWorkerVisualState.PLANT;
                case REPAIR_FARMLAND -> MiniWorkerVisualState.REPAIR_FARMLAND;
                case PLACE_WATER, RESTORE_WATER -> MiniWorkerVisualState.PLACE_WATER;
                case PLACE_SOIL -> MiniWorkerVisualState.PLACE_SOIL;
                case CLEAR_VEGETATION, CLEAR_WATER_SPOT -> MiniWorkerVisualState.CLEAR_VEGETATION;
                case UNLOAD_BACKPACK -> MiniWorkerVisualState.RETURNING;
                case REPLACE_CROP -> MiniWorkerVisualState.REPLACE_CROP;
            };
        }
    }

    /**
     * Ties each saved id to the item used to plant and the crop block it grows.
     */
    public enum TargetCrop {
        WHEAT(0, Items.WHEAT_SEEDS, Blocks.WHEAT),
        CARROT(1, Items.CARROT, Blocks.CARROTS),
        POTATO(2, Items.POTATO, Blocks.POTATOES),
        BEETROOT(3, Items.BEETROOT_SEEDS, Blocks.BEETROOTS);

        private final int id;
        private final Item plantingItem;
        private final Block cropBlock;

        TargetCrop(int id, Item plantingItem, Block cropBlock) {
            this.id = id;
            this.plantingItem = plantingItem;
            this.cropBlock = cropBlock;
        }

        public int getId() {
            return id;
        }

        public Item getPlantingItem() {
            return plantingItem;
        }

        /**
         * Returns the block's default state, which is the state a freshly planted crop gets.
         */
        public BlockState getCropState() {
            return cropBlock.defaultBlockState();
        }

        public boolean matches(BlockState state) {
            return state.is(cropBlock);
        }

        /**
         * The modulo wraps the last crop back to the first.
         */
        public TargetCrop next() {
            TargetCrop[] crops = values();
            return crops[(ordinal() + 1) % crops.length];
        }

        public static TargetCrop byId(int id) {
            for (TargetCrop crop : values()) {
                if (crop.id == id) {
                    return crop;
                }
            }
            return WHEAT;
        }
    }

    /**
     * While the preview lasts, it counts down every tick but spawns particles only when the
     * spacing cooldown is zero.
     */
    private void tickAreaPreview(ServerLevel level, BlockPos pos) {
        if (areaPreviewTicks <= 0) {
            return;
        }

        areaPreviewTicks--;
        if (areaPreviewCooldown > 0) {
            areaPreviewCooldown--;
            return;
        }

        areaPreviewCooldown = AREA_PREVIEW_INTERVAL_TICKS;
        FarmStationWorkService.spawnAreaPreview(level, pos, this);
    }

    /**
     * The decay shares one counter across all entries, so a newly blocked target clears after
     * between 181 and 200 ticks, depending on where the counter stood.
     */
    private void tickWorkerVisualState() {
        if (!blockedTaskTargets.isEmpty() && ++blockedTargetCooldownTick >= WORK_INTERVAL_TICKS) {
            blockedTargetCooldownTick = 0;
            blockedTaskTargets.replaceAll((target, cooldown) -> cooldown - WORK_INTERVAL_TICKS);
            blockedTaskTargets.entrySet().removeIf(entry -> entry.getValue() <= 0);
        } else if (blockedTaskTargets.isEmpty()) {
            blockedTargetCooldownTick = 0;
        }

        // The action ends by itself after 24 ticks, clearing the worker target and visual.
        if (workerActionTicks > 0) {
            workerActionTicks--;
            if (workerActionTicks == 0) {
                clearWorkerAction();
            }
        }
    }

    /**
     * Also drops the unload display item, so it never outlives the action that used it.
     */
    private void clearWorkerAction() {
        currentWorkerTarget = null;
        currentWorkerAction = MiniWorkerVisualState.IDLE;
        workerActionTicks = 0;
        workerCarryVisualItem = ItemStack.EMPTY;
    }

    /**
     * The lifecycle reports when its saved state changed, and only then is the station marked
     * dirty.
     */
    private void tickWorkerLifecycle(ServerLevel level, BlockPos stationPos) {
        if (workerLifecycle.tick(level, stationPos, getWorkerRole(), WORKER_SEARCH_RADIUS)) {
            setChanged();
        }
    }

    /**
     * Reads x, y, z triples. A missing tag gives an empty set, and leftover numbers that do not
     * make a full triple are ignored.
     */
    private static void loadPositions(ValueInput input, String tag, Set<BlockPos> positions) {
        positions.clear();
        int[] encoded = input.getIntArray(tag).orElse(new int[0]);
        for (int index = 0; index + 2 < encoded.length; index += 3) {
            positions.add(new BlockPos(encoded[index], encoded[index + 1], encoded[index + 2]));
        }
    }

    /**
     * Writes positions as flat x, y, z triples in set order, for loadPositions to read back.
     */
    private static int[] encodePositions(Set<BlockPos> positions) {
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
     * Clamps to 4..12, then rounds to the nearest 2-step with halves rounding up. For example, 7
     * gives 1.5 steps, rounded to 2, which is 8; and 5 gives 0.5 steps, rounded to 1, which is 6.
     */
    private static int normalizeWorkRadius(int radius) {
        int clamped = Math.max(MIN_WORK_RADIUS, Math.min(MAX_WORK_RADIUS, radius));
        int steps = Math.round((clamped - MIN_WORK_RADIUS) / (float) WORK_RADIUS_STEP);
        return MIN_WORK_RADIUS + steps * WORK_RADIUS_STEP;
    }
}
