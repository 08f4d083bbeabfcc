/*
 * Runs a ranch station that directs one owned worker to manage the animals inside a detected pen,
 * against per-species targets that the ranch services read through this station. Each server tick,
 * serverTick advances the preview particles, the cooldowns and the worker lifecycle. It then
 * rescans the pen and the animals on staggered cooldowns and advances a single task state machine
 * held in currentTask. An idle animal scan picks work in priority order: harvesting excess adults,
 * then collecting eggs, then feeding a breeding pair. getWorkerDirective tells the worker where to
 * go and how to look. Only the two inventories, the four targets and the worker ownership are
 * saved; all task state resets on load.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.RanchStationBlock;
import com.minetix.miniworkers.entity.MiniWorkerApproach;
import com.minetix.miniworkers.entity.MiniWorkerDirective;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerRole;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.logic.RanchAnimalCount;
import com.minetix.miniworkers.logic.RanchAnimalCounts;
import com.minetix.miniworkers.logic.RanchAnimalProfile;
import com.minetix.miniworkers.logic.RanchAnimalScanner;
import com.minetix.miniworkers.logic.RanchArea;
import com.minetix.miniworkers.logic.RanchAreaDetector;
import com.minetix.miniworkers.logic.RanchAreaStatus;
import com.minetix.miniworkers.logic.RanchEggCollectionService;
import com.minetix.miniworkers.logic.RanchFeedingService;
import com.minetix.miniworkers.logic.RanchHarvestService;
import com.minetix.miniworkers.logic.RanchPopulationStatus;
import com.minetix.miniworkers.logic.RanchStationItemHandler;
import com.minetix.miniworkers.menu.RanchStationMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

/**
 * Acts as the menu provider for the station screen and as the station a rancher worker serves,
 * receiving navigation-failure and removal callbacks from that worker.
 */
