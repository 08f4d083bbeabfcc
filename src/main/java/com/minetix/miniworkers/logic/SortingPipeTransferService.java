/*
 * Advances a sorting pipe by one step per call, on the server only. A pipe holding an item pushes
 * it through its output side, and an empty pipe pulls through its input side. Only
 * SortingPipeBlockEntity neighbors count as nodes; any other neighbor is reached through
 * getNeighborItemHandler.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.block.SortingPipeBlock;
import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Runs the single-token state machine of a sorting pipe. */
public final class SortingPipeTransferService {
    private SortingPipeTransferService() {
    }

    public static boolean tickPipe(
            Level level,
            BlockPos pipePos,
            BlockState pipeState,
            SortingPipeBlockEntity pipe
    ) {
        if (level.isClientSide() || !pipeState.hasProperty(SortingPipeBlock.FACING)) return false;
        TransferResult result = pipe.hasInternalItem()
                ? TransportTransferService.push(level, pipePos, SortingPipeBlock.getOutputDirection(pipeState), pipe,
                        SortingPipeBlockEntity.class)
                : TransportTransferService.pull(level, pipePos, SortingPipeBlock.getInputDirection(pipeState), pipe,
                        SortingPipeBlockEntity.class);
        // BLOCKED and UNLOADED both report false.
        return result == TransferResult.MOVED;
    }
}
