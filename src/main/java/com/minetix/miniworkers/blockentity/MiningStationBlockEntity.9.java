package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.entity.MiniWorkerApproach;
import com.minetix.miniworkers.entity.MiniWorkerDirective;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobPhase;
import com.minetix.miniworkers.logic.mining.MiningJobType;
import com.minetix.miniworkers.logic.mining.MiningShaftPlanner;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.MiningWorkerPathPlanner;
import com.minetix.miniworkers.logic.mining.QuarryHazardPlugType;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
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

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation,
		MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
	  /**
	   * The reserve accepts only support blocks and marks this block entity dirty on any change so
	   * its contents are saved.
	   */
	  private final SimpleContainer supportReserve = new SimpleContainer(2) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isSupportBlockItem(stack);
        }

        @Override
        public void setChanged() {
            MiningStationBlockEntity.this.setChanged();
        }
    };
	private final SimpleContainer migrationOverflow = new SimpleContainer(12);
	private WorkStatus workStatus = WorkStatus.IDLE;
	private @Nullable BlockPos currentTarget;
	private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;
	private @Nullable BlockPos problemPosition;
	private @Nullable MiningArea resolvedArea;
	private @Nullable BlockPos minerDirectiveActionTarget;
	private @Nullable BlockPos minerBlockedActionTarget;
	private int minerBlockedRetryTicks;
	private @Nullable BlockPos minerPathActionTarget;
	private @Nullable BlockPos minerCurrentWaypoint;
	private boolean minerNoSafeDescent;
	private @Nullable BlockPos lastSafeShaftAnchor;
	private @Nullable BlockPos branchEntryAnchor;
	private @Nullable BlockPos recoveryTarget;
	private int recoveryStage;
	private int shaftLayoutVersion = 1;
	private MiningJob activeMiningJob = MiningJob.idle();

private void beginRecovery(ServerLevel level, MiningArea area, MiningWorkerAiState recoveryState) {
	beginRecovery(level, area, recoveryState, MiningFailureReason.NONE);
}

private void beginRecovery(
		ServerLevel level,
		MiningArea area,
		MiningWorkerAiState recoveryState,
		MiningFailureReason failureReason
) {
	resolvedArea = area;
	setMinerAiState(recoveryState);
	// Returning to the shaft starts at stage 0 (branch entry); any other recovery state skips the
	// branch entry and starts at stage 1.
	recoveryStage = recoveryState == MiningWorkerAiState.RETURNING_TO_SHAFT ? 0 : 1;
	selectRecoveryTarget(level);
	updateRecoveryJob(failureReason);
}

/**
 * Moves past the current recovery target to the next fallback stage, keeping the failure reason
 * already on the active job.
 */
private void advanceRecoveryTarget(ServerLevel level) {
	recoveryStage++;
	setMinerAiState(MiningWorkerAiState.RECOVERING_POSITION);
	selectRecoveryTarget(level);
	updateRecoveryJob(activeMiningJob.failureReason());
}

/**
 * Picks the first usable fallback from the current stage onward, advancing recoveryStage past each
 * candidate that is null, unloaded or not a safe place to stand.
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
			// Stage 3 and above fall back to the home position; once that also fails the loop ends
			// with no target.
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

	// With every stage exhausted the miner is marked blocked rather than left with no goal.
	if (recoveryTarget == null) {
		setMinerAiState(MiningWorkerAiState.BLOCKED);
		setWorkStatus(WorkStatus.MINER_BLOCKED);
	}
	setChanged();
}

private void updateRecoveryJob(MiningFailureReason failureReason) {
	// A return to anchor is only used while a branch entry anchor exists and the stage has not yet
	// reached home; otherwise the job is a general recovery.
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
 * A stored recovery target alone counts as recovery even if the job type was already replaced.
 */
private boolean isRecoveryJob() {
	return activeMiningJob.type() == MiningJobType.RETURN_TO_ANCHOR
			|| activeMiningJob.type() == MiningJobType.RECOVER
			|| recoveryTarget != null;
}

