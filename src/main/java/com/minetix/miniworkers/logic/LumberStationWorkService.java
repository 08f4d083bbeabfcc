/*
 * Runs a lumber station's server-side work one cycle at a time, choosing a single activity per
 * call in priority order. The order is: replant a felled tree's footprint, keep cutting a targeted
 * tree, carry out a queued planting, pick up dropped saplings, sticks and apples, bone-meal
 * saplings, then scan a slice of the work area for a tree to fell or a spot to plant. All progress
 * lives on the LumberStationBlockEntity (targets, scan cursors, cut progress, cooldowns), so these
 * static methods hold no state and depend on being called again. Felling is split in two:
 * workTargetTree picks the next log and starts a cut target, and workCurrentCutTarget advances
 * that cut and breaks the log. Item moves go through NeoForge transactions, so drops either fit
 * completely or the block stays. Planting and bone-meal application act only on a later call, once
 * the station's status already reads PLANTING or GROWING.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.LumberStationBlockEntity;
import com.minetix.miniworkers.logic.tree.TreePattern;
import com.minetix.miniworkers.logic.tree.TreeSpeciesProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

public final class LumberStationWorkService {
	/**
	 * Positions stepped through per tree and planting scan. Skipped positions (the station's own
	 * column, unloaded ones) still use up a step, so a batch can hold fewer than 16 columns.
	 */
	private static final int SCAN_BATCH_SIZE = 16;
	/**
	 * Positions stepped per bone-meal scan. With a work radius of 4 (81 positions), one batch
	 * wraps the whole area and repeats 15 positions.
	 */
	private static final int BONE_MEAL_SCAN_BATCH_SIZE = 96;
	/**
	 * Limits three things: how far above each root the first log is searched, the top of a tree's
	 * bounds, and the height of the item-collection box.
	 */
	private static final int TREE_MAX_HEIGHT = 48;
	/**
	 * Horizontal distance from the trunk center a log may have and still belong to the tree.
	 */
	private static final int TREE_MAX_HORIZONTAL_RADIUS = 6;
	/**
	 * Cap on logs gathered by one flood fill, so very large log structures stop the search early.
	 */
	private static final int MAX_TREE_LOGS = 256;
	/**
	 * Template planting needs air at heights 1 to 7 above each spot; the loop runs while y is
	 * below this value.
	 */
	private static final int TEMPLATE_CLEARANCE_HEIGHT = 8;
	/**
	 * Replanting a felled tree only needs air at heights 1 and 2 above each spot.
	 */
	private static final int REPLANT_CLEARANCE_HEIGHT = 3;
	/**
	 * Only the first 8 matching item entities returned by the search are tried per collection
	 * pass.
	 */
	private static final int MAX_COLLECTED_ENTITIES_PER_CYCLE = 8;
	/**
	 * Bone-meal cooldown, in cycles, set after every application attempt that reaches the vanilla
	 * call.
	 */
	private static final int BONE_MEAL_COOLDOWN_CYCLES = 3;
	/**
	 * Delay before bone meal may be used on freshly planted saplings.
	 */
	private static final int BONE_MEAL_POST_PLANT_DELAY_CYCLES = 2;
	private static final int BONE_MEAL_BLOCKED_RETRY_CYCLES = 1;
	private static final boolean DEBUG_BONEMEAL = false;

	private LumberStationWorkService() {
	}

	/**
	 * Returns the status for this cycle. Besides being shown, this status gates the two-step
	 * planting and growing actions on later calls.
	 */
	public static LumberStationBlockEntity.WorkStatus runWorkCycle(
			Level level,
			BlockPos stationPos,
			LumberStationBlockEntity station
	) {
		// A client-side level never does work.
		if (!(level instanceof ServerLevel serverLevel)) {
			return LumberStationBlockEntity.WorkStatus.WAITING;
		}

		// Bails out only when every output slot is at its limit. Partial room is checked later,
		// per drop.
		if (isOutputCompletelyFull(station.getOutputInventory())) {
			return LumberStationBlockEntity.WorkStatus.OUTPUT_FULL;
		}

		// The cooldown ticks before any of the work branches below, so it counts down even while
		// cutting or replanting.
		station.tickBoneMealCooldown();

		// A felled tree's footprint is replanted before anything else is considered.
		if (station.isTargetPendingReplant()) {
			return workPendingReplant(serverLevel, stationPos, station);
		}

		if (station.hasTargetTree()) {
			TargetResult targetResult = workTargetTree(serverLevel, station);

			if (targetResult == TargetResult.CUTTING) {
				return station.isWorkerReadyToChop()
						? LumberStationBlockEntity.WorkStatus.CUTTING_TREE
						: LumberStationBlockEntity.WorkStatus.MOVING_TO_TREE;
			}
			if (targetResult == TargetResult.OUTPUT_FULL) {
				return LumberStationBlockEntity.WorkStatus.OUTPUT_FULL;
			}
			if (targetResult == TargetResult.FINISHED) {
				station.markTargetForReplant();
				return workPendingReplant(serverLevel, stationPos, station);
			}

			// Reached on INVALID, where logs are gone but something other than air now sits in the
			// footprint.
			station.clearTargetTree();
		}

		if (station.hasPendingPlant()) {
			return workPendingPlant(serverLevel, stationPos, station);
		}

		// Collecting uses the whole cycle whenever at least one item moved.
		if (collectNearbyTreeDrops(serverLevel, stationPos, station, station.getWorkRadius())) {
			return LumberStationBlockEntity.WorkStatus.COLLECTING;
		}

		BoneMealResult boneMealResult = tryUseBoneMeal(serverLevel, stationPos, station);

		// READY means the worker is beside the sapling but the status is not yet GROWING.
		// Returning GROWING lets the next cycle apply the bone meal.
		if (boneMealResult == BoneMealResult.USED || boneMealResult == BoneMealResult.READY) {
			return LumberStationBlockEntity.WorkStatus.GROWING;
		}
		if (boneMealResult == BoneMealResult.APPROACHING) {
			return LumberStationBlockEntity.WorkStatus.MOVING_TO_BONE_MEAL;
		}
		if (boneMealResult == BoneMealResult.WORKER_BLOCKED) {
			return LumberStationBlockEntity.WorkStatus.WORKER_BLOCKED;
		}

		// The cursor is saved before the columns are checked, so the next cycle continues after
		// this batch even if a tree is found in it.
		ScanBatch batch = createScanBatch(serverLevel, stationPos, station.getScanCursor(), station.getWorkRadius());
		station.setScanCursor(batch.nextCursor());

		for (BlockPos candidate : batch.columns()) {
			TreeTarget target = findValidTree(serverLevel, candidate);

			if (target == null) {
				continue;
			}
			if (station.isTreeTemporarilyBlocked(target.origin())) {
				continue;
			}

			// The tree is targeted immediately and its first log is started in this same cycle.
			station.setTargetTree(target.origin(), target.profile(), target.pattern());

			TargetResult result = workTargetTree(serverLevel, station);
			if (result == TargetResult.OUTPUT_FULL) {
				return LumberStationBlockEntity.WorkStatus.OUTPUT_FULL;
			}
			if (result == TargetResult.CUTTING) {
				return station.isWorkerReadyToChop()
						? LumberStationBlockEntity.WorkStatus.CUTTING_TREE
						: LumberStationBlockEntity.WorkStatus.MOVING_TO_TREE;
			}

			// Any result other than CUTTING or OUTPUT_FULL discards this candidate, and the next
			// column is tried.
			station.clearTargetTree();
		}

		// The same columns are then tried as planting origins. The first viable spot is stored as
		// the pending plant.
		boolean needsSaplings = false;

		for (BlockPos plantingOrigin : batch.columns()) {
			PlantResult result = prepareTemplatePlanting(serverLevel, stationPos, plantingOrigin, station);

			if (result == PlantResult.READY) {
				return LumberStationBlockEntity.WorkStatus.MOVING_TO_PLANT;
			}
			if (result == PlantResult.NEED_SAPLINGS) {
				needsSaplings = true;
			}
		}

		// Blocked growth and missing bone meal are reported ahead of missing saplings.
		if (boneMealResult == BoneMealResult.BLOCKED) {
			return LumberStationBlockEntity.WorkStatus.GROWTH_BLOCKED;
		}
		if (boneMealResult == BoneMealResult.NEED_BONE_MEAL) {
			return LumberStationBlockEntity.WorkStatus.NEED_BONE_MEAL;
		}
		if (needsSaplings) {
			return LumberStationBlockEntity.WorkStatus.NEED_SAPLINGS;
		}

		return LumberStationBlockEntity.WorkStatus.WAITING;
	}

	/**
	 * Advances the current log's cut by one step per call and breaks the log once the progress
	 * reaches getRequiredCutTicks. Room for the drops is checked on every step.
	 */
	public static LumberStationBlockEntity.WorkStatus workCurrentCutTarget(
			Level level,
			LumberStationBlockEntity station
	) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return LumberStationBlockEntity.WorkStatus.WAITING;
		}

		BlockPos logPos = station.getCurrentCutTarget();
		// With no log or no tree targeted there is nothing to cut, so the stale cut target is
		// cleared.
		if (logPos == null || !station.hasTargetTree()) {
			station.clearCurrentCutTarget();
			return LumberStationBlockEntity.WorkStatus.WAITING;
		}

		TreeSpeciesProfile profile = station.getTargetTreeProfile();
		// The log was removed or replaced by something else, so the cut target is dropped.
		if (!profile.matchesLog(serverLevel.getBlockState(logPos))) {
			station.clearCurrentCutTarget();
			return LumberStationBlockEntity.WorkStatus.WAITING;
		}
		// Re-checking on every step means output filling up mid-cut resets progress instead of
		// breaking a log whose drops have no room.
		if (!canRouteLogDrops(serverLevel, logPos, profile, station)) {
			station.resetCutProgress();
			return LumberStationBlockEntity.WorkStatus.OUTPUT_FULL;
		}
		// Progress is not advanced while the worker is still walking to the log.
		if (!station.isWorkerReadyToChop()) {
			return LumberStationBlockEntity.WorkStatus.MOVING_TO_TREE;
		}

		station.incrementCutProgress();
		station.updateBreakProgress();

		if (station.getCurrentCutProgress() < station.getRequiredCutTicks()) {
			return LumberStationBlockEntity.WorkStatus.CUTTING_TREE;
		}

		// Drops are computed again when cutting, and this pass can still report OUTPUT_FULL.
		CutResult result = tryCutLog(serverLevel, logPos, profile, station);
		if (result == CutResult.OUTPUT_FULL) {
			station.resetCutProgress();
			return LumberStationBlockEntity.WorkStatus.OUTPUT_FULL;
		}

		// Runs for both CUT and NOT_CUT, so a log that could not be set to air is not retried.
		station.completeCutTarget();

		return result == CutResult.CUT
				? LumberStationBlockEntity.WorkStatus.CUTTING_TREE
				: LumberStationBlockEntity.WorkStatus.WAITING;
	}

	/**
	 * Outlines the square work area with one particle per edge block, skipping inner offsets on
	 * the side edges so corners are not drawn twice. With radius 2, that is 10 particles on the z
	 * edges and 6 on the x edges, 16 in total.
	 */
	public static void spawnAreaPreview(ServerLevel level, BlockPos stationPos, int workRadius) {
		if (!PerformanceTuning.isParticleVisible(level, stationPos)) {
			return;
		}
		// Particles sit just above the bottom of the station's block level.
		double particleY = stationPos.getY() + 0.15D;

		for (int offset = -workRadius; offset <= workRadius; offset++) {
			spawnPreviewParticle(level, stationPos.getX() + offset + 0.5D, particleY, stationPos.getZ() - workRadius + 0.5D);
			spawnPreviewParticle(level, stationPos.getX() + offset + 0.5D, particleY, stationPos.getZ() + workRadius + 0.5D);

			if (offset == -workRadius || offset == workRadius) {
				continue;
			}

			spawnPreviewParticle(level, stationPos.getX() - workRadius + 0.5D, particleY, stationPos.getZ() + offset + 0.5D);
			spawnPreviewParticle(level, stationPos.getX() + workRadius + 0.5D, particleY, stationPos.getZ() + offset + 0.5D);
		}
	}

	/**
	 * Replants the felled tree's footprint with its own species and pattern. Because
	 * templatePlanting is false, the shorter clearance applies and the work-radius, sky and
	 * spacing checks are skipped.
	 */
	private static LumberStationBlockEntity.WorkStatus workPendingReplant(
			ServerLevel level,
			BlockPos stationPos,
			LumberStationBlockEntity station
	) {
		BlockPos origin = station.getTargetTreeBase();
		TreeSpeciesProfile profile = station.getTargetTreeProfile();
		TreePattern pattern = station.getTargetTreePattern();

		PlantResult readiness = checkPlantPattern(level, stationPos, station, origin, profile, pattern, false);

		// The footprint cannot be planted at all, so the replant is abandoned.
		if (readiness == PlantResult.BLOCKED) {
			station.clearTargetTree();
			return LumberStationBlockEntity.WorkStatus.WAITING;
		}

		// When saplings are short, nearby drops are collected first and the check is repeated. If
		// still short, COLLECTING keeps the replant pending for the next cycle.
		if (readiness == PlantResult.NEED_SAPLINGS
				&& collectNearbyTreeDrops(level, stationPos, station, station.getWorkRadius())) {
			readiness = checkPlantPattern(level, stationPos, station, origin, profile, pattern, false);
			if (readiness == PlantResult.NEED_SAPLINGS) {
				return LumberStationBlockEntity.WorkStatus.COLLECTING;
			}
		}

		// Unlike the first check, BLOCKED here keeps the target and waits.
		if (readiness == PlantResult.BLOCKED) {
			return LumberStationBlockEntity.WorkStatus.WAITING;
		}
		// NEED_SAPLINGS keeps the replant pending, so it resumes once saplings are available.
		if (readiness == PlantResult.NEED_SAPLINGS) {
			return LumberStationBlockEntity.WorkStatus.NEED_SAPLINGS;
		}

		if (station.isWorkerTargetTemporarilyBlocked(origin)) {
			return LumberStationBlockEntity.WorkStatus.WORKER_BLOCKED;
		}
		if (!station.isWorkerCloseToActionTarget(origin)) {
			return LumberStationBlockEntity.WorkStatus.MOVING_TO_PLANT;
		}
		// First arrival only switches status to PLANTING. Planting happens on a later call, when
		// the status already reads PLANTING.
		if (station.getWorkStatus() != LumberStationBlockEntity.WorkStatus.PLANTING) {
			return LumberStationBlockEntity.WorkStatus.PLANTING;
		}

		PlantResult result = tryPlantPattern(level, stationPos, station, origin, profile, pattern, false);

		// Clearing the target ends the replant and returns the station to normal scanning.
		if (result == PlantResult.PLANTED) {
			station.clearTargetTree();
			return LumberStationBlockEntity.WorkStatus.PLANTING;
		}

		return result == PlantResult.NEED_SAPLINGS
				? LumberStationBlockEntity.WorkStatus.NEED_SAPLINGS
				: LumberStationBlockEntity.WorkStatus.WAITING;
	}

	/**
	 * Carries out a planting chosen by the scan. Unlike a replant, any non-ready state discards
	 * the plan, since the scan can find the spot again.
	 */
	private static LumberStationBlockEntity.WorkStatus workPendingPlant(
			ServerLevel level,
			BlockPos stationPos,
			LumberStationBlockEntity station
	) {
		BlockPos origin = station.getPendingPlantOrigin();
		TreeSpeciesProfile profile = station.getPendingPlantProfile();
		TreePattern pattern = station.getPendingPlantPattern();

		PlantResult readiness = checkPlantPattern(level, stationPos, station, origin, profile, pattern, true);

		if (readiness != PlantResult.READY) {
			station.clearPendingPlant();
			return readiness == PlantResult.NEED_SAPLINGS
					? LumberStationBlockEntity.WorkStatus.NEED_SAPLINGS
					: LumberStationBlockEntity.WorkStatus.WAITING;
		}

		if (station.isWorkerTargetTemporarilyBlocked(origin)) {
			return LumberStationBlockEntity.WorkStatus.WORKER_BLOCKED;
		}
		if (!station.isWorkerCloseToActionTarget(origin)) {
			return LumberStationBlockEntity.WorkStatus.MOVING_TO_PLANT;
		}
		if (station.getWorkStatus() != LumberStationBlockEntity.WorkStatus.PLANTING) {
			return LumberStationBlockEntity.WorkStatus.PLANTING;
		}

		PlantResult result = tryPlantPattern(level, stationPos, station, origin, profile, pattern, true);

		if (result == PlantResult.PLANTED) {
			station.clearPendingPlant();
			return LumberStationBlockEntity.WorkStatus.PLANTING;
		}

		// Blocked or short plantings are dropped as well as successful ones.
		station.clearPendingPlant();

		return result == PlantResult.NEED_SAPLINGS
				? LumberStationBlockEntity.WorkStatus.NEED_SAPLINGS
				: LumberStationBlockEntity.WorkStatus.WAITING;
	}

	/**
	 * The tree is flood-filled again on each call rather than cached, so logs removed by others
	 * are noticed.
	 */
	private static TargetResult workTargetTree(ServerLevel level, LumberStationBlockEntity station) {
		BlockPos origin = station.getTargetTreeBase();
		TreeSpeciesProfile profile = station.getTargetTreeProfile();
		TreePattern pattern = station.getTargetTreePattern();

		List<TreeLog> logs = findConnectedTreeLogs(level, origin, profile, pattern);

		// No logs and an all-air footprint mean the tree is gone and ready for replanting.
		// Anything else in the footprint makes the target INVALID.
		if (logs.isEmpty()) {
			return arePlantingPositionsEmpty(level, origin, pattern)
					? TargetResult.FINISHED
					: TargetResult.INVALID;
		}

		// Highest logs first, then those farthest from the trunk center.
		logs.sort((left, right) -> {
			int heightComparison = Integer.compare(right.pos().getY(), left.pos().getY());
			if (heightComparison != 0) {
				return heightComparison;
			}

			int distanceComparison = Double.compare(right.distanceToCenterSqr(), left.distanceToCenterSqr());
			if (distanceComparison != 0) {
				return distanceComparison;
			}

			// Ties fall back to the packed position, so the order is deterministic.
			return Long.compare(left.pos().asLong(), right.pos().asLong());
		});

		TreeLog nextLog = logs.getFirst();
		// The top-priority log is not started unless all its drops would fit.
		if (!canRouteLogDrops(level, nextLog.pos(), profile, station)) {
			return TargetResult.OUTPUT_FULL;
		}

		station.startCutTarget(nextLog.pos(), station.getChopDurationTicks());
		return TargetResult.CUTTING;
	}

	/**
	 * Maps a running index onto the square area row by row: offsetX = index % diameter - radius
	 * and offsetZ = index / diameter - radius. For radius 2 (25 positions), index 7 gives offsetX
	 * 0 and offsetZ -1. floorMod brings a negative cursor, or one beyond the current area, back
	 * into range.
	 */
	private static ScanBatch createScanBatch(ServerLevel level, BlockPos stationPos, int currentCursor, int workRadius) {
		int scanDiameter = workRadius * 2 + 1;
		int scanPositionCount = scanDiameter * scanDiameter;
		List<BlockPos> columns = new ArrayList<>(SCAN_BATCH_SIZE);
		int cursor = Math.floorMod(currentCursor, scanPositionCount);

		for (int checked = 0; checked < SCAN_BATCH_SIZE; checked++) {
			int scanIndex = cursor;
			cursor = (cursor + 1) % scanPositionCount;

			int offsetX = scanIndex % scanDiameter - workRadius;
			int offsetZ = scanIndex / scanDiameter - workRadius;
			BlockPos columnBase = stationPos.offset(offsetX, 0, offsetZ);

			// The station column and unloaded columns are skipped but still consume a step. For
			// radius 1 (9 positions), 16 steps wrap, so columns repeat within one batch.
			if (columnBase.equals(stationPos) || !level.isLoaded(columnBase)) {
				continue;
			}

			columns.add(columnBase);
		}

		return new ScanBatch(columns, cursor);
	}

	@Nullable
	private static TreeTarget findValidTree(ServerLevel level, BlockPos candidate) {
		BlockState candidateState = level.getBlockState(candidate);
		TreeSpeciesProfile profile = TreeSpeciesProfile.fromLog(candidateState);
		if (profile == null
				|| !profile.matchesVerticalTrunk(candidateState)
				|| !isValidSoil(level.getBlockState(candidate.below()))) {
			return null;
		}

		BlockPos twoByTwoOrigin = findTwoByTwoOrigin(level, candidate, profile);
		if (twoByTwoOrigin != null) {
			if (!profile.supports(TreePattern.TWO_BY_TWO)) {
				return null;
			}

			TreeTarget target = new TreeTarget(twoByTwoOrigin, profile, TreePattern.TWO_BY_TWO);
			return isSafeTreeTarget(level, target) ? target : null;
		}

		if (!profile.supports(TreePattern.ONE_BY_ONE)) {
			return null;
		}

		TreeTarget target = new TreeTarget(candidate, profile, TreePattern.ONE_BY_ONE);
		return isSafeTreeTarget(level, target) ? target : null;
	}

	@Nullable
	private static BlockPos findTwoByTwoOrigin(ServerLevel level, BlockPos candidate, TreeSpeciesProfile profile) {
		for (int offsetX = -1; offsetX <= 0; offsetX++) {
			for (int offsetZ = -1; offsetZ <= 0; offsetZ++) {
				BlockPos origin = candidate.offset(offsetX, 0, offsetZ);

				if (hasValidRootPattern(level, origin, profile, TreePattern.TWO_BY_TWO)) {
					return origin;
				}
			}
		}

		return null;
	}

	/**
	 * A target needs complete roots, at least the species' minimum log count for its pattern, and
	 * enough matching leaves near those logs.
	 */
	private static boolean isSafeTreeTarget(ServerLevel level, TreeTarget target) {
		if (!hasValidRootPattern(level, target.origin(), target.profile(), target.pattern())) {
			return false;
		}

		List<TreeLog> logs = findConnectedTreeLogs(level, target.origin(), target.profile(), target.pattern());
		return logs.size() >= target.profile().getMinimumLogCount(target.pattern())
				&& hasEnoughMatchingLeaves(level, logs, target.profile(), target.pattern());
	}

	private static boolean hasValidRootPattern(
			ServerLevel level,
			BlockPos origin,
			TreeSpeciesProfile profile,
			TreePattern pattern
	) {
		for (BlockPos root : pattern.positions(origin)) {
			if (!profile.matchesVerticalTrunk(level.getBlockState(root))
					|| !isValidSoil(level.getBlockState(root.below()))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Scans a 5x5x5 cube around each log and counts distinct matching leaves, deduplicated through
	 * the set since cubes overlap. Returns as soon as the required count is reached. The count is
	 * tested only after a leaf is added, so a requirement of zero still needs one leaf.
	 */
	private static boolean hasEnoughMatchingLeaves(
			ServerLevel level,
			List<TreeLog> logs,
			TreeSpeciesProfile profile,
			TreePattern pattern
	) {
		int requiredLeaves = profile.getMinimumLeafCount(pattern);
		Set<BlockPos> matchingLeaves = new HashSet<>();

		for (TreeLog log : logs) {
			BlockPos logPos = log.pos();

			for (int x = -2; x <= 2; x++) {
				for (int y = -2; y <= 2; y++) {
					for (int z = -2; z <= 2; z++) {
						BlockPos leafPos = logPos.offset(x, y, z);

						if (!profile.matchesLeaves(level.getBlockState(leafPos))) {
							continue;
						}

						matchingLeaves.add(leafPos);
						if (matchingLeaves.size() >= requiredLeaves) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Seeds the search with the lowest matching log in each root column, up to 48 above. It then
	 * walks all 26 neighbours breadth-first, keeping logs of the species that are within bounds
	 * and not rooted in another tree, and stops at 256 logs.
	 */
	private static List<TreeLog> findConnectedTreeLogs(
			ServerLevel level,
			BlockPos origin,
			TreeSpeciesProfile profile,
			TreePattern pattern
	) {
		List<TreeLog> logs = new ArrayList<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		Set<BlockPos> visited = new HashSet<>();

		for (BlockPos root : pattern.positions(origin)) {
			for (int y = 0; y <= TREE_MAX_HEIGHT; y++) {
				BlockPos seed = root.above(y);

				if (!profile.matchesLog(level.getBlockState(seed))) {
					continue;
				}

				queue.add(seed);
				break;
			}
		}

		while (!queue.isEmpty() && logs.size() < MAX_TREE_LOGS) {
			BlockPos logPos = queue.removeFirst();

			// Already-visited positions are dropped first, since neighbours are queued many times
			// over.
			if (!visited.add(logPos)) {
				continue;
			}
			if (!isWithinTreeBounds(origin, pattern, logPos)) {
				continue;
			}
			// Rejected positions are not expanded, so the fill never passes through another tree's
			// trunk.
			if (!profile.matchesLog(level.getBlockState(logPos))
					|| isRootedOutsideTarget(level, origin, pattern, logPos, profile)) {
				continue;
			}

			logs.add(new TreeLog(logPos, distanceToPatternCenterSqr(origin, pattern, logPos)));

			for (int x = -1; x <= 1; x++) {
				for (int y = -1; y <= 1; y++) {
					for (int z = -1; z <= 1; z++) {
						if (x == 0 && y == 0 && z == 0) {
							continue;
						}

						queue.addLast(logPos.offset(x, y, z));
					}
				}
			}
		}

		return logs;
	}

	/**
	 * Bounds are measured from the pattern center, which for 2x2 lies between blocks. For a 2x2
	 * origin at x=10 the center is 10.5, so x from 5 to 16 passes; for a 1x1 origin at x=10, x
	 * from 4 to 16 passes.
	 */
	private static boolean isWithinTreeBounds(BlockPos origin, TreePattern pattern, BlockPos logPos) {
		double centerX = origin.getX() + (pattern == TreePattern.TWO_BY_TWO ? 0.5D : 0.0D);
		double centerZ = origin.getZ() + (pattern == TreePattern.TWO_BY_TWO ? 0.5D : 0.0D);

		return logPos.getY() >= origin.getY()
				&& logPos.getY() <= origin.getY() + TREE_MAX_HEIGHT
				&& Math.abs(logPos.getX() - centerX) <= TREE_MAX_HORIZONTAL_RADIUS
				&& Math.abs(logPos.getZ() - centerZ) <= TREE_MAX_HORIZONTAL_RADIUS;
	}

	/**
	 * Walks down the unbroken column of matching logs, stopping at origin height. The log belongs
	 * to another tree only if that column ends at origin height in a vertical trunk on soil that
	 * is outside this pattern. Branches that stop above origin height are never treated as
	 * foreign.
	 */
	private static boolean isRootedOutsideTarget(
			ServerLevel level,
			BlockPos origin,
			TreePattern pattern,
			BlockPos logPos,
			TreeSpeciesProfile profile
	) {
		BlockPos cursor = logPos;

		while (cursor.getY() > origin.getY()
				&& profile.matchesLog(level.getBlockState(cursor.below()))) {
			cursor = cursor.below();
		}

		return cursor.getY() == origin.getY()
				&& profile.matchesVerticalTrunk(level.getBlockState(cursor))
				&& isValidSoil(level.getBlockState(cursor.below()))
				&& !pattern.contains(origin, cursor);
	}

	/**
	 * Horizontal distance only, squared, measured from the same center as the bounds check.
	 */
	private static double distanceToPatternCenterSqr(BlockPos origin, TreePattern pattern, BlockPos pos) {
		double centerX = origin.getX() + (pattern == TreePattern.TWO_BY_TWO ? 0.5D : 0.0D);
		double centerZ = origin.getZ() + (pattern == TreePattern.TWO_BY_TWO ? 0.5D : 0.0D);
		double x = pos.getX() - centerX;
		double z = pos.getZ() - centerZ;

		return x * x + z * z;
	}

	/**
	 * Routes every drop inside one transaction before setting the block to air. Returning before
	 * commit discards all insertions, so a full output or a refused block change leaves the
	 * inventories unchanged.
	 */
	private static CutResult tryCutLog(
			ServerLevel level,
			BlockPos logPos,
			TreeSpeciesProfile profile,
			LumberStationBlockEntity station
	) {
		BlockState logState = level.getBlockState(logPos);

		if (!profile.matchesLog(logState)) {
			return CutResult.NOT_CUT;
		}

		List<ItemStack> drops = Block.getDrops(logState, level, logPos, null);
		try (Transaction transaction = Transaction.open(null)) {
			for (ItemStack drop : drops) {
				if (!routeTreeDrop(station, drop, transaction)) {
					return CutResult.OUTPUT_FULL;
				}
			}
			if (!level.setBlock(logPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS)) {
				return CutResult.NOT_CUT;
			}
			transaction.commit();
		}
		level.levelEvent(2001, logPos, Block.getId(logState));
		return CutResult.CUT;
	}

	/**
	 * Runs the same routing as a real cut without committing, so it only reports whether every
	 * drop would fit. A block that is no longer a matching log reports false.
	 */
	private static boolean canRouteLogDrops(
			ServerLevel level,
			BlockPos logPos,
			TreeSpeciesProfile profile,
			LumberStationBlockEntity station
	) {
		BlockState logState = level.getBlockState(logPos);
		if (!profile.matchesLog(logState)) {
			return false;
		}

		// Simulated insertion: the transaction is never committed.
		try (Transaction transaction = Transaction.open(null)) {
			for (ItemStack drop : Block.getDrops(logState, level, logPos, null)) {
				if (!routeTreeDrop(station, drop, transaction)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sapling drops go to the sapling reserve first, and any remainder goes to output. For
	 * example, with 5 saplings and a reserve taking 3, output must accept the other 2. Any drop
	 * not fully placed returns false.
	 */
	private static boolean routeTreeDrop(
			LumberStationBlockEntity station,
			ItemStack drop,
			Transaction transaction
	) {
		if (drop.isEmpty()) {
			return true;
		}

		ItemResource resource = ItemResource.of(drop);
		int remaining = drop.getCount();

		if (LumberStationBlockEntity.isSupportedSapling(drop)) {
			int inserted = ResourceHandlerUtil.insertStacking(station.getSaplingReserveHandler(), resource, remaining, transaction);
			remaining -= inserted;
		}

		if (remaining == 0) {
			return true;
		}

		int inserted = ResourceHandlerUtil.insertStacking(station.getOutputHandler(), resource, remaining, transaction);
		return inserted == remaining;
	}

	/**
	 * Searches a box covering the work square (inclusive, hence the +1 on the upper edges), from
	 * one block below the station to 49 above, for saplings, sticks and apples.
	 */
	private static boolean collectNearbyTreeDrops(
			ServerLevel level,
			BlockPos stationPos,
			LumberStationBlockEntity station,
			int workRadius
	) {
		AABB collectionArea = new AABB(
				stationPos.getX() - workRadius,
				stationPos.getY() - 1,
				stationPos.getZ() - workRadius,
				stationPos.getX() + workRadius + 1,
				stationPos.getY() + TREE_MAX_HEIGHT + 1,
				stationPos.getZ() + workRadius + 1
		);

		List<ItemEntity> drops = level.getEntitiesOfClass(
				ItemEntity.class,
				collectionArea,
				entity -> isCollectibleTreeDrop(entity.getItem())
		);

		boolean collectedAny = false;

		int checked = 0;

		for (ItemEntity itemEntity : drops) {
			if (checked++ >= MAX_COLLECTED_ENTITIES_PER_CYCLE) {
				break;
			}

			collectedAny |= collectItemEntity(itemEntity, station);
		}

		return collectedAny;
	}

	/**
	 * Allows partial pickup. Whatever fits is committed, and the entity keeps the rest. Nothing is
	 * committed when not a single item fit.
	 */
	private static boolean collectItemEntity(
			ItemEntity itemEntity,
			LumberStationBlockEntity station
	) {
		ItemStack offered = itemEntity.getItem();
		if (offered.isEmpty()) {
			return false;
		}

		ItemResource resource = ItemResource.of(offered);
		int remaining = offered.getCount();

		try (Transaction transaction = Transaction.open(null)) {
			if (LumberStationBlockEntity.isSupportedSapling(offered)) {
				int inserted = ResourceHandlerUtil.insertStacking(station.getSaplingReserveHandler(), resource, remaining, transaction);
				remaining -= inserted;
			}

			if (remaining > 0) {
				int inserted = ResourceHandlerUtil.insertStacking(station.getOutputHandler(), resource, remaining, transaction);
				remaining -= inserted;
			}

			int inserted = offered.getCount() - remaining;
			if (inserted <= 0) {
				return false;
			}

			transaction.commit();

			// The entity's stack is shrunk by working on a copy and setting it back, or the entity
			// is discarded when nothing remains.
			ItemStack remainder = offered.copy();
			remainder.shrink(inserted);

			if (remainder.isEmpty()) {
				itemEntity.discard();
			} else {
				itemEntity.setItem(remainder);
			}

			return true;
		}
	}

	private static boolean isCollectibleTreeDrop(ItemStack stack) {
		return LumberStationBlockEntity.isSupportedSapling(stack)
				|| stack.is(Items.STICK)
				|| stack.is(Items.APPLE);
	}

	/**
	 * Tries every species in declaration order: the 2x2 pattern first when preferred and
	 * supported, then 1x1. The first READY result becomes the pending plant. NEED_SAPLINGS is
	 * returned if any valid spot lacked saplings; otherwise BLOCKED.
	 */
	private static PlantResult prepareTemplatePlanting(
			ServerLevel level,
			BlockPos stationPos,
			BlockPos origin,
			LumberStationBlockEntity station
	) {
		boolean needsSaplings = false;

		for (TreeSpeciesProfile profile : TreeSpeciesProfile.values()) {
			if (profile.prefersTwoByTwo() && profile.supports(TreePattern.TWO_BY_TWO)) {
				PlantResult result = checkPlantPattern(
						level,
						stationPos,
						station,
						origin,
						profile,
						TreePattern.TWO_BY_TWO,
						true
				);

				if (result == PlantResult.READY) {
					station.setPendingPlant(origin, profile, TreePattern.TWO_BY_TWO);
					return PlantResult.READY;
				}

				if (result == PlantResult.NEED_SAPLINGS) {
					needsSaplings = true;
				}
			}

			if (profile.supports(TreePattern.ONE_BY_ONE)) {
				PlantResult result = checkPlantPattern(
						level,
						stationPos,
						station,
						origin,
						profile,
						TreePattern.ONE_BY_ONE,
						true
				);

				if (result == PlantResult.READY) {
					station.setPendingPlant(origin, profile, TreePattern.ONE_BY_ONE);
					return PlantResult.READY;
				}

				if (result == PlantResult.NEED_SAPLINGS) {
					needsSaplings = true;
				}
			}
		}

		return needsSaplings ? PlantResult.NEED_SAPLINGS : PlantResult.BLOCKED;
	}

	/**
	 * Rechecks the spot, takes the saplings inside a transaction, then places them. Block
	 * placement is outside the transaction, so a failed placement manually removes the saplings
	 * already placed and returns without commit, which returns the extracted saplings to the
	 * reserve.
	 */
	private static PlantResult tryPlantPattern(
			ServerLevel level,
			BlockPos stationPos,
			LumberStationBlockEntity station,
			BlockPos origin,
			TreeSpeciesProfile profile,
			TreePattern pattern,
			boolean templatePlanting
	) {
		PlantResult readiness = checkPlantPattern(level, stationPos, station, origin, profile, pattern, templatePlanting);
		if (readiness != PlantResult.READY) {
			return readiness;
		}

		int saplingCount = pattern.getSaplingCount();
		ItemResource sapling = ItemResource.of(new ItemStack(profile.getSaplingItem()));
		List<BlockPos> placed = new ArrayList<>(saplingCount);

		try (Transaction transaction = Transaction.open(null)) {
			if (station.getSaplingReserveHandler().extract(sapling, saplingCount, transaction) != saplingCount) {
				return PlantResult.NEED_SAPLINGS;
			}
			for (BlockPos plantingPos : pattern.positions(origin)) {
				if (!level.setBlock(plantingPos, profile.getSaplingState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS)) {
					for (BlockPos placedPos : placed) {
						if (profile.matchesSapling(level.getBlockState(placedPos))) {
							level.setBlock(placedPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
						}
					}
					return PlantResult.BLOCKED;
				}
				placed.add(plantingPos);
			}
			transaction.commit();
		}

		// Fresh saplings become the bone-meal target after a short delay.
		station.setBoneMealTarget(origin);
		station.resetBoneMealCooldown(BONE_MEAL_POST_PLANT_DELAY_CYCLES);

		if (PerformanceTuning.isParticleVisible(level, origin)) {
			for (BlockPos plantingPos : placed) {
				level.sendParticles(
						ParticleTypes.HAPPY_VILLAGER,
						plantingPos.getX() + 0.5D,
						plantingPos.getY() + 0.25D,
						plantingPos.getZ() + 0.5D,
						4,
						0.2D,
						0.1D,
						0.2D,
						0.0D
				);
			}
		}

		return PlantResult.PLANTED;
	}

	/**
	 * BLOCKED when the species cannot use this pattern or the site fails. Otherwise, READY only
	 * when the reserve holds at least the pattern's sapling count of this species, summed over all
	 * slots.
	 */
	private static PlantResult checkPlantPattern(
			ServerLevel level,
			BlockPos stationPos,
			LumberStationBlockEntity station,
			BlockPos origin,
			TreeSpeciesProfile profile,
			TreePattern pattern,
			boolean templatePlanting
	) {
		if (!profile.supports(pattern)
				|| !isValidPlantingPattern(
				level,
				stationPos,
				station.getWorkRadius(),
				origin,
				profile,
				pattern,
				templatePlanting
		)) {
			return PlantResult.BLOCKED;
		}

		return countSaplings(station.getSaplingReserve(), profile) >= pattern.getSaplingCount()
				? PlantResult.READY
				: PlantResult.NEED_SAPLINGS;
	}

	/**
	 * Every pattern position must be air, on valid soil, survivable for the sapling and clear
	 * above. Template planting also requires each spot to be at the station's height within the
	 * work square with sky visible, and the spacing check to pass.
	 */
	private static boolean isValidPlantingPattern(
			ServerLevel level,
			BlockPos stationPos,
			int workRadius,
			BlockPos origin,
			TreeSpeciesProfile profile,
			TreePattern pattern,
			boolean templatePlanting
	) {
		int clearanceHeight = templatePlanting ? TEMPLATE_CLEARANCE_HEIGHT : REPLANT_CLEARANCE_HEIGHT;

		for (BlockPos plantingPos : pattern.positions(origin)) {
			if ((templatePlanting && !isWithinWorkRadius(stationPos, plantingPos, workRadius))
					|| !level.getBlockState(plantingPos).isAir()
					|| !isValidSoil(level.getBlockState(plantingPos.below()))
					|| !profile.getSaplingState().canSurvive(level, plantingPos)) {
				return false;
			}

			for (int y = 1; y < clearanceHeight; y++) {
				if (!level.getBlockState(plantingPos.above(y)).isAir()) {
					return false;
				}
			}

			if (templatePlanting && !level.canSeeSky(plantingPos)) {
				return false;
			}
		}

		return !templatePlanting || hasMinimumTreeSpacing(level, origin, pattern, profile.getMinimumSpacing(pattern));
	}

	/**
	 * Rejects the site if any block at origin height around the pattern holds a rooted trunk of
	 * any species or a supported sapling. Spacing 3 on 1x1 checks the 5x5 square minus the spot
	 * itself; on 2x2 it checks 6x6 minus the four spots. Spacing 1 checks nothing.
	 */
	private static boolean hasMinimumTreeSpacing(
			ServerLevel level,
			BlockPos origin,
			TreePattern pattern,
			int minimumSpacing
	) {
		int width = pattern == TreePattern.TWO_BY_TWO ? 2 : 1;
		int radius = minimumSpacing - 1;

		for (int x = -radius; x <= (width - 1) + radius; x++) {
			for (int z = -radius; z <= (width - 1) + radius; z++) {
				BlockPos neighbor = origin.offset(x, 0, z);

				if (pattern.contains(origin, neighbor)) {
					continue;
				}

				BlockState neighborState = level.getBlockState(neighbor);
				TreeSpeciesProfile rootedProfile = TreeSpeciesProfile.fromLog(neighborState);
				boolean rootedLog = rootedProfile != null
						&& rootedProfile.matchesVerticalTrunk(neighborState)
						&& isValidSoil(level.getBlockState(neighbor.below()));

				if (rootedLog || TreeSpeciesProfile.isSupportedSapling(neighborState)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Keeps the remembered target while it is inside the work area and still resolves to saplings.
	 * Otherwise, or when that target is blocked, one scan batch looks for an unblocked sapling
	 * group. A blocked group is kept as a fallback, and the worker must reach the target before
	 * one bone meal is used.
	 */
	private static BoneMealResult tryUseBoneMeal(
			ServerLevel level,
			BlockPos stationPos,
			LumberStationBlockEntity station
	) {
		if (!station.isBoneMealReady()) {
			debugBonemeal("Skipped: cooldown active");
			return BoneMealResult.COOLDOWN;
		}

		boolean hasBoneMeal = containsItem(station.getBoneMealReserve(), Items.BONE_MEAL);

		BlockPos target = station.getBoneMealTarget();

		// The radius check also requires the station's Y level, so a target at another height is
		// dropped.
		if (target != null && !isWithinWorkRadius(stationPos, target, station.getWorkRadius())) {
			station.clearBoneMealTarget();
			target = null;
		}

		TreeGrowthTarget growthTarget = target == null ? null : resolveGrowthTarget(level, target);

		if (target != null && growthTarget == null) {
			station.clearBoneMealTarget();
			target = null;
		}

		TreeGrowthTarget blockedTarget = null;
		BlockPos blockingPos = null;

		if (growthTarget != null) {
			blockingPos = findGrowthBlocker(level, growthTarget);

			if (blockingPos != null) {
				blockedTarget = growthTarget;
				growthTarget = null;
			}
		}

		if (growthTarget == null) {
			ScanBatch growthBatch = createBoneMealScanBatch(
					level,
					stationPos,
					station.getBoneMealScanCursor(),
					station.getWorkRadius()
			);

			station.setBoneMealScanCursor(growthBatch.nextCursor());
			// Columns of one 2x2 group resolve to the same origin, which is checked only once per
			// batch.
			Set<Long> checkedOrigins = new HashSet<>();

			for (BlockPos candidate : growthBatch.columns()) {
				TreeGrowthTarget candidateTarget = resolveGrowthTarget(level, candidate);

				if (candidateTarget == null
						|| !checkedOrigins.add(candidateTarget.origin().asLong())) {
					continue;
				}

				BlockPos candidateBlocker = findGrowthBlocker(level, candidateTarget);

				if (candidateBlocker == null) {
					growthTarget = candidateTarget;
					break;
				}

				if (blockedTarget == null) {
					blockedTarget = candidateTarget;
					blockingPos = candidateBlocker;
				}
			}
		}

		if (growthTarget == null) {
			if (blockedTarget == null) {
				debugBonemeal("Skipped: no valid sapling target");
				return BoneMealResult.NO_TARGET;
			}

			// The blocked group is remembered, so the next call starts from it.
			station.setBoneMealTarget(blockedTarget.origin());

			if (!hasBoneMeal) {
				debugBonemeal("Skipped: no bone meal for saplings at {}", blockedTarget.origin());
				return BoneMealResult.NEED_BONE_MEAL;
			}

			// A blocked group is retried after one cycle, but only when bone meal is present.
			station.resetBoneMealCooldown(BONE_MEAL_BLOCKED_RETRY_CYCLES);

			debugBonemeal("Skipped: growth blocked at {}", blockingPos);
			return BoneMealResult.BLOCKED;
		}

		// A newly chosen target always reports APPROACHING for one cycle, even when the worker is
		// already close.
		boolean targetChanged = !growthTarget.origin().equals(station.getBoneMealTarget());

		station.setBoneMealTarget(growthTarget.origin());

		if (!hasBoneMeal) {
			debugBonemeal("Skipped: no bone meal for saplings at {}", growthTarget.origin());
			return BoneMealResult.NEED_BONE_MEAL;
		}
		if (station.isWorkerTargetTemporarilyBlocked(growthTarget.origin())) {
			return BoneMealResult.WORKER_BLOCKED;
		}
		if (targetChanged || !station.isWorkerCloseToActionTarget(growthTarget.origin())) {
			return BoneMealResult.APPROACHING;
		}
		// As with planting, application happens only on a later call, once the status already
		// reads GROWING.
		if (station.getWorkStatus() != LumberStationBlockEntity.WorkStatus.GROWING) {
			return BoneMealResult.READY;
		}

		ItemResource boneMealResource = ItemResource.of(new ItemStack(Items.BONE_MEAL));

		try (Transaction transaction = Transaction.open(null)) {
			// One bone meal is taken inside the transaction. If vanilla refuses the target, the
			// missing commit returns the bone meal to the reserve.
			if (station.getBoneMealReserveHandler().extract(boneMealResource, 1, transaction) != 1) {
				debugBonemeal("Skipped: bone meal extraction failed");
				return BoneMealResult.NEED_BONE_MEAL;
			}
			ItemStack boneMeal = new ItemStack(Items.BONE_MEAL);
			if (!BoneMealItem.applyBonemeal(boneMeal, level, growthTarget.origin(), null)) {
				station.resetBoneMealCooldown(BONE_MEAL_COOLDOWN_CYCLES);

				debugBonemeal(
						"Skipped: vanilla rejected target at {}",
						growthTarget.origin()
				);

				return BoneMealResult.NO_TARGET;
			}

			transaction.commit();
		}

		level.levelEvent(1505, growthTarget.origin(), 15);
		station.resetBoneMealCooldown(BONE_MEAL_COOLDOWN_CYCLES);

		// When the sapling has changed into something else, the target is cleared. Otherwise it is
		// kept for the next application.
		if (!growthTarget.profile().matchesSapling(level.getBlockState(growthTarget.origin()))) {
			station.clearBoneMealTarget();
		}

		return BoneMealResult.USED;
	}

	/**
	 * Same row-by-row mapping and skipping as createScanBatch, but with 96 steps per batch.
	 */
	private static ScanBatch createBoneMealScanBatch(
			ServerLevel level,
			BlockPos stationPos,
			int currentCursor,
			int workRadius
	) {
		int scanDiameter = workRadius * 2 + 1;
		int scanPositionCount = scanDiameter * scanDiameter;
		List<BlockPos> columns = new ArrayList<>(BONE_MEAL_SCAN_BATCH_SIZE);
		int cursor = Math.floorMod(currentCursor, scanPositionCount);

		for (int checked = 0; checked < BONE_MEAL_SCAN_BATCH_SIZE; checked++) {
			int scanIndex = cursor;
			cursor = (cursor + 1) % scanPositionCount;

			int offsetX = scanIndex % scanDiameter - workRadius;
			int offsetZ = scanIndex / scanDiameter - workRadius;
			BlockPos columnBase = stationPos.offset(offsetX, 0, offsetZ);

			if (columnBase.equals(stationPos) || !level.isLoaded(columnBase)) {
				continue;
			}

			columns.add(columnBase);
		}

		return new ScanBatch(columns, cursor);
	}

	@Nullable
	private static TreeGrowthTarget resolveGrowthTarget(ServerLevel level, BlockPos candidate) {
		TreeSpeciesProfile profile = TreeSpeciesProfile.fromSapling(level.getBlockState(candidate));

		if (profile == null) {
			return null;
		}
		if (profile.supports(TreePattern.TWO_BY_TWO)) {
			BlockPos twoByTwoOrigin = findTwoByTwoSaplingOrigin(level, candidate, profile);

			if (twoByTwoOrigin != null) {
				return new TreeGrowthTarget(twoByTwoOrigin, profile, TreePattern.TWO_BY_TWO);
			}
		}

		return profile.supports(TreePattern.ONE_BY_ONE)
				? new TreeGrowthTarget(candidate, profile, TreePattern.ONE_BY_ONE)
				: null;
	}

	@Nullable
	private static BlockPos findTwoByTwoSaplingOrigin(
			ServerLevel level,
			BlockPos candidate,
			TreeSpeciesProfile profile
	) {
		for (int offsetX = -1; offsetX <= 0; offsetX++) {
			for (int offsetZ = -1; offsetZ <= 0; offsetZ++) {
				BlockPos origin = candidate.offset(offsetX, 0, offsetZ);
				boolean completePattern = true;

				for (BlockPos saplingPos : TreePattern.TWO_BY_TWO.positions(origin)) {
					if (!profile.matchesSapling(level.getBlockState(saplingPos))) {
						completePattern = false;
						break;
					}
				}

				if (completePattern) {
					return origin;
				}
			}
		}

		return null;
	}

	@Nullable
	private static BlockPos findGrowthBlocker(ServerLevel level, TreeGrowthTarget target) {
		for (BlockPos saplingPos : target.pattern().positions(target.origin())) {
			if (!target.profile().matchesSapling(level.getBlockState(saplingPos))) {
				return saplingPos;
			}

			for (int y = 1; y <= target.profile().getBoneMealClearanceHeight(target.pattern()); y++) {
				BlockPos trunkPos = saplingPos.above(y);

				if (!isReplaceableForGrowth(level.getBlockState(trunkPos))) {
					return trunkPos;
				}
			}
		}

		int width = target.pattern() == TreePattern.TWO_BY_TWO ? 2 : 1;
		int lowerClearanceHeight = target.pattern() == TreePattern.TWO_BY_TWO ? 4 : 3;

		for (int x = -1; x <= width; x++) {
			for (int z = -1; z <= width; z++) {
				for (int y = 1; y <= lowerClearanceHeight; y++) {
					BlockPos nearbyPos = target.origin().offset(x, y, z);

					if (!isReplaceableForGrowth(level.getBlockState(nearbyPos))) {
						return nearbyPos;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Leaves and logs never count. Otherwise a state passes when it is air, or when it is
	 * replaceable and holds no fluid.
	 */
	private static boolean isReplaceableForGrowth(BlockState state) {
		return !state.is(BlockTags.LEAVES)
				&& !state.is(BlockTags.LOGS)
				&& (state.isAir() || state.canBeReplaced() && state.getFluidState().isEmpty());
	}

	private static void debugBonemeal(String message, Object... arguments) {
	}

	/**
	 * True only when every pattern position is air.
	 */
	private static boolean arePlantingPositionsEmpty(Level level, BlockPos origin, TreePattern pattern) {
		for (BlockPos pos : pattern.positions(origin)) {
			if (!level.getBlockState(pos).isAir()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A square test on x and z, and the Y level must equal the station's.
	 */
	private static boolean isWithinWorkRadius(BlockPos stationPos, BlockPos pos, int workRadius) {
		return pos.getY() == stationPos.getY()
				&& Math.abs(pos.getX() - stationPos.getX()) <= workRadius
				&& Math.abs(pos.getZ() - stationPos.getZ()) <= workRadius;
	}

	private static int countSaplings(SimpleContainer reserve, TreeSpeciesProfile profile) {
		int count = 0;

		for (int slot = 0; slot < reserve.getContainerSize(); slot++) {
			ItemStack stack = reserve.getItem(slot);

			if (profile.matchesSapling(stack)) {
				count += stack.getCount();
			}
		}

		return count;
	}

	private static boolean containsItem(SimpleContainer container, Item item) {
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			if (container.getItem(slot).is(item)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isValidSoil(BlockState state) {
		return state.is(BlockTags.DIRT) && !state.is(Blocks.FARMLAND);
	}

	/**
	 * Full only when every slot is at its own stack limit. Any empty or short slot means there is
	 * room.
	 */
	private static boolean isOutputCompletelyFull(SimpleContainer outputInventory) {
		for (int slot = 0; slot < outputInventory.getContainerSize(); slot++) {
			ItemStack stack = outputInventory.getItem(slot);
			if (stack.isEmpty() || stack.getCount() < outputInventory.getMaxStackSize(stack)) {
				return false;
			}
		}
		return true;
	}

	private static void spawnPreviewParticle(ServerLevel level, double x, double y, double z) {
		level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 1, 0.0D, 0.02D, 0.0D, 0.0D);
	}

	/**
	 * Outcome of a planting check or attempt. READY means the site is valid and enough saplings
	 * are held.
	 */
	private enum PlantResult {
		READY,
		PLANTED,
		BLOCKED,
		NEED_SAPLINGS
	}

	/**
	 * Outcome of working a targeted tree.
	 */
	private enum TargetResult {
		CUTTING,
		FINISHED,
		INVALID,
		OUTPUT_FULL
	}

	/**
	 * Outcome of cutting one log.
	 */
	private enum CutResult {
		CUT,
		NOT_CUT,
		OUTPUT_FULL
	}

	/**
	 * COOLDOWN and NO_TARGET make runWorkCycle move on to scanning. APPROACHING, READY and
	 * WORKER_BLOCKED describe the worker's position relative to the target.
	 */
	private enum BoneMealResult {
		USED,
		BLOCKED,
		NEED_BONE_MEAL,
		NO_TARGET,
		COOLDOWN,
		APPROACHING,
		READY,
		WORKER_BLOCKED
	}

	private record TreeTarget(BlockPos origin, TreeSpeciesProfile profile, TreePattern pattern) {
	}

	/**
	 * A log position with its squared horizontal distance to the pattern center, used to order
	 * cutting.
	 */
	private record TreeLog(BlockPos pos, double distanceToCenterSqr) {
	}

	/**
	 * Columns to try this call, and the cursor the next call starts from.
	 */
	private record ScanBatch(List<BlockPos> columns, int nextCursor) {
	}

	private record TreeGrowthTarget(BlockPos origin, TreeSpeciesProfile profile, TreePattern pattern) {
	}
}
