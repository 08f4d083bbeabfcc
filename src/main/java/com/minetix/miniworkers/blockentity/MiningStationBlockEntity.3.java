package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.logic.MiningStationWorkService;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import com.minetix.miniworkers.logic.mining.MiningJob;
import com.minetix.miniworkers.logic.mining.MiningJobPhase;
import com.minetix.miniworkers.logic.mining.MiningJobPlanner;
import com.minetix.miniworkers.logic.mining.MiningJobType;
import com.minetix.miniworkers.logic.mining.MiningWorkerAiState;
import com.minetix.miniworkers.logic.mining.MiningWorkerPathPlanner;
import com.minetix.miniworkers.logic.mining.MiningWorkerPerception;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

public class MiningStationBlockEntity extends BlockEntity
		implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
	private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();
	private @Nullable BlockPos currentTarget;

	private int minY;

	private MiningAreaResult.Status areaStatus = MiningAreaResult.Status.UNBOUND;

	private @Nullable MiningArea resolvedArea;

	private @Nullable BlockPos minerDirectiveActionTarget;

	private @Nullable BlockPos minerBlockedActionTarget;

	private @Nullable BlockPos minerPathActionTarget;

	private @Nullable BlockPos minerCurrentWaypoint;

	private boolean minerNoSafeDescent;

	private MiningWorkerAiState minerAiState = MiningWorkerAiState.IDLE_AT_STATION;

	private @Nullable BlockPos lastSafeShaftAnchor;

	private @Nullable BlockPos branchEntryAnchor;

	private @Nullable BlockPos recoveryTarget;

	private boolean activeTargetOreBranch;

	private int shaftLayoutVersion = 1;

	private MiningJob activeMiningJob = MiningJob.idle();

	private final Map<BlockPos, Integer> rejectedTargetCooldowns = new HashMap<>();

	private final Map<BlockPos, MiningFailureReason> rejectedTargetReasons = new HashMap<>();

	private final Deque<BlockPos> oreQueue = new ArrayDeque<>();

	@Override
	public double getWorkerLeashDistance() {
		// Unified quarry mode keeps the worker on a fixed 8-block leash regardless of area depth.
		if (isUnifiedQuarryMode()) {
			return 8;
		}
		// Depth counts only once the area is VALID; otherwise minY may be stale, so it is treated
		// as 0. Example: station at Y=64, minY=-10, max area size 9 gives 74 + 9 + 16 = 99 blocks,
		// while a shallow area still gets at least 48.
		int verticalDepth = areaStatus == MiningAreaResult.Status.VALID ? Math.max(0, worldPosition.getY() - minY) : 0;
		return Math.max(48.0, verticalDepth + getMaxAreaSize() + 16.0);
	}

	@Override
	public int getWorkerIdleRange() {
		return 3;
	}

	@Override
	public void onWorkerNavigationFailed() {
		if (isUnifiedQuarryMode()) {
			return;
		}
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		if (minerDirectiveActionTarget == null || minerCurrentWaypoint == null || resolvedArea == null) {
			return;
		}

		MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(serverLevel, worldPosition, getWorkerRole());
		if (worker == null) {
			return;
		}

		MiningWorkerPerception.LocalView localView = MiningWorkerPerception.inspect(serverLevel, worker.blockPosition(),
				minerCurrentWaypoint, resolvedArea);
		WorkStatus preparationStatus = MiningStationWorkService.tryStartMinerPathPreparation(serverLevel, worldPosition,
				this, resolvedArea, worker, minerCurrentWaypoint, localView);
		// A recovery job that cannot prepare a path skips failure bookkeeping and moves on to the
		// next recovery candidate, so one bad waypoint does not stall recovery.
		if (isRecoveryJob() && !hasMinerPathAction() && (preparationStatus == null
				|| preparationStatus == WorkStatus.MINER_BLOCKED || preparationStatus == WorkStatus.NO_SAFE_DESCENT
				|| preparationStatus == WorkStatus.CANNOT_MINE || preparationStatus == WorkStatus.LAVA_BLOCKED)) {
			advanceRecoveryTarget(serverLevel);
			return;
		}
		if (preparationStatus != null) {
			setWorkStatus(preparationStatus);
			if (preparationStatus == WorkStatus.NO_SAFE_DESCENT) {
				markMinerMovementBlocked(minerDirectiveActionTarget, true);
			} else if (preparationStatus == WorkStatus.MINER_BLOCKED || preparationStatus == WorkStatus.CANNOT_MINE
					|| preparationStatus == WorkStatus.LAVA_BLOCKED) {
				markMinerMovementBlocked(minerDirectiveActionTarget, false);
			}
			// A blocked preparation fails the job only when no path action was started; if a path
			// action exists, the miner keeps working on clearing it instead.
			if (!hasMinerPathAction() && currentTarget != null && (preparationStatus == WorkStatus.MINER_BLOCKED
					|| preparationStatus == WorkStatus.NO_SAFE_DESCENT || preparationStatus == WorkStatus.CANNOT_MINE
					|| preparationStatus == WorkStatus.LAVA_BLOCKED)) {
				// NO_SAFE_DESCENT maps to UNSAFE_FLOOR, LAVA_BLOCKED keeps its own reason, and
				// MINER_BLOCKED and CANNOT_MINE are both reported as PROTECTED_BLOCK.
				MiningFailureReason reason = preparationStatus == WorkStatus.LAVA_BLOCKED
						? MiningFailureReason.LAVA_BLOCKED
						: preparationStatus == WorkStatus.NO_SAFE_DESCENT ? MiningFailureReason.UNSAFE_FLOOR
								: MiningFailureReason.PROTECTED_BLOCK;
				setActiveMiningJob(activeMiningJob.failed(reason));
				rejectTarget(currentTarget, reason);
				handlePlannedJobFailure(serverLevel, resolvedArea, currentTarget, reason);
			}
			return;
		}
		// Preparation returned null, so the failure came from vanilla navigation itself. With a
		// target, the target is rejected; without one, only the directive is marked blocked.
		if (currentTarget != null) {
			setActiveMiningJob(activeMiningJob.failed(MiningFailureReason.VANILLA_NAV_FAILED));
			rejectTarget(currentTarget, MiningFailureReason.VANILLA_NAV_FAILED);
			handlePlannedJobFailure(serverLevel, resolvedArea, currentTarget, MiningFailureReason.VANILLA_NAV_FAILED);
		} else {
			markMinerMovementBlocked(minerDirectiveActionTarget, false);
		}
	}

	@Override
	public void onWorkerRemoved(UUID workerUuid) {
		if (workerLifecycle.release(workerUuid)) {
			setChanged();
		}
	}

	public boolean isMinerMovementBlocked() {
		return minerBlockedActionTarget != null;
	}

	public MiningAuthorization getMiningAuthorization(ServerLevel level, BlockPos target) {
		if (currentTarget == null || !currentTarget.equals(target)) {
			return MiningAuthorization.NO_WORK_POSITION;
		}
		// A job already planned for this target reuses its stored work position; otherwise a
		// standing spot is searched fresh, and that search can differ from the planned one.
		Optional<BlockPos> standingPosition = activeMiningJob.targets(target)
				&& activeMiningJob.workPosition() != null
						? Optional.of(activeMiningJob.workPosition())
						: MiningWorkerPathPlanner.findSafeStandingPosition(level, target, resolvedArea, worldPosition,
								shaftLayoutVersion);
		if (standingPosition.isEmpty()) {
			return MiningAuthorization.NO_WORK_POSITION;
		}
		// The blocked check comes after the standing-position check, so a target with no standing
		// spot reports NO_WORK_POSITION even when it is also blocked.
		if (target.equals(minerBlockedActionTarget)) {
			return minerNoSafeDescent ? MiningAuthorization.NO_SAFE_DESCENT : MiningAuthorization.BLOCKED;
		}
		MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
		if (worker == null || !worker.isAlive()) {
			return MiningAuthorization.MOVING;
		}
		BlockPos workPosition = standingPosition.get();
		// A squared distance of 9 means within 3 blocks. The Y is the block's floor, not its
		// centre, because the worker stands on the work position.
		return worker.distanceToSqr(workPosition.getX() + 0.5, workPosition.getY(), workPosition.getZ() + 0.5) <= 9
				? MiningAuthorization.READY
				: MiningAuthorization.MOVING;
	}

	public MiningAuthorization getPathActionAuthorization(ServerLevel level) {
		if (!hasMinerPathAction()) {
			return MiningAuthorization.NO_WORK_POSITION;
		}
		// hasMinerPathAction() is expected to guarantee minerPathActionTarget is non-null here.
		if (minerPathActionTarget.equals(minerBlockedActionTarget)) {
			return minerNoSafeDescent ? MiningAuthorization.NO_SAFE_DESCENT : MiningAuthorization.BLOCKED;
		}
		MiniWorkerEntity worker = workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
		if (worker == null || !worker.isAlive()) {
			return MiningAuthorization.MOVING;
		}
		// Unlike the standing check, the path action target's Y is taken at the block centre
		// (+0.5), since that block is being acted on, not stood on.
		return worker.distanceToSqr(minerPathActionTarget.getX() + 0.5, minerPathActionTarget.getY() + 0.5,
				minerPathActionTarget.getZ() + 0.5) <= 9 ? MiningAuthorization.READY : MiningAuthorization.MOVING;
	}

	public @Nullable MiniWorkerEntity getOwnedMiner(ServerLevel level) {
		return workerLifecycle.findOwnedWorker(level, worldPosition, getWorkerRole());
	}

	public boolean isMinerNearActionPosition(ServerLevel level, MiningArea area, BlockPos target) {
		MiniWorkerEntity worker = getOwnedMiner(level);
		Optional<BlockPos> standingPosition = MiningWorkerPathPlanner.findSafeStandingPosition(level, target, area,
				worldPosition, shaftLayoutVersion);
		return worker != null && standingPosition.isPresent() && worker.distanceToSqr(
				standingPosition.get().getX() + 0.5, standingPosition.get().getY(),
				standingPosition.get().getZ() + 0.5) <= 9;
	}

	public MiningWorkerAiState getMinerAiState() {
		return minerAiState;
	}

	public void setMinerAiState(MiningWorkerAiState state) {
		if (minerAiState != state) {
			minerAiState = state;
			setChanged();
		}
	}

	/**
	 * Returns null when the job can continue as is; a non-null status means the job failed and
	 * recovery has begun.
	 */
	public @Nullable WorkStatus prepareActiveMiningJob(ServerLevel level, MiningArea area, BlockPos target) {
		// A new planning job replaces the current one whenever it targets something else, is idle,
		// or has already finished or failed. Ore branches anchor on the branch entry, quarry
		// blocks on the last safe shaft anchor.
		if (!activeMiningJob.targets(target) || activeMiningJob.type() == MiningJobType.IDLE
				|| activeMiningJob.phase() == MiningJobPhase.FAILED || activeMiningJob.phase() == MiningJobPhase.DONE) {
			MiningJobType type = activeTargetOreBranch
					? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK;
			BlockPos anchor = activeTargetOreBranch ? branchEntryAnchor : lastSafeShaftAnchor;
			setActiveMiningJob(MiningJob.planning(type, target, anchor));
		}
		MiniWorkerEntity worker = getOwnedMiner(level);
		// Reaching the movement goal (squared distance 4, i.e. 2 blocks) during a movement phase
		// triggers a replan to the next leg of the route.
		boolean movementGoalReached = worker != null && activeMiningJob.movementGoal() != null
				&& worker.distanceToSqr(activeMiningJob.movementGoal().getX() + 0.5,
						activeMiningJob.movementGoal().getY(),
						activeMiningJob.movementGoal().getZ() + 0.5) <= 4;
		boolean needsPlan = activeMiningJob.phase() == MiningJobPhase.PLAN
				|| activeMiningJob.workPosition() == null || activeMiningJob.movementGoal() == null
				|| activeMiningJob.failureReason() != MiningFailureReason.NONE
				|| movementGoalReached && activeMiningJob.phase().isMovementPhase();
		if (!needsPlan) {
			return null;
		}

		MiningJobPlanner.PlanResult result = MiningJobPlanner.planTarget(level, this, area, activeMiningJob);
		if (!result.isSuccess()) {
			MiningFailureReason reason = result.failureReason();
			result.problemPosition().ifPresent(this::setProblemPosition);
			setActiveMiningJob(activeMiningJob.failed(reason));
			rejectTarget(target, reason);
			return handlePlannedJobFailure(level, area, target, reason);
		}
		// A successful plan is expected to carry a route; orElseThrow fails loudly if one is
		// missing.
		setActiveMiningJob(activeMiningJob.withPlan(result.phase(), result.route().orElseThrow()));
		return null;
	}

	/**
	 * Order matters: the remaining ore queue is deferred before clearCurrentTarget(false), and
	 * recovery starts last so it sees the cleared target. The oreBranch flag is captured before
	 * clearing.
	 */
	private WorkStatus handlePlannedJobFailure(ServerLevel level, MiningArea area, BlockPos target,
			MiningFailureReason reason) {
		boolean oreBranch = activeTargetOreBranch
				|| activeMiningJob.type() == MiningJobType.FOLLOW_ORE_BRANCH;
		clearBreakProgress();
		if (oreBranch) {
			deferRemainingOreTargets();
		}
		clearCurrentTarget(false);
		// Only a plain quarry target outside any branch recovers in place; anything tied to a
		// branch returns to the shaft.
		if (!oreBranch && branchEntryAnchor == null) {
			beginRecovery(level, area, MiningWorkerAiState.RECOVERING_POSITION, reason);
			return recoveryTarget == null ? WorkStatus.MINER_BLOCKED : WorkStatus.RECOVERING;
		}
		beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT, reason);
		return WorkStatus.RETURNING_TO_SHAFT;
	}

	public WorkStatus failActiveMiningJob(ServerLevel level, MiningArea area, BlockPos target,
			MiningFailureReason reason) {
		setActiveMiningJob(activeMiningJob.failed(reason));
		rejectTarget(target, reason);
		return handlePlannedJobFailure(level, area, target, reason);
	}

	private void setActiveMiningJob(MiningJob job) {
		// setChanged fires only on a real change, which avoids marking the chunk dirty every tick.
		if (!activeMiningJob.equals(job)) {
			activeMiningJob = job;
			setChanged();
		}
	}

	public boolean canStartOreTarget(ServerLevel level, MiningArea area, BlockPos target) {
		if (isTargetRejected(target)) {
			return false;
		}
		Optional<BlockPos> standingPosition = MiningWorkerPathPlanner.findSafeStandingPosition(level, target, area,
				worldPosition, shaftLayoutVersion);
		MiniWorkerEntity worker = getOwnedMiner(level);
		if (standingPosition.isEmpty() || worker == null) {
			return false;
		}
		BlockPos workPosition = standingPosition.get();
		boolean alreadyNear = worker.distanceToSqr(workPosition.getX() + 0.5, workPosition.getY(),
				workPosition.getZ() + 0.5) <= 9;
		if (!alreadyNear) {
			// A path is requested only when the worker is not already within 3 blocks of the work
			// position.
			var path = worker.getNavigation().createPath(workPosition, 0);
			if (path == null || !path.canReach()) {
				return false;
			}
		}
		// Without a usable anchor, only targets inside the area are allowed, because an
		// out-of-area branch target would leave no known way back. With an anchor, the worker must
		// also be able to path back to it.
		BlockPos anchor = branchEntryAnchor != null ? branchEntryAnchor : lastSafeShaftAnchor;
		if (anchor == null || !MiningWorkerPathPlanner.isSafeStandingPosition(level, anchor)) {
			return area.contains(target);
		}
		var returnPath = worker.getNavigation().createPath(anchor, 0);
		return returnPath != null && returnPath.canReach();
	}

	public void startOreTarget(ServerLevel level, MiningArea area, BlockPos target, int requiredMiningTicks,
			int nextMiningCursor) {
		// Once a branch has been entered, every later target counts as a branch target until the
		// anchor is cleared, even if it lies inside the area.
		boolean enteringBranch = !area.contains(target) || branchEntryAnchor != null;
		if (enteringBranch && branchEntryAnchor == null) {
			// The branch entry anchor falls back to the shaft entrance and may still end up null
			// if none is found.
			branchEntryAnchor = lastSafeShaftAnchor;
			if (branchEntryAnchor == null) {
				branchEntryAnchor = MiningWorkerPathPlanner
						.findShaftEntrance(level, area, worldPosition, shaftLayoutVersion)
						.orElse(null);
			}
		}
		startTarget(target, requiredMiningTicks, nextMiningCursor);
		activeTargetOreBranch = enteringBranch;
		setActiveMiningJob(MiningJob.planning(
				enteringBranch ? MiningJobType.FOLLOW_ORE_BRANCH : MiningJobType.MINE_QUARRY_BLOCK, target,
				enteringBranch ? branchEntryAnchor : lastSafeShaftAnchor));
		setMinerAiState(enteringBranch ? MiningWorkerAiState.FOLLOWING_ORE_BRANCH : MiningWorkerAiState.MOVING_TO_WORK);
		setChanged();
	}

	public boolean isActiveTargetOreBranch() {
		return activeTargetOreBranch;
	}

	public boolean hasOreBranchAnchor() {
		return branchEntryAnchor != null;
	}

	public WorkStatus beginOreBranchRecovery(ServerLevel level, MiningArea area) {
		clearCurrentTarget();
		beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT);
		return recoveryTarget != null ? WorkStatus.RETURNING_TO_SHAFT : WorkStatus.MINER_BLOCKED;
	}

	public void rejectTarget(BlockPos target) {
		rejectTarget(target, MiningFailureReason.NO_ROUTE);
	}

	public void rejectTarget(BlockPos target, MiningFailureReason reason) {
		// Cooldown is 20 * 60 = 1200 ticks, about one minute at 20 ticks per second. Keys are made
		// immutable because mutable BlockPos values would corrupt the hash maps.
		rejectedTargetCooldowns.put(target.immutable(), 20 * 60);
		rejectedTargetReasons.put(target.immutable(), reason);
		setChanged();
	}

	public boolean isTargetRejected(BlockPos target) {
		// A target counts as rejected only while its cooldown entry exists. Ticking down and
		// removing entries happens elsewhere.
		return rejectedTargetCooldowns.containsKey(target);
	}

	/**
	 * When a branch fails, every queued ore target is put on cooldown with NO_ROUTE, so the miner
	 * does not re-enter the same branch right away.
	 */
	private void deferRemainingOreTargets() {
		for (BlockPos target : oreQueue) {
			rejectedTargetCooldowns.put(target.immutable(), 20 * 60);
			rejectedTargetReasons.put(target.immutable(), MiningFailureReason.NO_ROUTE);
		}
		if (!oreQueue.isEmpty()) {
			oreQueue.clear();
			setChanged();
		}
	}

	public WorkStatus handleNoWorkPosition(ServerLevel level, MiningArea area, BlockPos target) {
		boolean oreBranch = activeTargetOreBranch;
		// An existing failure reason is kept; NO_WORK_POSITION is used only when none was
		// recorded.
		MiningFailureReason reason = activeMiningJob.failureReason() == MiningFailureReason.NONE
				? MiningFailureReason.NO_WORK_POSITION
				: activeMiningJob.failureReason();
		setActiveMiningJob(activeMiningJob.failed(reason));
		rejectTarget(target, reason);
		if (oreBranch) {
			deferRemainingOreTargets();
		}
		clearCurrentTarget();
		if (!oreBranch && branchEntryAnchor == null) {
			beginRecovery(level, area, MiningWorkerAiState.RECOVERING_POSITION, reason);
			return recoveryTarget != null
					? WorkStatus.RECOVERING
					: WorkStatus.NO_WORK_POSITION;
		}
		beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT, reason);
		return WorkStatus.RETURNING_TO_SHAFT;
	}

	public void onMiningTargetCompleted(ServerLevel level, MiningArea area, boolean completedOreBranch) {
		// A finished branch with no more queued ore sends the miner back to the shaft; otherwise
		// it keeps following the branch.
		if (completedOreBranch && !hasOreTargets()) {
			beginRecovery(level, area, MiningWorkerAiState.RETURNING_TO_SHAFT);
			return;
		}
		setMinerAiState(
				completedOreBranch ? MiningWorkerAiState.FOLLOWING_ORE_BRANCH : MiningWorkerAiState.MOVING_TO_WORK);
	}

	public WorkStatus getMinerTravelStatus(ServerLevel level) {
		// The plan, anchor and route-preparation phases report their own status before the
		// worker's position is looked at.
		if (activeMiningJob.phase() == MiningJobPhase.PLAN) {
			return WorkStatus.PLANNING;
		}
		if (activeMiningJob.phase() == MiningJobPhase.GO_TO_ANCHOR) {
			return WorkStatus.GOING_TO_SHAFT;
		}
		if (activeMiningJob.phase() == MiningJobPhase.PREPARE_ROUTE) {
			return WorkStatus.PREPARING_SHAFT;
		}
		MiniWorkerEntity worker = getOwnedMiner(level);
		// A waypoint below the worker's block means it is descending, and that takes priority over
		// the branch and work states.
		if (worker != null && minerCurrentWaypoint != null && minerCurrentWaypoint.getY() < worker.blockPosition().getY()) {
			setMinerAiState(MiningWorkerAiState.DESCENDING);
			return WorkStatus.DESCENDING;
		}
		if (activeTargetOreBranch) {
			setMinerAiState(MiningWorkerAiState.FOLLOWING_ORE_BRANCH);
			return WorkStatus.FOLLOWING_ORE;
		}
		setMinerAiState(MiningWorkerAiState.MOVING_TO_WORK);
		return activeMiningJob.phase() == MiningJobPhase.GO_TO_WORK ? WorkStatus.GOING_TO_WORK : WorkStatus.MINER_MOVING;
	}

	public enum MiningAuthorization {
		READY,
		MOVING,
		BLOCKED,
		NO_WORK_POSITION,
		NO_SAFE_DESCENT
	}

	private static boolean isQuarryWarningStatus(WorkStatus status) {
		return status == WorkStatus.OUTPUT_FULL
				|| status == WorkStatus.LAVA_BLOCKED
				|| status == WorkStatus.NEEDS_HIGHER_TIER
				|| status == WorkStatus.CANNOT_MINE
				|| status == WorkStatus.BLOCKED
				|| status == WorkStatus.WATER_BLOCKED
				|| status == WorkStatus.EXTERNAL_WATER_SOURCE
				|| status == WorkStatus.UNSTABLE_WATER
				|| status == WorkStatus.NEED_SEAL_BLOCKS
				|| status == WorkStatus.NEED_SAFE_SEAL_BLOCK
				|| status == WorkStatus.OBSTRUCTION_BLOCKED
				|| status == WorkStatus.PROTECTED_OBSTRUCTION
				|| status == WorkStatus.NEED_PLAYER_ACCESS;
	}

}