private void rememberReachedShaftAnchor(ServerLevel level, @Nullable MiniWorkerEntity worker) {
	if (worker == null || resolvedArea == null) {
		return;
	}

	BlockPos waypoint = minerCurrentWaypoint;
	// Only records an anchor once the worker is within 2 blocks of the waypoint (squared distance
	// 4), measured to the block's horizontal centre.
	if (waypoint == null
			|| worker.distanceToSqr(waypoint.getX() + 0.5D, waypoint.getY(), waypoint.getZ() + 0.5D) > 4.0D) {
		return;
	}

	// The waypoint must both be a stair position in the shaft layout and be safe to stand on right
	// now before it becomes a fallback anchor.
	if (MiningShaftPlanner.isStairStandingPosition(resolvedArea, waypoint, worldPosition, shaftLayoutVersion)
			&& MiningWorkerPathPlanner.isSafeStandingPosition(level, waypoint)) {
		setLastSafeShaftAnchor(waypoint);
	}
}

private void setLastSafeShaftAnchor(BlockPos anchor) {
	BlockPos immutable = anchor.immutable();
	// Skips the dirty mark when the anchor is unchanged, since this can run every time the
	// waypoint is reached.
	if (!immutable.equals(lastSafeShaftAnchor)) {
		lastSafeShaftAnchor = immutable;
		setChanged();
	}
}

