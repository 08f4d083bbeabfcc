/*
 * Defines the sorting junction, an oriented pipe block whose state holds a forward output (FACING)
 * and a side output. It borrows both properties and the port rules from DistributionJunctionBlock.
 * Placement orients it from the player's facing, and getShape joins a forward duct, a side branch
 * and a filter housing into the hit box. Neighbour changes on its three ports and wrench
 * reconfiguration both notify the SortingJunctionBlockEntity through onNeighborTransportChanged. A
 * pipe wrench rotates the ports, or handles an item held inside the junction. Any other item, or
 * an empty hand, opens the block entity's menu on the server.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity;
import com.minetix.miniworkers.logic.PipeMaintenanceService;
import com.minetix.miniworkers.registry.ModBlockEntities;
import com.minetix.miniworkers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A filtering pipe junction with an input opposite FACING, a forward output along FACING and one
 * side output perpendicular to it. Items matching the filter take one output, the rest the other.
 * Its block entity ticks only on the server.
 */
public class SortingJunctionBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds this from the properties-only constructor; codec() returns it for
     * serializing the block type.
     */
    public static final MapCodec<SortingJunctionBlock> CODEC = simpleCodec(SortingJunctionBlock::new);

    /**
     * These are the same property objects DistributionJunctionBlock uses, so its helpers that this
     * class delegates to can read and rewrite this block's states directly.
     */
    public static final EnumProperty<Direction> FACING = DistributionJunctionBlock.FACING;
    /**
     * Read it through getSideOutputDirection, which keeps it perpendicular to FACING.
     */
    public static final EnumProperty<Direction> SIDE_OUTPUT_DIRECTION = DistributionJunctionBlock.SIDE_OUTPUT_DIRECTION;

    /**
     * Units are sixteenths of a block: a 6x6 duct along the forward axis, one branch to the side
     * output and a filter housing on top.
     */
    private static final VoxelShape NORTH_SOUTH_SHAPE = Block.box(5, 5, 0, 11, 11, 16);
    /**
     * Used when the forward output lies on the X axis: the duct spans x 0 to 16 and is centred
     * from 5 to 11 on Y and Z.
     */
    private static final VoxelShape EAST_WEST_SHAPE = Block.box(0, 5, 5, 16, 11, 11);
    /**
     * Each branch runs from the block centre (8) to the face of its side output; NORTH, for
     * example, covers z 0 to 8.
     */
    private static final VoxelShape NORTH_BRANCH_SHAPE = Block.box(5, 5, 0, 11, 11, 8);
    private static final VoxelShape EAST_BRANCH_SHAPE = Block.box(8, 5, 5, 16, 11, 11);
    private static final VoxelShape SOUTH_BRANCH_SHAPE = Block.box(5, 5, 8, 11, 11, 16);
    private static final VoxelShape WEST_BRANCH_SHAPE = Block.box(0, 5, 5, 8, 11, 11);
    /**
     * The housing sits on top of the duct, from y 11 to 14, and spans 4 to 12 on X and Z.
     */
    private static final VoxelShape FILTER_HOUSING_SHAPE = Block.box(4, 11, 4, 12, 14, 12);

    public SortingJunctionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Forward NORTH with side EAST follows the same clockwise rule that getStateForPlacement
        // applies.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SIDE_OUTPUT_DIRECTION, Direction.EAST));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Forward output follows the placing player's facing, with the side output clockwise from
        // it.
        Direction forwardOutputDirection = context.getHorizontalDirection();
        // For example, a player facing south gets FACING SOUTH and SIDE_OUTPUT_DIRECTION WEST,
        // since west is clockwise from south.
        return this.defaultBlockState()
                .setValue(FACING, forwardOutputDirection)
                .setValue(SIDE_OUTPUT_DIRECTION, forwardOutputDirection.getClockWise());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The constructor and getStateForPlacement can set both properties only because they are
        // registered here.
        builder.add(FACING, SIDE_OUTPUT_DIRECTION);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        // Returning false for every path type keeps mobs from planning a path through the
        // junction.
        return false;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new SortingJunctionBlockEntity(worldPosition, blockState);
    }

    /**
     * createTickerHelper also returns null unless type is the registered sorting junction type.
     */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level,
            BlockState blockState,
            BlockEntityType<T> type
    ) {
        // Clients get no ticker, so all transfer logic runs server-side.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        ModBlockEntities.SORTING_JUNCTION.get(),
                        (tickerLevel, tickerPos, tickerState, junction) -> SortingJunctionBlockEntity.serverTick(
                                tickerLevel,
                                tickerPos,
                                tickerState,
                                junction
                        )
                );
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An east or west forward output gives the x-long duct; any other axis uses the z-long
        // NORTH_SOUTH_SHAPE.
        VoxelShape forwardShape = getForwardOutputDirection(state).getAxis() == Direction.Axis.X
                ? EAST_WEST_SHAPE
                : NORTH_SOUTH_SHAPE;
        // For example, FACING NORTH with side EAST joins the z-long duct, the branch from x 8 to
        // 16, and the housing into one shape.
        return Shapes.or(forwardShape, getSideBranchShape(getSideOutputDirection(state)), FILTER_HOUSING_SHAPE);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // The junction fills only part of the cube, so an empty occlusion shape keeps neighbouring
        // faces from being culled behind it.
        return Shapes.empty();
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction directionToNeighbour,
            BlockPos neighbourPos,
            BlockState neighbourState,
            RandomSource random
    ) {
        // Only changes on the three connected faces wake the junction.
        if (directionToNeighbour == getInputDirection(state)
                || directionToNeighbour == getForwardOutputDirection(state)
                || directionToNeighbour == getSideOutputDirection(state)) {
            // A direction that matches both the input and an output is still woken only once,
            // since the three checks are joined with ||.
            wakeJunction(level, pos);
        }
        // The wake is the only thing this override adds; the base implementation decides the state
        // that is returned.
        return super.updateShape(state, level, ticks, pos, directionToNeighbour, neighbourPos, neighbourState, random);
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack itemStack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        // Only the pipe wrench configures the junction; anything else falls through to the
        // empty-hand interaction, which opens the filter menu.
        if (itemStack.is(ModItems.PIPE_WRENCH.get())) {
            // Every path of configureJunction returns SUCCESS, so holding a wrench never falls
            // through to the menu.
            return configureJunction(state, level, pos, player);
        }

        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SortingJunctionBlockEntity junction) {
            player.openMenu(junction);
        }
        // The result is SUCCESS even on the client, or when no sorting junction block entity is
        // found at pos.
        return InteractionResult.SUCCESS;
    }

    // The junction shares its ports and their rules with the distribution junction.
    public static Direction getForwardOutputDirection(BlockState state) {
        return DistributionJunctionBlock.getForwardOutputDirection(state);
    }

    public static Direction getSideOutputDirection(BlockState state) {
        return DistributionJunctionBlock.getSideOutputDirection(state);
    }

    public static Direction getInputDirection(BlockState state) {
        return DistributionJunctionBlock.getInputDirection(state);
    }

    private static InteractionResult configureJunction(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player
    ) {
        // The client returns here, so all state changes and feedback below run on the server,
        // which is what makes the ServerLevel casts valid.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // A junction holding an item can't be reconfigured; sneaking pulls the item out instead.
        if (level.getBlockEntity(pos) instanceof SortingJunctionBlockEntity junction
                && junction.hasInternalItem()) {
            if (player.isShiftKeyDown()) {
                // The item is pulled out by extractInternalItemForMaintenance while the arguments
                // are evaluated, before PipeMaintenanceService receives it along with the player
                // and position.
                PipeMaintenanceService.giveOrDropInternalItem(
                        (ServerLevel) level,
                        pos,
                        player,
                        junction.extractInternalItemForMaintenance()
                );
            } else {
                PipeMaintenanceService.showOccupied((ServerLevel) level, pos);
            }
            return InteractionResult.SUCCESS;
        }

        // Sneaking flips the side output; a plain click turns the forward output clockwise.
        BlockState configuredState = player.isShiftKeyDown()
                ? DistributionJunctionBlock.cycleSideOutputDirection(state)
                : DistributionJunctionBlock.cycleForwardOutputDirection(state);
        // UPDATE_ALL notifies neighbours and sends the new state to clients, so adjacent pipes and
        // players see the changed ports.
        level.setBlock(pos, configuredState, Block.UPDATE_ALL);
        // The block entity is told about the new port layout directly after the state change
        // instead of waiting for a neighbour update.
        wakeJunction(level, pos);
        PipeMaintenanceService.showRouteChanged((ServerLevel) level, pos, false);
        return InteractionResult.SUCCESS;
    }

    private static VoxelShape getSideBranchShape(Direction sideOutputDirection) {
        return switch (sideOutputDirection) {
            case NORTH -> NORTH_BRANCH_SHAPE;
            case EAST -> EAST_BRANCH_SHAPE;
            case SOUTH -> SOUTH_BRANCH_SHAPE;
            case WEST -> WEST_BRANCH_SHAPE;
            // UP or DOWN adds no branch, leaving just the duct and the housing.
            default -> Shapes.empty();
        };
    }

    private static void wakeJunction(LevelReader level, BlockPos pos) {
        // updateShape only supplies a LevelReader, so the block entity is reached only when that
        // reader is a full Level; a missing block entity, or one of another type, is ignored.
        if (level instanceof Level concreteLevel
                && concreteLevel.getBlockEntity(pos) instanceof SortingJunctionBlockEntity junction) {
            junction.onNeighborTransportChanged();
        }
    }
}
