/*
 * Plans a stair-shaped shaft inside a mining area. Plan indices map to blocks layer by layer going
 * down. A loop of local cells, chosen by layout version, gives one stair support cell to each
 * depth and wraps around as the shaft gets deeper. Support and standing positions from that loop
 * go to validateWaypoint, which checks the world in a fixed order and reports ready, preparable or
 * blocked, with a failure reason and a problem position. The loop is rebuilt from the area,
 * station position and version on every query, so all three must match between planning and
 * validation for the positions to agree.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.block.MiningMarkerBlock;
import com.minetix.miniworkers.block.MiningStationBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class MiningShaftPlanner {
	/**
	 * Versions at or below this value use the full-perimeter loop. Higher versions use the inset
	 * loop or its fallback pair (see createLayoutPath).
	 */
	public static final int LEGACY_LAYOUT_VERSION = 0;
	public static final int MARKER_SAFE_LAYOUT_VERSION = 1;
	public static final int CURRENT_LAYOUT_VERSION = MARKER_SAFE_LAYOUT_VERSION;

	private MiningShaftPlanner() {
	}

	/**
	 * Orders plan indices row by row within a layer (x fastest, then z), and layers downward from
	 * one below surfaceY. Example with cellCount 12 and width 4: index 14 gives layer 1 and local
	 * index 2, so x = minX + 2, z = minZ and y = surfaceY - 2.
	 */
	public static BlockPos getPlanPos(MiningArea area, int planIndex) {
		int cellsPerLayer = area.cellCount();
		int layerIndex = planIndex / cellsPerLayer;
		int layerLocalIndex = planIndex % cellsPerLayer;
		int localX = layerLocalIndex % area.width();
		int localZ = layerLocalIndex / area.width();
		return new BlockPos(area.minX() + localX, area.surfaceY() - 1 - layerIndex, area.minZ() + localZ);
	}

	/**
	 * Uses the same layer division as getPlanPos, so depth 0 is the layer at surfaceY - 1.
	 */
	public static int getDepthIndex(MiningArea area, int planIndex) {
		return planIndex / area.cellCount();
	}

	public static boolean isStairSupport(
			MiningArea area,
			int planIndex,
			BlockPos stationPos,
			int layoutVersion
	) {
		BlockPos pos = getPlanPos(area, planIndex);
		return isStairSupport(area, pos, stationPos, layoutVersion);
	}

	public static boolean isStairSupport(
			MiningArea area,
			BlockPos pos,
			BlockPos stationPos,
			int layoutVersion
	) {
		if (!area.contains(pos)) {
			return false;
		}

		// Inverts the y formula of getPlanPos, so a pos at surfaceY - 1 is depth 0. The pos then
		// counts as a support only if it equals the loop cell chosen for that depth.
		int depthIndex = area.surfaceY() - 1 - pos.getY();
		return getStairSupportPos(area, depthIndex, stationPos, layoutVersion)
				.filter(pos::equals)
				.isPresent();
	}

	public static boolean isStairStandingPosition(
			MiningArea area,
			BlockPos pos,
			BlockPos stationPos,
			int layoutVersion
	) {
		// A standing position is the block directly above a support, so this tests the block below
		// it.
		return isStairSupport(area, pos.below(), stationPos, layoutVersion);
	}

	public static Optional<BlockPos> getStairSupportPos(
			MiningArea area,
			int depthIndex,
			BlockPos stationPos,
			int layoutVersion
	) {
		// Depths outside the area's depthCount have no stair. This returns empty for negative
		// depths even though floorMod below would accept them.
		if (depthIndex < 0 || depthIndex >= area.depthCount()) {
			return Optional.empty();
		}

		List<LocalCell> path = createLayoutPath(area, stationPos, layoutVersion);
		if (path.isEmpty()) {
			return Optional.empty();
		}
		// The stair moves one loop cell per layer and wraps, so with an 8-cell loop depth 10 uses
		// cell 2. Where consecutive loop cells are adjacent, each support sits one step sideways
		// and one block below the previous one.
		LocalCell support = path.get(Math.floorMod(depthIndex, path.size()));
		return Optional.of(new BlockPos(
				area.minX() + support.x(),
				area.surfaceY() - 1 - depthIndex,
				area.minZ() + support.z()
		));
	}

	public static Optional<BlockPos> getStairStandingPos(
			MiningArea area,
			int depthIndex,
			BlockPos stationPos,
			int layoutVersion
	) {
		// Standing is one block above the support, so at depth 0 the worker stands at surfaceY.
		return getStairSupportPos(area, depthIndex, stationPos, layoutVersion).map(BlockPos::above);
	}

	public static CorridorValidation validateEntrance(
			ServerLevel level,
			MiningArea area,
			BlockPos stationPos,
			int layoutVersion
	) {
		// The entrance is the depth-0 waypoint, checked without preparation, so any obstruction
		// there is reported as blocked.
		return validateWaypoint(level, area, stationPos, 0, layoutVersion, false);
	}

	/**
	 * Checks run in a fixed order and the first failure wins: layout, link to the previous
	 * waypoint, station column, chunk loading, protected blocks, lava, other fluids, floor
	 * sturdiness, then feet and head clearance.
	 */
	public static CorridorValidation validateWaypoint(
			ServerLevel level,
			MiningArea area,
			BlockPos stationPos,
			int depthIndex,
			int layoutVersion,
			boolean allowPreparation
	) {
		Optional<BlockPos> supportOptional = getStairSupportPos(area, depthIndex, stationPos, layoutVersion);
		Optional<BlockPos> standingOptional = getStairStandingPos(area, depthIndex, stationPos, layoutVersion);
		if (supportOptional.isEmpty() || standingOptional.isEmpty()) {
			return CorridorValidation.blocked(CorridorFailure.NO_LAYOUT, null);
		}

		BlockPos support = supportOptional.get();
		BlockPos standing = standingOptional.get();
		// Each waypoint below the entrance must be one block lower than the previous standing spot
		// and one orthogonal step away from it, so the worker can step down between them.
		if (depthIndex > 0) {
			Optional<BlockPos> previousStanding = getStairStandingPos(area, depthIndex - 1, stationPos, layoutVersion);
			if (previousStanding.isEmpty() || !isConnected(previousStanding.get(), standing)) {
				return CorridorValidation.blocked(CorridorFailure.DISCONNECTED, standing);
			}
		}
		// Keeps the stair out of the station's x/z column at every height.
		if (sameColumn(standing, stationPos) || sameColumn(support, stationPos)) {
			return CorridorValidation.blocked(CorridorFailure.PROTECTED, standing);
		}
		// Loading is checked before any getBlockState call on these three positions.
		if (!level.isLoaded(support) || !level.isLoaded(standing) || !level.isLoaded(standing.above())) {
			return CorridorValidation.blocked(CorridorFailure.UNLOADED, standing);
		}

		BlockPos head = standing.above();
		BlockState floor = level.getBlockState(support);
		BlockState feet = level.getBlockState(standing);
		BlockState headState = level.getBlockState(head);
		// Neighbours must be loaded as well, because the lava test below reads all six adjacent
		// blocks.
		if (hasUnloadedNeighbor(level, standing) || hasUnloadedNeighbor(level, head)) {
			return CorridorValidation.blocked(CorridorFailure.UNLOADED, standing);
		}
		if (isProtected(level, support, floor) || isProtected(level, standing, feet) || isProtected(level, head, headState)) {
			// The reported position is picked feet first, then head, then floor, which differs
			// from the order of the condition above.
			return CorridorValidation.blocked(CorridorFailure.PROTECTED, firstProtected(level, support, floor, standing, feet, head, headState));
		}
		if (hasLavaNearby(level, standing) || hasLavaNearby(level, head)) {
			return CorridorValidation.blocked(CorridorFailure.LAVA, standing);
		}
		// Reached only when no lava is nearby, including in the floor just below the feet, so any
		// fluid left here is reported as FLUID.
		if (!floor.getFluidState().isEmpty()
				|| !feet.getFluidState().isEmpty()
				|| !headState.getFluidState().isEmpty()) {
			return CorridorValidation.blocked(CorridorFailure.FLUID, firstFluid(support, floor, standing, feet, head, headState));
		}
		if (!floor.isFaceSturdy(level, support, Direction.UP)) {
			return CorridorValidation.blocked(CorridorFailure.UNSAFE_FLOOR, support);
		}
		// A solid block at feet level is offered for clearing only when preparation is allowed and
		// canPrepare accepts it. Below the entrance the action is a descent block; at depth 0 it
		// is a step.
		if (!feet.getCollisionShape(level, standing).isEmpty()) {
			if (allowPreparation && canPrepare(level, area, stationPos, standing, feet, support)) {
				MiningPathActionType action = depthIndex > 0
						? MiningPathActionType.CLEAR_DESCENT_BLOCK
						: MiningPathActionType.CLEAR_STEP;
				return CorridorValidation.preparable(standing, standing, action);
			}
			return CorridorValidation.blocked(CorridorFailure.FEET_BLOCKED, standing);
		}
		// Headroom is checked only once the feet are clear, so a preparable result names one block
		// to clear per call.
		if (!headState.getCollisionShape(level, head).isEmpty()) {
			if (allowPreparation && canPrepare(level, area, stationPos, head, headState, support)) {
				return CorridorValidation.preparable(standing, head, MiningPathActionType.CLEAR_HEADROOM);
			}
			return CorridorValidation.blocked(CorridorFailure.HEADROOM_BLOCKED, head);
		}
		return CorridorValidation.ready(standing);
	}

	/**
	 * Accepts the layout only if the loop has at least two cells, each cell is orthogonally
	 * adjacent to the next (including the wrap from last to first), and no cell is an area corner
	 * or in the station column.
	 */
	public static boolean hasValidCorridorGeometry(
			MiningArea area,
			BlockPos stationPos,
			int layoutVersion
	) {
		List<LocalCell> path = createLayoutPath(area, stationPos, layoutVersion);
		if (path.size() < 2) {
			return false;
		}
		for (int index = 0; index < path.size(); index++) {
			LocalCell current = path.get(index);
			LocalCell next = path.get((index + 1) % path.size());
			if (Math.abs(current.x() - next.x()) + Math.abs(current.z() - next.z()) != 1
					|| isMarkerCorner(area, current)
					|| sameColumn(area, current, stationPos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops at the first depth with no layout position, so the list can be shorter than count; a
	 * negative count gives an empty list. The result is unmodifiable.
	 */
	public static List<BlockPos> getPreviewStandingPositions(
			MiningArea area,
			BlockPos stationPos,
			int layoutVersion,
			int count
	) {
		List<BlockPos> positions = new ArrayList<>();
		for (int depth = 0; depth < Math.max(0, count); depth++) {
			Optional<BlockPos> standing = getStairStandingPos(area, depth, stationPos, layoutVersion);
			if (standing.isEmpty()) {
				break;
			}
			positions.add(standing.get());
		}
		return List.copyOf(positions);
	}

	private static List<LocalCell> createLayoutPath(
			MiningArea area,
			BlockPos stationPos,
			int layoutVersion
	) {
		if (layoutVersion <= LEGACY_LAYOUT_VERSION) {
			return createPerimeterPath(area.width(), area.length());
		}

		// The inset loop is used only if it passes the same checks as hasValidCorridorGeometry.
		// Otherwise a two-cell fallback loop is built, which may be empty.
		List<LocalCell> insetPath = createInsetPath(area.width(), area.length());
		if (isUsablePath(area, stationPos, insetPath)) {
			return insetPath;
		}
		return createFallbackPair(area, stationPos);
	}

	/**
	 * Builds a loop one cell in from the area edge, so it never touches the corners. Example: a
	 * 5x5 area gives the perimeter of the inner 3x3 shifted by one, 8 cells running from (1,1)
	 * around to (1,2).
	 */
	private static List<LocalCell> createInsetPath(int width, int length) {
		int innerWidth = width - 2;
		int innerLength = length - 2;
		if (innerWidth <= 0 || innerLength <= 0) {
			return List.of();
		}
		// A single inner cell is paired with the edge cell beside it at z 0, which is not a
		// corner, so the loop still has two adjacent cells.
		if (innerWidth == 1 && innerLength == 1) {
			return List.of(new LocalCell(1, 1), new LocalCell(1, 0));
		}
		if (innerWidth == 1) {
			return createVerticalLinePath(1, 1, innerLength);
		}
		if (innerLength == 1) {
			return createHorizontalLinePath(1, 1, innerWidth);
		}

		List<LocalCell> path = new ArrayList<>();
		for (LocalCell cell : createPerimeterPath(innerWidth, innerLength)) {
			path.add(new LocalCell(cell.x() + 1, cell.z() + 1));
		}
		return List.copyOf(path);
	}

	/**
	 * Walks the line forward and then back without repeating the two ends, so the wrap to the
	 * first cell stays adjacent. Example: startZ 1 and length 4 give z 1, 2, 3, 4, 3, 2.
	 */
	private static List<LocalCell> createVerticalLinePath(int x, int startZ, int length) {
		List<LocalCell> path = new ArrayList<>();
		for (int offset = 0; offset < length; offset++) {
			path.add(new LocalCell(x, startZ + offset));
		}
		for (int offset = length - 2; offset > 0; offset--) {
			path.add(new LocalCell(x, startZ + offset));
		}
		return List.copyOf(path);
	}

	/**
	 * Uses the same out-and-back walk as the vertical line, along x.
	 */
	private static List<LocalCell> createHorizontalLinePath(int startX, int z, int width) {
		List<LocalCell> path = new ArrayList<>();
		for (int offset = 0; offset < width; offset++) {
			path.add(new LocalCell(startX + offset, z));
		}
		for (int offset = width - 2; offset > 0; offset--) {
			path.add(new LocalCell(startX + offset, z));
		}
		return List.copyOf(path);
	}

	/**
	 * Picks two adjacent cells that avoid corners and the station column. It prefers cells
	 * farthest from the area edge, then smaller z, then smaller x. The first candidate in that
	 * order that has any adjacent candidate is paired with its earliest-sorted neighbour, and the
	 * two-cell loop alternates between them at each depth.
	 */
	private static List<LocalCell> createFallbackPair(MiningArea area, BlockPos stationPos) {
		List<LocalCell> candidates = new ArrayList<>();
		for (int z = 0; z < area.length(); z++) {
			for (int x = 0; x < area.width(); x++) {
				LocalCell cell = new LocalCell(x, z);
				if (!isMarkerCorner(area, cell) && !sameColumn(area, cell, stationPos)) {
					candidates.add(cell);
				}
			}
		}
		candidates.sort(Comparator
				.comparingInt((LocalCell cell) -> -distanceFromBoundary(area, cell))
				.thenComparingInt(LocalCell::z)
				.thenComparingInt(LocalCell::x));
		for (LocalCell first : candidates) {
			for (LocalCell second : candidates) {
				if (Math.abs(first.x() - second.x()) + Math.abs(first.z() - second.z()) == 1) {
					return List.of(first, second);
				}
			}
		}
		return List.of();
	}

	/**
	 * Runs the same test as hasValidCorridorGeometry on a loop that is already built.
	 */
	private static boolean isUsablePath(
			MiningArea area,
			BlockPos stationPos,
			List<LocalCell> path
	) {
		if (path.size() < 2) {
			return false;
		}
		for (int index = 0; index < path.size(); index++) {
			LocalCell current = path.get(index);
			LocalCell next = path.get((index + 1) % path.size());
			if (isMarkerCorner(area, current)
					|| sameColumn(area, current, stationPos)
					|| Math.abs(current.x() - next.x()) + Math.abs(current.z() - next.z()) != 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Traces the rectangle edge: first row along x, last column along z, last row back along x,
	 * then the first column back, visiting each cell once. Example: 3x3 gives 8 cells ending at
	 * (0,1), which is adjacent to the start (0,0).
	 */
	private static List<LocalCell> createPerimeterPath(int width, int length) {
		List<LocalCell> path = new ArrayList<>();
		for (int x = 0; x < width; x++) {
			path.add(new LocalCell(x, 0));
		}

		for (int z = 1; z < length; z++) {
			path.add(new LocalCell(width - 1, z));
		}

		for (int x = width - 2; x >= 0; x--) {
			path.add(new LocalCell(x, length - 1));
		}

		for (int z = length - 2; z > 0; z--) {
			path.add(new LocalCell(0, z));
		}

		return List.copyOf(path);
	}

	private static boolean canPrepare(
			ServerLevel level,
			MiningArea area,
			BlockPos stationPos,
			BlockPos target,
			BlockState state,
			BlockPos support
	) {
		// A block may be cleared only if it is inside the area, is not the floor support, is
		// outside the station column, is not air, holds no fluid, cannot fall, is not protected
		// and has no lava at or beside it.
		return area.contains(target)
				&& !target.equals(support)
				&& !sameColumn(target, stationPos)
				&& !state.isAir()
				&& state.getFluidState().isEmpty()
				&& !(state.getBlock() instanceof FallingBlock)
				&& !isProtected(level, target, state)
				&& !hasLavaNearby(level, target);
	}

	/**
	 * Any block with a block entity counts as protected, in addition to marker and station blocks.
	 */
	private static boolean isProtected(ServerLevel level, BlockPos pos, BlockState state) {
		return state.getBlock() instanceof MiningMarkerBlock
				|| state.getBlock() instanceof MiningStationBlock
				|| level.getBlockEntity(pos) != null;
	}

	private static @Nullable BlockPos firstProtected(
			ServerLevel level,
			BlockPos floorPos,
			BlockState floor,
			BlockPos feetPos,
			BlockState feet,
			BlockPos headPos,
			BlockState head
	) {
		if (isProtected(level, feetPos, feet)) {
			return feetPos;
		}
		if (isProtected(level, headPos, head)) {
			return headPos;
		}
		return isProtected(level, floorPos, floor) ? floorPos : null;
	}

	private static BlockPos firstFluid(
			BlockPos floorPos,
			BlockState floor,
			BlockPos feetPos,
			BlockState feet,
			BlockPos headPos,
			BlockState head
	) {
		if (!feet.getFluidState().isEmpty()) {
			return feetPos;
		}
		if (!head.getFluidState().isEmpty()) {
			return headPos;
		}
		return floorPos;
	}

	/**
	 * Checks the position itself and its six neighbours.
	 */
	private static boolean hasLavaNearby(ServerLevel level, BlockPos pos) {
		if (level.getFluidState(pos).is(FluidTags.LAVA)) {
			return true;
		}
		for (Direction direction : Direction.values()) {
			BlockPos nearby = pos.relative(direction);
			if (level.getFluidState(nearby).is(FluidTags.LAVA)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasUnloadedNeighbor(ServerLevel level, BlockPos pos) {
		for (Direction direction : Direction.values()) {
			if (!level.isLoaded(pos.relative(direction))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs exactly one orthogonal horizontal step plus a one-block height change, so diagonal
	 * steps fail.
	 */
	private static boolean isConnected(BlockPos previous, BlockPos current) {
		int horizontalDistance = Math.abs(previous.getX() - current.getX())
				+ Math.abs(previous.getZ() - current.getZ());
		return horizontalDistance == 1 && Math.abs(previous.getY() - current.getY()) == 1;
	}

	/**
	 * A cell is a corner only when it lies on an x edge and a z edge at the same time.
	 */
	private static boolean isMarkerCorner(MiningArea area, LocalCell cell) {
		boolean edgeX = cell.x() == 0 || cell.x() == area.width() - 1;
		boolean edgeZ = cell.z() == 0 || cell.z() == area.length() - 1;
		return edgeX && edgeZ;
	}

	private static boolean sameColumn(MiningArea area, LocalCell cell, BlockPos stationPos) {
		return area.minX() + cell.x() == stationPos.getX()
				&& area.minZ() + cell.z() == stationPos.getZ();
	}

	private static boolean sameColumn(BlockPos first, BlockPos second) {
		return first.getX() == second.getX() && first.getZ() == second.getZ();
	}

	/**
	 * Gives the distance to the nearest edge on either axis. In a 5x5 area, cell (2,2) gives 2 and
	 * cell (1,3) gives 1.
	 */
	private static int distanceFromBoundary(MiningArea area, LocalCell cell) {
		return Math.min(
				Math.min(cell.x(), area.width() - 1 - cell.x()),
				Math.min(cell.z(), area.length() - 1 - cell.z())
		);
	}

	private record LocalCell(int x, int z) {
	}

	/**
	 * Result of validateWaypoint. waypoint is set only for ready or preparable results.
	 * problemPosition names the block to clear, or the blocking block, and can be null.
	 */
	public record CorridorValidation(
			CorridorState state,
			CorridorFailure failure,
			@Nullable BlockPos waypoint,
			@Nullable BlockPos problemPosition,
			MiningPathActionType preparationAction
	) {
		public boolean isReady() {
			return this.state == CorridorState.READY;
		}

		public boolean canPrepare() {
			return this.state == CorridorState.PREPARABLE;
		}

		private static CorridorValidation ready(BlockPos waypoint) {
			return new CorridorValidation(
					CorridorState.READY,
					CorridorFailure.NONE,
					waypoint.immutable(),
					null,
					MiningPathActionType.NONE
			);
		}

		private static CorridorValidation preparable(
				BlockPos waypoint,
				BlockPos problemPosition,
				MiningPathActionType action
		) {
			// The failure follows the action: CLEAR_HEADROOM gives HEADROOM_BLOCKED, and any other
			// action gives FEET_BLOCKED.
			return new CorridorValidation(
					CorridorState.PREPARABLE,
					action == MiningPathActionType.CLEAR_HEADROOM
							? CorridorFailure.HEADROOM_BLOCKED
							: CorridorFailure.FEET_BLOCKED,
					waypoint.immutable(),
					problemPosition.immutable(),
					action
			);
		}

		private static CorridorValidation blocked(CorridorFailure failure, @Nullable BlockPos problemPosition) {
			return new CorridorValidation(
					CorridorState.BLOCKED,
					failure,
					null,
					problemPosition == null ? null : problemPosition.immutable(),
					MiningPathActionType.NONE
			);
		}
	}

	public enum CorridorState {
		READY,
		PREPARABLE,
		BLOCKED
	}

	public enum CorridorFailure {
		NONE,
		NO_LAYOUT,
		DISCONNECTED,
		UNLOADED,
		PROTECTED,
		FLUID,
		LAVA,
		UNSAFE_FLOOR,
		FEET_BLOCKED,
		HEADROOM_BLOCKED
	}
}
