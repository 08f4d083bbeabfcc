/*
 * A directional pipe block whose block entity buffers items. Its state stores an output side
 * (FACING), an input side (INPUT_DIRECTION) and a FILL_LEVEL from 0 to 3. PipeRouteResolver picks
 * both sides at placement. Afterwards a pipe wrench cycles them, but only while the buffer is
 * empty, and an empty hand opens the buffer's menu. The block entity ticks only on the server. It
 * is notified when the input-side neighbour or the route changes, and it supplies the comparator
 * signal.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.BufferPipeBlockEntity;
import com.minetix.miniworkers.logic.PipeMaintenanceService;
import com.minetix.miniworkers.logic.PipeRouteResolver;
import com.minetix.miniworkers.registry.ModBlockEntities;
import com.minetix.miniworkers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class BufferPipeBlock extends BaseEntityBlock {
    public static final MapCodec<BufferPipeBlock> CODEC = simpleCodec(BufferPipeBlock::new);

    /**
     * These reuse SortingPipeBlock's property objects, so SortingPipeBlock's direction helpers
     * work on this block's states as well.
     */
    public static final EnumProperty<Direction> FACING = SortingPipeBlock.FACING;
    public static final EnumProperty<Direction> INPUT_DIRECTION = SortingPipeBlock.INPUT_DIRECTION;
    /**
     * The range 0..3 gives four fill steps. This class only sets the default of 0.
     */
    public static final IntegerProperty FILL_LEVEL = IntegerProperty.create("fill_level", 0, 3);
    /**
     * A 10-pixel central cube spanning 3 to 13 on every axis; the arms join onto its faces.
     */
    private static final VoxelShape CHAMBER = box(3, 3, 3, 13, 13, 13);

    public BufferPipeBlock(Properties properties) {
        super(properties);
        // The default state is a straight pipe with input on the south side and output on the
        // north.
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(INPUT_DIRECTION, Direction.SOUTH)
                .setValue(FILL_LEVEL, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Both getters delegate to SortingPipeBlock because the underlying properties are shared.
     */
    public static Direction getInputDirection(BlockState state) { return SortingPipeBlock.getInputDirection(state); }

    public static Direction getOutputDirection(BlockState state) { return SortingPipeBlock.getOutputDirection(state); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The route starts from the player's horizontal facing.
        Direction preferred = context.getHorizontalDirection();
        Direction clickedInput = context.getClickedFace().getOpposite();
        // Clicking a top or bottom face against a connectable block makes the pipe vertical. For
        // example, clicking the top of a connectable block gives clickedFace UP and clickedInput
        // DOWN, so preferred becomes UP and the pipe outputs up with its input facing down.
        if (context.getClickedFace().getAxis().isVertical()
                && PipeRouteResolver.hasConnectableNeighbour(context.getLevel(), context.getClickedPos(), clickedInput)) {
            preferred = context.getClickedFace();
        }
        PipeRouteResolver.PipeRoute route = PipeRouteResolver.resolveRouteForNewPipe(
                context.getLevel(), context.getClickedPos(), preferred.getOpposite(), preferred, clickedInput, preferred);
        // If the resolver finds no route (null), the state falls back to output on preferred and
        // input on its opposite.
        return defaultBlockState()
                .setValue(FACING, route == null ? preferred : route.outputDirection())
                .setValue(INPUT_DIRECTION, route == null ? preferred.getOpposite() : route.inputDirection());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BufferPipeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // On the client this returns null, so the buffer never ticks there. createTickerHelper
        // also yields null when the requested type is not the buffer pipe's.
        return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.BUFFER_PIPE.get(),
                (tickLevel, pos, tickedState, blockEntity) ->
                        BufferPipeBlockEntity.serverTick(tickLevel, pos, tickedState, blockEntity));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or the setValue calls in the constructor
        // would fail.
        builder.add(FACING, INPUT_DIRECTION, FILL_LEVEL);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating and mirroring transform both sides together, so input and output keep their
        // relative layout.
        return state.setValue(FACING, rotation.rotate(getOutputDirection(state)))
                .setValue(INPUT_DIRECTION, rotation.rotate(getInputDirection(state)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(getOutputDirection(state)))
                .setValue(INPUT_DIRECTION, mirror.mirror(getInputDirection(state)));
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is the chamber plus one arm on the input side and one on the output side.
        // For example, input SOUTH with output NORTH gives a straight tube through the block.
        return Shapes.or(CHAMBER,
                arm(getInputDirection(state)),
                arm(getOutputDirection(state)));
    }

    /**
     * Each arm is a 6x6-pixel duct (5 to 11) running 4 pixels from the block face to the chamber
     * wall. The switch covers all six directions.
     */
    private static VoxelShape arm(Direction side) {
        return switch (side) {
            case NORTH -> box(5, 5, 0, 11, 11, 4);
            case SOUTH -> box(5, 5, 12, 11, 11, 16);
            case WEST -> box(0, 5, 5, 4, 11, 11);
            case EAST -> box(12, 5, 5, 16, 11, 11);
            case UP -> box(5, 12, 5, 11, 16, 11);
            case DOWN -> box(5, 0, 5, 11, 4, 11);
        };
    }

    /**
     * An empty occlusion shape stops this partial block from hiding the faces of adjacent blocks.
     */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state) { return Shapes.empty(); }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // When the block entity is missing or of another type, the signal is 0.
        return level.getBlockEntity(pos) instanceof BufferPipeBlockEntity buffer ? buffer.getComparatorLevel() : 0;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction side, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Only changes on the input side are forwarded to the buffer; changes on other sides go
        // straight to the default handling.
        if (side == getInputDirection(state) && level.getBlockEntity(pos) instanceof BufferPipeBlockEntity buffer) {
            buffer.onNeighborChanged();
        }
        return super.updateShape(state, level, ticks, pos, side, neighborPos, neighbor, random);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Any item other than the wrench falls through to useWithoutItem, which opens the menu.
        if (!stack.is(ModItems.PIPE_WRENCH.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // On the client nothing changes, but SUCCESS is still returned so the hand swing plays.
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof BufferPipeBlockEntity buffer) {
            // The route is locked while items are stored; instead of rotating, the player sees a
            // marker and a message.
            if (buffer.hasStoredItems()) {
                PipeMaintenanceService.showOccupied(serverLevel, pos);
                player.sendOverlayMessage(Component.translatable("block.miniworkers.buffer_pipe.occupied"));
            } else {
                Direction input = getInputDirection(state);
                Direction output = getOutputDirection(state);
                // Sneaking cycles the input; otherwise the output cycles. Because next skips the
                // other side, input and output can never end up on the same side.
                if (player.isShiftKeyDown()) input = next(input, output);
                else output = next(output, input);
                // UPDATE_ALL notifies neighbours and syncs clients. Capabilities are invalidated
                // because the exposed sides have changed. The buffer is then refreshed for its new
                // input neighbour.
                level.setBlock(pos, state.setValue(INPUT_DIRECTION, input).setValue(FACING, output), Block.UPDATE_ALL);
                level.invalidateCapabilities(pos);
                buffer.onNeighborChanged();
                PipeMaintenanceService.showRouteChanged(serverLevel, pos, false);
            }
        }
        return InteractionResult.SUCCESS;
    }

    // Steps to the following route direction, skipping the excluded one.
    private static Direction next(Direction current, Direction excluded) {
        // This finds current's index by a linear search, then advances with wrap-around. If the
        // next entry equals excluded, the loop steps once more; for example, from the last index
        // it wraps to 0, and moves on to 1 if index 0 is excluded.
        int index = 0;
        while (PipeRouteResolver.ROUTE_DIRECTIONS[index] != current) index++;
        do {
            index = (index + 1) % PipeRouteResolver.ROUTE_DIRECTIONS.length;
        } while (PipeRouteResolver.ROUTE_DIRECTIONS[index] == excluded);
        return PipeRouteResolver.ROUTE_DIRECTIONS[index];
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BufferPipeBlockEntity buffer) {
            // The buffer block entity itself is passed as the menu provider.
            player.openMenu(buffer);
        }
        return InteractionResult.SUCCESS;
    }
}
