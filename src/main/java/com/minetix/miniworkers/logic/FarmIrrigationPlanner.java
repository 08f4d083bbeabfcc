/*
 * Decides where a farm station should place or restore one water source so that its managed crop
 * cells get hydrated. `plan` collects dry cells first: simple farm ground under a managed crop
 * with no water within 4 blocks horizontally, at soil level or one above. Restoring a remembered
 * water cell that is no longer a source is tried before anything else, even when nothing is dry.
 * Otherwise it scores new positions under managed crop cells by coverage, replacement cost and
 * spread. Which cells count as managed depends on the station's area mode: adopted sets for
 * EXISTING_FARM, otherwise a square of the work radius at the station's height. Callers get an
 * `IrrigationDecision` whose plan may be null while `waterRequired` is true.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FarmIrrigationPlanner {
	private static final int HYDRATION_RANGE = 4;

	private FarmIrrigationPlanner() {
	}

	public static IrrigationDecision plan(ServerLevel level, BlockPos stationPos, FarmStationBlockEntity station, List<BlockPos> managedCropCells) {
		List<BlockPos> dryCropCells = findDryCropCells(level, stationPos, station, managedCropCells);
		// A restoration is returned even if it covers 0 dry cells, so remembered water takes
		// priority over creating any new source.
		IrrigationPlan restoration = findRestoration(level, station, dryCropCells);
		if (restoration != null) {
			return new IrrigationDecision(restoration, true);
		}

		boolean missingRememberedWater = hasMissingRememberedWater(level, station);
		if (dryCropCells.isEmpty()) {
			// With nothing dry, no new source is planned, but water is still reported as required
			// if a remembered source has gone.
			return new IrrigationDecision(null, missingRememberedWater);
		}

		IrrigationPlan planned = findBestNewSource(level, stationPos, station, managedCropCells, dryCropCells);
		// `planned` may be null when no position qualifies, yet `waterRequired` stays true because
		// dry cells exist.
		return new IrrigationDecision(planned, true);
	}

	public static boolean canRestoreAt(ServerLevel level, BlockPos waterPos) {
		return canPlaceAt(level, waterPos, true);
	}

	public static boolean canPlanAt(ServerLevel level, BlockPos waterPos) {
		return canPlaceAt(level, waterPos, false);
	}

	public static boolean isManagedWaterPosition(ServerLevel level, BlockPos stationPos, FarmStationBlockEntity station, BlockPos waterPos, boolean restoration) {
		// Water sits one block below the crop cell it serves. Remembered water cells are stored at
		// that upper position, so lookups use `cropPos`.
		BlockPos cropPos = waterPos.above();
		if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM) {
			return restoration
					? station.getManagedWaterCells().contains(cropPos)
					: station.isManagedFarmCell(cropPos);
		}

		// Outside EXISTING_FARM mode, no position counts as managed for restoration, and the
		// station's own cell is excluded.
		return !restoration
				&& !cropPos.equals(stationPos)
				&& isManagedCandidate(level, stationPos, station, cropPos);
	}

	public static boolean canReplaceWithWaterForFarmIrrigation(BlockState state) {
		return state.isAir() || isSimpleVegetation(state) || isSimpleFarmGround(state);
	}

	public static boolean isSimpleFarmGround(BlockState state) {
		return state.is(Blocks.DIRT)
				|| state.is(Blocks.GRASS_BLOCK)
				|| state.is(Blocks.DIRT_PATH)
				|| state.is(Blocks.COARSE_DIRT)
				|| state.is(Blocks.ROOTED_DIRT)
				|| state.is(Blocks.FARMLAND);
	}

	public static boolean isSimpleVegetation(BlockState state) {
		return state.is(Blocks.SHORT_GRASS)
				|| state.is(Blocks.TALL_GRASS)
				|| state.is(Blocks.FERN)
				|| state.is(Blocks.LARGE_FERN)
				|| state.is(Blocks.DEAD_BUSH)
				|| state.is(Blocks.SNOW);
	}

	private static List<BlockPos> findDryCropCells(ServerLevel level, BlockPos stationPos, FarmStationBlockEntity station, List<BlockPos> managedCropCells) {
		List<BlockPos> dryCropCells = new ArrayList<>();
		for (BlockPos cropPos : managedCropCells) {
			if (!isManagedCandidate(level, stationPos, station, cropPos)) {
				continue;
			}

			BlockPos soilPos = cropPos.below();
			BlockState soilState = level.getBlockState(soilPos);
			// Only simple farm ground without nearby water counts as dry. Crops on other soil
			// never trigger irrigation.
			if (isSimpleFarmGround(soilState) && !hasNearbyWater(level, soilPos)) {
				dryCropCells.add(cropPos);
			}
		}

		return dryCropCells;
	}

	private static IrrigationPlan findRestoration(ServerLevel level, FarmStationBlockEntity station, List<BlockPos> dryCropCells) {
		IrrigationPlan best = null;
		for (BlockPos waterAnchor : station.getManagedWaterCells()) {
			BlockPos waterPos = waterAnchor.below();
			// Skips remembered cells that already hold a source, are temporarily blocked or fail
			// the relaxed restoration placement rules.
			if (isWaterSource(level, waterPos) || station.isTargetTemporarilyBlocked(waterPos) || !canRestoreAt(level, waterPos)) {
				continue;
			}

			int coverage = countHydratedCells(waterPos, dryCropCells);
			IrrigationPlan candidate = new IrrigationPlan(waterPos.immutable(), true, coverage);
			// More coverage wins, and equal coverage goes to the lower locality score from the
			// station.
			if (best == null
					|| candidate.hydratedCells() > best.hydratedCells()
					|| (candidate.hydratedCells() == best.hydratedCells()
							&& station.getTaskLocalityScore(level, candidate.waterPos()) < station.getTaskLocalityScore(level, best.waterPos()))) {
				best = candidate;
			}
		}

		return best;
	}

	private static boolean hasMissingRememberedWater(ServerLevel level, FarmStationBlockEntity station) {
		for (BlockPos waterAnchor : station.getManagedWaterCells()) {
			if (!isWaterSource(level, waterAnchor.below())) {
				return true;
			}
		}

		return false;
	}

	private static IrrigationPlan findBestNewSource(ServerLevel level, BlockPos stationPos, FarmStationBlockEntity station, List<BlockPos> managedCropCells, List<BlockPos> dryCropCells) {
		IrrigationPlan best = null;
		int bestScore = Integer.MIN_VALUE;

		for (BlockPos cropPos : managedCropCells) {
			if (!isManagedCandidate(level, stationPos, station, cropPos)) {
				continue;
			}

			BlockPos waterPos = cropPos.below();
			if (station.isTargetTemporarilyBlocked(waterPos) || !canPlanAt(level, waterPos)) {
				continue;
			}

			int coverage = countHydratedCells(waterPos, dryCropCells);
			if (coverage <= 0) {
				continue;
			}

			// Each hydrated cell is worth 1000. For example, coverage 3 on farmland (80) under a
			// crop (600) with a cluster distance of 25 scores 3000 − 680 − 25 = 2295. Because the
			// comparison is strict, the first of equal scores is kept.
			int score = coverage * 1000
					- replacementPenalty(level, waterPos)
					- clusterDistance(waterPos, dryCropCells);
			if (score > bestScore) {
				bestScore = score;
				best = new IrrigationPlan(waterPos.immutable(), false, coverage);
			}
		}

		return best;
	}

	private static boolean isManagedCandidate(ServerLevel level, BlockPos stationPos, FarmStationBlockEntity station, BlockPos cropPos) {
		if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM) {
			return station.isManagedFarmCell(cropPos);
		}

		// Outside EXISTING_FARM mode, a cell must lie within the work radius in X and Z, at
		// exactly the station's Y, not be the station itself and be loaded.
		if (Math.abs(cropPos.getX() - stationPos.getX()) > station.getWorkRadius()
				|| Math.abs(cropPos.getZ() - stationPos.getZ()) > station.getWorkRadius()
				|| cropPos.getY() != stationPos.getY()
				|| cropPos.equals(stationPos)
				|| !level.isLoaded(cropPos)) {
			return false;
		}

		BlockState cropState = level.getBlockState(cropPos);
		BlockState soilState = level.getBlockState(cropPos.below());
		// Neither the crop cell nor its soil may hold a block entity. The soil must be simple farm
		// ground, and the cell must be air, simple vegetation or a supported crop.
		return !cropState.hasBlockEntity()
				&& !soilState.hasBlockEntity()
				&& isSimpleFarmGround(soilState)
				&& (cropState.isAir() || isSimpleVegetation(cropState) || isSupportedCrop(cropState));
	}

	private static boolean canPlaceAt(ServerLevel level, BlockPos waterPos, boolean restoration) {
		// An existing source is rejected here. `getFluidState(...).isEmpty` below also rejects
		// flowing or waterlogged cells.
		if (!level.isLoaded(waterPos) || isWaterSource(level, waterPos)) {
			return false;
		}

		BlockState waterState = level.getBlockState(waterPos);
		BlockState aboveState = level.getBlockState(waterPos.above());
		// The block below must have a sturdy top face.
		return !waterState.hasBlockEntity()
				&& !aboveState.hasBlockEntity()
				&& level.getFluidState(waterPos).isEmpty()
				&& level.getBlockState(waterPos.below()).isFaceSturdy(level, waterPos.below(), Direction.UP)
				&& canReplaceWithWaterForFarmIrrigation(waterState)
				&& isClearAboveWaterCell(aboveState)
				&& (restoration || !hasAdjacentWaterSource(level, waterPos))
				&& (restoration || hasFarmBoundary(level, waterPos));
	}

	private static boolean isClearAboveWaterCell(BlockState state) {
		// A supported crop above is allowed only at maximum age, so a growing crop never blocks
		// placement by passing this check.
		return state.isAir()
				|| isSimpleVegetation(state)
				|| (isSupportedCrop(state)
						&& state.getBlock() instanceof CropBlock crop
						&& crop.isMaxAge(state));
	}

	private static boolean hasFarmBoundary(ServerLevel level, BlockPos waterPos) {
		int farmSides = 0;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockState neighbor = level.getBlockState(waterPos.relative(direction));
			if (isSimpleFarmGround(neighbor)) {
				farmSides++;
			}
		}

		// At least two of the four horizontal sides must be simple farm ground.
		return farmSides >= 2;
	}

	private static boolean hasAdjacentWaterSource(ServerLevel level, BlockPos waterPos) {
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (isWaterSource(level, waterPos.relative(direction))) {
				return true;
			}
		}

		return false;
	}

	private static int countHydratedCells(BlockPos waterPos, List<BlockPos> dryCropCells) {
		int count = 0;
		for (BlockPos cropPos : dryCropCells) {
			BlockPos soilPos = cropPos.below();
			// A dry cell counts as hydrated when its soil is within 4 blocks of the water in X and
			// Z, and the water is level with the soil or one block above. For example, water at
			// (10,64,10) covers soil at (13,64,6).
			if (Math.abs(waterPos.getX() - soilPos.getX()) <= HYDRATION_RANGE
					&& Math.abs(waterPos.getZ() - soilPos.getZ()) <= HYDRATION_RANGE
					&& waterPos.getY() >= soilPos.getY()
					&& waterPos.getY() <= soilPos.getY() + 1) {
				count++;
			}
		}

		return count;
	}

	private static int clusterDistance(BlockPos waterPos, List<BlockPos> dryCropCells) {
		int distance = 0;
		for (BlockPos cropPos : dryCropCells) {
			// The sum of X/Z Manhattan distances to every dry crop cell. Lower values favour
			// positions central to the dry cluster.
			distance += Math.abs(waterPos.getX() - cropPos.getX()) + Math.abs(waterPos.getZ() - cropPos.getZ());
		}

		return distance;
	}

	private static int replacementPenalty(ServerLevel level, BlockPos waterPos) {
		BlockState waterState = level.getBlockState(waterPos);
		BlockState aboveState = level.getBlockState(waterPos.above());
		// The base cost is 0 for air, 80 for farmland and 140 for any other replaceable block.
		// Vegetation above adds 20, and a crop above adds 600.
		int penalty = waterState.isAir() ? 0 : waterState.is(Blocks.FARMLAND) ? 80 : 140;

		if (isSimpleVegetation(aboveState)) {
			penalty += 20;
		} else if (isSupportedCrop(aboveState)) {
			penalty += 600;
		}

		return penalty;
	}

	private static boolean hasNearbyWater(ServerLevel level, BlockPos soilPos) {
		// Scans a 9×9 area at soil level and one block above, 162 positions in all. Any water,
		// flowing or source, counts.
		for (BlockPos pos : BlockPos.betweenClosed(soilPos.offset(-HYDRATION_RANGE, 0, -HYDRATION_RANGE), soilPos.offset(HYDRATION_RANGE, 1, HYDRATION_RANGE))) {
			if (level.getFluidState(pos).is(FluidTags.WATER)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isWaterSource(ServerLevel level, BlockPos pos) {
		return level.getFluidState(pos).is(FluidTags.WATER) && level.getFluidState(pos).isSource();
	}

	private static boolean isSupportedCrop(BlockState state) {
		return state.is(Blocks.WHEAT)
				|| state.is(Blocks.CARROTS)
				|| state.is(Blocks.POTATOES)
				|| state.is(Blocks.BEETROOTS);
	}

	/**
	 * `restoration` marks a remembered cell being refilled, and `hydratedCells` is the dry-cell
	 * coverage counted when the plan was chosen.
	 */
	public record IrrigationPlan(BlockPos waterPos, boolean restoration, int hydratedCells) {
	}

	/**
	 * `plan` is null when nothing should be placed now. `waterRequired` signals that dry cells or
	 * missing remembered water still need attention.
	 */
	public record IrrigationDecision(IrrigationPlan plan, boolean waterRequired) {
	}
}
