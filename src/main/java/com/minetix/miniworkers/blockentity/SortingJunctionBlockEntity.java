/*
 * Holds at most one item in transit through a sorting junction and moves it across a timed segment
 * before it may leave by the forward or the side output, chosen from a nine-slot filter.
 * serverTick counts down a cooldown and advances the item, and calls
 * SortingJunctionTransferService.tickJunction only once the item has reached the end of its
 * segment (or the junction is empty) and the cooldown has run out; failed attempts back off.
 * Changes made inside transfer transactions are recorded by a SnapshotJournal, so a rolled-back
 * transaction restores every transit field, while a root commit marks the entity dirty and sends a
 * client update. Clients receive a reduced tag flagged ClientVisualSync, which loadAdditional
 * routes to loadClientVisualState to drive render progress. Per-direction neighbor capability
 * caches are dropped when the block state changes or a neighbor reports a change, and either event
 * wakes the transfer loop.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.logic.SortingJunctionTransferService;
import com.minetix.miniworkers.logic.TransportNode;
import com.minetix.miniworkers.menu.SortingJunctionMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public class SortingJunctionBlockEntity extends BlockEntity implements MenuProvider, TransportNode {
    public static final int FILTER_SLOT_COUNT = 9;
    /**
     * Delay after a move while an item is still held, and the base delay for backoff while holding
     * one.
     */
    private static final int TRANSFER_COOLDOWN_TICKS = 10;
    /**
     * Delay after a move that leaves the junction empty; also the base for backoff when empty and
     * the limit for the initial staggered delay.
     */
    private static final int EMPTY_RETRY_COOLDOWN_TICKS = 20;
    /**
     * Default segment length: progress gains 1/30 per tick, so an item needs roughly 30 server
     * ticks to reach the output.
     */
    private static final int TRAVEL_TIME_TICKS = 30;
    /**
     * Client render cap while blocked, so a waiting item stops just short of the output edge.
     */
    private static final float CLIENT_BLOCKED_PROGRESS = 0.985f;
    private static final String INTERNAL_ITEM_TAG = "InternalItem";
    private static final String TRANSFER_COOLDOWN_TAG = "TransferCooldown";
    private static final String MOVEMENT_PROGRESS_TAG = "MovementProgress";
    private static final String SEGMENT_START_TICK_TAG = "SegmentStartTick";
    private static final String SEGMENT_DURATION_TAG = "SegmentDuration";
    private static final String BLOCKED_AT_OUTPUT_TAG = "BlockedAtOutput";
    private static final String FILTER_TAG_PREFIX = "Filter";
    private static final String FILTER_MODE_TAG = "FilterMode";
    private static final String OVERFLOW_MODE_TAG = "OverflowMode";
    /**
     * Marks an update tag as the reduced client payload rather than a full save.
     */
    private static final String CLIENT_VISUAL_SYNC_TAG = "ClientVisualSync";
    private static final String VISUAL_OUTPUT_DIRECTION_TAG = "VisualOutputDirection";

    /**
     * Filter slots hold a single item each: setItem clamps the count to 1, and setChanged bumps
     * the filter revision, drops the cached match, wakes transfers and then marks this entity
     * dirty.
     */
    private final SimpleContainer filters = new SimpleContainer(FILTER_SLOT_COUNT) {
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setItem(int slot, ItemStack itemStack) {
            super.setItem(slot, clampFilterItem(itemStack));
        }

        @Override
        public void setChanged() {
            onFilterContentsChanged();
            SortingJunctionBlockEntity.this.setChanged();
        }
    };

    /**
     * Everything the journal restores on rollback, including the cached filter-match revision, so
     * that the cache stays consistent with the restored item.
     */
    private record TransitSnapshot(
            ItemStack item,
            float progress,
            long startTick,
            int duration,
            boolean blocked,
            boolean clockNeedsSync,
            int matchRevision,
            boolean matchesFilter,
            Direction visualOutput
    ) {}

    /**
     * The single item in transit; every write path stores a count of 1 or EMPTY.
     */
    private ItemStack internalItem = ItemStack.EMPTY;
    /**
     * Ticks left before the next tickJunction call; it counts down even while the item is still
     * travelling.
     */
    private int transferCooldown;
    private float movementProgress;
    /**
     * Game time at which the current segment began; -1 means unknown, in which case
     * ensureSegmentClock rebuilds it from the progress.
     */
    private long segmentStartTick = -1L;
    private int segmentDurationTicks = TRAVEL_TIME_TICKS;
    private boolean blockedAtOutput;
    /**
     * Set after a load so that the first tick sends clients the rebuilt start tick.
     */
    private boolean segmentClockNeedsSync;
    /**
     * Client-only render progress that never decreases while the same item is shown, so the
     * rendered item does not jump backwards.
     */
    private float clientVisualProgress;

    /**
     * Consecutive failed attempts, capped at 4; drives the backoff in scheduleTransferRetry.
     */
    private int failedTransferAttempts;
    /**
     * Consumed by the next serverTick, which then clears both the cooldown and the backoff.
     */
    private boolean transferWakeRequested;
    private FilterMode filterMode = FilterMode.WHITELIST;
    private OverflowMode overflowMode = OverflowMode.STRICT;
    /**
     * Increases on every filter change; the -1 below forces a recompute because this value starts
     * at 0 and only increases.
     */
    private int filterRevision;
    private int internalFilterMatchRevision = -1;
    private boolean internalItemMatchesFilter;
    /**
     * True while loadAdditional writes the filter slots, which suppresses the per-slot visual
     * update and sync.
     */
    private boolean loadingFilterContents;
    /**
     * Output direction sent to clients, which do not receive the filter contents needed to compute
     * it themselves.
     */
    private Direction visualOutputDirection = Direction.NORTH;

    /**
     * Capability caches created lazily, one per neighbor direction.
     */
    private final Map<Direction, BlockCapabilityCache<ResourceHandler<ItemResource>, Direction>> itemHandlerCaches = new EnumMap<>(Direction.class);
    /**
     * Block state the caches were built for; a different state invalidates all of them.
     */
    private BlockState cachedCapabilityState;

    /** Transaction-aware journal for the transit state, so transfers can be rolled back. */
    private final SnapshotJournal<TransitSnapshot> transferJournal = new SnapshotJournal<>() {
        @Override
        protected TransitSnapshot createSnapshot() {
            // Stores the item reference as is; the code here replaces internalItem rather than
            // mutating it, so the reference stays valid for restoring.
            return new TransitSnapshot(
                    internalItem,
                    movementProgress,
                    segmentStartTick,
                    segmentDurationTicks,
                    blockedAtOutput,
                    segmentClockNeedsSync,
                    internalFilterMatchRevision,
                    internalItemMatchesFilter,
                    visualOutputDirection);
        }

        @Override
        protected void revertToSnapshot(TransitSnapshot snapshot) {
            internalItem = snapshot.item();
            movementProgress = snapshot.progress();
            segmentStartTick = snapshot.startTick();
            segmentDurationTicks = snapshot.duration();
            blockedAtOutput = snapshot.blocked();
            segmentClockNeedsSync = snapshot.clockNeedsSync();
            internalFilterMatchRevision = snapshot.matchRevision();
            internalItemMatchesFilter = snapshot.matchesFilter();
            visualOutputDirection = snapshot.visualOutput();
        }

        @Override
        protected void onRootCommit(TransitSnapshot originalState) {
            if (!isRemoved()) {
                setChanged();
                syncVisualState();
            }
        }
    };

    public SortingJunctionBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.SORTING_JUNCTION.get(), worldPosition, blockState);
        // Starts with a delay derived from the packed position, so junctions loaded together do
        // not all try a transfer on the same tick.
        cachedCapabilityState = blockState;
        transferCooldown = PerformanceTuning.staggeredDelay(worldPosition.asLong(), EMPTY_RETRY_COOLDOWN_TICKS);
    }

    /**
     * Order matters: a wake overrides the cooldown, a held item advances and blocks any transfer
     * attempt until its progress reaches 1, and an empty junction clears leftover segment state
     * before the service may pull new input.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SortingJunctionBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }

        if (blockEntity.transferWakeRequested) {
            blockEntity.transferWakeRequested = false;
            blockEntity.failedTransferAttempts = 0;
            blockEntity.transferCooldown = 0;
        } else if (blockEntity.transferCooldown > 0) {
            // Counts down in parallel with travel, so a short cooldown can expire before the item
            // arrives.
            blockEntity.transferCooldown--;
        }

        if (blockEntity.hasInternalItem()) {
            blockEntity.ensureSegmentClock(level);
            blockEntity.tickMovementProgress();
            if (!blockEntity.isReadyToOutput()) {
                return;
            }
        } else {
            blockEntity.resetMovementProgressIfNeeded();
        }

        if (blockEntity.transferCooldown > 0) {
            return;
        }

        // The result feeds scheduleTransferRetry, which sets the next cooldown or backoff.
        boolean moved = SortingJunctionTransferService.tickJunction(level, pos, state, blockEntity);
        blockEntity.scheduleTransferRetry(moved);
    }

    @Override
    public boolean hasInternalItem() {
        return !internalItem.isEmpty();
    }

    @Override
    public ItemStack getInternalItemCopy() {
        return internalItem.copy();
    }

    /**
     * Returns the live stack without copying, so callers must not modify it.
     */
    public ItemStack getInternalItemForRendering() {
        return internalItem;
    }

    public SimpleContainer getFilterContainer() {
        return filters;
    }

    @Override
    public ResourceHandler<ItemResource> getNeighborItemHandler(ServerLevel level, Direction neighborDirection) {
        // A changed block state can move the input and output sides, so every cache is dropped and
        // a transfer retry is requested.
        BlockState currentState = getBlockState();
        if (!currentState.equals(cachedCapabilityState)) {
            itemHandlerCaches.clear();
            cachedCapabilityState = currentState;
            requestTransferWake();
        }

        // Each cache queries the neighbor from the side facing this junction, stays valid while
        // this entity is not removed, and wakes transfers whenever the neighbor's capability
        // changes.
        BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> cache = this.itemHandlerCaches.computeIfAbsent(
                neighborDirection,
                direction -> BlockCapabilityCache.create(
                        Capabilities.Item.BLOCK,
                        level,
                        this.worldPosition.relative(direction),
                        direction.getOpposite(),
                        () -> !this.isRemoved(),
                        this::requestTransferWake));
        return cache.getCapability();
    }

    public void requestTransferWake() {
        this.transferWakeRequested = true;
    }

    @Override
    public void onNeighborTransportChanged() {
        this.itemHandlerCaches.clear();
        this.requestTransferWake();
    }

    public boolean matchesFilter(ItemStack stack) {
        // An empty stack never matches; otherwise any filter slot with the same item and
        // components matches, whatever the count.
        if (stack.isEmpty()) {
            return false;
        }

        return matchesAnyFilter(stack);
    }

    private boolean matchesAnyFilter(ItemStack stack) {
        for (int slot = 0; slot < FILTER_SLOT_COUNT; slot++) {
            ItemStack filter = filters.getItem(slot);
            if (!filter.isEmpty() && ItemStack.isSameItemSameComponents(filter, stack)) {
                return true;
            }
        }

        return false;
    }

    public Direction getCurrentOutputDirection() {
        // Clients use the synced direction because the filter contents are not part of the update
        // tag.
        return level != null && level.isClientSide() ? visualOutputDirection : getPreferredOutputDirection();
    }

    public Direction getPreferredOutputDirection() {
        // Whitelist with a match, or blacklist without one, goes to the side output; every other
        // case goes forward.
        boolean matchesFilter = matchesInternalItemFilter();
        return filterMode.prefersSideOutput(matchesFilter) ? getSideOutputDirection() : getForwardOutputDirection();
    }

    public Direction getFallbackOutputDirection() {
        // The fallback is whichever output is not preferred: forward becomes side, and side
        // becomes forward.
        Direction preferredOutputDirection = getPreferredOutputDirection();
        Direction forwardOutputDirection = getForwardOutputDirection();
        return preferredOutputDirection == forwardOutputDirection ? getSideOutputDirection() : forwardOutputDirection;
    }

    public boolean canUseFallbackOutput() {
        return overflowMode == OverflowMode.FALLBACK;
    }

    public FilterMode getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        // A mode change can flip the preferred output of the held item, so the visual direction is
        // recomputed and clients are updated when an item is present.
        if (this.filterMode != filterMode) {
            this.filterMode = filterMode;
            requestTransferWake();
            updateVisualOutputDirection();
            setChanged();
            syncVisualStateIfOccupied();
        }
    }

    public void setFilterModeById(int id) {
        setFilterMode(FilterMode.byId(id));
    }

    public void toggleFilterMode() {
        setFilterMode(filterMode == FilterMode.WHITELIST ? FilterMode.BLACKLIST : FilterMode.WHITELIST);
    }

    public OverflowMode getOverflowMode() {
        return overflowMode;
    }

    public void setOverflowMode(OverflowMode overflowMode) {
        // The overflow mode does not change the preferred output, so no visual sync is needed.
        if (this.overflowMode != overflowMode) {
            this.overflowMode = overflowMode;
            requestTransferWake();
            setChanged();
        }
    }

    public void setOverflowModeById(int id) {
        setOverflowMode(OverflowMode.byId(id));
    }

    public void toggleOverflowMode() {
        setOverflowMode(overflowMode == OverflowMode.STRICT ? OverflowMode.FALLBACK : OverflowMode.STRICT);
    }

    @Override
    public boolean canAcceptFrom(Direction side) {
        // Accepts only into an empty junction, and only from the input side of the block state.
        return !hasInternalItem() && side == getInputDirection();
    }

    @Override
    public boolean acceptItemFrom(Direction side, ItemStack stack, TransactionContext transaction) {
        if ((level != null && level.isClientSide()) || !canAcceptFrom(side) || stack.isEmpty()) {
            return false;
        }

        // Snapshots before any mutation so that an aborted transaction restores the previous
        // transit state.
        transferJournal.updateSnapshots(transaction);
        // Takes exactly one item whatever the stack size; a return of true means one item was
        // consumed.
        internalItem = stack.copyWithCount(1);
        movementProgress = 0.0f;
        segmentDurationTicks = TRAVEL_TIME_TICKS;
        // The new segment's clock starts now, which lets clients predict progress from game time.
        segmentStartTick = level != null ? level.getGameTime() : -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        invalidateInternalFilterMatch();
        updateVisualOutputDirection();
        return true;
    }

    @Override
    public boolean canExtractTo(Direction side) {
        // Only the preferred output is allowed, and only once the item has completed its segment.
        return isReadyToOutput() && side == getPreferredOutputDirection();
    }

    @Override
    public boolean canPushTo(Direction side) {
        // In FALLBACK mode the other output is also allowed after the item arrives.
        return canExtractTo(side) || canExtractToFallback(side);
    }

    public boolean canExtractToFallback(Direction side) {
        return isReadyToOutput() && canUseFallbackOutput() && side == getFallbackOutputDirection();
    }

    @Override
    public ItemStack extractInternalItemTo(Direction side, TransactionContext transaction) {
        // Returns EMPTY on the client or for a side that may not receive the item; no state
        // changes in that case.
        if ((level != null && level.isClientSide()) || !canPushTo(side)) {
            return ItemStack.EMPTY;
        }

        // Journaled like acceptItemFrom, so a rollback puts the item and its progress back.
        transferJournal.updateSnapshots(transaction);
        ItemStack extracted = internalItem.copy();
        internalItem = ItemStack.EMPTY;
        movementProgress = 0.0f;
        segmentStartTick = -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        invalidateInternalFilterMatch();
        updateVisualOutputDirection();
        return extracted;
    }

    /**
     * Removes the transit item directly, outside any transfer transaction, clears the
     * transit state and syncs the block entity.
     */
    public ItemStack extractInternalItemForMaintenance() {
        if (!hasInternalItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack extracted = internalItem.copy();
        internalItem = ItemStack.EMPTY;
        movementProgress = 0.0f;
        segmentStartTick = -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        failedTransferAttempts = 0;
        // Unlike a transfer wake, maintenance removal waits a full empty-retry delay before the
        // next attempt.
        transferCooldown = EMPTY_RETRY_COOLDOWN_TICKS;
        invalidateInternalFilterMatch();
        updateVisualOutputDirection();
        setChanged();
        syncVisualState();
        return extracted;
    }

    public float getRenderProgress(float partialTicks) {
        if (!hasInternalItem()) {
            return 0.0f;
        }

        // On the client with a known start, progress is predicted from game time: start 100, time
        // 112 and partial 0.5 with duration 30 give 12.5/30 ≈ 0.417. The result is raised to at
        // least the synced progress, capped at 0.985 while blocked, and never allowed to decrease.
        if (level != null && level.isClientSide() && segmentStartTick >= 0L) {
            float elapsed = level.getGameTime() - segmentStartTick + partialTicks;
            float predicted = elapsed / Math.max(1, segmentDurationTicks);
            float maximumProgress = blockedAtOutput ? CLIENT_BLOCKED_PROGRESS : 1.0f;
            float targetProgress = Mth.clamp(Math.max(movementProgress, predicted), 0.0f, maximumProgress);
            clientVisualProgress = Math.max(clientVisualProgress, targetProgress);
            return clientVisualProgress;
        }

        // The server, or a client without a start tick, uses the plain ticked progress.
        return Mth.clamp(movementProgress, 0.0f, 1.0f);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.miniworkers.sorting_junction");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SortingJunctionMenu(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // A client sync tag carries only visual fields, so it takes a separate path and leaves
        // filters and modes untouched.
        if (input.getBooleanOr(CLIENT_VISUAL_SYNC_TAG, false)) {
            loadClientVisualState(input);
            return;
        }

        // A missing or empty tag yields an empty junction; a loaded stack is clamped to one item.
        internalItem = clampInternalItem(input.read(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        transferCooldown = input.getIntOr(TRANSFER_COOLDOWN_TAG, PerformanceTuning.staggeredDelay(worldPosition.asLong(), EMPTY_RETRY_COOLDOWN_TICKS));
        filterMode = FilterMode.byId(input.getIntOr(FILTER_MODE_TAG, FilterMode.WHITELIST.getId()));
        overflowMode = OverflowMode.byId(input.getIntOr(OVERFLOW_MODE_TAG, OverflowMode.STRICT.getId()));

        movementProgress = hasInternalItem()
                ? Mth.clamp(input.getFloatOr(MOVEMENT_PROGRESS_TAG, 0.0f), 0.0f, 1.0f)
                : 0.0f;
        segmentDurationTicks = sanitizeDuration(input.getIntOr(SEGMENT_DURATION_TAG, TRAVEL_TIME_TICKS));
        // Game time is not saved, so the start tick is left unknown for ensureSegmentClock to
        // rebuild from the loaded progress on the next tick.
        segmentStartTick = -1L;
        blockedAtOutput = hasInternalItem() && input.getBooleanOr(BLOCKED_AT_OUTPUT_TAG, false);
        // Requests a client update once the start tick has been rebuilt.
        segmentClockNeedsSync = hasInternalItem();

        // Each slot write still runs the container's change handling (revision bump and wake); the
        // flag only skips the visual update and sync for each slot.
        loadingFilterContents = true;
        for (int slot = 0; slot < FILTER_SLOT_COUNT; slot++) {
            filters.setItem(slot, clampFilterItem(input.read(FILTER_TAG_PREFIX + slot, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY)));
        }
        loadingFilterContents = false;
        // Recomputes the match and direction once all filters are in place.
        invalidateInternalFilterMatch();
        updateVisualOutputDirection();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Saves no start tick, and empty filter slots are omitted, so on load they default to
        // EMPTY.
        super.saveAdditional(output);
        if (hasInternalItem()) {
            output.store(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC, internalItem.copyWithCount(1));
        }
        output.putInt(TRANSFER_COOLDOWN_TAG, transferCooldown);
        output.putFloat(MOVEMENT_PROGRESS_TAG, movementProgress);
        output.putInt(SEGMENT_DURATION_TAG, segmentDurationTicks);
        output.putBoolean(BLOCKED_AT_OUTPUT_TAG, blockedAtOutput);
        output.putInt(FILTER_MODE_TAG, filterMode.getId());
        output.putInt(OVERFLOW_MODE_TAG, overflowMode.getId());

        for (int slot = 0; slot < FILTER_SLOT_COUNT; slot++) {
            ItemStack filter = filters.getItem(slot);
            if (!filter.isEmpty()) {
                output.store(FILTER_TAG_PREFIX + slot, ItemStack.OPTIONAL_CODEC, filter.copyWithCount(1));
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Client payload: the item, the progress, the absolute start tick, the duration, the
        // blocked flag and the output ordinal; the filters and the cooldown are left out.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(CLIENT_VISUAL_SYNC_TAG, true);
        if (hasInternalItem()) {
            tag.store(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC, registries.createSerializationContext(NbtOps.INSTANCE), internalItem.copyWithCount(1));
        }
        tag.putFloat(MOVEMENT_PROGRESS_TAG, movementProgress);
        tag.putLong(SEGMENT_START_TICK_TAG, segmentStartTick);
        tag.putInt(SEGMENT_DURATION_TAG, segmentDurationTicks);
        tag.putBoolean(BLOCKED_AT_OUTPUT_TAG, blockedAtOutput);
        tag.putInt(VISUAL_OUTPUT_DIRECTION_TAG, visualOutputDirection.ordinal());
        return tag;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops the held item into the world on the server and clears it, so the same item cannot
        // be dropped a second time.
        if (level != null && !level.isClientSide() && hasInternalItem()) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), internalItem.copy());
            internalItem = ItemStack.EMPTY;
        }
        super.preRemoveSideEffects(pos, state);
    }

    private Direction getForwardOutputDirection() {
        return SortingJunctionBlock.getForwardOutputDirection(getBlockState());
    }

    private Direction getInputDirection() {
        return SortingJunctionBlock.getInputDirection(getBlockState());
    }

    private Direction getSideOutputDirection() {
        return SortingJunctionBlock.getSideOutputDirection(getBlockState());
    }

    private static ItemStack clampInternalItem(ItemStack stack) {
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    private static ItemStack clampFilterItem(ItemStack stack) {
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /**
     * Recomputes the filter match lazily, only when the filter revision has moved past the cached
     * one.
     */
    private boolean matchesInternalItemFilter() {
        if (internalItem.isEmpty()) {
            return false;
        }

        if (internalFilterMatchRevision != filterRevision) {
            internalItemMatchesFilter = matchesAnyFilter(internalItem);
            internalFilterMatchRevision = filterRevision;
        }

        return internalItemMatchesFilter;
    }

    private void onFilterContentsChanged() {
        filterRevision++;
        invalidateInternalFilterMatch();
        requestTransferWake();
        // During load, or when no item is held, the visual direction and client sync are skipped.
        if (!loadingFilterContents && hasInternalItem()) {
            updateVisualOutputDirection();
            syncVisualStateIfOccupied();
        }
    }

    private void invalidateInternalFilterMatch() {
        internalFilterMatchRevision = -1;
    }

    private void updateVisualOutputDirection() {
        visualOutputDirection = getPreferredOutputDirection();
    }

    private void loadClientVisualState(ValueInput input) {
        // A missing item tag on the client means the junction is now empty.
        ItemStack syncedItem = clampInternalItem(input.read(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        // The item and its components are compared, not the count, which is always 1 here. A
        // different segment start tick means a new item of the same kind.
        boolean continuingItem = !syncedItem.isEmpty()
                && !internalItem.isEmpty()
                && ItemStack.isSameItemSameComponents(internalItem, syncedItem)
                && (segmentStartTick < 0L || input.getLongOr(SEGMENT_START_TICK_TAG, -1L) == segmentStartTick);

        // Only the continuity check above needs the previous item; from here the synced values
        // replace the local ones.
        internalItem = syncedItem;
        movementProgress = hasInternalItem()
                ? Mth.clamp(input.getFloatOr(MOVEMENT_PROGRESS_TAG, 0.0f), 0.0f, 1.0f)
                : 0.0f;
        segmentStartTick = input.getLongOr(SEGMENT_START_TICK_TAG, -1L);
        segmentDurationTicks = sanitizeDuration(input.getIntOr(SEGMENT_DURATION_TAG, TRAVEL_TIME_TICKS));
        blockedAtOutput = hasInternalItem() && input.getBooleanOr(BLOCKED_AT_OUTPUT_TAG, false);

        Direction[] directions = Direction.values();
        // Clamps the synced ordinal into the Direction range so that a bad value cannot index
        // outside the array.
        visualOutputDirection = directions[Math.clamp(input.getIntOr(VISUAL_OUTPUT_DIRECTION_TAG, Direction.NORTH.ordinal()), 0, directions.length - 1)];

        // For a continuing item the monotonic render progress is kept; for a new one it restarts
        // from the synced progress, capped at 0.985 if blocked.
        if (!continuingItem) {
            clientVisualProgress = blockedAtOutput ? Math.min(movementProgress, CLIENT_BLOCKED_PROGRESS) : movementProgress;
        }
    }

    private void scheduleTransferRetry(boolean moved) {
        // After a move the backoff resets: 10 ticks if an item is still held, otherwise 20.
        if (moved) {
            failedTransferAttempts = 0;
            transferCooldown = hasInternalItem() ? TRANSFER_COOLDOWN_TICKS : EMPTY_RETRY_COOLDOWN_TICKS;
            return;
        }

        // The first failure with a fully arrived item marks it blocked and syncs, so clients stop
        // it just short of the output.
        if (hasInternalItem() && isReadyToOutput() && !blockedAtOutput) {
            blockedAtOutput = true;
            setChanged();
            syncVisualState();
        }

        // Backoff doubles per failure up to a limit of 80: while holding it runs 10, 20, 40, 80,
        // and while empty 20, 40, 80, 80. A small jitter seeded from the position and the attempt
        // count is then added.
        failedTransferAttempts = Math.min(failedTransferAttempts + 1, 4);
        int baseDelay = hasInternalItem() ? TRANSFER_COOLDOWN_TICKS : EMPTY_RETRY_COOLDOWN_TICKS;
        int multiplierShift = Math.min(failedTransferAttempts - 1, 3);
        int backoffDelay = Math.min(baseDelay << multiplierShift, 80);
        int jitter = PerformanceTuning.staggeredDelay(worldPosition.asLong() ^ (failedTransferAttempts * -7046029254386353131L), 5);
        transferCooldown = backoffDelay + jitter;
    }

    private void syncVisualStateIfOccupied() {
        if (hasInternalItem()) {
            syncVisualState();
        }
    }

    /**
     * Sends the block update to clients (server side only).
     */
    private void syncVisualState() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void tickMovementProgress() {
        if (!hasInternalItem()) {
            resetMovementProgressIfNeeded();
            return;
        }

        // Adds 1/duration per tick, clamped to 1, so the item arrives after roughly duration
        // ticks.
        if (movementProgress < 1.0f) {
            movementProgress = Mth.clamp(movementProgress + (1.0f / Math.max(1, segmentDurationTicks)), 0.0f, 1.0f);
        }
    }

    private void resetMovementProgressIfNeeded() {
        // Writes only when a field differs from its empty default, so an idle junction stays
        // unchanged each tick.
        if (movementProgress != 0.0f || segmentStartTick >= 0L || blockedAtOutput) {
            movementProgress = 0.0f;
            segmentStartTick = -1L;
            blockedAtOutput = false;
            segmentClockNeedsSync = false;
        }
    }

    private boolean isReadyToOutput() {
        return hasInternalItem() && movementProgress >= 1.0f;
    }

    private void ensureSegmentClock(Level level) {
        // Rebuilds the start tick backwards from the progress: progress 0.5 with duration 30 at
        // time 1000 gives a start of 985.
        if (segmentStartTick < 0L) {
            segmentDurationTicks = sanitizeDuration(segmentDurationTicks);
            segmentStartTick = level.getGameTime() - Math.round(movementProgress * segmentDurationTicks);
        }

        if (segmentClockNeedsSync) {
            segmentClockNeedsSync = false;
            syncVisualState();
        }
    }

    private static int sanitizeDuration(int duration) {
        // Accepts 1 to 1200 ticks; zero, negative or larger values fall back to 30.
        return duration > 0 && duration <= 1200 ? duration : TRAVEL_TIME_TICKS;
    }

    /**
     * Decides which output the filter result selects; the ids are what gets saved and what the
     * menu sends.
     */
    public enum FilterMode {
        WHITELIST(0),
        BLACKLIST(1);

        private final int id;

        private FilterMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        private boolean prefersSideOutput(boolean matchesFilter) {
            // WHITELIST sends matching items to the side output, and BLACKLIST sends the
            // non-matching ones there.
            return this == WHITELIST ? matchesFilter : !matchesFilter;
        }

        public static FilterMode byId(int id) {
            // Any id other than BLACKLIST's resolves to WHITELIST, including unknown values from
            // old or corrupt data.
            return id == BLACKLIST.id ? BLACKLIST : WHITELIST;
        }
    }

    /**
     * STRICT waits for the preferred output only, while FALLBACK also allows the other output once
     * the item has arrived.
     */
    public enum OverflowMode {
        STRICT(0),
        FALLBACK(1);

        private final int id;

        private OverflowMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static OverflowMode byId(int id) {
            // Any id other than FALLBACK's resolves to STRICT.
            return id == FALLBACK.id ? FALLBACK : STRICT;
        }
    }
}
