/*
 * Finds the farm nearest a station and flood-fills its connected cells into a farm set and a water
 * set. An anchor is the block position above the soil. It counts if it holds wheat, carrots,
 * potatoes or beetroots, if farmland is below it, or if a water source is below it. The seed is
 * the nearest anchor within the given horizontal radius and 24 blocks up or down, excluding the
 * station's own position. A breadth-first fill then spreads to horizontal neighbours one block up,
 * level or one block down. It stays within 24 blocks of the station in X and Z, with no limit on
 * height. Passing the cell limit abandons the whole result with TOO_LARGE and empty sets.
 */
package com.minetix.miniworkers.logic;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FarmAreaAdoptionService {
	/**
	 * Upper bound on distinct in-bounds positions visited by the fill. A farm of exactly 512
	 * anchors still succeeds; the 513th aborts.
	 */
	public static final int MAX_MANAGED_CELLS = 512;
	public static final int MAX_HORIZONTAL_DISTANCE = 24;
	private static final int MAX_SEED_VERTICAL_DISTANCE = 24;

	private FarmAreaAdoptionService() {
	}

	public static AdoptionResult adopt(ServerLevel level, BlockPos stationPos, int seedSearchRadius) {
		BlockPos seed = findNearestFarmAnchor(level, stationPos, seedSearchRadius);
		if (seed == null) {
			return new AdoptionResult(Status.NO_FARM, Set.of(), Set.of());
		}

		Set<BlockPos> visited = new LinkedHashSet<>();
		Set<BlockPos> farmCells = new LinkedHashSet<>();
		Set<BlockPos> waterCells = new LinkedHashSet<>();
		Deque<BlockPos> queue = new ArrayDeque<>();
		queue.add(seed);

		while (!queue.isEmpty()) {
			BlockPos anchor = queue.removeFirst();
			// The bounds check runs first, so out-of-range positions never enter `visited`.
			// `visited.add` drops repeat queue entries, because one cell can be queued from
			// several neighbours before it is processed.
			if (!isInsideBounds(anchor, stationPos) || !visited.add(anchor) || !isFarmAnchor(level, anchor)) {
				continue;
			}
			// The check comes after `visited` grows, so exceeding the limit returns TOO_LARGE at
			// once and drops any cells already collected.
			if (visited.size() > MAX_MANAGED_CELLS) {
				return new AdoptionResult(Status.TOO_LARGE, Set.of(), Set.of());
			}

			// Water is checked first because a water anchor also passes `isFarmAnchor`. This puts
			// each accepted cell in exactly one of the two sets.
			if (isWaterAnchor(level, anchor)) {
				waterCells.add(anchor.immutable());
			} else {
				farmCells.add(anchor.immutable());
			}

			for (Direction direction : Direction.Plane.HORIZONTAL) {
				BlockPos horizontal = anchor.relative(direction);
				// An offset of one block up or down lets the fill follow terraced farms one block
				// at a time.
				for (int verticalOffset = -1; verticalOffset <= 1; verticalOffset++) {
					BlockPos neighbor = horizontal.offset(0, verticalOffset, 0);
					if (!visited.contains(neighbor) && isInsideBounds(neighbor, stationPos) && isFarmAnchor(level, neighbor)) {
						queue.addLast(neighbor);
					}
				}
			}
		}

		// `Set.copyOf` returns unmodifiable sets and does not keep the insertion order of the
		// LinkedHashSets.
		return new AdoptionResult(Status.SUCCESS, Set.copyOf(farmCells), Set.copyOf(waterCells));
	}

	private static BlockPos findNearestFarmAnchor(ServerLevel level, BlockPos stationPos, int radius) {
		BlockPos nearest = null;
		double nearestDistance = Double.MAX_VALUE;

		// A brute-force scan of 49 layers of (2r+1)² columns. Radius 8, for example, means 289 ×
		// 49 = 14,161 checks. Because the comparison is strict, the first position at the smallest
		// distance is kept, in order of lowest Y, then X, then Z.
		for (int offsetY = -MAX_SEED_VERTICAL_DISTANCE; offsetY <= MAX_SEED_VERTICAL_DISTANCE; offsetY++) {
			for (int offsetX = -radius; offsetX <= radius; offsetX++) {
				for (int offsetZ = -radius; offsetZ <= radius; offsetZ++) {
					BlockPos candidate = stationPos.offset(offsetX, offsetY, offsetZ);
					if (candidate.equals(stationPos) || !level.isLoaded(candidate) || !isFarmAnchor(level, candidate)) {
						continue;
					}

					double distance = candidate.distSqr(stationPos);
					if (distance < nearestDistance) {
						nearest = candidate.immutable();
						nearestDistance = distance;
					}
				}
			}
		}

		return nearest;
	}

	private static boolean isInsideBounds(BlockPos anchor, BlockPos stationPos) {
		// Only X and Z are limited. Height is unbounded, apart from the one-block step allowed per
		// fill move.
		return Math.abs(anchor.getX() - stationPos.getX()) <= MAX_HORIZONTAL_DISTANCE
				&& Math.abs(anchor.getZ() - stationPos.getZ()) <= MAX_HORIZONTAL_DISTANCE;
	}

	private static boolean isFarmAnchor(ServerLevel level, BlockPos anchor) {
		if (!level.isLoaded(anchor)) {
			return false;
		}

		BlockState cropState = level.getBlockState(anchor);
		return isSupportedCrop(cropState)
				|| level.getBlockState(anchor.below()).is(Blocks.FARMLAND)
				|| isWaterAnchor(level, anchor);
	}

	private static boolean isWaterAnchor(ServerLevel level, BlockPos anchor) {
		// Flowing water below does not count; only a source block makes a water anchor.
		return level.getFluidState(anchor.below()).is(FluidTags.WATER)
				&& level.getFluidState(anchor.below()).isSource();
	}

	private static boolean isSupportedCrop(BlockState state) {
		return state.is(Blocks.WHEAT)
				|| state.is(Blocks.CARROTS)
				|| state.is(Blocks.POTATOES)
				|| state.is(Blocks.BEETROOTS);
	}

	public enum Status {
		SUCCESS,
		NO_FARM,
		TOO_LARGE
	}

	public record AdoptionResult(Status status, Set<BlockPos> farmCells, Set<BlockPos> waterCells) {
	}
}