public class RanchStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    public static final int FEED_RESERVE_SIZE = 5;
    public static final int OUTPUT_SIZE = 18;
    /**
     * setTarget and loading both clamp targets into this range, so a requested 40 becomes 32 and a
     * negative value becomes 0.
     */
    public static final int MIN_TARGET = 0;
    public static final int MAX_TARGET = 32;
    public static final int DEFAULT_COW_TARGET = 8;
    public static final int DEFAULT_PIG_TARGET = 8;
    public static final int DEFAULT_SHEEP_TARGET = 8;
    public static final int DEFAULT_CHICKEN_TARGET = 12;

    /**
     * Keys that saveAdditional writes and loadAdditional reads; a key that is missing on load
     * falls back to an empty inventory or the default target.
     */
    private static final String FEED_RESERVE_TAG = "FeedReserve";
    private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
    private static final String COW_TARGET_TAG = "CowTarget";
    private static final String PIG_TARGET_TAG = "PigTarget";
    private static final String SHEEP_TARGET_TAG = "SheepTarget";
    private static final String CHICKEN_TARGET_TAG = "ChickenTarget";

    /**
     * Radius handed to the worker lifecycle when it ticks and when the block is removed.
     */
    private static final double WORKER_SEARCH_RADIUS = 22.0D;
    /**
     * Action distances are in blocks but are always compared against squared distances, e.g. 2.5
     * becomes 6.25 and 1.7 becomes 2.89.
     */
    private static final double FEED_ACTION_DISTANCE = 2.5D;
    private static final double HARVEST_ACTION_DISTANCE = 1.7D;
    private static final double EGG_COLLECTION_DISTANCE = 1.5D;
    /**
     * The two animals of a pair must be within 4 blocks of each other (16 squared) before feeding
     * can start or continue.
     */
    private static final double MAX_BREEDING_PAIR_DISTANCE = 4.0D;
    /**
     * While luring, an animal that is already within 1.5 blocks of the worker stops pathing
     * instead of pushing into it.
     */
    private static final double LURE_STOP_DISTANCE = 1.5D;
    private static final double LURE_MOVEMENT_SPEED = 1.05D;

    /**
     * canPlaceItem admits only the items accepted by isSupportedFeed, and setChanged is forwarded
     * so that edits from the menu or a handler mark the block entity dirty for saving.
     */
    private final SimpleContainer feedReserve = new SimpleContainer(FEED_RESERVE_SIZE) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return RanchStationBlockEntity.isSupportedFeed(stack);
        }

        @Override
        public void setChanged() {
            RanchStationBlockEntity.this.setChanged();
        }
    };
    /**
     * Has no placement filter of its own; like the feed reserve, it forwards setChanged to the
     * block entity.
     */
    private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
        @Override
        public void setChanged() {
            RanchStationBlockEntity.this.setChanged();
        }
    };
    /**
     * These wrap the same two containers, so stacks moved through a handler and stacks moved
     * through the menu are the same stacks.
     */
    private final ResourceHandler<ItemResource> feedReserveHandler = VanillaContainerWrapper.of(this.feedReserve);
    private final ResourceHandler<ItemResource> outputHandler = VanillaContainerWrapper.of(this.outputInventory);
    /**
     * Single handler returned by getItemHandler that combines the feed and output handlers; the
     * per-side routing rules belong to RanchStationItemHandler.
     */
    private final ResourceHandler<ItemResource> automationHandler = new RanchStationItemHandler(
            this.feedReserveHandler,
            this.outputHandler
    );
    /**
     * Tracks which worker belongs to this station; it is ticked every server tick and saved with
     * the station.
     */
    private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();

    private int cowTarget = DEFAULT_COW_TARGET;
    private int pigTarget = DEFAULT_PIG_TARGET;
    private int sheepTarget = DEFAULT_SHEEP_TARGET;
    private int chickenTarget = DEFAULT_CHICKEN_TARGET;

    /**
     * Stays invalid until the first scanArea, which runs on the next enabled tick after load
     * because areaRescanCooldown is reset to 0 there.
     */
    private RanchArea cachedArea = RanchArea.invalid(RanchAreaStatus.NO_ENCLOSED_PEN);
    private RanchAreaStatus areaStatus = RanchAreaStatus.NO_ENCLOSED_PEN;
    /**
     * Countdown until the next scanArea; serverTick decrements it only while the station is
     * enabled.
     */
    private int areaRescanCooldown;
    /**
     * Remaining preview duration, plus the gap until the next particle pulse within it.
     */
    private int areaPreviewTicks;
    private int areaPreviewCooldown;

    /**
     * Counts from the last scanAnimals, replaced by EMPTY whenever the station pauses or the pen
     * becomes invalid.
     */
    private RanchAnimalCounts animalCounts = RanchAnimalCounts.EMPTY;
    private RanchPopulationStatus populationStatus = RanchPopulationStatus.INVALID_AREA;
    private int animalScanCooldown;
    /**
     * Current step of the task state machine; only tickCurrentTask, scanAnimals and the cancel
     * methods move it.
     */
    private RanchTaskType currentTask = RanchTaskType.IDLE;
    /**
     * Task targets that matter only for their matching tasks; clearCurrentTask nulls all of them
     * together.
     */
    private RanchFeedingService.@Nullable FeedingPair feedingPair;
    private @Nullable BlockPos pairMeetingPoint;
    private RanchHarvestService.@Nullable HarvestTarget harvestTarget;
    private @Nullable UUID eggTargetUuid;
    /**
     * Countdown before the next feed; the feed happens on the tick the pre-decrement reaches 0.
     */
    private int feedActionTicks;
    private int pairLureTicks;
    private int pairLureNavigationCooldown;
    private int harvestActionTicks;
    /**
     * Ensures the hurt cue plays only once per harvest countdown.
     */
    private boolean harvestImpactPlayed;
    /**
     * While positive, scanAnimals skips harvest selection after the output was found full.
     */
    private int harvestRetryCooldown;
    private int eggScanCooldown;
    private int eggActionTicks;
    /**
     * While positive, scanAnimals will not start a new feeding pair.
     */
    private int breedingCooldown;
    /**
     * Set after the first animal of a pair is fed, so cancelling mid-pair still starts the
     * breeding cooldown.
     */
    private boolean firstAnimalFed;
    /**
     * Animal UUID mapped to the ticks left before it may be targeted again; tickTransientCooldowns
     * counts each entry down and drops it at zero.
     */
    private final Map<UUID, Integer> blockedAnimals = new HashMap<>();

    public RanchStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.RANCH_STATION.get(), worldPosition, blockState);
        // Stagger the scans per position so stations do not all scan on the same tick
        this.areaRescanCooldown = PerformanceTuning.staggeredDelay(worldPosition.asLong(), PerformanceTuning.RANCH_AREA_RESCAN_INTERVAL_TICKS);
        // Each seed is XORed with its own constant so that the animal and egg scans get offsets
        // different from the area rescan at the same position.
        this.animalScanCooldown = PerformanceTuning.staggeredDelay(worldPosition.asLong() ^ 0x52414E43484CL, PerformanceTuning.RANCH_ANIMAL_SCAN_INTERVAL_TICKS);
        this.eggScanCooldown = PerformanceTuning.staggeredDelay(worldPosition.asLong() ^ 0x45474753L, PerformanceTuning.RANCH_EGG_SCAN_INTERVAL_TICKS);
    }

    /**
     * The preview, the cooldowns and the worker lifecycle run before the enabled check, so
     * blocked-animal timers expire and the worker stays tracked even while the station is paused
     * or the pen is invalid.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, RanchStationBlockEntity station) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        station.tickAreaPreview(serverLevel);
        station.tickTransientCooldowns();
        station.tickWorkerLifecycle(serverLevel);
        // Runs every paused tick, but clearAnimalCounts and the cancel are cheap once the state
        // already matches.
        if (!state.getValue(RanchStationBlock.ENABLED)) {
            station.cancelCurrentTask();
            station.clearAnimalCounts(RanchPopulationStatus.PAUSED);
            return;
        }
        if (station.areaRescanCooldown > 0) {
            station.areaRescanCooldown--;
        } else {
            // scanArea resets areaRescanCooldown to the full interval, so this branch runs once
            // per interval.
            station.scanArea(serverLevel);
        }
        // Tasks only run inside a ready pen; losing it drops the task so the worker is not left
        // chasing animals outside it.
        if (!station.hasReadyArea()) {
            station.cancelCurrentTask();
            station.clearAnimalCounts(RanchPopulationStatus.INVALID_AREA);
            return;
        }
        if (station.animalScanCooldown > 0) {
            station.animalScanCooldown--;
        } else {
            // Refreshes the counts and, only when idle, picks the next task; the scan resets
            // animalScanCooldown itself.
            station.scanAnimals(serverLevel);
        }
        station.tickCurrentTask(serverLevel);
    }

    public SimpleContainer getFeedReserve() {
        return this.feedReserve;
    }

    public SimpleContainer getOutputInventory() {
        return this.outputInventory;
    }

    public ResourceHandler<ItemResource> getItemHandler() {
        return this.automationHandler;
    }

    public ResourceHandler<ItemResource> getFeedReserveHandler() {
        return this.feedReserveHandler;
    }

    public ResourceHandler<ItemResource> getOutputHandler() {
        return this.outputHandler;
    }

    /**
     * Enabled state lives in the block state, not in saved block entity data, so it also drives
     * the block's appearance.
     */
    public boolean isEnabled() {
        return this.getBlockState().getValue(RanchStationBlock.ENABLED);
    }

    /**
     * Returns early without a level or when nothing changes; flag 3 notifies neighbours and syncs
     * the new state to clients.
     */
    public void setEnabled(boolean enabled) {
        if (this.level == null || this.isEnabled() == enabled) {
            return;
        }

        this.level.setBlock(this.worldPosition, this.getBlockState().setValue(RanchStationBlock.ENABLED, enabled), 3);
        // Enabling rescans the pen at once instead of waiting out the cooldown; disabling pauses
        // the area and drops the task and counts.
        if (enabled && this.level instanceof ServerLevel serverLevel) {
            this.scanArea(serverLevel);
        } else if (!enabled) {
            this.setAreaStatus(RanchAreaStatus.PAUSED);
            this.cancelCurrentTask();
            this.clearAnimalCounts(RanchPopulationStatus.PAUSED);
        }
        this.setChanged();
    }

    public void toggleEnabled() {
        this.setEnabled(!this.isEnabled());
    }

    public int getTarget(AnimalTarget animal) {
        return switch (animal) {
            case COW -> this.cowTarget;
            case PIG -> this.pigTarget;
            case SHEEP -> this.sheepTarget;
            case CHICKEN -> this.chickenTarget;
        };
    }

    /**
     * Clamps before comparing, so a request that clamps to the current value leaves the station
     * unchanged and not marked dirty.
     */
    public void setTarget(AnimalTarget animal, int value) {
        int normalized = Math.clamp(value, MIN_TARGET, MAX_TARGET);
        if (this.getTarget(animal) == normalized) {
            return;
        }

        switch (animal) {
            case COW -> this.cowTarget = normalized;
            case PIG -> this.pigTarget = normalized;
            case SHEEP -> this.sheepTarget = normalized;
            case CHICKEN -> this.chickenTarget = normalized;
        }
        this.setChanged();
    }

    /**
     * Goes through setTarget, so e.g. a cow target of 31 adjusted by +5 becomes 36 and is clamped
     * to 32.
     */
    public void adjustTarget(AnimalTarget animal, int amount) {
        this.setTarget(animal, this.getTarget(animal) + amount);
    }

    public RanchAreaStatus getAreaStatus() {
        return this.areaStatus;
    }

    public Set<BlockPos> getCachedStandingCells() {
        return this.cachedArea.standingCells();
    }

    public RanchArea getCachedArea() {
        return this.cachedArea;
    }

    public RanchAnimalCount getAnimalCount(AnimalTarget animal) {
        return this.animalCounts.get(animal);
    }

    public RanchPopulationStatus getPopulationStatus() {
        return this.populationStatus;
    }

    /**
     * True only until the entry's timer runs out in tickTransientCooldowns.
     */
    public boolean isAnimalTemporarilyBlocked(UUID animalUuid) {
        return this.blockedAnimals.containsKey(animalUuid);
    }

    /**
     * Needs all three conditions: the ENABLED property, a status of AREA_READY, and a cached area
     * that reports ready.
     */
    public boolean hasReadyArea() {
        return this.isEnabled() && this.areaStatus == RanchAreaStatus.AREA_READY && this.cachedArea.isReady();
    }

    @Override
    public MiniWorkerRole getWorkerRole() {
        return MiniWorkerRole.RANCHER;
    }

    @Override
    public boolean isWorkerActive() {
        return true;
    }

    @Override
    public boolean isWorkerOwnedBy(UUID workerUuid) {
        return this.workerLifecycle.isOwnedBy(workerUuid);
    }

    /**
     * Without a ready pen the worker is sent home, idle and empty-handed; otherwise the approach
     * and pose follow currentTask.
     */
    @Override
    public MiniWorkerDirective getWorkerDirective() {
        if (!this.hasReadyArea()) {
            return new MiniWorkerDirective(Optional.of(this.worldPosition), MiniWorkerApproach.HOME, MiniWorkerVisualState.IDLE, ItemStack.EMPTY);
        }

        BlockPos target = this.resolveDirectiveTarget();
        // Egg, harvest and pair-luring tasks use the close approach; feeding, and idle with a
        // ready pen, use the ordinary adjacent approach.
        MiniWorkerApproach approach = this.currentTask == RanchTaskType.RETURN_HOME
            ? MiniWorkerApproach.HOME
            : this.currentTask == RanchTaskType.MOVE_TO_EXCESS
                || this.currentTask == RanchTaskType.HARVEST_EXCESS
                || this.currentTask == RanchTaskType.MOVE_TO_EGG
                || this.currentTask == RanchTaskType.COLLECT_EGG
                || this.currentTask == RanchTaskType.MOVE_TO_PAIR
                || this.currentTask == RanchTaskType.LURE_PAIR
                ? MiniWorkerApproach.CLOSE_SAFE_ADJACENT_SAME_LEVEL
                : MiniWorkerApproach.SAFE_ADJACENT_SAME_LEVEL;
        MiniWorkerVisualState visualState = this.currentTask == RanchTaskType.FEED_FIRST || this.currentTask == RanchTaskType.FEED_SECOND
            ? MiniWorkerVisualState.FEED
            : this.currentTask == RanchTaskType.HARVEST_EXCESS
                ? MiniWorkerVisualState.RANCH_HARVEST
            : this.currentTask == RanchTaskType.COLLECT_EGG
                ? MiniWorkerVisualState.RANCH_MANAGE
                : this.currentTask == RanchTaskType.LURE_PAIR
                    ? MiniWorkerVisualState.RANCH_MANAGE
                    : MiniWorkerVisualState.IDLE;
        // The target can be null when the tracked entity cannot be resolved or on the client,
        // which gives the worker an empty target.
        return new MiniWorkerDirective(Optional.ofNullable(target), approach, visualState, this.getWorkerHeldItemVisual());
    }

    @Override
    public double getWorkerLeashDistance() {
        return 20.0D;
    }

    @Override
    public int getWorkerIdleRange() {
        return 4;
    }

    /**
     * Puts the current target on the unreachable cooldown; for pair tasks both animals are blocked
     * and their pathing stopped before the cancel clears feedingPair, which stopPairLuring needs.
     */
    @Override
    public void onWorkerNavigationFailed() {
        UUID targetUuid = this.getCurrentTargetUuid();
        if (targetUuid != null) {
            this.blockedAnimals.put(targetUuid, PerformanceTuning.RANCH_UNREACHABLE_ANIMAL_COOLDOWN_TICKS);
        }
        if (this.feedingPair != null && (this.currentTask == RanchTaskType.MOVE_TO_PAIR || this.currentTask == RanchTaskType.LURE_PAIR)) {
            this.blockedAnimals.put(this.feedingPair.firstAnimal(), PerformanceTuning.RANCH_UNREACHABLE_ANIMAL_COOLDOWN_TICKS);
            this.blockedAnimals.put(this.feedingPair.secondAnimal(), PerformanceTuning.RANCH_UNREACHABLE_ANIMAL_COOLDOWN_TICKS);
            this.stopPairLuring();
        }
        this.cancelCurrentTaskAfterFailure();
        // Set after the cancel so WORKER_BLOCKED is the status left showing.
        this.setPopulationStatus(RanchPopulationStatus.WORKER_BLOCKED);
    }

    @Override
    public void onWorkerRemoved(UUID workerUuid) {
        // release reports whether ownership changed, so the station is marked dirty only then.
        if (this.workerLifecycle.release(workerUuid)) {
            this.setChanged();
        }
    }

    /**
     * Rescans first so the preview shows the current pen; a cooldown of 0 emits particles on the
     * very next tick.
     */
    public void showAreaPreview() {
        if (this.level instanceof ServerLevel serverLevel) {
            this.scanArea(serverLevel);
            this.areaPreviewTicks = PerformanceTuning.RANCH_AREA_PREVIEW_DURATION_TICKS;
            this.areaPreviewCooldown = 0;
        }
    }

    /**
     * Only a broad whitelist used by the feed slots; which of these items a given species accepts
     * is decided through RanchFeedingService with that species' profile.
     */
    public static boolean isSupportedFeed(ItemStack stack) {
        return stack.is(Items.WHEAT)
            || stack.is(Items.CARROT)
            || stack.is(Items.POTATO)
            || stack.is(Items.BEETROOT)
            || stack.is(Items.WHEAT_SEEDS)
            || stack.is(Items.MELON_SEEDS)
            || stack.is(Items.PUMPKIN_SEEDS)
            || stack.is(Items.BEETROOT_SEEDS)
            || stack.is(Items.TORCHFLOWER_SEEDS)
            || stack.is(Items.PITCHER_POD);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.miniworkers.ranch_station");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new RanchStationMenu(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // Clearing first guarantees that slots absent from the saved list end up empty rather than
        // keeping their old stacks.
        this.feedReserve.clearContent();
        this.outputInventory.clearContent();
        ContainerHelper.loadAllItems(input.childOrEmpty(FEED_RESERVE_TAG), this.feedReserve.getItems());
        ContainerHelper.loadAllItems(input.childOrEmpty(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());
        // Saved targets pass through the same clamp as setTarget, so out-of-range stored values
        // are pulled back into 0..32.
        this.cowTarget = normalizeTarget(input.getIntOr(COW_TARGET_TAG, DEFAULT_COW_TARGET));
        this.pigTarget = normalizeTarget(input.getIntOr(PIG_TARGET_TAG, DEFAULT_PIG_TARGET));
        this.sheepTarget = normalizeTarget(input.getIntOr(SHEEP_TARGET_TAG, DEFAULT_SHEEP_TARGET));
        this.chickenTarget = normalizeTarget(input.getIntOr(CHICKEN_TARGET_TAG, DEFAULT_CHICKEN_TARGET));
        // Everything from here to the worker load is transient: the pen, counts and task are
        // rebuilt by scanning after load.
        this.cachedArea = RanchArea.invalid(RanchAreaStatus.NO_ENCLOSED_PEN);
        // Status mirrors the loaded ENABLED property so a paused station shows PAUSED before any
        // tick runs.
        this.areaStatus = this.getBlockState().getValue(RanchStationBlock.ENABLED) ? RanchAreaStatus.NO_ENCLOSED_PEN : RanchAreaStatus.PAUSED;
        this.areaRescanCooldown = 0;
        this.areaPreviewTicks = 0;
        this.areaPreviewCooldown = 0;
        this.animalCounts = RanchAnimalCounts.EMPTY;
        this.populationStatus = this.getBlockState().getValue(RanchStationBlock.ENABLED)
            ? RanchPopulationStatus.INVALID_AREA
            : RanchPopulationStatus.PAUSED;
        // Uses the same staggered seeds as the constructor, so a reloaded station keeps its scan
        // offsets.
        this.animalScanCooldown = PerformanceTuning.staggeredDelay(this.worldPosition.asLong() ^ 0x52414E43484CL, PerformanceTuning.RANCH_ANIMAL_SCAN_INTERVAL_TICKS);
        this.currentTask = RanchTaskType.IDLE;
        this.feedingPair = null;
        this.pairMeetingPoint = null;
        this.harvestTarget = null;
        this.eggTargetUuid = null;
        this.feedActionTicks = 0;
        this.pairLureTicks = 0;
        this.pairLureNavigationCooldown = 0;
        this.harvestActionTicks = 0;
        this.harvestImpactPlayed = false;
        this.harvestRetryCooldown = 0;
        this.eggScanCooldown = PerformanceTuning.staggeredDelay(this.worldPosition.asLong() ^ 0x45474753L, PerformanceTuning.RANCH_EGG_SCAN_INTERVAL_TICKS);
        this.eggActionTicks = 0;
        this.breedingCooldown = 0;
        this.firstAnimalFed = false;
        this.blockedAnimals.clear();
        this.workerLifecycle.load(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        // Writes the same keys that loadAdditional reads; the task state is deliberately left out.
        ContainerHelper.saveAllItems(output.child(FEED_RESERVE_TAG), this.feedReserve.getItems());
        ContainerHelper.saveAllItems(output.child(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());
        output.putInt(COW_TARGET_TAG, this.cowTarget);
        output.putInt(PIG_TARGET_TAG, this.pigTarget);
        output.putInt(SHEEP_TARGET_TAG, this.sheepTarget);
        output.putInt(CHICKEN_TARGET_TAG, this.chickenTarget);
        this.workerLifecycle.save(output);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Server side only: the owned worker within the search radius is removed, then both
        // inventories drop at the block position before the superclass runs.
        if (this.level != null && !this.level.isClientSide()) {
            if (this.level instanceof ServerLevel serverLevel) {
                this.workerLifecycle.remove(serverLevel, pos, this.getWorkerRole(), WORKER_SEARCH_RADIUS);
            }
            Containers.dropContents(this.level, pos, this.feedReserve);
            Containers.dropContents(this.level, pos, this.outputInventory);
        }
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Same clamp as setTarget, used when loading saved targets.
     */
    private static int normalizeTarget(int value) {
        return Math.clamp(value, MIN_TARGET, MAX_TARGET);
    }

    /**
     * Synchronous detection: SCANNING_PEN is replaced by the detected status within the same call.
     */
    private void scanArea(ServerLevel level) {
        boolean previouslyReady = this.cachedArea.isReady();
        this.setAreaStatus(RanchAreaStatus.SCANNING_PEN);
        this.cachedArea = RanchAreaDetector.detect(level, this.worldPosition);
        this.setAreaStatus(this.cachedArea.status());
        this.areaRescanCooldown = PerformanceTuning.RANCH_AREA_RESCAN_INTERVAL_TICKS;
        // An invalid pen wipes the counts, while a pen that just became ready restarts animal
        // scanning on a staggered delay; a pen that stays ready keeps its counts.
        if (!this.cachedArea.isReady()) {
            this.clearAnimalCounts(RanchPopulationStatus.INVALID_AREA);
        } else if (!previouslyReady) {
            this.populationStatus = RanchPopulationStatus.SCANNING_ANIMALS;
            this.animalScanCooldown = PerformanceTuning.staggeredDelay(this.worldPosition.asLong() ^ 0x52414E43484CL, PerformanceTuning.RANCH_ANIMAL_SCAN_INTERVAL_TICKS);
            this.setChanged();
        }
    }

    /**
     * Always refreshes the counts, but only chooses a new task while idle, so a running task is
     * never replaced here.
     */
    private void scanAnimals(ServerLevel level) {
        if (this.currentTask == RanchTaskType.IDLE) {
            this.populationStatus = RanchPopulationStatus.SCANNING_ANIMALS;
        }
        this.animalCounts = RanchAnimalScanner.scan(level, this.cachedArea);
        if (this.currentTask == RanchTaskType.IDLE) {
            boolean hasExcessAdults = RanchHarvestService.hasAnyExcess(this);
            // During the retry cooldown the placeholder carries the SCANNING_ANIMALS status set
            // above, so the OUTPUT_FULL branch is skipped and egg collection is still tried.
            RanchHarvestService.SelectionResult harvestSelection = this.harvestRetryCooldown > 0
                ? new RanchHarvestService.SelectionResult(null, this.populationStatus)
                : RanchHarvestService.selectTarget(level, this);
            if (harvestSelection.target() != null) {
                this.harvestTarget = harvestSelection.target();
                this.currentTask = RanchTaskType.MOVE_TO_EXCESS;
                this.populationStatus = RanchPopulationStatus.MOVING_TO_EXCESS;
            } else if (harvestSelection.status() == RanchPopulationStatus.OUTPUT_FULL) {
                this.populationStatus = RanchPopulationStatus.OUTPUT_FULL;
            } else {
                RanchEggCollectionService.SelectionResult eggSelection = this.eggScanCooldown > 0
                    ? new RanchEggCollectionService.SelectionResult(null, RanchPopulationStatus.WAITING)
                    : RanchEggCollectionService.selectTarget(level, this);
                // The egg cooldown restarts only when a real egg search ran, not when the
                // placeholder was used.
                if (this.eggScanCooldown <= 0) {
                    this.eggScanCooldown = PerformanceTuning.RANCH_EGG_SCAN_INTERVAL_TICKS;
                }
                if (eggSelection.eggUuid() != null) {
                    this.eggTargetUuid = eggSelection.eggUuid();
                    this.currentTask = RanchTaskType.MOVE_TO_EGG;
                    this.populationStatus = RanchPopulationStatus.MOVING_TO_EGGS;
                } else if (eggSelection.status() == RanchPopulationStatus.OUTPUT_FULL) {
                    this.populationStatus = RanchPopulationStatus.OUTPUT_FULL;
                } else if (hasExcessAdults) {
                    this.populationStatus = RanchPopulationStatus.NO_SAFE_EXCESS;
                } else if (this.breedingCooldown > 0) {
                    this.populationStatus = RanchPopulationStatus.BREEDING_COOLDOWN;
                } else {
                    RanchFeedingService.SelectionResult feedSelection = RanchFeedingService.selectPair(level, this);
                    if (feedSelection.pair() != null) {
                        this.feedingPair = feedSelection.pair();
                        // A pair is only taken if a standing cell exists to meet at; otherwise it
                        // is dropped and reported as NO_ELIGIBLE_PAIR.
                        this.pairMeetingPoint = this.findPairMeetingPoint(level, feedSelection.pair());
                        if (this.pairMeetingPoint != null) {
                            this.currentTask = RanchTaskType.MOVE_TO_PAIR;
                        } else {
                            this.feedingPair = null;
                            feedSelection = new RanchFeedingService.SelectionResult(null, RanchPopulationStatus.NO_ELIGIBLE_PAIR);
                        }
                    }
                    // NO_ANIMALS is shown only for an empty pen with no pair; otherwise the
                    // feeding service's own status stands.
                    this.populationStatus = this.animalCounts.totalAnimals() == 0 && feedSelection.pair() == null
                        ? RanchPopulationStatus.NO_ANIMALS
                        : feedSelection.status();
                }
            }
        }
        // Reset after every scan, busy or not, so counts refresh once per interval while tasks
        // run.
        this.animalScanCooldown = PerformanceTuning.RANCH_ANIMAL_SCAN_INTERVAL_TICKS;
        this.setChanged();
    }

    /**
     * Marks dirty only when the counts or status actually change, which keeps repeated calls from
     * paused ticks cheap.
     */
    private void clearAnimalCounts(RanchPopulationStatus status) {
        if (this.animalCounts.totalAnimals() != 0 || this.populationStatus != status) {
            this.animalCounts = RanchAnimalCounts.EMPTY;
            this.populationStatus = status;
            this.setChanged();
        }
    }

    private void tickWorkerLifecycle(ServerLevel level) {
        if (this.workerLifecycle.tick(level, this.worldPosition, this.getWorkerRole(), WORKER_SEARCH_RADIUS)) {
            this.setChanged();
        }
    }

    /**
     * Every timer here counts down once per tick even while paused; a blocked entry of 200 is
     * removed on its 200th tick, when it would reach 0.
     */
    private void tickTransientCooldowns() {
        if (this.breedingCooldown > 0) this.breedingCooldown--;
        if (this.harvestRetryCooldown > 0) this.harvestRetryCooldown--;
        if (this.eggScanCooldown > 0) this.eggScanCooldown--;
        Iterator<Map.Entry<UUID, Integer>> iterator = this.blockedAnimals.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            int remaining = entry.getValue() - 1;
            if (remaining <= 0) {
                // The iterator removal avoids a concurrent modification error while walking the
                // map.
                iterator.remove();
            } else {
                entry.setValue(remaining);
            }
        }
    }

    private void tickCurrentTask(ServerLevel level) {
        if (this.currentTask == RanchTaskType.IDLE) {
            return;
        }
        // Rechecked here because the pen or enabled state may change between serverTick's checks
        // and this call.
        if (!this.isEnabled() || !this.hasReadyArea()) {
            this.cancelCurrentTask();
            return;
        }
        if (this.currentTask == RanchTaskType.RETURN_HOME) {
            MiniWorkerEntity worker = this.workerLifecycle.findOwnedWorker(level, this.worldPosition, this.getWorkerRole());
            // The return completes within 3 blocks of the station centre (9 squared); with no
            // worker found it waits in RETURN_HOME.
            if (worker != null && worker.distanceToSqr(this.worldPosition.getX() + 0.5D, this.worldPosition.getY() + 0.5D, this.worldPosition.getZ() + 0.5D) <= 9.0D) {
                this.clearCurrentTask();
            }
            return;
        }

        if (this.currentTask == RanchTaskType.MOVE_TO_EXCESS || this.currentTask == RanchTaskType.HARVEST_EXCESS) {
            this.tickHarvestTask(level);
            return;
        }
        if (this.currentTask == RanchTaskType.MOVE_TO_EGG || this.currentTask == RanchTaskType.COLLECT_EGG) {
            this.tickEggCollectionTask(level);
            return;
        }
        // The only tasks left at this point are the pair tasks: moving, luring and the two feeds.
        this.tickFeedingTask(level);
    }

    private void tickFeedingTask(ServerLevel level) {
        if (this.feedingPair == null) {
            this.cancelCurrentTaskAfterFailure();
            return;
        }

        RanchAnimalProfile profile = this.feedingPair.profile();
        // Before the first feed both animals still need food, so 2 items are required; for the
        // second feed 1 is enough.
        int requiredFeed = this.currentTask == RanchTaskType.FEED_SECOND ? 1 : 2;
        if (RanchFeedingService.findFeed(this, profile, requiredFeed).isEmpty()) {
            this.cancelCurrentTaskAfterFailure();
            this.setPopulationStatus(RanchPopulationStatus.NEED_FEED);
            return;
        }

        Animal first = RanchFeedingService.resolveAnimal(level, this.feedingPair.firstAnimal());
        Animal second = RanchFeedingService.resolveAnimal(level, this.feedingPair.secondAnimal());
        // During FEED_SECOND the first animal was already fed, so it is checked as a fed partner
        // instead of as an eligible breeder.
        boolean firstValid = first != null && (this.currentTask == RanchTaskType.FEED_SECOND
            ? RanchFeedingService.isValidFedPartner(this, profile, first)
            : RanchFeedingService.isEligible(this, profile, first));
        if (!firstValid || second == null || !RanchFeedingService.isEligible(this, profile, second)) {
            this.blockFeedingPairAndCancel(RanchPopulationStatus.NO_ELIGIBLE_PAIR);
            return;
        }

        if (this.currentTask == RanchTaskType.MOVE_TO_PAIR) {
            this.setPopulationStatus(RanchPopulationStatus.MOVING_TO_ANIMAL);
            if (this.pairMeetingPoint == null) {
                this.blockFeedingPairAndCancel(RanchPopulationStatus.NO_ELIGIBLE_PAIR);
            } else if (this.isWorkerCloseTo(level, this.pairMeetingPoint, FEED_ACTION_DISTANCE)) {
                this.currentTask = RanchTaskType.LURE_PAIR;
                this.pairLureTicks = PerformanceTuning.RANCH_PAIR_LURE_MAX_TICKS;
                this.pairLureNavigationCooldown = 0;
                this.setPopulationStatus(RanchPopulationStatus.LURING_PAIR);
            }
            return;
        }

        if (this.currentTask == RanchTaskType.LURE_PAIR) {
            this.tickPairLuring(level, first, second);
            return;
        }

        boolean pairReady = this.isPairReadyToFeed(level, first, second);
        if (this.currentTask == RanchTaskType.FEED_FIRST && !pairReady) {
            // The pair drifted apart before the first feed, so luring resumes; pairLureTicks is
            // not reset, so the remaining lure budget carries over.
            this.currentTask = RanchTaskType.LURE_PAIR;
            this.feedActionTicks = 0;
            this.pairLureNavigationCooldown = 0;
            this.setPopulationStatus(RanchPopulationStatus.LURING_PAIR);
            return;
        }
        // After one animal is fed the pair cannot be re-lured, so drifting apart abandons the
        // pair.
        if (this.currentTask == RanchTaskType.FEED_SECOND && !pairReady) {
            this.blockFeedingPairAndCancel(RanchPopulationStatus.NO_ELIGIBLE_PAIR);
            return;
        }

        this.setPopulationStatus(RanchPopulationStatus.FEEDING_ANIMALS);
        if (--this.feedActionTicks > 0) {
            return;
        }

        Animal animal = this.currentTask == RanchTaskType.FEED_FIRST ? first : second;
        // A failed consume is split: an empty reserve reports NEED_FEED, while feed that is
        // present but not accepted blocks the pair.
        ItemStack consumed = RanchFeedingService.consumeOneFeed(this, profile, animal);
        if (consumed.isEmpty()) {
            if (RanchFeedingService.findFeed(this, profile, 1).isEmpty()) {
                this.cancelCurrentTaskAfterFailure();
                this.setPopulationStatus(RanchPopulationStatus.NEED_FEED);
            } else {
                this.blockFeedingPairAndCancel(RanchPopulationStatus.NO_ELIGIBLE_PAIR);
            }
            return;
        }

        if (this.currentTask == RanchTaskType.FEED_FIRST) {
            this.firstAnimalFed = true;
            this.currentTask = RanchTaskType.FEED_SECOND;
            // The second feed waits its own delay, counted down by the same feedActionTicks.
            this.feedActionTicks = PerformanceTuning.RANCH_SECOND_FEED_DELAY_TICKS;
            this.setPopulationStatus(RanchPopulationStatus.FEEDING_ANIMALS);
            return;
        }

        // Both fed: breeding cooldown starts, the worker heads home, and a scan is due on the next
        // tick to refresh the counts.
        this.breedingCooldown = PerformanceTuning.RANCH_BREEDING_COOLDOWN_TICKS;
        this.currentTask = RanchTaskType.RETURN_HOME;
        this.feedActionTicks = 0;
        this.setPopulationStatus(RanchPopulationStatus.BREEDING_COOLDOWN);
        this.animalScanCooldown = 0;
    }

    /**
     * Called each LURE_PAIR tick; with no live worker it returns before spending any lure budget.
     */
    private void tickPairLuring(ServerLevel level, Animal first, Animal second) {
        this.setPopulationStatus(RanchPopulationStatus.LURING_PAIR);
        MiniWorkerEntity worker = this.workerLifecycle.findOwnedWorker(level, this.worldPosition, this.getWorkerRole());
        if (worker == null || !worker.isAlive()) {
            return;
        }

        // Once in range, both animals stop pathing so they stay put for the feed countdown.
        if (this.isPairReadyToFeed(level, first, second)) {
            first.getNavigation().stop();
            second.getNavigation().stop();
            this.currentTask = RanchTaskType.FEED_FIRST;
            this.feedActionTicks = PerformanceTuning.RANCH_FEED_ACTION_TICKS;
            this.setPopulationStatus(RanchPopulationStatus.FEEDING_ANIMALS);
            return;
        }

        if (--this.pairLureTicks <= 0) {
            this.blockFeedingPairAndCancel(RanchPopulationStatus.NO_ELIGIBLE_PAIR);
            return;
        }
        // Post-decrement: with an interval of 5 the animals are re-pathed on every sixth tick, and
        // on the first tick because entry sets the cooldown to 0.
        if (this.pairLureNavigationCooldown-- > 0) {
            return;
        }
        this.pairLureNavigationCooldown = PerformanceTuning.RANCH_PAIR_LURE_NAVIGATION_INTERVAL_TICKS;

        double squaredStop = LURE_STOP_DISTANCE * LURE_STOP_DISTANCE;
        if (first.distanceToSqr(worker) > squaredStop) {
            first.getNavigation().moveTo(worker, LURE_MOVEMENT_SPEED);
        } else {
            first.getNavigation().stop();
        }
        if (second.distanceToSqr(worker) > squaredStop) {
            second.getNavigation().moveTo(worker, LURE_MOVEMENT_SPEED);
        } else {
            second.getNavigation().stop();
        }
    }

    /**
     * For example, animals 3 blocks apart and each 2 blocks from the worker qualify, since 9 ≤ 16
     * and 4 ≤ 6.25.
     */
    private boolean isPairReadyToFeed(ServerLevel level, Animal first, Animal second) {
        return first.distanceToSqr(second) <= MAX_BREEDING_PAIR_DISTANCE * MAX_BREEDING_PAIR_DISTANCE
            && this.isWorkerCloseTo(level, first, FEED_ACTION_DISTANCE)
            && this.isWorkerCloseTo(level, second, FEED_ACTION_DISTANCE);
    }

    /**
     * Picks the pen standing cell nearest the pair's midpoint, e.g. animals at x 10 and 14 meet
     * near x 12; ties break on the packed position so the choice is repeatable.
     */
    private @Nullable BlockPos findPairMeetingPoint(ServerLevel level, RanchFeedingService.FeedingPair pair) {
        Animal first = RanchFeedingService.resolveAnimal(level, pair.firstAnimal());
        Animal second = RanchFeedingService.resolveAnimal(level, pair.secondAnimal());
        if (first == null || second == null) {
            return null;
        }

        double midpointX = (first.getX() + second.getX()) * 0.5D;
        double midpointY = (first.getY() + second.getY()) * 0.5D;
        double midpointZ = (first.getZ() + second.getZ()) * 0.5D;
        // Empty standing cells yield null, which scanAnimals treats as no eligible pair.
        return this.cachedArea.standingCells().stream()
            .min(Comparator.<BlockPos>comparingDouble(cell -> cell.distToCenterSqr(midpointX, midpointY, midpointZ))
                .thenComparingLong(BlockPos::asLong))
            .map(BlockPos::immutable)
            .orElse(null);
    }

    private void blockFeedingPairAndCancel(RanchPopulationStatus status) {
        if (this.feedingPair != null) {
            // Pair failures block both animals for a fixed 200 ticks, separate from the tuned
            // cooldown used for navigation failures.
            this.blockedAnimals.put(this.feedingPair.firstAnimal(), 200);
            this.blockedAnimals.put(this.feedingPair.secondAnimal(), 200);
            // Must run before the cancel, which clears feedingPair.
            this.stopPairLuring();
        }
        this.cancelCurrentTaskAfterFailure();
        this.setPopulationStatus(status);
    }

    /**
     * Does nothing off the server or without a pair; an animal that can no longer be resolved is
     * skipped.
     */
    private void stopPairLuring() {
        if (this.feedingPair == null || !(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        Animal first = RanchFeedingService.resolveAnimal(serverLevel, this.feedingPair.firstAnimal());
        Animal second = RanchFeedingService.resolveAnimal(serverLevel, this.feedingPair.secondAnimal());
        if (first != null) first.getNavigation().stop();
        if (second != null) second.getNavigation().stop();
    }

    private void tickHarvestTask(ServerLevel level) {
        if (this.harvestTarget == null) {
            this.cancelCurrentTaskAfterFailure();
            return;
        }
        Animal animal = RanchFeedingService.resolveAnimal(level, this.harvestTarget.animalUuid());
        // The target is rechecked every tick, so an animal that stops being harvestable mid-task
        // ends the harvest.
        if (animal == null || !RanchHarvestService.isEligible(this, this.harvestTarget.profile(), animal)) {
            this.cancelCurrentTaskAfterFailure();
            this.setPopulationStatus(RanchPopulationStatus.NO_SAFE_EXCESS);
            return;
        }

        boolean close = this.isWorkerCloseTo(level, animal, HARVEST_ACTION_DISTANCE);
        if (this.currentTask == RanchTaskType.MOVE_TO_EXCESS) {
            this.setPopulationStatus(RanchPopulationStatus.MOVING_TO_EXCESS);
            if (close) {
                // Drops are checked before the countdown starts, so a full output sends the worker
                // home instead of starting a swing.
                if (!RanchHarvestService.canFitDrops(this, this.harvestTarget.profile(), animal)) {
                    this.blockHarvestForFullOutput();
                    return;
                }
                this.currentTask = RanchTaskType.HARVEST_EXCESS;
                this.harvestActionTicks = PerformanceTuning.RANCH_HARVEST_ACTION_TICKS;
                this.harvestImpactPlayed = false;
                this.setPopulationStatus(RanchPopulationStatus.HARVESTING_EXCESS);
            }
            return;
        }

        // Leaving range restarts the approach, and the countdown starts over on the next arrival.
        if (!close) {
            this.currentTask = RanchTaskType.MOVE_TO_EXCESS;
            this.harvestActionTicks = 0;
            this.harvestImpactPlayed = false;
            this.setPopulationStatus(RanchPopulationStatus.MOVING_TO_EXCESS);
            return;
        }

        // Rechecked each tick because the output can fill during the countdown.
        if (!RanchHarvestService.canFitDrops(this, this.harvestTarget.profile(), animal)) {
            this.blockHarvestForFullOutput();
            return;
        }

        this.setPopulationStatus(RanchPopulationStatus.HARVESTING_EXCESS);
        // Post-check countdown: starting from N, the harvest happens on the Nth HARVEST_EXCESS
        // tick, and the cue plays once 6 or fewer ticks remain.
        this.harvestActionTicks--;
        if (!this.harvestImpactPlayed && this.harvestActionTicks <= 6) {
            this.playHarvestImpact(level, animal);
            this.harvestImpactPlayed = true;
        }
        if (this.harvestActionTicks > 0) {
            return;
        }

        RanchHarvestService.HarvestResult result = RanchHarvestService.harvest(level, this, this.harvestTarget.profile(), animal);
        if (result == RanchHarvestService.HarvestResult.OUTPUT_FULL) {
            this.harvestRetryCooldown = PerformanceTuning.RANCH_OUTPUT_FULL_RETRY_TICKS;
            this.currentTask = RanchTaskType.RETURN_HOME;
            this.setPopulationStatus(RanchPopulationStatus.OUTPUT_FULL);
        } else if (result == RanchHarvestService.HarvestResult.HARVESTED) {
            // Puffs at the animal's mid-height; the rescan on the next tick lets counts reflect
            // the harvest.
            level.sendParticles(ParticleTypes.POOF,
                animal.getX(), animal.getY() + animal.getBbHeight() * 0.5D, animal.getZ(),
                4, 0.18D, 0.20D, 0.18D, 0.01D);
            this.currentTask = RanchTaskType.RETURN_HOME;
            this.setPopulationStatus(RanchPopulationStatus.MANAGING_POPULATION);
            this.animalScanCooldown = 0;
        } else {
            this.cancelCurrentTaskAfterFailure();
            this.setPopulationStatus(RanchPopulationStatus.NO_SAFE_EXCESS);
        }
        this.harvestActionTicks = 0;
        this.harvestImpactPlayed = false;
    }

    /**
     * Only a visual and sound cue sent to nearby clients; the animal takes no damage here.
     */
    private void playHarvestImpact(ServerLevel level, Animal animal) {
        level.broadcastEntityEvent(animal, (byte) 2);
        animal.playSound(SoundEvents.GENERIC_HURT, 0.7F, 0.95F);
    }

    private void tickEggCollectionTask(ServerLevel level) {
        // The egg is re-resolved every tick, so an egg picked up or despawned in the meantime ends
        // the task with WAITING.
        ItemEntity egg = this.eggTargetUuid == null ? null : RanchEggCollectionService.resolveEgg(level, this.eggTargetUuid);
        if (egg == null || !RanchEggCollectionService.isEligible(this, egg)) {
            this.cancelCurrentTaskAfterFailure();
            this.setPopulationStatus(RanchPopulationStatus.WAITING);
            return;
        }

        boolean close = this.isWorkerCloseTo(level, egg, EGG_COLLECTION_DISTANCE);
        if (this.currentTask == RanchTaskType.MOVE_TO_EGG) {
            this.setPopulationStatus(RanchPopulationStatus.MOVING_TO_EGGS);
            if (close) {
                // Mirrors the harvest flow: arriving starts the countdown, and leaving range below
                // restarts the approach.
                this.currentTask = RanchTaskType.COLLECT_EGG;
                this.eggActionTicks = PerformanceTuning.RANCH_EGG_COLLECTION_ACTION_TICKS;
                this.setPopulationStatus(RanchPopulationStatus.COLLECTING_EGGS);
            }
            return;
        }

        if (!close) {
            this.currentTask = RanchTaskType.MOVE_TO_EGG;
            this.eggActionTicks = 0;
            this.setPopulationStatus(RanchPopulationStatus.MOVING_TO_EGGS);
            return;
        }

        this.setPopulationStatus(RanchPopulationStatus.COLLECTING_EGGS);
        if (--this.eggActionTicks > 0) {
            return;
        }

        RanchEggCollectionService.CollectionResult result = RanchEggCollectionService.collect(this, egg);
        if (result == RanchEggCollectionService.CollectionResult.OUTPUT_FULL) {
            // A full output delays the next egg search by the retry time instead of retrying every
            // scan.
            this.eggScanCooldown = PerformanceTuning.RANCH_OUTPUT_FULL_RETRY_TICKS;
            this.currentTask = RanchTaskType.RETURN_HOME;
            this.setPopulationStatus(RanchPopulationStatus.OUTPUT_FULL);
        } else if (result == RanchEggCollectionService.CollectionResult.COLLECTED) {
            this.currentTask = RanchTaskType.RETURN_HOME;
            // A collected egg keeps the COLLECTING_EGGS status while the worker returns home.
            this.setPopulationStatus(RanchPopulationStatus.COLLECTING_EGGS);
        } else {
            this.cancelCurrentTaskAfterFailure();
            this.setPopulationStatus(RanchPopulationStatus.WAITING);
        }
        this.eggActionTicks = 0;
    }

    /**
     * Sends the worker home and starts the retry cooldown, so scanAnimals skips harvest selection
     * until it expires.
     */
    private void blockHarvestForFullOutput() {
        this.harvestRetryCooldown = PerformanceTuning.RANCH_OUTPUT_FULL_RETRY_TICKS;
        this.currentTask = RanchTaskType.RETURN_HOME;
        this.harvestActionTicks = 0;
        this.harvestImpactPlayed = false;
        this.setPopulationStatus(RanchPopulationStatus.OUTPUT_FULL);
    }

    /**
     * Looks up the owned worker on every call; a missing or dead worker counts as not close, so
     * proximity steps simply wait.
     */
    private boolean isWorkerCloseTo(ServerLevel level, Entity target, double actionDistance) {
        MiniWorkerEntity worker = this.workerLifecycle.findOwnedWorker(level, this.worldPosition, this.getWorkerRole());
        return worker != null && worker.isAlive() && worker.distanceToSqr(target) <= actionDistance * actionDistance;
    }

    /**
     * Measures to the horizontal centre of the block at its floor height.
     */
    private boolean isWorkerCloseTo(ServerLevel level, BlockPos target, double actionDistance) {
        MiniWorkerEntity worker = this.workerLifecycle.findOwnedWorker(level, this.worldPosition, this.getWorkerRole());
        return worker != null && worker.isAlive()
            && worker.distanceToSqr(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D) <= actionDistance * actionDistance;
    }

    /**
     * Home wins, then the pair meeting point, then the block position of the tracked animal or
     * egg; null on the client or when the entity is gone.
     */
    private @Nullable BlockPos resolveDirectiveTarget() {
        if (this.currentTask == RanchTaskType.RETURN_HOME) {
            return this.worldPosition;
        }
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return null;
        }

        if ((this.currentTask == RanchTaskType.MOVE_TO_PAIR || this.currentTask == RanchTaskType.LURE_PAIR) && this.pairMeetingPoint != null) {
            return this.pairMeetingPoint;
        }

        UUID targetUuid = this.getCurrentTargetUuid();
        if (targetUuid == null) {
            return null;
        }
        if (this.currentTask == RanchTaskType.MOVE_TO_EGG || this.currentTask == RanchTaskType.COLLECT_EGG) {
            ItemEntity egg = RanchEggCollectionService.resolveEgg(serverLevel, targetUuid);
            return egg == null ? null : egg.blockPosition().immutable();
        }
        Animal animal = RanchFeedingService.resolveAnimal(serverLevel, targetUuid);
        return animal == null ? null : animal.blockPosition().immutable();
    }

    /**
     * During pair tasks the worker shows one matching feed item, or nothing when the reserve has
     * none for that species.
     */
    private ItemStack getWorkerHeldItemVisual() {
        if (this.currentTask == RanchTaskType.HARVEST_EXCESS) return new ItemStack(Items.IRON_SWORD);
        if (this.currentTask == RanchTaskType.COLLECT_EGG) return new ItemStack(Items.EGG);
        if (this.feedingPair == null || this.currentTask == RanchTaskType.RETURN_HOME) return ItemStack.EMPTY;

        return RanchFeedingService.findFeed(this, this.feedingPair.profile(), 1);
    }

    private @Nullable UUID getCurrentTargetUuid() {
        return switch (this.currentTask) {
            case MOVE_TO_EGG, COLLECT_EGG -> this.eggTargetUuid;
            case MOVE_TO_EXCESS, HARVEST_EXCESS -> this.harvestTarget == null ? null : this.harvestTarget.animalUuid();
            // Every pair task before the second feed points at the first animal; the switch covers
            // every task, so a new task type needs a case here.
            case MOVE_TO_PAIR, LURE_PAIR, FEED_FIRST -> this.feedingPair == null ? null : this.feedingPair.firstAnimal();
            case FEED_SECOND -> this.feedingPair == null ? null : this.feedingPair.secondAnimal();
            case IDLE, RETURN_HOME -> null;
        };
    }

    /**
     * Used for failures: besides clearing, it caps the animal scan delay at one interval so a new
     * task is chosen without a longer wait.
     */
    private void cancelCurrentTaskAfterFailure() {
        if (this.currentTask == RanchTaskType.MOVE_TO_PAIR || this.currentTask == RanchTaskType.LURE_PAIR) {
            this.stopPairLuring();
        }
        if (this.firstAnimalFed) {
            this.breedingCooldown = PerformanceTuning.RANCH_BREEDING_COOLDOWN_TICKS;
        }
        this.clearCurrentTask();
        this.animalScanCooldown = Math.min(this.animalScanCooldown, PerformanceTuning.RANCH_ANIMAL_SCAN_INTERVAL_TICKS);
    }

    /**
     * Used for pausing and losing the pen; unlike the failure variant it leaves the scan cooldown
     * alone.
     */
    private void cancelCurrentTask() {
        if (this.currentTask == RanchTaskType.MOVE_TO_PAIR || this.currentTask == RanchTaskType.LURE_PAIR) {
            this.stopPairLuring();
        }
        if (this.firstAnimalFed) this.breedingCooldown = PerformanceTuning.RANCH_BREEDING_COOLDOWN_TICKS;
        this.clearCurrentTask();
    }

    /**
     * Resets every task field but not the breeding and retry cooldowns or the blocked animals, so
     * those outlast the task.
     */
    private void clearCurrentTask() {
        this.currentTask = RanchTaskType.IDLE;
        this.feedingPair = null;
        this.pairMeetingPoint = null;
        this.harvestTarget = null;
        this.eggTargetUuid = null;
        this.feedActionTicks = 0;
        this.pairLureTicks = 0;
        this.pairLureNavigationCooldown = 0;
        this.harvestActionTicks = 0;
        this.eggActionTicks = 0;
        this.harvestImpactPlayed = false;
        this.firstAnimalFed = false;
        this.setChanged();
    }

    /**
     * Marks dirty only on a real change, since this is called on most task ticks.
     */
    private void setPopulationStatus(RanchPopulationStatus status) {
        if (this.populationStatus != status) {
            this.populationStatus = status;
            this.setChanged();
        }
    }

    private void setAreaStatus(RanchAreaStatus status) {
        if (this.areaStatus != status) {
            this.areaStatus = status;
            this.setChanged();
        }
    }

    /**
     * Emits a pulse every interval plus one ticks while the preview lasts, and only when
     * PerformanceTuning deems the position visible.
     */
    private void tickAreaPreview(ServerLevel level) {
        if (this.areaPreviewTicks <= 0) {
            return;
        }
        this.areaPreviewTicks--;

        if (this.areaPreviewCooldown > 0) {
            this.areaPreviewCooldown--;
            return;
        }
        this.areaPreviewCooldown = PerformanceTuning.RANCH_AREA_PREVIEW_INTERVAL_TICKS;
        if (!PerformanceTuning.isParticleVisible(level, this.worldPosition)) return;

        // An invalid pen shows smoke above the station instead of an outline.
        if (!this.cachedArea.isReady()) {
            level.sendParticles(ParticleTypes.SMOKE,
                this.worldPosition.getX() + 0.5D,
                this.worldPosition.getY() + 1.2D,
                this.worldPosition.getZ() + 0.5D,
                5,
                0.28D, 0.18D, 0.28D, 0.01D);
            return;
        }

        Set<BlockPos> cells = this.cachedArea.standingCells();
        int perimeterCount = 0;
        for (BlockPos cell : cells) {
            if (isPerimeterCell(cells, cell)) perimeterCount++;
        }
        // Thin out the perimeter so at most about 96 particles are sent per pulse
        int stride = Math.max(1, (int) Math.ceil(perimeterCount / 96.0D));
        int perimeterIndex = 0;
        for (BlockPos cell : cells) {
            // The index only advances for perimeter cells, because the perimeter test
            // short-circuits the increment.
            if (!isPerimeterCell(cells, cell) || perimeterIndex++ % stride != 0) continue;
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                cell.getX() + 0.5D,
                cell.getY() + 0.12D,
                cell.getZ() + 0.5D,
                1,
                0.0D, 0.02D, 0.0D, 0.0D);
        }
    }

    /**
     * A cell is on the perimeter when some horizontal side has no standing cell at the same level
     * or one block up or down, so one-block steps count as connected.
     */
    private static boolean isPerimeterCell(Set<BlockPos> cells, BlockPos cell) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            boolean connected = false;
            for (int offsetY : new int[] {0, 1, -1}) {
                if (cells.contains(cell.relative(direction).offset(0, offsetY, 0))) {
                    connected = true;
                    break;
                }
            }
            if (!connected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Species whose targets the station stores; getTarget and setTarget switch over every
     * constant.
     */
    public enum AnimalTarget {
        COW,
        PIG,
        SHEEP,
        CHICKEN
    }

    /**
     * Pairs run MOVE_TO_PAIR, LURE_PAIR, FEED_FIRST, FEED_SECOND, RETURN_HOME; harvests and eggs
     * alternate between their move and action steps before RETURN_HOME, which ends in IDLE near
     * the station.
     */
    private enum RanchTaskType {
        IDLE,
        MOVE_TO_PAIR,
        LURE_PAIR,
        FEED_FIRST,
        FEED_SECOND,
        MOVE_TO_EXCESS,
        HARVEST_EXCESS,
        MOVE_TO_EGG,
        COLLECT_EGG,
        RETURN_HOME
    }
}
