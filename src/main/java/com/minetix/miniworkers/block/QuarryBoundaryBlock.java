/*
 * Defines a plain boundary block with no block entity whose state holds four horizontal boolean
 * flags, all false by default, which another piece of code sets on placement.
 */
package com.minetix.miniworkers.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Boundary pipe laid by a quarry on the top ring of its locked area. The quarry sets the four
 * connection flags itself.
 */
public class QuarryBoundaryBlock extends Block {
    /**
     * Vanilla side properties, reused so that states serialize under the standard names north,
     * east, south and west.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    public QuarryBoundaryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // With every flag false, the default state shows no connections until flags are set on it.
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false)
                .setValue(EAST, false)
                .setValue(SOUTH, false)
                .setValue(WEST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This class does not change the flags on neighbour updates, so a state keeps the values
        // written into it.
        builder.add(NORTH, EAST, SOUTH, WEST);
    }
}
