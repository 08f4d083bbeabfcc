/*
 * Defines a pipe block whose state stores an output end (FACING), an input end, and a connected
 * flag for each end. On placement, PipeRouteResolver picks the route, with the player's facing as
 * a fallback. On the server, placement may then retarget one neighbouring pipe, after which
 * neighbour flags are refreshed and their block entities woken. A wrench cycles the output end, or
 * the input end when sneaking. If the pipe holds an item, the change is queued on the block entity
 * instead, and applyPendingRoute commits it once the pipe is empty. Ticking runs only on the
 * server, through SortingPipeBlockEntity.serverTick.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.logic.PipeMaintenanceService;
import com.minetix.miniworkers.logic.PipeRouteResolver;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class SortingPipeBlock extends BaseEntityBlock {
    /**
     * Returned by codec(); simpleCodec rebuilds the block from its Properties alone, so every
     * route detail lives in the block state properties below.
     */
    public static final MapCodec<SortingPipeBlock> CODEC = simpleCodec(SortingPipeBlock::new);

    /**
     * Holds the output end of the pipe; getOutputDirection reads it and falls back to NORTH for
     * states without it.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * The side items enter from. The stored value may equal FACING, so callers read it through
     * getInputDirection, which turns that case into a straight pipe.
     */
    public static final EnumProperty<Direction> INPUT_DIRECTION =
            EnumProperty.create("input_direction", Direction.class);
    /**
     * Written only by updateConnectionState, from PipeRouteResolver.canConnectTo for the input
     * end.
     */
    public static final BooleanProperty INPUT_CONNECTED =
            BooleanProperty.create("input_connected");
    /**
     * Written only by updateConnectionState, from PipeRouteResolver.canConnectTo for the output
     * end.
     */
    public static final BooleanProperty OUTPUT_CONNECTED =
            BooleanProperty.create("output_connected");

    /**
     * Coordinates are in sixteenths of a block, so the core is a 6-pixel cube centred at 8,8,8.
     */
    private static final VoxelShape CORE_SHAPE = Block.box(5.0, 5.0, 5.0, 11.0, 11.0, 11.0);
    /**
     * Each arm joins a 6-pixel tube from the block face to the centre with an 8-pixel flange 2
     * pixels deep at that face; for north, the tube spans z 0 to 8 and the flange z 0 to 2.
     */
    private static final VoxelShape NORTH_ARM_SHAPE = Shapes.or(
            Block.box(5.0, 5.0, 0.0, 11.0, 11.0, 8.0),
            Block.box(4.0, 4.0, 0.0, 12.0, 12.0, 2.0)
    );
    private static final VoxelShape SOUTH_ARM_SHAPE = Shapes.or(
            Block.box(5.0, 5.0, 8.0, 11.0, 11.0, 16.0),
            Block.box(4.0, 4.0, 14.0, 12.0, 12.0, 16.0)
    );
    private static final VoxelShape WEST_ARM_SHAPE = Shapes.or(
            Block.box(0.0, 5.0, 5.0, 8.0, 11.0, 11.0),
            Block.box(0.0, 4.0, 4.0, 2.0, 12.0, 12.0)
    );
    private static final VoxelShape EAST_ARM_SHAPE = Shapes.or(
            Block.box(8.0, 5.0, 5.0, 16.0, 11.0, 11.0),
            Block.box(14.0, 4.0, 4.0, 16.0, 12.0, 12.0)
    );
    private static final VoxelShape UP_ARM_SHAPE = Shapes.or(
            Block.box(5.0, 8.0, 5.0, 11.0, 16.0, 11.0),
            Block.box(4.0, 14.0, 4.0, 12.0, 16.0, 12.0)
    );
    private static final VoxelShape DOWN_ARM_SHAPE = Shapes.or(
            Block.box(5.0, 0.0, 5.0, 11.0, 8.0, 11.0),
            Block.box(4.0, 0.0, 4.0, 12.0, 2.0, 12.0)
    );

    public SortingPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A straight north-facing pipe with both ends unconnected; getStateForPlacement replaces
        // the route and flags when a player places it.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(INPUT_DIRECTION, Direction.SOUTH)
                .setValue(INPUT_CONNECTED, false)
                .setValue(OUTPUT_CONNECTED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public int getTravelDurationTicks() {
        // Every pipe of this class reports the shared tuning constant.
        return PerformanceTuning.PIPE_TRAVEL_TIME_TICKS;
    }

    /**
     * Plain and express pipes always pass items; the redstone valve overrides this.
     */
    public boolean isTransferEnabled(BlockState state) {
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Output is the clicked vertical face when there is a vertical neighbour to join,
        // otherwise the player's horizontal facing; the fallback input is its opposite, so the
        // fallback is always a straight pipe.
        Direction fallbackOutputDirection = getFallbackOutputDirection(context);
        Direction fallbackInputDirection = fallbackOutputDirection.getOpposite();

        // The resolver receives the fallback pair, the direction back toward the block that was
        // clicked, and a look-based preference; a null result keeps the straight fallback.
        PipeRouteResolver.PipeRoute route = PipeRouteResolver.resolveRouteForNewPipe(
                context.getLevel(),
                context.getClickedPos(),
                fallbackInputDirection,
                fallbackOutputDirection,
                context.getClickedFace().getOpposite(),
                getPreferredLookDirection(context, context.getClickedFace().getOpposite()));

        Direction inputDirection = route != null ? route.inputDirection() : fallbackInputDirection;
        Direction outputDirection = route != null ? route.outputDirection() : fallbackOutputDirection;

        BlockState state = defaultBlockState()
                .setValue(FACING, outputDirection)
                .setValue(INPUT_DIRECTION, inputDirection);
        // Connection flags are computed against the world as it is before the block is set.
        return updateConnectionState(state, context.getLevel(), context.getClickedPos());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new SortingPipeBlockEntity(worldPosition, blockState);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level,
            BlockState blockState,
            BlockEntityType<T> type) {
        // Returning null on the client keeps all transport logic server-side; createTickerHelper
        // yields a ticker only when the requested type is SORTING_PIPE.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                type,
                ModBlockEntities.SORTING_PIPE.get(),
                (tickerLevel, tickerPos, tickerState, pipe) -> SortingPipeBlockEntity.serverTick(tickerLevel, tickerPos, tickerState, pipe));
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context) {
        // getInputDirection never returns the output direction, so the outline is always the core
        // plus two distinct arms.
        Direction outputDirection = getOutputDirection(state);
        Direction inputDirection = getInputDirection(state);

        return Shapes.or(
                CORE_SHAPE,
                getArmShape(inputDirection),
                getArmShape(outputDirection));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // An empty occlusion shape means this block never hides the faces of adjacent blocks.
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
            RandomSource random) {
        Direction outputDirection = state.getValue(FACING);
        Direction inputDirection = getInputDirection(state);
        // Neighbours beside the pipe's two ends cannot change its connections, so their updates
        // leave the state to the default handling.
        if (directionToNeighbour != outputDirection && directionToNeighbour != inputDirection) {
            return super.updateShape(state, level, ticks, pos, directionToNeighbour,
                    neighbourPos, neighbourState, random);
        }

        // The block entity is woken before the flags are recomputed; the returned state carries
        // the new flags for the end that faced the changed neighbour.
        wakePipe(level, pos);
        return updateConnectionState(state, level, pos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Both ends rotate together, so a corner stays a corner; UP and DOWN are unchanged by a
        // horizontal Rotation.
        return state
                .setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(INPUT_DIRECTION, rotation.rotate(state.getValue(INPUT_DIRECTION)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is reduced to the rotation that mirror gives for the output direction, and
        // rotate then applies that same rotation to both ends.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void onPlace(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Runs only on the server and only when the block was not already this block, so a state
        // change of an existing pipe does not retarget neighbours. A neighbour is retargeted
        // first, so the flag refresh that follows sees its new route.
        if (!level.isClientSide() && !oldState.is(this)) {
            updateRouteAfterPlacement(level, pos);
            refreshNeighbourConnections(level, pos);
            wakePipe(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Neighbouring pipes recompute their flags so any end facing this emptied position becomes
        // unconnected.
        refreshNeighbourConnections(level, pos);
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack itemStack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult) {
        // Only the pipe wrench configures the route; any other item falls through to default
        // handling.
        if (itemStack.is(ModItems.PIPE_WRENCH.get())) {
            return configurePipe(state, level, pos, player);
        }

        return super.useItemOn(itemStack, state, level, pos, player, hand, hitResult);
    }

    private static InteractionResult configurePipe(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player) {
        // The client only reports success; the route change and messages happen on the server.
        if (!level.isClientSide()) {
            if (!(level.getBlockEntity(pos) instanceof SortingPipeBlockEntity blockEntity)) {
                return InteractionResult.SUCCESS;
            }

            // A pipe carrying an item cannot change its route at once. Sneaking extracts the item
            // for the player and then commits any queued route through applyPendingRoute. A plain
            // click queues a manual route instead.
            if (blockEntity.hasInternalItem()) {
                if (player.isShiftKeyDown()) {
                    PipeMaintenanceService.giveOrDropInternalItem(
                            (ServerLevel) level,
                            pos,
                            player,
                            blockEntity.extractInternalItemForMaintenance());
                    applyPendingRoute(level, pos, blockEntity);
                } else {
                    // Cycling starts from the already queued route when there is one, so repeated
                    // clicks keep stepping the output instead of restarting from the current
                    // state.
                    BlockState pendingBaseState = stateWithRoute(state, blockEntity.getPendingRoute());
                    BlockState requestedState = cycleOutputDirection(pendingBaseState);
                    PipeRouteResolver.PipeRoute requestedRoute = new PipeRouteResolver.PipeRoute(
                            getInputDirection(requestedState),
                            getOutputDirection(requestedState));
                    // The true argument marks the route as manual; the queued notice shows only
                    // when queueRoute accepts it.
                    if (blockEntity.queueRoute(requestedRoute, true)) {
                        PipeMaintenanceService.showRouteQueued((ServerLevel) level, pos);
                    }
                }
                return InteractionResult.SUCCESS;
            }

            // An empty pipe applies the change immediately, so any queued route is discarded
            // first. Sneaking cycles the input end, and a plain click cycles the output end.
            blockEntity.clearPendingRoute();
            BlockState configuredState = player.isShiftKeyDown()
                    ? cycleInputDirection(state)
                    : cycleOutputDirection(state);
            configuredState = updateConnectionState(configuredState, level, pos);
            // Flag 3 updates neighbours and sends the change to clients; the neighbour refresh and
            // wake then let adjoining pipes and this block entity react.
            level.setBlock(pos, configuredState, 3);
            refreshNeighbourConnections(level, pos);
            wakePipe(level, pos);
            PipeMaintenanceService.showRouteChanged(
                    (ServerLevel) level,
                    pos,
                    state.getBlock() instanceof ExpressSortingPipeBlock);
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Returns true once a pending route is committed, even if the state was already equal to it.
     * Returns false on the client, while an item is inside, or with nothing queued. A route is
     * also dropped with false when the block is no longer a pipe or both ends match, or when an
     * automatic route's required neighbour connection is no longer valid; manual routes skip that
     * check.
     */
    public static boolean applyPendingRoute(
            Level level,
            BlockPos pos,
            SortingPipeBlockEntity blockEntity) {
        if (level.isClientSide() || blockEntity.hasInternalItem()) {
            return false;
        }

        PipeRouteResolver.PipeRoute pendingRoute = blockEntity.getPendingRoute();
        if (pendingRoute == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SortingPipeBlock) || pendingRoute.inputDirection() == pendingRoute.outputDirection()) {
            blockEntity.clearPendingRoute();
            return false;
        }

        Direction requiredConnection = blockEntity.getPendingRequiredConnection();
        if (!blockEntity.hasManualPendingRoute()
                && requiredConnection != null
                && !PipeRouteResolver.isRequiredRouteConnectionValid(
                level,
                pos,
                pendingRoute,
                requiredConnection)) {
            blockEntity.clearPendingRoute();
            return false;
        }

        // Compared against the state before the route is written, so the applied notice appears
        // only when an end actually moves.
        boolean routeChanged = getInputDirection(state) != pendingRoute.inputDirection()
                || getOutputDirection(state) != pendingRoute.outputDirection();
        blockEntity.clearPendingRoute();
        BlockState updatedState = applyRouteAndConnections(state, level, pos, pendingRoute);
        // The block is written and neighbours refreshed only when something changed, but the pipe
        // is always woken.
        if (!updatedState.equals(state)) {
            level.setBlock(pos, updatedState, 3);
            refreshNeighbourConnections(level, pos);
        }
        wakePipe(level, pos);
        if (routeChanged && level instanceof ServerLevel serverLevel) {
            PipeMaintenanceService.showPendingRouteApplied(
                    serverLevel,
                    pos,
                    state.getBlock() instanceof ExpressSortingPipeBlock);
        }
        return true;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, INPUT_DIRECTION, INPUT_CONNECTED, OUTPUT_CONNECTED);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never plan paths through the pipe.
        return false;
    }

    private static BlockState updateConnectionState(BlockState state, BlockGetter level, BlockPos pos) {
        Direction outputDirection = getOutputDirection(state);
        Direction inputDirection = getInputDirection(state);
        // The input end is tested with false and the output end with true, and each result is
        // stored in its own flag.
        return state
                .setValue(INPUT_CONNECTED, PipeRouteResolver.canConnectTo(level, pos, inputDirection, false))
                .setValue(OUTPUT_CONNECTED, PipeRouteResolver.canConnectTo(level, pos, outputDirection, true));
    }

    private static void updateRouteAfterPlacement(Level level, BlockPos pos) {
        // Re-reads the world, since onPlace runs after the block is set and the position may no
        // longer hold a pipe.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SortingPipeBlock)) {
            return;
        }

        retargetSingleExistingNeighbour(level, pos, state);
    }

    // Only retargets when exactly one neighbouring pipe would need a different route.
    private static void retargetSingleExistingNeighbour(Level level, BlockPos pos, BlockState newPipeState) {
        BlockPos retargetPos = null;
        PipeRouteResolver.PipeRoute retargetRoute = null;
        Direction requiredConnection = null;
        int retargetCount = 0;

        // Counts the neighbours whose resolved route differs from their current one, keeping the
        // last such neighbour. requiredConnection points from that neighbour back to the new pipe.
        // With two such neighbours the count is 2 and none is retargeted.
        for (Direction direction : PipeRouteResolver.ROUTE_DIRECTIONS) {
            PipeRouteResolver.PipeRoute route = PipeRouteResolver.resolveRetargetForExistingNeighbor(
                    level,
                    pos,
                    direction,
                    newPipeState);
            if (route == null) {
                continue;
            }

            BlockState existingState = level.getBlockState(pos.relative(direction));
            if (getInputDirection(existingState) != route.inputDirection()
                    || getOutputDirection(existingState) != route.outputDirection()) {
                retargetCount++;
                retargetPos = pos.relative(direction);
                retargetRoute = route;
                requiredConnection = direction.getOpposite();
            }
        }

        if (retargetCount != 1 || retargetPos == null || retargetRoute == null || requiredConnection == null) {
            return;
        }

        BlockState retargetState = level.getBlockState(retargetPos);
        if (getInputDirection(retargetState) == retargetRoute.inputDirection()
                && getOutputDirection(retargetState) == retargetRoute.outputDirection()) {
            return;
        }

        // A neighbour carrying an item gets the route queued as automatic, tied to its connection
        // back to the new pipe. A neighbour with a manual pending route keeps it untouched, and
        // any other neighbour drops stale queued routes and is rewritten now.
        if (level.getBlockEntity(retargetPos) instanceof SortingPipeBlockEntity retargetPipe) {
            if (retargetPipe.hasInternalItem()) {
                if (retargetPipe.queueAutomaticRoute(retargetRoute, requiredConnection)
                        && level instanceof ServerLevel serverLevel) {
                    PipeMaintenanceService.showRouteQueued(serverLevel, retargetPos);
                }
                return;
            }

            if (retargetPipe.hasManualPendingRoute()) {
                return;
            }

            retargetPipe.clearPendingRoute();
        }

        BlockState updatedState = applyRouteAndConnections(retargetState, level, retargetPos, retargetRoute);
        // Written and refreshed only when the route or flags differ, so an already matching
        // neighbour costs no block update.
        if (!updatedState.equals(retargetState)) {
            level.setBlock(retargetPos, updatedState, 3);
            refreshNeighbourConnections(level, retargetPos);
        }
    }

    private static BlockState applyRouteAndConnections(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            PipeRouteResolver.PipeRoute route) {
        // Sets both ends and then recomputes both connection flags for the new route.
        return updateConnectionState(
                state.setValue(INPUT_DIRECTION, route.inputDirection())
                        .setValue(FACING, route.outputDirection()),
                level,
                pos);
    }

    private static BlockState stateWithRoute(
            BlockState state,
            PipeRouteResolver.@Nullable PipeRoute route) {
        // Unlike applyRouteAndConnections, this leaves the flags as they were; it only provides
        // the base for cycling a queued route.
        if (route == null) {
            return state;
        }

        return state
                .setValue(INPUT_DIRECTION, route.inputDirection())
                .setValue(FACING, route.outputDirection());
    }

    private static void refreshNeighbourConnections(Level level, BlockPos pos) {
        // Each route direction is checked, and only neighbours that are pipes are touched.
        for (Direction direction : PipeRouteResolver.ROUTE_DIRECTIONS) {
            refreshPipeConnection(level, pos.relative(direction));
        }
    }

    private static void refreshPipeConnection(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SortingPipeBlock)) {
            return;
        }

        // The block is written only on a real flag change, but the pipe is woken either way so it
        // rechecks transport.
        BlockState refreshedState = updateConnectionState(state, level, pos);
        if (!refreshedState.equals(state)) {
            level.setBlock(pos, refreshedState, 3);
        }
        wakePipe(level, pos);
    }

    private static void wakePipe(LevelReader level, BlockPos pos) {
        // updateShape supplies only a LevelReader, so block entities are reached only when it is a
        // full Level.
        if (level instanceof Level concreteLevel
                && concreteLevel.getBlockEntity(pos) instanceof SortingPipeBlockEntity pipe) {
            pipe.onNeighborTransportChanged();
        }
    }

    public static Direction getOutputDirection(BlockState state) {
        // States without FACING, such as other blocks, read as NORTH, so getInputDirection gives
        // SOUTH for them.
        return state.hasProperty(FACING) ? state.getValue(FACING) : Direction.NORTH;
    }

    public static Direction getInputDirection(BlockState state) {
        Direction outputDirection = getOutputDirection(state);
        if (!state.hasProperty(INPUT_DIRECTION)) {
            return outputDirection.getOpposite();
        }

        // An input equal to the output is treated as a straight pipe.
        Direction inputDirection = state.getValue(INPUT_DIRECTION);
        // For example, FACING east with INPUT_DIRECTION east reads as input west.
        return inputDirection == outputDirection ? outputDirection.getOpposite() : inputDirection;
    }

    public static boolean isCornerRoute(BlockState state) {
        // Input north with output east differ in axis and form a corner; input north with output
        // south share an axis and form a straight pipe.
        return getInputDirection(state).getAxis() != getOutputDirection(state).getAxis();
    }

    private static BlockState cycleOutputDirection(BlockState state) {
        Direction inputDirection = getInputDirection(state);
        // The new output skips the current input, so the pipe never ends up with both ends on one
        // side.
        Direction outputDirection = nextRouteDirection(getOutputDirection(state), inputDirection);
        return state.setValue(FACING, outputDirection);
    }

    private static BlockState cycleInputDirection(BlockState state) {
        Direction outputDirection = getOutputDirection(state);
        // The new input skips the current output, matching cycleOutputDirection.
        Direction inputDirection = nextRouteDirection(getInputDirection(state), outputDirection);
        return state.setValue(INPUT_DIRECTION, inputDirection);
    }

    private static Direction nextRouteDirection(Direction currentDirection, Direction excludedDirection) {
        // A direction missing from ROUTE_DIRECTIONS is treated as index 0, so the search starts
        // from the entry after the first.
        int currentIndex = 0;
        for (int index = 0; index < PipeRouteResolver.ROUTE_DIRECTIONS.length; index++) {
            if (PipeRouteResolver.ROUTE_DIRECTIONS[index] == currentDirection) {
                currentIndex = index;
                break;
            }
        }

        // Steps forward with wrap-around; from index i the next entry is i+1, or i+2 when i+1 is
        // the excluded direction. The last step returns to the current direction itself, so the
        // final return is reached only when every entry equals the excluded one.
        for (int offset = 1; offset <= PipeRouteResolver.ROUTE_DIRECTIONS.length; offset++) {
            Direction nextDirection = PipeRouteResolver.ROUTE_DIRECTIONS[
                    (currentIndex + offset) % PipeRouteResolver.ROUTE_DIRECTIONS.length];
            if (nextDirection != excludedDirection) {
                return nextDirection;
            }
        }

        return currentDirection;
    }

    private static Direction getFallbackOutputDirection(BlockPlaceContext context) {
        Direction clickedFace = context.getClickedFace();
        // Clicking a top or bottom face makes the pipe vertical only when a connectable neighbour
        // lies above or below; otherwise the output follows the player's horizontal facing.
        if (clickedFace.getAxis().isVertical()
                && hasVerticalPlacementContext(context.getLevel(), context.getClickedPos(), clickedFace)) {
            return clickedFace;
        }

        return context.getHorizontalDirection();
    }

    private static Direction getPreferredLookDirection(BlockPlaceContext context, Direction primaryDirection) {
        // When the pipe attaches vertically, the preferred other end is the far vertical side.
        if (primaryDirection.getAxis().isVertical()) {
            return primaryDirection.getOpposite();
        }

        if (context.getPlayer() != null) {
            // Look vector y is the sine of the upward look angle, so 0.75 means looking about 49
            // degrees up or down.
            double verticalLook = context.getPlayer().getLookAngle().y;
            if (verticalLook > 0.75) {
                return Direction.UP;
            }
            if (verticalLook < -0.75) {
                return Direction.DOWN;
            }
        }

        Direction horizontalDirection = context.getHorizontalDirection();
        // The horizontal facing is flipped when it equals the attached side, so the preference
        // never points back into the clicked block.
        return horizontalDirection == primaryDirection ? primaryDirection.getOpposite() : horizontalDirection;
    }

    private static boolean hasVerticalPlacementContext(Level level, BlockPos pos, Direction clickedFace) {
        Direction clickedNeighbourDirection = clickedFace.getOpposite();
        Direction oppositeVerticalDirection = clickedFace;
        // Both vertical sides count: the block that was clicked and the block on the opposite
        // side.
        return PipeRouteResolver.hasConnectableNeighbour(level, pos, clickedNeighbourDirection)
                || PipeRouteResolver.hasConnectableNeighbour(level, pos, oppositeVerticalDirection);
    }

    private static VoxelShape getArmShape(Direction direction) {
        // Covers all six directions, so every route end has an arm shape.
        return switch (direction) {
            case NORTH -> NORTH_ARM_SHAPE;
            case SOUTH -> SOUTH_ARM_SHAPE;
            case WEST -> WEST_ARM_SHAPE;
            case EAST -> EAST_ARM_SHAPE;
            case UP -> UP_ARM_SHAPE;
            case DOWN -> DOWN_ARM_SHAPE;
        };
    }
}
