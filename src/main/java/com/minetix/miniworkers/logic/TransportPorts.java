/*
 * Derives, from a block state, the sides a transport block takes items from and gives items to.
 * Callers can then test side compatibility without knowing the block class. Junction blocks get a
 * forward and a side output, while pipe blocks get one output with sideOutput set to null. A state
 * of any other block yields null.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.block.BufferPipeBlock;
import com.minetix.miniworkers.block.DistributionJunctionBlock;
import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.block.SortingPipeBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Input and output sides of a transport block, derived from its block state. */
public record TransportPorts(Direction input, Direction output, @Nullable Direction sideOutput) {
    public boolean acceptsFrom(Direction side) {
        // Each port set has exactly one input side.
        return side == input;
    }

    public boolean outputsTo(Direction side) {
        // For pipes sideOutput is null, so any real side can match only output.
        return side == output || side == sideOutput;
    }

    /**
     * The block classes are tested in the order shown, and the first instanceof match decides the
     * ports.
     */
    public static @Nullable TransportPorts of(BlockState state) {
        if (state.getBlock() instanceof DistributionJunctionBlock) {
            return new TransportPorts(
                    DistributionJunctionBlock.getInputDirection(state),
                    DistributionJunctionBlock.getForwardOutputDirection(state),
                    DistributionJunctionBlock.getSideOutputDirection(state));
        }
        if (state.getBlock() instanceof BufferPipeBlock) {
            return new TransportPorts(
                    BufferPipeBlock.getInputDirection(state), BufferPipeBlock.getOutputDirection(state), null);
        }
        if (state.getBlock() instanceof SortingPipeBlock) {
            return new TransportPorts(
                    SortingPipeBlock.getInputDirection(state), SortingPipeBlock.getOutputDirection(state), null);
        }
        if (state.getBlock() instanceof SortingJunctionBlock) {
            return new TransportPorts(
                    SortingJunctionBlock.getInputDirection(state),
                    SortingJunctionBlock.getForwardOutputDirection(state),
                    SortingJunctionBlock.getSideOutputDirection(state));
        }
        return null;
    }
}
