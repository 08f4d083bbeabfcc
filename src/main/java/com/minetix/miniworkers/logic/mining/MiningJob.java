/*
 * Holds an immutable snapshot of one mining job. It records the job's kind and phase, the target
 * block, the spot to stand on, the next walking goal, the anchor, the last failure and an attempt
 * count. Each change goes through a with-style method that builds a new record and copies every
 * field it does not replace. withPlan takes its route fields from a MiningRoutePlan such as the
 * one MiningJobPlanner.planTarget returns.
 */
package com.minetix.miniworkers.logic.mining;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Immutable mining job state.
 */
public record MiningJob(
        MiningJobType type,
        MiningJobPhase phase,
        @Nullable BlockPos target,
        @Nullable BlockPos workPosition,
        @Nullable BlockPos movementGoal,
        @Nullable BlockPos anchor,
        MiningFailureReason failureReason,
        int attempts
) {

    /**
     * Copies every position to an immutable BlockPos so a caller's mutable position cannot alter
     * the job afterwards, and clamps attempts so -3 becomes 0.
     */
    public MiningJob {
        target = immutable(target);
        workPosition = immutable(workPosition);
        movementGoal = immutable(movementGoal);
        anchor = immutable(anchor);
        attempts = Math.max(0, attempts);
    }

    /**
     * No target, route or failure and zero attempts; isIdle() is true for it.
     */
    public static MiningJob idle() {
        return new MiningJob(
                MiningJobType.IDLE,
                MiningJobPhase.PLAN,
                null,
                null,
                null,
                null,
                MiningFailureReason.NONE,
                0
        );
    }

    /**
     * Starts a fresh job in PLAN with attempts reset to 0; work position and movement goal stay
     * null until withPlan.
     */
    public static MiningJob planning(MiningJobType type, BlockPos target, @Nullable BlockPos anchor) {
        return new MiningJob(
                type,
                MiningJobPhase.PLAN,
                target,
                null,
                null,
                anchor,
                MiningFailureReason.NONE,
                0
        );
    }

    /**
     * Replaces the anchor too, even with null when the route has none, and clears any failure
     * reason while keeping the attempt count.
     */
    public MiningJob withPlan(MiningJobPhase phase, MiningRoutePlan route) {
        return new MiningJob(
                this.type,
                phase,
                this.target,
                route.workPosition(),
                route.movementGoal(),
                route.anchor(),
                MiningFailureReason.NONE,
                this.attempts
        );
    }

    public MiningJob withPhase(MiningJobPhase phase) {
        return new MiningJob(
                this.type,
                phase,
                this.target,
                this.workPosition,
                this.movementGoal,
                this.anchor,
                this.failureReason,
                this.attempts
        );
    }

    public MiningJob withMovementGoal(BlockPos movementGoal) {
        return new MiningJob(
                this.type,
                this.phase,
                this.target,
                this.workPosition,
                movementGoal,
                this.anchor,
                this.failureReason,
                this.attempts
        );
    }

    public MiningJob withTypeAndPhase(MiningJobType type, MiningJobPhase phase) {
        return new MiningJob(
                type,
                phase,
                this.target,
                this.workPosition,
                this.movementGoal,
                this.anchor,
                this.failureReason,
                this.attempts
        );
    }

    /**
     * Records a reason without leaving the current phase or counting an attempt, unlike failed().
     */
    public MiningJob withFailure(MiningFailureReason reason) {
        return new MiningJob(
                this.type,
                this.phase,
                this.target,
                this.workPosition,
                this.movementGoal,
                this.anchor,
                reason,
                this.attempts
        );
    }

    /**
     * Moves to FAILED, drops the movement goal and counts the attempt: a job with 2 attempts comes
     * back with 3.
     */
    public MiningJob failed(MiningFailureReason reason) {
        return new MiningJob(
                this.type,
                MiningJobPhase.FAILED,
                this.target,
                this.workPosition,
                null,
                this.anchor,
                reason,
                this.attempts + 1
        );
    }

    public boolean isIdle() {
        return this.type == MiningJobType.IDLE;
    }

    /**
     * False whenever the job has no target, whatever pos is.
     */
    public boolean targets(BlockPos pos) {
        return this.target != null && this.target.equals(pos);
    }

    private static @Nullable BlockPos immutable(@Nullable BlockPos pos) {
        return pos == null ? null : pos.immutable();
    }
}
