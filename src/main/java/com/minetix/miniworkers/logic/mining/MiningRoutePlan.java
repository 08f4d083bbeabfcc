package com.minetix.miniworkers.logic.mining;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** Route plan: the work position and the next walking goal toward it. */
public record MiningRoutePlan(
        BlockPos workPosition,
        BlockPos movementGoal,
        @Nullable BlockPos anchor,
        boolean atWorkPosition
) {

    /**
     * Work position and movement goal must not be null; only the anchor may be.
     */
    public MiningRoutePlan {
        workPosition = workPosition.immutable();
        movementGoal = movementGoal.immutable();
        anchor = anchor == null ? null : anchor.immutable();
    }
}
