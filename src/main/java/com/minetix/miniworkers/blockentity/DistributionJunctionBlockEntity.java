/*
 * Moves one item at a time through a junction block: it takes a single item from its input side,
 * lets it travel for a timed segment, then pushes it out through the forward or the side output,
 * alternating between them. On each server tick it handles wake requests and cooldown, advances
 * travel progress, and then either pushes through distribute or pulls through
 * TransportTransferService, with the result feeding a backoff schedule. Item moves run inside
 * transactions, and a snapshot journal rolls back the item, timing fields and output cursor if a
 * transaction aborts. Clients receive a separate update tag marked with a sync flag, which
 * loadAdditional routes to the visual-state loader, and rendering predicts progress from the
 * segment start tick without ever moving backwards.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.DistributionJunctionBlock;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.logic.TransferResult;
import com.minetix.miniworkers.logic.TransportNode;
import com.minetix.miniworkers.logic.TransportTransferService;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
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

public class DistributionJunctionBlockEntity extends BlockEntity implements TransportNode {
    /**
     * Base retry delay while an item is held; scheduleTransferRetry doubles it for each
     * consecutive failure, giving 10, 20, 40 and then 80 ticks, plus jitter.
     */
    private static final int TRANSFER_COOLDOWN_TICKS = 10;
    /**
     * Base delay while empty; failed pulls wait 20, 40 and then 80 ticks, because 160 is capped at
     * 80.
     */
    private static final int EMPTY_RETRY_COOLDOWN_TICKS = 20;
    /**
     * Progress rises by 1/30 per tick, so an item takes about 30 ticks to reach the output end at
     * progress 1.0.
     */
    private static final int DEFAULT_TRAVEL_TIME_TICKS = 30;
    /**
     * Client-side cap on visual progress while blocked; it equals the normal maximum, so a blocked
     * item rests at the output end.
     */
    private static final float CLIENT_BLOCKED_PROGRESS = 1.0F;
    private static final String INTERNAL_ITEM_TAG = "InternalItem";
    private static final String TRANSFER_COOLDOWN_TAG = "TransferCooldown";
    private static final String MOVEMENT_PROGRESS_TAG = "MovementProgress";
    private static final String SEGMENT_START_TICK_TAG = "SegmentStartTick";
    private static final String SEGMENT_DURATION_TAG = "SegmentDuration";
    private static final String BLOCKED_AT_OUTPUT_TAG = "BlockedAtOutput";
    private static final String CLIENT_VISUAL_SYNC_TAG = "ClientVisualSync";

    /**
     * Round-robin cursor limited to 0 or 1: 0 tries the forward output first and 1 tries the side
     * output first.
     */
    private int nextOutputIndex;
    /**
     * Non-null only while distribute runs an attempt, which lets canPushTo admit exactly one side.
     */
    private @Nullable Direction selectedOutput;
    private ItemStack internalItem = ItemStack.EMPTY;
    /**
     * Ticks left before the next push or pull attempt; a wake request resets it to zero.
     */
    private int transferCooldown;
    /**
     * Consecutive failed attempts, capped at 4, which sets the backoff shift.
     */
    private int failedTransferAttempts;
    /**
     * Travel progress of the held item, from 0.0 to 1.0; the item may leave only at 1.0.
     */
    private float movementProgress;
    /**
     * Game tick when the current segment began, or -1 when unknown; clients use it to predict
     * smooth progress between packets.
     */
    private long segmentStartTick = -1L;
    private int segmentDurationTicks = DEFAULT_TRAVEL_TIME_TICKS;
    private boolean blockedAtOutput;
    /**
     * Set after loading so that the start tick rebuilt by ensureSegmentClock is sent to clients
     * once.
     */
    private boolean segmentClockNeedsSync;
    private boolean transferWakeRequested;
    /**
     * Client-only value holding the highest progress shown so far for the current item.
     */
    private float clientVisualProgress;
    /**
     * One capability cache per neighbour direction, filled lazily and cleared when the block state
     * or the neighbourhood changes.
     */
    private final Map<Direction, BlockCapabilityCache<ResourceHandler<ItemResource>, Direction>> itemHandlerCaches =
            new EnumMap<>(Direction.class);
    /**
     * Block state the caches were built for; a different current state invalidates them, for
     * example after the block is turned.
     */
    private BlockState cachedCapabilityState;

    // Journal for transfer transactions. Rollbacks restore the internal item, timing fields and
    // round-robin cursor; a root commit marks the entity changed and syncs clients once.
    private final SnapshotJournal<TransitSnapshot> transferJournal = new SnapshotJournal<>() {
        @Override
        protected TransitSnapshot createSnapshot() {
            // The cursor is captured but selectedOutput, the cooldown and the failure count are
            // not, so rollbacks leave those unchanged.
            return new TransitSnapshot(
                    internalItem,
                    movementProgress,
                    segmentStartTick,
                    segmentDurationTicks,
                    blockedAtOutput,
                    segmentClockNeedsSync,
                    nextOutputIndex);
        }

        @Override
        protected void revertToSnapshot(TransitSnapshot snapshot) {
            nextOutputIndex = snapshot.cursor();
            internalItem = snapshot.item();
            movementProgress = snapshot.progress();
            segmentStartTick = snapshot.startTick();
            segmentDurationTicks = snapshot.duration();
            blockedAtOutput = snapshot.blocked();
            segmentClockNeedsSync = snapshot.clockNeedsSync();
        }

        @Override
        protected void onRootCommit(TransitSnapshot originalState) {
            // Once the entity is removed, a commit neither marks it changed nor sends a block
            // update.
            if (!isRemoved()) {
                setChanged();
                syncVisualState();
            }
        }
    };

    private record TransitSnapshot(
            ItemStack item,
            float progress,
            long startTick,
            int duration,
            boolean blocked,
            boolean clockNeedsSync,
            int cursor
    ) {
    }

    /**
     * The staggered initial cooldown spreads the first pull attempts of many junctions across
     * ticks.
     */
    public DistributionJunctionBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISTRIBUTION_JUNCTION.get(), pos, state);
        this.cachedCapabilityState = state;
        // Stagger transfer attempts so idle junctions do not all wake on the same tick.
        this.transferCooldown = PerformanceTuning.staggeredDelay(pos.asLong(), EMPTY_RETRY_COOLDOWN_TICKS);
    }

    /**
     * Runs on the server only, in this order: wake or cooldown, travel progress, readiness check,
     * cooldown check, one push or pull, then retry scheduling.
     */
    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            DistributionJunctionBlockEntity blockEntity
    ) {
        if (level.isClientSide()) {
            return;
        }

        // A wake request (neighbour or capability change) cancels the backoff and retries at once.
        if (blockEntity.transferWakeRequested) {
            blockEntity.transferWakeRequested = false;
            blockEntity.failedTransferAttempts = 0;
            blockEntity.transferCooldown = 0;
        } else if (blockEntity.transferCooldown > 0) {
            blockEntity.transferCooldown--;
        }

        // While an item is in transit, nothing is attempted until progress reaches 1.0, whatever
        // the cooldown says.
        if (blockEntity.hasInternalItem()) {
            // Rebuild the segment clock from the stored progress if it is not set, e.g. after loading.
            blockEntity.ensureSegmentClock(level);
            blockEntity.tickMovementProgress();
            if (!blockEntity.isReadyToOutput()) {
                return;
            }
        } else {
            // When empty, leftover timing or blocked state is cleared so the next item starts
            // fresh.
            blockEntity.resetMovementProgressIfNeeded();
        }

        if (blockEntity.transferCooldown > 0) {
            return;
        }

        // A held item is pushed through distribute; otherwise the junction pulls from the input
        // side of its block state, and only MOVED counts as success.
        boolean moved = blockEntity.hasInternalItem()
                ? blockEntity.distribute(
                        side -> TransportTransferService.push(level, pos, side, blockEntity, TransportNode.class))
                : TransportTransferService.pull(
                                level, pos, DistributionJunctionBlock.getInputDirection(state), blockEntity,
                                TransportNode.class)
                        == TransferResult.MOVED;

        blockEntity.scheduleTransferRetry(moved);
    }

    @Override
    public boolean hasInternalItem() {
        return !this.internalItem.isEmpty();
    }

    @Override
    public ItemStack getInternalItemCopy() {
        return this.internalItem.copy();
    }

    /**
     * Returns the live stack rather than a copy, so callers must not modify it.
     */
    public ItemStack getInternalItemForRendering() {
        return this.internalItem;
    }

    /**
     * Removes the item directly, outside any transaction and journal, then resets travel state and
     * waits the empty delay before pulling again.
     */
    public ItemStack extractInternalItemForMaintenance() {
        if (!hasInternalItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack extracted = internalItem.copy();
        internalItem = ItemStack.EMPTY;
        movementProgress = 0.0F;
        segmentStartTick = -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        failedTransferAttempts = 0;
        transferCooldown = EMPTY_RETRY_COOLDOWN_TICKS;
        setChanged();
        syncVisualState();
        return extracted;
    }

    @Override
    public ResourceHandler<ItemResource> getNeighborItemHandler(ServerLevel level, Direction direction) {
        BlockState currentState = this.getBlockState();
        if (!currentState.equals(this.cachedCapabilityState)) {
            this.itemHandlerCaches.clear();
            this.cachedCapabilityState = currentState;
            this.requestTransferWake();
        }

        // Each cache looks at the neighbouring block's face that points back at this junction; it
        // stays valid until the entity is removed, and invalidation wakes the junction.
        BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> cache = this.itemHandlerCaches.computeIfAbsent(
                direction,
                neighborDirection -> BlockCapabilityCache.create(
                        Capabilities.Item.BLOCK,
                        level,
                        this.worldPosition.relative(neighborDirection),
                        neighborDirection.getOpposite(),
                        () -> !this.isRemoved(),
                        this::requestTransferWake));
        return cache.getCapability();
    }

    /**
     * Only sets a flag; the next serverTick acts on it by clearing the backoff.
     */
    public void requestTransferWake() {
        this.transferWakeRequested = true;
    }

    @Override
    public void onNeighborTransportChanged() {
        // Clearing all caches forces every neighbour handler to be looked up again on next use.
        this.itemHandlerCaches.clear();
        this.requestTransferWake();
    }

    public int getNextOutputIndex() {
        return this.nextOutputIndex;
    }

    /**
     * Anything other than 1, such as a corrupt saved value of 2 or -1, becomes 0.
     */
    private static int normalizeCursor(int value) {
        return value == 1 ? 1 : 0;
    }

    @Override
    public boolean canPushTo(Direction direction) {
        // Allowed only when the item has arrived and the direction is the one distribute is
        // currently trying.
        return isReadyToOutput() && direction == selectedOutput;
    }

    /**
     * Tries the output preferred by the round-robin cursor first, then the other one. The selected
     * output is only set while an attempt runs, so only that side can pull the item out.
     */
    public boolean distribute(Function<Direction, TransferResult> attempt) {
        // A non-null selectedOutput means distribute is already running higher up the stack, so
        // re-entry is refused.
        if (!isReadyToOutput() || selectedOutput != null) {
            return false;
        }
        Direction forward = DistributionJunctionBlock.getForwardOutputDirection(getBlockState());
        Direction side = DistributionJunctionBlock.getSideOutputDirection(getBlockState());
        // For example, with cursor 0 the forward output is tried first, and if that fails the side
        // output is tried in the same call.
        Direction first = nextOutputIndex == 0 ? forward : side;
        try {
            selectedOutput = first;
            if (attempt.apply(first) == TransferResult.MOVED) {
                return true;
            }
            selectedOutput = first == forward ? side : forward;
            return attempt.apply(selectedOutput) == TransferResult.MOVED;
        } finally {
            // Clearing in finally keeps canPushTo closed after an exception as well as after a
            // normal return.
            selectedOutput = null;
        }
    }

    @Override
    public boolean canAcceptFrom(Direction direction) {
        // Accepts only when empty and only from the input side taken from the block state.
        return !hasInternalItem() && direction == DistributionJunctionBlock.getInputDirection(getBlockState());
    }

    @Override
    public boolean acceptItemFrom(Direction direction, ItemStack stack, TransactionContext transaction) {
        // Whatever the offered count, only one item is stored; the caller decides how much of the
        // stack counts as moved.
        if ((level != null && level.isClientSide()) || !canAcceptFrom(direction) || stack.isEmpty()) {
            return false;
        }
        // Snapshot for rollback, then take a single item and restart its travel clock.
        transferJournal.updateSnapshots(transaction);
        internalItem = stack.copyWithCount(1);
        movementProgress = 0.0F;
        segmentDurationTicks = resolveTravelDurationTicks();
        // Without a level the start tick stays -1 and is rebuilt by ensureSegmentClock on a later
        // tick.
        segmentStartTick = level != null ? level.getGameTime() : -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        return true;
    }

    @Override
    public boolean canExtractTo(Direction direction) {
        // Items only leave through the junction's own push to the selected output.
        return false;
    }

    @Override
    public ItemStack extractInternalItemTo(Direction direction, TransactionContext transaction) {
        // Only the output chosen inside distribute can take the item, and only after it has
        // arrived.
        if ((level != null && level.isClientSide()) || !canPushTo(direction)) {
            return ItemStack.EMPTY;
        }
        // The cursor change is journaled, so it only sticks if the transaction commits.
        transferJournal.updateSnapshots(transaction);
        // Leaving through the forward output sets the cursor to 1, so the next item tries the side
        // output first, and leaving through the side output sets it to 0.
        nextOutputIndex = direction == DistributionJunctionBlock.getForwardOutputDirection(getBlockState()) ? 1 : 0;
        ItemStack extracted = internalItem.copy();
        internalItem = ItemStack.EMPTY;
        movementProgress = 0.0F;
        segmentStartTick = -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        return extracted;
    }

    /**
     * Example on the client: start tick 100, game time 110, partial tick 0.5 and duration 30 give
     * an elapsed 10.5 and a prediction of 0.35, which wins over a synced progress of 0.3.
     */
    public float getRenderProgress(float partialTick) {
        if (!hasInternalItem()) {
            return 0.0F;
        }

        if (level != null && level.isClientSide() && segmentStartTick >= 0L) {
            float elapsed = (level.getGameTime() - segmentStartTick) + partialTick;
            float predicted = elapsed / Math.max(1, segmentDurationTicks);
            float maximumProgress = blockedAtOutput ? CLIENT_BLOCKED_PROGRESS : 1.0F;
            float targetProgress = Mth.clamp(Math.max(movementProgress, predicted), 0.0F, maximumProgress);
            // Never rewind during a partial/late packet. Server-confirmed progress still wins when it advances.
            clientVisualProgress = Math.max(clientVisualProgress, targetProgress);
            return clientVisualProgress;
        }
        // Used on the server or when the start tick is unknown: the stored progress, clamped.
        return Mth.clamp(movementProgress, 0.0F, 1.0F);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        if (input.getBooleanOr(CLIENT_VISUAL_SYNC_TAG, false)) {
            loadClientVisualState(input);
            return;
        }
        internalItem = clampInternalItem(
                input.read(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        // An old save without a cooldown falls back to the same staggered delay the constructor
        // uses.
        transferCooldown = input.getIntOr(
                TRANSFER_COOLDOWN_TAG,
                PerformanceTuning.staggeredDelay(worldPosition.asLong(), EMPTY_RETRY_COOLDOWN_TICKS));
        movementProgress = hasInternalItem()
                ? Mth.clamp(input.getFloatOr(MOVEMENT_PROGRESS_TAG, 0.0F), 0.0F, 1.0F)
                : 0.0F;
        // Durations outside 1 to 1200 ticks, or missing ones, fall back to 30.
        segmentDurationTicks = sanitizeDuration(
                input.getIntOr(SEGMENT_DURATION_TAG, resolveTravelDurationTicks()));
        // The start tick is not saved; it is rebuilt from the saved progress on the next server tick
        // and then synced to clients.
        segmentStartTick = -1L;
        blockedAtOutput = hasInternalItem() && input.getBooleanOr(BLOCKED_AT_OUTPUT_TAG, false);
        segmentClockNeedsSync = hasInternalItem();
        // The cursor key is written as a literal string here and in saveAdditional, so both must
        // stay equal.
        nextOutputIndex = normalizeCursor(input.getIntOr("NextOutputIndex", 0));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (hasInternalItem()) {
            output.store(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC, internalItem.copyWithCount(1));
        }
        output.putInt(TRANSFER_COOLDOWN_TAG, transferCooldown);
        output.putFloat(MOVEMENT_PROGRESS_TAG, movementProgress);
        output.putInt(SEGMENT_DURATION_TAG, segmentDurationTicks);
        output.putBoolean(BLOCKED_AT_OUTPUT_TAG, blockedAtOutput);
        output.putInt("NextOutputIndex", nextOutputIndex);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet content comes from getUpdateTag, not from saveAdditional.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(CLIENT_VISUAL_SYNC_TAG, true);
        if (hasInternalItem()) {
            tag.store(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC,
                    registries.createSerializationContext(NbtOps.INSTANCE), internalItem.copyWithCount(1));
        }
        tag.putFloat(MOVEMENT_PROGRESS_TAG, movementProgress);
        tag.putLong(SEGMENT_START_TICK_TAG, segmentStartTick);
        tag.putInt(SEGMENT_DURATION_TAG, segmentDurationTicks);
        tag.putBoolean(BLOCKED_AT_OUTPUT_TAG, blockedAtOutput);
        return tag;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops the held item in the world on the server and empties the slot before the block is
        // removed.
        if (level != null && !level.isClientSide() && hasInternalItem()) {
            Containers.dropItemStack(
                    level,
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    internalItem.copy());
            internalItem = ItemStack.EMPTY;
        }
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Every load path stores at most one item, whatever count was saved.
     */
    private static ItemStack clampInternalItem(ItemStack stack) {
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    private void loadClientVisualState(ValueInput input) {
        ItemStack syncedItem = clampInternalItem(
                input.read(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        // A packet carrying the same item and components is an update for the item already shown.
        // Its visual progress is kept so the render does not jump back. A different segment start
        // tick means a new item of the same kind.
        boolean continuingItem = !syncedItem.isEmpty()
                && !internalItem.isEmpty()
                && ItemStack.isSameItemSameComponents(internalItem, syncedItem)
                && (segmentStartTick < 0L || input.getLongOr(SEGMENT_START_TICK_TAG, -1L) == segmentStartTick);
        // The new segment timing is taken from the packet whether or not the item is continuing.
        internalItem = syncedItem;
        movementProgress = hasInternalItem()
                ? Mth.clamp(input.getFloatOr(MOVEMENT_PROGRESS_TAG, 0.0F), 0.0F, 1.0F)
                : 0.0F;
        segmentStartTick = input.getLongOr(SEGMENT_START_TICK_TAG, -1L);
        segmentDurationTicks = sanitizeDuration(
                input.getIntOr(SEGMENT_DURATION_TAG, resolveTravelDurationTicks()));
        blockedAtOutput = hasInternalItem() && input.getBooleanOr(BLOCKED_AT_OUTPUT_TAG, false);
        if (!continuingItem) {
            // A new item starts its visual progress at the synced server progress, capped at the
            // blocked limit while blocked.
            clientVisualProgress = blockedAtOutput ? Math.min(movementProgress, CLIENT_BLOCKED_PROGRESS) : movementProgress;
        }
    }

    /**
     * Example: a held item failing for the third time in a row waits 10 << 2 = 40 ticks plus
     * jitter; a success resets the count.
     */
    private void scheduleTransferRetry(boolean moved) {
        if (moved) {
            failedTransferAttempts = 0;
            transferCooldown = hasInternalItem() ? TRANSFER_COOLDOWN_TICKS : EMPTY_RETRY_COOLDOWN_TICKS;
            return;
        }

        // The blocked flag is sent to clients only on the first failure after arrival, not on
        // every retry.
        if (hasInternalItem() && isReadyToOutput() && !blockedAtOutput) {
            // Mark the item as blocked at the output once and sync that to clients.
            blockedAtOutput = true;
            setChanged();
            syncVisualState();
        }

        failedTransferAttempts = Math.min(failedTransferAttempts + 1, 4);
        int baseDelay = hasInternalItem() ? TRANSFER_COOLDOWN_TICKS : EMPTY_RETRY_COOLDOWN_TICKS;
        int multiplierShift = Math.min(failedTransferAttempts - 1, 3);
        int backoffDelay = Math.min(baseDelay << multiplierShift, 80);
        // The jitter seed mixes the block position with the failure count, so neighbours and
        // successive retries get different offsets.
        int jitter = PerformanceTuning.staggeredDelay(
                worldPosition.asLong() ^ (failedTransferAttempts * -7046029254386353131L), 5);
        transferCooldown = backoffDelay + jitter;
    }

    /**
     * Sends a block update with unchanged old and new state, which makes the server send
     * getUpdatePacket to nearby clients.
     */
    private void syncVisualState() {
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Adds one segment step per tick and stops at 1.0; a zero duration is treated as one tick.
     */
    private void tickMovementProgress() {
        if (!hasInternalItem()) {
            resetMovementProgressIfNeeded();
            return;
        }

        if (movementProgress < 1.0F) {
            movementProgress = Mth.clamp(
                    movementProgress + (1.0F / Math.max(1, segmentDurationTicks)),
                    0.0F,
                    1.0F);
        }
    }

    private void resetMovementProgressIfNeeded() {
        // The check skips the writes when everything is already at its empty values.
        if (movementProgress != 0.0F || segmentStartTick >= 0L || blockedAtOutput) {
            movementProgress = 0.0F;
            segmentStartTick = -1L;
            blockedAtOutput = false;
            segmentClockNeedsSync = false;
        }
    }

    private boolean isReadyToOutput() {
        return hasInternalItem() && movementProgress >= 1.0F;
    }

    private void ensureSegmentClock(Level level) {
        // Example: progress 0.5, duration 30 and game time 1000 give a start tick of 985, so
        // client prediction continues from halfway.
        if (segmentStartTick < 0L) {
            segmentDurationTicks = sanitizeDuration(segmentDurationTicks);
            segmentStartTick = level.getGameTime() - Math.round(movementProgress * segmentDurationTicks);
        }
        if (segmentClockNeedsSync) {
            segmentClockNeedsSync = false;
            syncVisualState();
        }
    }

    private int resolveTravelDurationTicks() {
        // Always returns the fixed 30-tick default.
        return DEFAULT_TRAVEL_TIME_TICKS;
    }

    private static int sanitizeDuration(int duration) {
        return duration > 0 && duration <= 20 * 60 ? duration : DEFAULT_TRAVEL_TIME_TICKS;
    }
}
