package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.QuarryBoundaryService;
import com.minetix.miniworkers.logic.mining.QuarryHazardPlugType;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;
import com.minetix.miniworkers.menu.MiningStationMenu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    private WorkStatus workStatus = WorkStatus.IDLE;
    private int miningCursor;
    private @Nullable BlockPos currentTarget;
    private int currentMiningProgress;
    private int areaPreviewTicks;
    private int areaPreviewCooldown;
    private int problemPreviewTicks;
    private int problemPreviewCooldown;
    private int conflictCheckCooldown;
    private @Nullable BlockPos problemPosition;
    private int waterProblemAttempts;
    private @Nullable BlockPos lastSafeShaftAnchor;
    private @Nullable BlockPos branchEntryAnchor;
    private final List<BlockPos> boundMarkerPositions = new ArrayList<>(4);
    private final Deque<BlockPos> oreQueue = new ArrayDeque<>();
    private final Deque<BlockPos> backfillQueue = new ArrayDeque<>();
    private final Deque<BlockPos> temporaryWaterSeals = new ArrayDeque<>();
    private final Map<BlockPos, QuarryHazardPlugType> quarryHazardPlugs = new HashMap<>();
    private long quarryHazardCleanupAfterGameTime;
    private @Nullable MiningArea lockedQuarryArea;
    private int boundaryRefreshCooldown;
    private long quarryPreviewUntilGameTime;
    private QuarryMachinePhase quarryMachinePhase = QuarryMachinePhase.IDLE;
    private int quarryPhaseTicksRemaining;
    private int quarryPhaseDuration;
    private long quarryPhaseStartedGameTime;
    private boolean quarryObstructionTarget;
    private final Deque<BlockPos> quarryMaintenanceTargets = new ArrayDeque<>();
    private boolean quarryMaintenanceActive;
    private boolean quarryWaterSourceTarget;
    private boolean quarryWaterSealTarget;
    private boolean quarryLavaSealTarget;
    private @Nullable BlockPos quarryPreviousVisualTarget;
    private long quarryTargetMoveStartedGameTime;

    public boolean removeBoundMarker(BlockPos markerPos) {
        if (boundMarkerPositions.remove(markerPos)) {
            // Any queued work was planned for the old area, so it is discarded with the target.
            clearQueuedWork();
            clearCurrentTarget();
            // Removing the last marker means nothing is bound. Otherwise the area is incomplete.
            setAreaStatus(boundMarkerPositions.isEmpty() ? MiningAreaResult.Status.UNBOUND : MiningAreaResult.Status.MISSING_MARKERS);
            setChanged();
            return true;
        }
        return false;
    }

    public void clearBoundMarkersAndLoadedMarkers(ServerLevel level) {
        for (BlockPos markerPos : boundMarkerPositions) {
            // Only markers in loaded chunks that still point at this station are unlinked.
            // Unloaded or relinked markers are left as they are.
            if (level.isLoaded(markerPos) && level.getBlockEntity(markerPos) instanceof MiningMarkerBlockEntity marker && marker.isLinkedTo(worldPosition)) {
                marker.clearLinkedStation();
            }
        }
        // The list is dropped even when some markers were unloaded, so the station forgets them
        // all.
        if (!boundMarkerPositions.isEmpty()) {
            boundMarkerPositions.clear();
            clearQueuedWork();
            clearCurrentTarget();
            setAreaStatus(MiningAreaResult.Status.UNBOUND);
            setChanged();
        }
    }

    public boolean shouldCheckAreaConflicts() {
        if (conflictCheckCooldown > 0) {
            conflictCheckCooldown--;
            return false;
        }

        // Returns true once, then false for the next 40 calls, so a conflict check runs on every
        // 41st call.
        conflictCheckCooldown = 40;
        return true;
    }

    public boolean hasOreTargets() {
        return !oreQueue.isEmpty();
    }

    public @Nullable BlockPos peekOreTarget() {
        return oreQueue.peekFirst();
    }

    public void addOreTargets(Collection<BlockPos> targets) {
        boolean changed = false;

        for (BlockPos target : targets) {
            // Rejected targets are skipped and duplicates are ignored, so the station is dirtied
            // only when the queue actually grew.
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

    public void addQuarryHazardPlug(BlockPos target, QuarryHazardPlugType type) {
        // Map keys must not be mutable positions, or a later change to the caller's position would
        // break lookups.
        BlockPos immutable = target.immutable();
        // put returns the previous type, so the station is only marked dirty when the position is
        // new or its plug type changed. Enum identity makes != enough here.
        if (quarryHazardPlugs.put(immutable, type) != type) {
            setChanged();
        }
        // Only temporary plugs need later cleanup. Without a level the deferral is skipped here
        // and no sentinel is set.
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

    public List<BlockPos> getTemporaryQuarryHazardPlugPositions() {
        // Sorted so callers get a stable order between ticks.
        return quarryHazardPlugs.entrySet().stream()
                .filter(entry -> entry.getValue().isTemporary())
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    public boolean isQuarryHazardPlugCleanupTarget() {
        QuarryHazardPlugType type = currentTarget == null ? null : quarryHazardPlugs.get(currentTarget);
        return type != null && type.isTemporary();
    }

    public boolean canCheckQuarryHazardPlugCleanup(long gameTime) {
        // A negative value means the cleanup was deferred while no level was available
        if (quarryHazardCleanupAfterGameTime < 0L) {
            // The first check after a levelless deferral never passes. Cleanup then waits a fixed
            // 40 ticks from that check.
            quarryHazardCleanupAfterGameTime = gameTime + 40L;
            setChanged();
            return false;
        }
        return gameTime >= quarryHazardCleanupAfterGameTime;
    }

    public void deferQuarryHazardPlugCleanup(int ticks) {
        if (level == null) {
            // Sentinel read by canCheckQuarryHazardPlugCleanup, which swaps it for a real game
            // time on the first check.
            quarryHazardCleanupAfterGameTime = -1L;
            setChanged();
            return;
        }
        long gameTime = level != null ? level.getGameTime() : 0L;
        // At least one tick of delay. With a zero or negative request, cleanup is still not
        // checked on the same tick.
        long nextCheck = gameTime + Math.max(1, ticks);
        // Deferral only ever pushes the cleanup time later. A short delay requested after a long
        // one keeps the longer wait.
        if (nextCheck > quarryHazardCleanupAfterGameTime) {
            quarryHazardCleanupAfterGameTime = nextCheck;
            setChanged();
        }
    }

    private void migrateLegacyUnifiedHazardPlugs() {
        // Older saves kept unified-quarry seals in temporaryWaterSeals. This converts them once,
        // only after the locked area is known, because the area decides each plug type.
        if (isUnifiedQuarryMode() && lockedQuarryArea != null && !temporaryWaterSeals.isEmpty()) {
            for (BlockPos pos : temporaryWaterSeals) {
                // Inside the quarry a seal becomes a lava cap, outside a wall water plug.
                // putIfAbsent keeps any plug type already recorded for that position.
                quarryHazardPlugs.putIfAbsent(pos.immutable(), lockedQuarryArea.contains(pos)
                        ? QuarryHazardPlugType.INTERNAL_LAVA_CAP
                        : QuarryHazardPlugType.WALL_WATER_PLUG);
            }
            // Emptying the old deque makes this a no-op on later calls.
            temporaryWaterSeals.clear();
            deferQuarryHazardPlugCleanup(40);
            setChanged();
        }
    }

    public List<BlockPos> getTemporaryWaterSealPositions() {
        // An immutable copy, so callers cannot change the seal deque.
        return List.copyOf(temporaryWaterSeals);
    }

    public @Nullable BlockPos getProblemPosition() {
        return problemPosition;
    }

    public boolean isClearingWater() {
        return workStatus == WorkStatus.CLEARING_WATER || workStatus == WorkStatus.SEALING_WATER;
    }

    public @Nullable BlockPos getWaterActionTarget() {
        // Null whenever the status is neither clearing nor sealing water, even if a problem
        // position is set.
        return isClearingWater() ? problemPosition : null;
    }

    public void clearWaterActionState() {
        // Problem state found outside water handling is kept here. clearProblemDiagnostics clears
        // it unconditionally.
        if (!isClearingWater()) {
            return;
        }

        problemPosition = null;
        waterProblemAttempts = 0;
        setChanged();
    }

    public void setProblemPosition(@Nullable BlockPos problemPosition) {
        BlockPos immutable = problemPosition == null ? null : problemPosition.immutable();

        // Attempts reset only when the tracked position really changes. Setting the same position
        // again keeps the count.
        if (!Objects.equals(this.problemPosition, immutable)) {
            this.problemPosition = immutable;
            waterProblemAttempts = 0;
            setChanged();
        }
    }

    public int recordWaterProblemAttempt(BlockPos problemPosition) {
        BlockPos immutable = problemPosition.immutable();

        // The same position counts as another attempt. A different position restarts the count at
        // 1.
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
     * Unlike recordWaterProblemAttempt, the counter keeps growing when the position changes, so
     * retries add up across different layer positions.
     */
    public int recordQuarryLayerRetry(BlockPos problemPosition) {
        this.problemPosition = problemPosition.immutable();
        waterProblemAttempts++;
        setChanged();
        return waterProblemAttempts;
    }

    public boolean hasReachedWaterProblemAttemptLimit(BlockPos problemPosition, int maxAttempts) {
        // The limit applies only to the position currently tracked. Any other position reports
        // false whatever the count.
        return problemPosition.equals(this.problemPosition)
                && waterProblemAttempts >= maxAttempts;
    }

    public void resetWaterProblemAttempts() {
        if (waterProblemAttempts != 0) {
            waterProblemAttempts = 0;
            setChanged();
        }
    }

    private void clearQueuedWork() {
        // Clearing is skipped when everything is already empty, which avoids needless dirty marks.
        if (!oreQueue.isEmpty() || !backfillQueue.isEmpty() || !temporaryWaterSeals.isEmpty()
                || !quarryHazardPlugs.isEmpty()
                || quarryMaintenanceActive || !quarryMaintenanceTargets.isEmpty()) {
            oreQueue.clear();
            backfillQueue.clear();
            temporaryWaterSeals.clear();
            quarryHazardPlugs.clear();
            // Zero lets the next cleanup check pass at once. No plugs remain, so nothing waits on
            // it.
            quarryHazardCleanupAfterGameTime = 0L;
            resetQuarryMaintenance();
            setChanged();
        }
    }

    private boolean hasMeaningfulMiningProgress() {
        // Any cursor advance, active target, queued work, plug or anchor counts as progress.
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

    public void showAreaPreview() {
        // 100 ticks is 5 seconds at 20 ticks per second. Clients get an absolute end time, so the
        // preview ends on time whatever the sync delay.
        areaPreviewTicks = 100;
        areaPreviewCooldown = 0;
        if (level != null) {
            quarryPreviewUntilGameTime = level.getGameTime() + 100L;
        }
        // The boundary refresh needs a server level and a locked area, and it restarts the refresh
        // cooldown.
        if (level instanceof ServerLevel serverLevel && isAreaLocked()) {
            QuarryBoundaryService.refreshLoadedBoundary(serverLevel, lockedQuarryArea);
            boundaryRefreshCooldown = 100;
        }
        sendQuarryVisualUpdate();
    }

    public void showProblemPreview() {
        problemPreviewTicks = 80;
        problemPreviewCooldown = 0;
    }

    @Override
    public Component getDisplayName() {
        // Stations that take upgrade cards share one title. Others use a per-tier title.
        return Component.translatable(supportsUpgradeCards()
                ? "container.miniworkers.mining_station"
                : getTier().getContainerTranslationKey());
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MiningStationMenu(containerId, inventory, this);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Flags the tag as a quarry visual sync rather than a full save.
        tag.putBoolean("QuarryVisualSync", true);
        tag.putBoolean("QuarryAreaLocked", isAreaLocked());
        tag.putInt("Status", workStatus.getId());
        // CurrentTarget is written only when set. The client must rely on this flag instead of a
        // missing key.
        tag.putBoolean("QuarryHasTarget", currentTarget != null);
        if (currentTarget != null) tag.putLong("CurrentTarget", currentTarget.asLong());
        tag.putLong("QuarryPreviewUntil", quarryPreviewUntilGameTime);
        tag.putInt("QuarryVisualTier", getTier().ordinal());
        tag.putInt("QuarryMachinePhase", quarryMachinePhase.getId());
        tag.putInt("QuarryPhaseRemaining", quarryPhaseTicksRemaining);
        tag.putInt("QuarryPhaseDuration", quarryPhaseDuration);
        tag.putLong("QuarryPhaseStarted", quarryPhaseStartedGameTime);
        tag.putBoolean("QuarryObstructionTarget", quarryObstructionTarget);
        tag.putBoolean("QuarryWaterSourceTarget", quarryWaterSourceTarget);
        tag.putBoolean("QuarryWaterSealTarget", quarryWaterSealTarget);
        tag.putBoolean("QuarryLavaSealTarget", quarryLavaSealTarget);
        if (quarryPreviousVisualTarget != null) {
            tag.putLong("QuarryPreviousVisualTarget", quarryPreviousVisualTarget.asLong());
        }
        tag.putLong("QuarryTargetMoveStarted", quarryTargetMoveStartedGameTime);
        // Bounds are sent only while the area is locked. Without them the client has no area to
        // draw.
        if (isAreaLocked()) {
            tag.putInt("QuarryMinX", lockedQuarryArea.minX());
            tag.putInt("QuarryMaxX", lockedQuarryArea.maxX());
            tag.putInt("QuarryMinZ", lockedQuarryArea.minZ());
            tag.putInt("QuarryMaxZ", lockedQuarryArea.maxZ());
            tag.putInt("QuarrySurfaceY", lockedQuarryArea.surfaceY());
            tag.putInt("QuarryMinY", lockedQuarryArea.minY());
        }
        return tag;
    }

    private void sendQuarryVisualUpdate() {
        // Updates go from the server only, and only in unified quarry mode.
        if (level == null || level.isClientSide() || !isUnifiedQuarryMode()) {
            return;
        }
        // Flag 2 sends the block update to clients without a neighbour update. That delivers
        // getUpdatePacket.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
}
