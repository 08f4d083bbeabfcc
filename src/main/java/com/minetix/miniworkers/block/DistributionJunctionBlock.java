/*
 * Implements a horizontal junction with one forward output, one side output at a right angle to
 * it, and an input on the face opposite the forward output. The forward output is stored in FACING
 * and the side output in SIDE_OUTPUT_DIRECTION. Placement, rotation and wrench cycling set these
 * values. Every read of the side output passes through normalizeSideOutputDirection, so callers
 * always get a direction at a right angle to forward. A server-only ticker drives the block
 * entity. Neighbour changes on the three used faces, and every wrench reconfiguration, call
 * wakeJunction, which notifies that block entity. The outline is assembled from the forward axis,
 * the side branch and a control module.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.DistributionJunctionBlockEntity;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class DistributionJunctionBlock extends BaseEntityBlock {
    /**
     * Serialisation codec returned by codec(); it rebuilds the block from its properties alone.
     */
    public static final MapCodec<DistributionJunctionBlock> CODEC = simpleCodec(DistributionJunctionBlock::new);

    /**
     * The forward output direction; the input is always its opposite face.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Limited to horizontal values, but it can still be parallel to FACING, so readers normalise
     * it instead of using the raw value.
     */
    public static final EnumProperty<Direction> SIDE_OUTPUT_DIRECTION = EnumProperty.create(
            "side_output_direction",
            Direction.class,
            Direction.Plane.HORIZONTAL
    );

    /**
     * Units are sixteenths of a block: a 6x6 core runs the full length along Z, with an 8x8 collar
     * two units deep at each end.
     */
    private static final VoxelShape NORTH_SOUTH_SHAPE = Shapes.or(
            Block.box(5, 5, 0, 11, 11, 16),
            Block.box(4, 4, 0, 12, 12, 2),
            Block.box(4, 4, 14, 12, 12, 16)
    );

    /**
     * The same straight run as the north-south shape, laid along X.
     */
    private static final VoxelShape EAST_WEST_SHAPE = Shapes.or(
            Block.box(0, 5, 5, 16, 11, 11),
            Block.box(0, 4, 4, 2, 12, 12),
            Block.box(14, 4, 4, 16, 12, 12)
    );

    /**
     * Each branch covers only the half from the centre to its face, plus that face's collar, so
     * joining it to a straight run forms a T.
     */
    private static final VoxelShape NORTH_BRANCH_SHAPE = Shapes.or(
            Block.box(5, 5, 0, 11, 11, 8),
            Block.box(4, 4, 0, 12, 12, 2)
    );

    private static final VoxelShape EAST_BRANCH_SHAPE = Shapes.or(
            Block.box(8, 5, 5, 16, 11, 11),
            Block.box(14, 4, 4, 16, 12, 12)
    );

    private static final VoxelShape SOUTH_BRANCH_SHAPE = Shapes.or(
            Block.box(5, 5, 8, 11, 11, 16),
            Block.box(4, 4, 14, 12, 12, 16)
    );

    private static final VoxelShape WEST_BRANCH_SHAPE = Shapes.or(
            Block.box(0, 5, 5, 8, 11, 11),
            Block.box(0, 4, 4, 2, 12, 12)
    );

    /**
     * A small box on top of the core, spanning heights 11 to 14.
     */
    private static final VoxelShape CONTROL_MODULE_SHAPE = Block.box(6, 11, 6, 10, 14, 10);

    public DistributionJunctionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North forward with east side is already a valid pair, because east is clockwise of
        // north.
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
        // The forward output follows the placer's facing; for example, facing south gives a south
        // forward output and a west side output.
        Direction forwardOutputDirection = context.getHorizontalDirection();
        return this.defaultBlockState()
                .setValue(FACING, forwardOutputDirection)
                .setValue(SIDE_OUTPUT_DIRECTION, forwardOutputDirection.getClockWise());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIDE_OUTPUT_DIRECTION);
    }

    /**
     * Mobs never treat this block as walkable, whatever the computation type.
     */
    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return false;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new DistributionJunctionBlockEntity(worldPosition, blockState);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level,
            BlockState blockState,
            BlockEntityType<T> type
    ) {
        // Clients get no ticker. createTickerHelper returns one only when the requested type is
        // the junction's registered type, and null otherwise.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        ModBlockEntities.DISTRIBUTION_JUNCTION.get(),
                        (tickerLevel, tickerPos, tickerState, junction) -> DistributionJunctionBlockEntity.serverTick(
                                tickerLevel,
                                tickerPos,
                                tickerState,
                                junction
                        )
                );
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The straight run follows the forward axis, because the input sits on the opposite face
        // of the same axis; an east or west forward output uses the X-running shape.
        VoxelShape forwardShape = getForwardOutputDirection(state).getAxis() == Direction.Axis.X
                ? EAST_WEST_SHAPE
                : NORTH_SOUTH_SHAPE;
        VoxelShape sideShape = getSideBranchShape(getSideOutputDirection(state));
        return Shapes.or(forwardShape, sideShape, CONTROL_MODULE_SHAPE);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // An empty occlusion shape keeps this partial block from hiding the faces of its
        // neighbours.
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
        // Only the input, forward and side faces wake the junction; the fourth horizontal face, up
        // and down are ignored, and the state itself is never altered here.
        if (directionToNeighbour == getInputDirection(state)
                || directionToNeighbour == getForwardOutputDirection(state)
                || directionToNeighbour == getSideOutputDirection(state)) {
            wakeJunction(level, pos);
        }
        return super.updateShape(state, level, ticks, pos, directionToNeighbour, neighbourPos, neighbourState, random);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // For example, forward north with side east, rotated clockwise by 90 degrees, becomes
        // forward east with side south.
        Direction forwardOutputDirection = rotation.rotate(getForwardOutputDirection(state));
        Direction sideOutputDirection = rotation.rotate(getSideOutputDirection(state));
        return state
                .setValue(FACING, forwardOutputDirection)
                .setValue(
                        SIDE_OUTPUT_DIRECTION,
                        normalizeSideOutputDirection(forwardOutputDirection, sideOutputDirection)
                );
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring keeps the two outputs at a right angle but can swap the side's handedness.
        // With LEFT_RIGHT, forward east and side south become forward east and side north.
        return state
                .setValue(FACING, mirror.mirror(getForwardOutputDirection(state)))
                .setValue(SIDE_OUTPUT_DIRECTION, mirror.mirror(getSideOutputDirection(state)));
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
        // Any other item returns TRY_WITH_EMPTY_HAND, so the empty-hand interaction still gets its
        // turn.
        if (itemStack.is(ModItems.PIPE_WRENCH.get())) {
            return configureJunction(state, level, pos, player);
        }

        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    public static Direction getForwardOutputDirection(BlockState state) {
        // Falls back to north when FACING is absent, so these static helpers also accept states of
        // other blocks.
        return state.hasProperty(FACING) ? state.getValue(FACING) : Direction.NORTH;
    }

    public static Direction getSideOutputDirection(BlockState state) {
        Direction forwardOutputDirection = getForwardOutputDirection(state);
        if (!state.hasProperty(SIDE_OUTPUT_DIRECTION)) {
            return forwardOutputDirection.getClockWise();
        }

        return normalizeSideOutputDirection(forwardOutputDirection, state.getValue(SIDE_OUTPUT_DIRECTION));
    }

    /**
     * For example, a forward output east gives an input from the west.
     */
    public static Direction getInputDirection(BlockState state) {
        return getForwardOutputDirection(state).getOpposite();
    }

    private static InteractionResult configureJunction(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player
    ) {
        // The client only reports success; the server performs the change.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // A junction holding an item can't be reconfigured; sneaking pulls the item out instead.
        if (level.getBlockEntity(pos) instanceof DistributionJunctionBlockEntity junction
                && junction.hasInternalItem()) {
            if (player.isShiftKeyDown()) {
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

        // Sneaking flips the side output, and a plain use rotates the forward output.
        BlockState configuredState = player.isShiftKeyDown()
                ? cycleSideOutputDirection(state)
                : cycleForwardOutputDirection(state);
        // UPDATE_ALL notifies neighbours and clients. The explicit wake afterwards makes the
        // junction's own block entity react to its new routing.
        level.setBlock(pos, configuredState, Block.UPDATE_ALL);
        wakeJunction(level, pos);
        PipeMaintenanceService.showRouteChanged((ServerLevel) level, pos, false);
        return InteractionResult.SUCCESS;
    }

    /**
     * Rotating forward by 90 degrees always makes the old side parallel to the new forward, so the
     * side resets to clockwise. Forward north with side west becomes forward east with side south.
     */
    static BlockState cycleForwardOutputDirection(BlockState state) {
        Direction forwardOutputDirection = getForwardOutputDirection(state).getClockWise();
        return state
                .setValue(FACING, forwardOutputDirection)
                .setValue(
                        SIDE_OUTPUT_DIRECTION,
                        normalizeSideOutputDirection(forwardOutputDirection, getSideOutputDirection(state))
                );
    }

    static BlockState cycleSideOutputDirection(BlockState state) {
        Direction forwardOutputDirection = getForwardOutputDirection(state);
        // Toggles between the two perpendicular faces. With forward north, east becomes west, and
        // any other stored value becomes east.
        Direction sideOutputDirection = getSideOutputDirection(state) == forwardOutputDirection.getClockWise()
                ? forwardOutputDirection.getCounterClockWise()
                : forwardOutputDirection.getClockWise();
        return state.setValue(SIDE_OUTPUT_DIRECTION, sideOutputDirection);
    }

    // The side output must be perpendicular to the forward output; otherwise fall back to clockwise.
    private static Direction normalizeSideOutputDirection(
            Direction forwardOutputDirection,
            Direction sideOutputDirection
    ) {
        // For example, forward north with a stored side of south returns east.
        return sideOutputDirection.getAxis() == forwardOutputDirection.getAxis()
                ? forwardOutputDirection.getClockWise()
                : sideOutputDirection;
    }

    private static VoxelShape getSideBranchShape(Direction sideOutputDirection) {
        return switch (sideOutputDirection) {
            case NORTH -> NORTH_BRANCH_SHAPE;
            case EAST -> EAST_BRANCH_SHAPE;
            case SOUTH -> SOUTH_BRANCH_SHAPE;
            case WEST -> WEST_BRANCH_SHAPE;
            // Reached only for vertical directions, which get no branch.
            default -> Shapes.empty();
        };
    }

    /**
     * Does nothing when the reader is not a full Level or when no junction block entity sits at
     * pos.
     */
    private static void wakeJunction(LevelReader level, BlockPos pos) {
        if (level instanceof Level concreteLevel
                && concreteLevel.getBlockEntity(pos) instanceof DistributionJunctionBlockEntity junction) {
            junction.onNeighborTransportChanged();
        }
    }
}
