/*
 * Holds at most one item in transit through a sorting pipe, advancing it from the block's input
 * side to its output side over a segment of ticks. Each server tick runs serverTick, which applies
 * any queued route while the pipe is empty, counts down a retry cooldown, moves the item along
 * and, once it is ready and the cooldown is zero, hands control to SortingPipeTransferService.
 * Accept and extract calls record the transit fields in a snapshot journal, so a rolled-back
 * transaction restores item and clock, and only the outermost commit marks the entity dirty and
 * pushes a client update. Clients get a reduced update tag and predict motion from the synced
 * segment start tick. Failed attempts back off exponentially with a per-position jitter.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.RedstoneValvePipeBlock;
import com.minetix.miniworkers.block.SortingPipeBlock;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.logic.PipeRouteResolver;
import com.minetix.miniworkers.logic.SortingPipeTransferService;
import com.minetix.miniworkers.logic.TransportNode;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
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

public class SortingPipeBlockEntity extends BlockEntity implements TransportNode {
    /**
     * Base retry delay while an item is held; EMPTY_RETRY_COOLDOWN_TICKS is the base when the pipe
     * is empty and also bounds the initial staggered delay.
     */
    private static final int TRANSFER_COOLDOWN_TICKS = 10;
    private static final int EMPTY_RETRY_COOLDOWN_TICKS = 20;
    private static final int DEFAULT_TRAVEL_TIME_TICKS = 40;
    /**
     * Ceiling for client-rendered progress while the item is blocked, so it is drawn just short of
     * the output end rather than at it.
     */
    private static final float CLIENT_BLOCKED_PROGRESS = 0.985F;
    private static final String INTERNAL_ITEM_TAG = "InternalItem";
    private static final String TRANSFER_COOLDOWN_TAG = "TransferCooldown";
    private static final String MOVEMENT_PROGRESS_TAG = "MovementProgress";
    private static final String SEGMENT_START_TICK_TAG = "SegmentStartTick";
    private static final String SEGMENT_DURATION_TAG = "SegmentDuration";
    private static final String BLOCKED_AT_OUTPUT_TAG = "BlockedAtOutput";
    private static final String PENDING_INPUT_DIRECTION_TAG = "PendingInputDirection";
    private static final String PENDING_OUTPUT_DIRECTION_TAG = "PendingOutputDirection";
    private static final String PENDING_ROUTE_MANUAL_TAG = "PendingRouteManual";
    private static final String PENDING_REQUIRED_CONNECTION_TAG = "PendingRequiredConnection";
    private static final String CLIENT_VISUAL_SYNC_TAG = "ClientVisualSync";

    /**
     * Every assignment stores either EMPTY or a count-1 copy, so the pipe never holds more than
     * one unit.
     */
    private ItemStack internalItem = ItemStack.EMPTY;
    /**
     * Ticks left before the next transfer attempt; decremented once per server tick and zeroed by
     * a wake request.
     */
    private int transferCooldown;
    /**
     * Consecutive failed attempts, capped at 4 in scheduleTransferRetry; it sets the backoff shift
     * and reseeds the jitter.
     */
    private int failedTransferAttempts;
    /**
     * Fraction of the segment travelled, kept in 0..1 and advanced server-side by
     * 1/segmentDurationTicks per tick; at 1.0 the item is ready to output.
     */
    private float movementProgress;
    /**
     * Game time at which the current segment notionally began; -1 means no clock. It is sent in
     * update tags but not written to disk, so it is rebuilt by ensureSegmentClock after loading.
     */
    private long segmentStartTick = -1L;
    private int segmentDurationTicks = DEFAULT_TRAVEL_TIME_TICKS;
    /**
     * Set the first time a ready item fails to move; it caps client rendering at
     * CLIENT_BLOCKED_PROGRESS and is cleared whenever the item changes.
     */
    private boolean blockedAtOutput;
    /**
     * Set on load when an item is present, so the first server tick sends the rebuilt clock to
     * clients.
     */
    private boolean segmentClockNeedsSync;
    /**
     * Raised by capability invalidation or neighbor changes; the next serverTick consumes it by
     * zeroing cooldown and failure count.
     */
    private boolean transferWakeRequested;
    /**
     * Stays false until onLoad has refreshed valve power; while false a valve pipe in a level
     * refuses all transfers.
     */
    private boolean valvePowerReady;

    /**
     * Client-only rendered progress that only grows within one item, so interpolation never draws
     * the item moving backwards.
     */
    private float clientVisualProgress;
    /**
     * Queued route directions, applied by serverTick only once the pipe is empty.
     */
    @Nullable
    private Direction pendingInputDirection;
    @Nullable
    private Direction pendingOutputDirection;
    @Nullable
    private Direction pendingRequiredConnection;
    private boolean pendingRouteManual;

    /**
     * One neighbor capability cache per side, dropped wholesale when the block state changes or a
     * neighbor's transport changes.
     */
    private final Map<Direction, BlockCapabilityCache<ResourceHandler<ItemResource>, Direction>> itemHandlerCaches =
            new EnumMap<>(Direction.class);
    /**
     * Block state the caches were built against, compared on each lookup.
     */
    private BlockState cachedCapabilityState;

    /**
     * Snapshots only the transit fields; cooldown, failure count and pending route are outside the
     * journal and are not rolled back.
     */
    private final SnapshotJournal<TransitSnapshot> transferJournal = new SnapshotJournal<>() {
        @Override
        protected TransitSnapshot createSnapshot() {
            return new TransitSnapshot(
                    internalItem,
                    movementProgress,
                    segmentStartTick,
                    segmentDurationTicks,
                    blockedAtOutput,
                    segmentClockNeedsSync
            );
        }

        @Override
        protected void revertToSnapshot(TransitSnapshot snapshot) {
            internalItem = snapshot.item();
            movementProgress = snapshot.progress();
            segmentStartTick = snapshot.startTick();
            segmentDurationTicks = snapshot.duration();
            blockedAtOutput = snapshot.blocked();
            segmentClockNeedsSync = snapshot.clockNeedsSync();
        }

        // Runs once the outermost transaction commits, so saving and client sync happen only for
        // committed changes and are skipped for a removed entity.
        @Override
        protected void onRootCommit(TransitSnapshot originalState) {
            if (!isRemoved()) {
                setChanged();
                syncVisualState();
            }
        }
    };

    private record TransitSnapshot(ItemStack item,
                                   float progress,
                                   long startTick,
                                   int duration,
                                   boolean blocked,
                                   boolean clockNeedsSync) {
    }

    public SortingPipeBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.SORTING_PIPE.get(), worldPosition, blockState);
        this.cachedCapabilityState = blockState;
        // Seeding the first cooldown from the position spreads the first attempts of many freshly
        // placed pipes over different ticks.
        this.transferCooldown = PerformanceTuning.staggeredDelay(worldPosition.asLong(), EMPTY_RETRY_COOLDOWN_TICKS);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // For valve pipes on the server, valvePowerReady is held false while power is recomputed
        // so isTransferEnabled rejects transfers in between; afterwards the valve wakes its area
        // and schedules a block tick one tick later.
        if (level instanceof ServerLevel serverLevel
                && getBlockState().getBlock() instanceof RedstoneValvePipeBlock pipeBlock) {
            valvePowerReady = false;
            RedstoneValvePipeBlock.refreshPower(serverLevel, worldPosition);
            valvePowerReady = true;
            RedstoneValvePipeBlock.wakeLocal(serverLevel, worldPosition);
            serverLevel.scheduleTick(worldPosition, pipeBlock, 1);
        }
    }

    private boolean isTransferEnabled() {
        BlockState state = getBlockState();
        // Requires a SortingPipeBlock whose state allows transfer; a valve variant additionally
        // needs valvePowerReady, except when no level is attached.
        return state.getBlock() instanceof SortingPipeBlock pipe
                && pipe.isTransferEnabled(state)
                && (!(pipe instanceof RedstoneValvePipeBlock)
                || level == null
                || valvePowerReady);
    }

    public static void serverTick(Level level,
                                  BlockPos pos,
                                  BlockState state,
                                  SortingPipeBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }

        // Routes change only while the pipe is empty, so an item in transit keeps the directions
        // it entered with; the state is re-read because applying the route may replace it.
        if (!blockEntity.hasInternalItem() && blockEntity.hasPendingRoute()) {
            SortingPipeBlock.applyPendingRoute(level, pos, blockEntity);
            state = level.getBlockState(pos);
        }

        // A wake outranks the countdown: with cooldown zeroed, a ready or empty pipe attempts a
        // transfer this same tick.
        if (blockEntity.transferWakeRequested) {
            blockEntity.transferWakeRequested = false;
            blockEntity.failedTransferAttempts = 0;
            blockEntity.transferCooldown = 0;
        } else if (blockEntity.transferCooldown > 0) {
            blockEntity.transferCooldown--;
        }

        // A still-travelling item returns here, so only a ready item or an empty pipe goes on to
        // the cooldown check and the transfer service.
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

        // Whether anything moved decides the next cooldown: a fixed delay on success, backoff on
        // failure.
        boolean moved = SortingPipeTransferService.tickPipe(level, pos, state, blockEntity);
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
     * Returns the live stack rather than a copy, so callers must not modify it.
     */
    public ItemStack getInternalItemForRendering() {
        return internalItem;
    }

    /**
     * Clears all transit state outside any transaction, restarts the empty-pipe cooldown and syncs
     * clients at once.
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

    public boolean queueRoute(PipeRouteResolver.PipeRoute route, boolean manual) {
        return queueRoute(route, manual, null);
    }

    public boolean queueAutomaticRoute(PipeRouteResolver.PipeRoute route, Direction requiredConnection) {
        return queueRoute(route, false, requiredConnection);
    }

    /**
     * A route whose input and output are the same side is rejected. A manual route replaces
     * anything queued and drops the required connection; an automatic one keeps it.
     */
    private boolean queueRoute(PipeRouteResolver.PipeRoute route,
                               boolean manual,
                               @Nullable Direction requiredConnection) {
        if (route.inputDirection() == route.outputDirection()) {
            return false;
        }
        // An automatic route never overrides a manually queued one.
        if (!manual && pendingRouteManual) {
            return false;
        }
        pendingInputDirection = route.inputDirection();
        pendingOutputDirection = route.outputDirection();
        pendingRequiredConnection = manual ? null : requiredConnection;
        pendingRouteManual = manual;
        setChanged();
        return true;
    }

    /**
     * Both directions must be set and differ; a half-filled or degenerate route counts as none.
     */
    public boolean hasPendingRoute() {
        return pendingInputDirection != null
                && pendingOutputDirection != null
                && pendingInputDirection != pendingOutputDirection;
    }

    public boolean hasManualPendingRoute() {
        return hasPendingRoute() && pendingRouteManual;
    }

    @Nullable
    public Direction getPendingRequiredConnection() {
        return pendingRequiredConnection;
    }

    /**
     * Builds a fresh route object from the stored directions, or null when none is valid.
     */
    public PipeRouteResolver.@Nullable PipeRoute getPendingRoute() {
        return hasPendingRoute()
                ? new PipeRouteResolver.PipeRoute(pendingInputDirection, pendingOutputDirection)
                : null;
    }

    /**
     * The early return avoids marking the chunk dirty when nothing is queued.
     */
    public void clearPendingRoute() {
        if (pendingInputDirection == null
                && pendingOutputDirection == null
                && pendingRequiredConnection == null
                && !pendingRouteManual) {
            return;
        }
        pendingInputDirection = null;
        pendingOutputDirection = null;
        pendingRequiredConnection = null;
        pendingRouteManual = false;
        setChanged();
    }

    @Override
    public ResourceHandler<ItemResource> getNeighborItemHandler(ServerLevel level, Direction neighborDirection) {
        // A changed block state, for example a rerouted pipe, invalidates every cache and requests
        // a wake. Each cache watches the neighbor's face that points back at this pipe, stays
        // valid only while this entity is not removed, and requests a wake when the neighbor's
        // capability is invalidated.
        BlockState currentState = getBlockState();
        if (!currentState.equals(cachedCapabilityState)) {
            itemHandlerCaches.clear();
            cachedCapabilityState = currentState;
            requestTransferWake();
        }
        BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> cache = itemHandlerCaches.computeIfAbsent(
                neighborDirection,
                direction -> BlockCapabilityCache.create(
                        Capabilities.Item.BLOCK,
                        level,
                        worldPosition.relative(direction),
                        direction.getOpposite(),
                        () -> !isRemoved(),
                        this::requestTransferWake
                )
        );
        return cache.getCapability();
    }

    public void requestTransferWake() {
        transferWakeRequested = true;
    }

    /**
     * Dropping the caches forces fresh lookups on the next transfer attempt.
     */
    @Override
    public void onNeighborTransportChanged() {
        itemHandlerCaches.clear();
        requestTransferWake();
    }

    @Override
    public boolean canAcceptFrom(Direction side) {
        // Only an enabled, empty pipe accepts, and only through the input side given by its block
        // state.
        return isTransferEnabled() && !hasInternalItem() && side == getInputDirection();
    }

    @Override
    public boolean acceptItemFrom(Direction side, ItemStack stack, TransactionContext transaction) {
        // The journal is updated before any field changes so a rollback restores the prior state.
        // Only one unit is taken as a count-1 copy, and the clock starts at the current game time
        // with the block's travel duration.
        if ((level != null && level.isClientSide()) || !canAcceptFrom(side) || stack.isEmpty()) {
            return false;
        }

        transferJournal.updateSnapshots(transaction);
        internalItem = stack.copyWithCount(1);
        movementProgress = 0.0F;
        segmentDurationTicks = resolveTravelDurationTicks();
        segmentStartTick = level != null ? level.getGameTime() : -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        return true;
    }

    @Override
    public boolean canExtractTo(Direction side) {
        // Extraction is possible only after the item has finished its segment and only through the
        // output side.
        return isTransferEnabled() && isReadyToOutput() && side == getOutputDirection();
    }

    @Override
    public ItemStack extractInternalItemTo(Direction side, TransactionContext transaction) {
        if ((level != null && level.isClientSide()) || !canPushTo(side)) {
            return ItemStack.EMPTY;
        }

        // Clearing the item also resets the clock, so the next accepted item starts from zero.
        transferJournal.updateSnapshots(transaction);
        ItemStack extracted = internalItem.copy();
        internalItem = ItemStack.EMPTY;
        movementProgress = 0.0F;
        segmentStartTick = -1L;
        blockedAtOutput = false;
        segmentClockNeedsSync = false;
        return extracted;
    }

    /**
     * With a synced clock the client predicts progress: start 100, duration 40, game time 110 and
     * partialTicks 0.5 give elapsed 10.5 and predicted 0.2625. The larger of that and the synced
     * progress, capped at 0.985 while blocked, becomes the target, and clientVisualProgress only
     * rises toward it. Without a clock the stored progress is returned, clamped to 0..1.
     */
    public float getRenderProgress(float partialTicks) {
        if (!hasInternalItem()) {
            return 0.0F;
        }
        if (level != null && level.isClientSide() && segmentStartTick >= 0L) {
            // Predict progress from the synced segment clock; never let the visual move backwards.
            float elapsed = (level.getGameTime() - segmentStartTick) + partialTicks;
            float predicted = elapsed / Math.max(1, segmentDurationTicks);
            float maximumProgress = blockedAtOutput ? CLIENT_BLOCKED_PROGRESS : 1.0F;
            float targetProgress = Mth.clamp(Math.max(movementProgress, predicted), 0.0F, maximumProgress);
            clientVisualProgress = Math.max(clientVisualProgress, targetProgress);
            return clientVisualProgress;
        }
        return Mth.clamp(movementProgress, 0.0F, 1.0F);
    }

    private Direction getOutputDirection() {
        return SortingPipeBlock.getOutputDirection(getBlockState());
    }

    private Direction getInputDirection() {
        return SortingPipeBlock.getInputDirection(getBlockState());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // A full load restores the item, clamped to one unit, and its progress, but discards the
        // start tick and flags a resync so the clock is rebuilt from progress on the first server
        // tick.
        super.loadAdditional(input);
        // Update tags sent to the client only carry the visual state.
        if (input.getBooleanOr(CLIENT_VISUAL_SYNC_TAG, false)) {
            loadClientVisualState(input);
            return;
        }
        internalItem = clampInternalItem(input.read(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        // A missing cooldown falls back to the same staggered delay as a new pipe.
        transferCooldown = input.getIntOr(
                TRANSFER_COOLDOWN_TAG,
                PerformanceTuning.staggeredDelay(worldPosition.asLong(), EMPTY_RETRY_COOLDOWN_TICKS)
        );
        movementProgress = hasInternalItem()
                ? Mth.clamp(input.getFloatOr(MOVEMENT_PROGRESS_TAG, 0.0F), 0.0F, 1.0F)
                : 0.0F;
        // Durations outside 1..1200 fall back to 40 ticks.
        segmentDurationTicks = sanitizeDuration(input.getIntOr(SEGMENT_DURATION_TAG, resolveTravelDurationTicks()));
        segmentStartTick = -1L;
        blockedAtOutput = hasInternalItem() && input.getBooleanOr(BLOCKED_AT_OUTPUT_TAG, false);
        segmentClockNeedsSync = hasInternalItem();
        loadPendingRoute(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // The start tick is not written; a pending route is stored as direction ordinals only when
        // it is valid, and the required connection only when set.
        super.saveAdditional(output);
        if (hasInternalItem()) {
            output.store(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC, internalItem.copyWithCount(1));
        }
        output.putInt(TRANSFER_COOLDOWN_TAG, transferCooldown);
        output.putFloat(MOVEMENT_PROGRESS_TAG, movementProgress);
        output.putInt(SEGMENT_DURATION_TAG, segmentDurationTicks);
        output.putBoolean(BLOCKED_AT_OUTPUT_TAG, blockedAtOutput);
        if (hasPendingRoute()) {
            output.putInt(PENDING_INPUT_DIRECTION_TAG, pendingInputDirection.ordinal());
            output.putInt(PENDING_OUTPUT_DIRECTION_TAG, pendingOutputDirection.ordinal());
            output.putBoolean(PENDING_ROUTE_MANUAL_TAG, pendingRouteManual);
            if (pendingRequiredConnection != null) {
                output.putInt(PENDING_REQUIRED_CONNECTION_TAG, pendingRequiredConnection.ordinal());
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Carries the flag plus visual fields only, with no cooldown or route, so a client load takes
     * the loadClientVisualState path.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(CLIENT_VISUAL_SYNC_TAG, true);
        if (hasInternalItem()) {
            tag.store(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC, internalItem.copyWithCount(1));
        }
        tag.putFloat(MOVEMENT_PROGRESS_TAG, movementProgress);
        tag.putLong(SEGMENT_START_TICK_TAG, segmentStartTick);
        tag.putInt(SEGMENT_DURATION_TAG, segmentDurationTicks);
        tag.putBoolean(BLOCKED_AT_OUTPUT_TAG, blockedAtOutput);
        return tag;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // On the server a held item is dropped into the world at the block's position and the slot
        // is cleared before removal continues.
        if (level != null && !level.isClientSide() && hasInternalItem()) {
            Containers.dropItemStack(
                    level,
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    internalItem.copy()
            );
            internalItem = ItemStack.EMPTY;
        }
        super.preRemoveSideEffects(pos, state);
    }

    private static ItemStack clampInternalItem(ItemStack stack) {
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /**
     * Ordinals are checked against Direction.values(); a missing, out-of-range or equal pair
     * discards the whole route, and a required connection is kept only for an automatic route with
     * a valid ordinal.
     */
    private void loadPendingRoute(ValueInput input) {
        Direction[] directions = Direction.values();
        int inputId = input.getIntOr(PENDING_INPUT_DIRECTION_TAG, -1);
        int outputId = input.getIntOr(PENDING_OUTPUT_DIRECTION_TAG, -1);
        if (inputId < 0
                || inputId >= directions.length
                || outputId < 0
                || outputId >= directions.length
                || inputId == outputId) {
            pendingInputDirection = null;
            pendingOutputDirection = null;
            pendingRequiredConnection = null;
            pendingRouteManual = false;
            return;
        }

        pendingInputDirection = directions[inputId];
        pendingOutputDirection = directions[outputId];
        pendingRouteManual = input.getBooleanOr(PENDING_ROUTE_MANUAL_TAG, false);
        int requiredConnectionId = input.getIntOr(PENDING_REQUIRED_CONNECTION_TAG, -1);
        pendingRequiredConnection = !pendingRouteManual
                && requiredConnectionId >= 0
                && requiredConnectionId < directions.length
                ? directions[requiredConnectionId]
                : null;
    }

    /**
     * If the same item with the same components is still shown, clientVisualProgress is kept so an
     * update does not snap the render back; a different or new item resets it to the synced
     * progress, capped while blocked.
     */
    private void loadClientVisualState(ValueInput input) {
        ItemStack syncedItem = clampInternalItem(
                input.read(INTERNAL_ITEM_TAG, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY)
        );
        boolean continuingItem = !syncedItem.isEmpty()
                && !internalItem.isEmpty()
                && ItemStack.isSameItemSameComponents(internalItem, syncedItem);

        internalItem = syncedItem;
        movementProgress = hasInternalItem()
                ? Mth.clamp(input.getFloatOr(MOVEMENT_PROGRESS_TAG, 0.0F), 0.0F, 1.0F)
                : 0.0F;
        segmentStartTick = input.getLongOr(SEGMENT_START_TICK_TAG, -1L);
        segmentDurationTicks = sanitizeDuration(input.getIntOr(SEGMENT_DURATION_TAG, resolveTravelDurationTicks()));
        blockedAtOutput = hasInternalItem() && input.getBooleanOr(BLOCKED_AT_OUTPUT_TAG, false);

        if (!continuingItem) {
            clientVisualProgress = blockedAtOutput
                    ? Math.min(movementProgress, CLIENT_BLOCKED_PROGRESS)
                    : movementProgress;
        }
    }

    /**
     * Success sets 10 ticks if the pipe now holds an item, otherwise 20. On failure the shift
     * grows with each attempt: with an item, failures 1 to 4 give 10, 20, 40 and 80 ticks, each
     * capped at PIPE_MAX_RETRY_TICKS, plus a jitter bounded by PIPE_RETRY_JITTER_TICKS. Mixing the
     * failure count into the seed varies the jitter per attempt.
     */
    private void scheduleTransferRetry(boolean moved) {
        if (moved) {
            failedTransferAttempts = 0;
            transferCooldown = hasInternalItem()
                    ? TRANSFER_COOLDOWN_TICKS
                    : EMPTY_RETRY_COOLDOWN_TICKS;
            return;
        }
        // Only the first failure of a ready item marks it blocked, so clients are updated once
        // rather than on every retry.
        if (hasInternalItem()
                && isReadyToOutput()
                && !blockedAtOutput) {
            blockedAtOutput = true;
            setChanged();
            syncVisualState();
        }
        // Exponential backoff on repeated failures, capped, plus a small per-position jitter.
        failedTransferAttempts = Math.min(failedTransferAttempts + 1, 4);
        int baseDelay = hasInternalItem()
                ? TRANSFER_COOLDOWN_TICKS
                : EMPTY_RETRY_COOLDOWN_TICKS;
        int multiplierShift = Math.min(failedTransferAttempts - 1, 3);
        int backoffDelay = Math.min(baseDelay << multiplierShift, PerformanceTuning.PIPE_MAX_RETRY_TICKS);
        int jitter = PerformanceTuning.staggeredDelay(
                worldPosition.asLong() ^ (failedTransferAttempts * 0x9E3779B97F4A7C15L),
                PerformanceTuning.PIPE_RETRY_JITTER_TICKS
        );
        transferCooldown = backoffDelay + jitter;
    }

    private void syncVisualState() {
        // Client-side calls do nothing; only the server pushes the update packet.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Duration 40 adds 0.025 per tick, so an item becomes ready after 40 server ticks.
     */
    private void tickMovementProgress() {
        if (!hasInternalItem()) {
            resetMovementProgressIfNeeded();
            return;
        }
        if (movementProgress < 1.0F) {
            movementProgress = Mth.clamp(movementProgress + (1.0F / Math.max(1, segmentDurationTicks)), 0.0F, 1.0F);
        }
    }

    private void resetMovementProgressIfNeeded() {
        // Fields are written only when something is set, which keeps the per-tick reset on an
        // empty pipe cheap.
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

    /**
     * Back-dates the start so that start plus progress times duration lands on now: progress 0.5,
     * duration 40, game time 1000 gives start 980. The flagged resync is sent once and then
     * cleared.
     */
    private void ensureSegmentClock(Level level) {
        if (segmentStartTick < 0L) {
            segmentDurationTicks = sanitizeDuration(segmentDurationTicks);
            segmentStartTick = level.getGameTime() - Math.round(movementProgress * segmentDurationTicks);
        }
        if (segmentClockNeedsSync) {
            segmentClockNeedsSync = false;
            syncVisualState();
        }
    }

    /**
     * Asks the pipe block for its travel time and validates it; other blocks get the 40-tick
     * default.
     */
    private int resolveTravelDurationTicks() {
        return getBlockState().getBlock() instanceof SortingPipeBlock pipeBlock
                ? sanitizeDuration(pipeBlock.getTravelDurationTicks())
                : DEFAULT_TRAVEL_TIME_TICKS;
    }

    private static int sanitizeDuration(int duration) {
        return duration > 0 && duration <= 1200 ? duration : DEFAULT_TRAVEL_TIME_TICKS;
    }

}