private MiniWorkerDirective createReturnDirective(ServerLevel level, @Nullable MiniWorkerEntity worker) {
	BlockPos home = MiniWorkerEntity.findSafeHomePosition(level, worldPosition);
	BlockPos target = home;
	if (worker != null && resolvedArea != null) {
		// Without a worker or a resolved area the directive goes straight home; otherwise a return
		// waypoint is planned, falling back to the worker's own position so the directive always
		// has a target.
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
 * Priority: water action, path preparation action, the current mining target, then the problem
 * position while a support status is shown.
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

private ItemStack getMinerHeldItem(BlockPos actionTarget) {
	// The sponge is shown only while actually clearing water at that target; other states at the
	// same position fall through.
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

private ItemStack getSupportReservePreview() {
	for (int slot = 0; slot < supportReserve.getContainerSize(); slot++) {
		ItemStack stack = supportReserve.getItem(slot);
		if (!stack.isEmpty()) {
			return stack.copyWithCount(1);
		}
	}
	return ItemStack.EMPTY;
}

private ItemStack getSafeSupportReservePreview() {
	for (int slot = 0; slot < supportReserve.getContainerSize(); slot++) {
		ItemStack stack = supportReserve.getItem(slot);
		// Plank blocks are skipped here, so this preview only ever returns non-plank support
		// blocks.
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

	private boolean isWorkerNearPosition(@Nullable MiniWorkerEntity worker, BlockPos position) {
		// Near means within 3 blocks (squared distance 9) of the block's horizontal centre; a null
		// worker is never near.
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
	 * Changing the action target clears the blocked marker, its retry countdown and the
	 * no-safe-descent flag, so a new target gets a fresh attempt.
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

	private void markMinerMovementBlocked(BlockPos actionTarget, boolean noSafeDescent) {
		BlockPos immutableTarget = actionTarget.immutable();
		// Repeated reports for the same target do not restart the 200-tick retry countdown.
		if (!immutableTarget.equals(minerBlockedActionTarget)) {
			minerBlockedActionTarget = immutableTarget;
			minerBlockedRetryTicks = 200;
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
	 * Only plain full-cube solid blocks from the listed stones, dirt or any plank qualify; block
	 * entities, fluid-holding, falling and non-full shapes are rejected first.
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
	 * Each legacy stack goes to the reserve only if the filter accepts it, then to the inventory,
	 * and any remainder to the overflow; what the overflow cannot hold is lost.
	 */
	private static void migrateReserveStacks(
			SimpleContainer legacyReserve,
			SimpleContainer reserve,
			SimpleContainer inventory,
			SimpleContainer overflow,
			Predicate<ItemStack> totalFilter
	) {
		for (int slot = 0; slot < legacyReserve.getContainerSize(); slot++) {
			// Works on a copy so the loaded legacy container is never modified.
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
	 * Drops items that could not be placed during loading at the station and clears the overflow
	 * so they are not dropped twice.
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
	 * First tops up existing matching stacks, then fills empty slots the container accepts;
	 * returns what did not fit, or EMPTY when all fitted.
	 */
	private static ItemStack insertIntoContainer(SimpleContainer container, ItemStack stack) {
		ItemStack remainder = stack.copy();
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			ItemStack existing = container.getItem(slot);
			if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remainder)) {
				continue;
			}

			// Respects both the item's own stack limit and the container's per-stack limit.
			int maxSize = Math.min(existing.getMaxStackSize(), container.getMaxStackSize(existing));
			int moved = Math.min(remainder.getCount(), maxSize - existing.getCount());
			if (moved <= 0) {
				continue;
			}

			existing.grow(moved);
			remainder.shrink(moved);
			// Direct grow bypasses setItem, so the container is notified explicitly.
			container.setChanged();
			if (remainder.isEmpty()) {
				return ItemStack.EMPTY;
			}
		}

		for (int slot = 0; slot < container.getContainerSize(); slot++) {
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


	private static boolean addUnique(Deque<BlockPos> positions, BlockPos position) {
		BlockPos immutable = position.immutable();
		// Positions are stored immutable so a later change to a mutable caller position cannot
		// alter the queue; duplicates are refused.
		if (positions.contains(immutable)) {
			return false;
		}

		positions.addLast(immutable);
		return true;
	}

	private static boolean removePosition(Deque<BlockPos> positions, BlockPos position) {
		return positions.remove(position);
	}

	private static void loadPositions(ValueInput input, String key, Deque<BlockPos> positions) {
		positions.clear();
		int[] values = input.getIntArray(key).orElse(new int[0]);
		// Values are flat (x, y, z) triples; a trailing partial triple is ignored, so a truncated
		// array loses at most one position instead of throwing.
		for (int index = 0; index + 2 < values.length; index += 3) {
			positions.addLast(new BlockPos(values[index], values[index + 1], values[index + 2]));
		}
	}

	private static void loadPositions(ValueInput input, String key, List<BlockPos> positions) {
		positions.clear();
		int[] values = input.getIntArray(key).orElse(new int[0]);
		// Values are flat (x, y, z) triples; the index + 2 bound skips a trailing partial triple,
		// so an array of length 7 yields two positions and drops the last int.
		for (int index = 0; index + 2 < values.length; index += 3) {
			positions.add(new BlockPos(values[index], values[index + 1], values[index + 2]));
		}
	}

	private static void loadQuarryHazardPlugs(ValueInput input, Map<BlockPos, QuarryHazardPlugType> plugs) {
		plugs.clear();
		int[] values = input.getIntArray("QuarryHazardPlugs").orElse(new int[0]);
		// Each plug is four ints (x, y, z, type id); an array whose length is not a multiple of
		// four drops the incomplete tail entry.
		for (int index = 0; index + 3 < values.length; index += 4) {
			plugs.put(
					new BlockPos(values[index], values[index + 1], values[index + 2]),
					QuarryHazardPlugType.byId(values[index + 3])
			);
		}
	}

	private static int[] encodeQuarryHazardPlugs(Map<BlockPos, QuarryHazardPlugType> plugs) {
		// Output holds four ints per entry (x, y, z, id), the layout the matching loader reads
		// back; order follows the map's iteration order.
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

	private static void loadRejectedTargets(ValueInput input, Map<BlockPos, Integer> rejectedTargets) {
		rejectedTargets.clear();
		int[] values = input.getIntArray("RejectedTargets").orElse(new int[0]);
		// Four ints per entry: position then remaining ticks; duplicate positions keep the last
		// value read.
		for (int index = 0; index + 3 < values.length; index += 4) {
			// Stored tick counts are clamped to at least 1, so a saved zero or negative count
			// still loads as an active rejection for one tick.
			int ticks = Math.max(1, values[index + 3]);
			rejectedTargets.put(
					new BlockPos(values[index], values[index + 1], values[index + 2]),
					ticks
			);
		}
	}

	private static int[] encodeRejectedTargets(Map<BlockPos, Integer> rejectedTargets) {
		// Same four-int layout as the loader: position followed by remaining ticks.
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
		int[] values = input.getIntArray("RejectedTargetFailures").orElse(new int[0]);
		// Four ints per entry: position then failure reason id, matching the layout used for
		// rejected target ticks.
		for (int index = 0; index + 3 < values.length; index += 4) {
			rejectedReasons.put(
					new BlockPos(values[index], values[index + 1], values[index + 2]),
					MiningFailureReason.byId(values[index + 3])
			);
		}
	}
}
