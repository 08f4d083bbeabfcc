/*
 * Advances one sorting junction by one step per call, on the server only. An empty junction pulls
 * a single item through its input side. A loaded junction pushes toward its preferred side and
 * tries the fallback side only if the preferred push fails and the junction permits it. The result
 * is true only when an item moved.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Runs the pull/push state machine of one sorting junction. */
public final class SortingJunctionTransferService {
    private SortingJunctionTransferService() {
    }

    public static boolean tickJunction(
            Level level,
            BlockPos junctionPos,
            BlockState junctionState,
            SortingJunctionBlockEntity junction
    ) {
        // Client-side calls, and states without FACING, do no work and report false.
        if (level.isClientSide() || !junctionState.hasProperty(SortingJunctionBlock.FACING)) return false;

        if (!junction.hasInternalItem()) {
            // Admitting TransportNode.class means any transport-node neighbor exchanges items as a
            // node, not through an item handler.
            return TransportTransferService.pull(
                    level,
                    junctionPos,
                    SortingJunctionBlock.getInputDirection(junctionState),
                    junction,
                    TransportNode.class
            ) == TransferResult.MOVED;
        }

        Direction preferred = junction.getPreferredOutputDirection();
        // BLOCKED and UNLOADED both fail this test, so an unloaded preferred neighbor still lets
        // the fallback be tried.
        if (TransportTransferService.push(level, junctionPos, preferred, junction, TransportNode.class) == TransferResult.MOVED) {
            return true;
        }
        return junction.canUseFallbackOutput()
                && TransportTransferService.push(
                        level, junctionPos, junction.getFallbackOutputDirection(), junction, TransportNode.class)
                        == TransferResult.MOVED;
    }
}
