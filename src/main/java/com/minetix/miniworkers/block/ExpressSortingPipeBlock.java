/*
 * Sorting pipe variant whose only change is that its travel duration comes from the express
 * constant in PerformanceTuning.
 */
package com.minetix.miniworkers.block;

import com.minetix.miniworkers.logic.PerformanceTuning;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ExpressSortingPipeBlock extends SortingPipeBlock {

    public ExpressSortingPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int getTravelDurationTicks() {
        return PerformanceTuning.EXPRESS_PIPE_TRAVEL_TIME_TICKS;
    }
}
