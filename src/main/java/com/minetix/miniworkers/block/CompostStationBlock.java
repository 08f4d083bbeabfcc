/*
 * Defines the compost station block, a block with a block entity whose state carries ENABLED and a
 * STAGE from 0 to 3, starting enabled at stage 0. Placing it creates a CompostStationBlockEntity.
 * On the server, getTicker hooks CompostStationBlockEntity.serverTick into every tick of that
 * block entity. Using the block with an empty hand opens the block entity's menu on the server.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.CompostStationBlockEntity;
import com.minetix.miniworkers.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Compost station block; it turns compostable items into bone meal. STAGE shows its progress. ENABLED is stored in the block state and pauses the station when false.
 */
public class CompostStationBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds this from the properties-only constructor; codec() returns it whenever
     * the game needs to serialize the block type.
     */
    public static final MapCodec<CompostStationBlock> CODEC = simpleCodec(CompostStationBlock::new);

    /**
     * Reuses the vanilla enabled property, so the saved state uses the standard name "enabled"
     * instead of a property of its own.
     */
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    /**
     * 0 empty, 1 partly filled, 2 composting, 3 finished; written by the block entity.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 3);

    public CompostStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // createBlockStateDefinition has already run inside the superclass constructor, so both
        // properties exist here; setting a property that was not registered there would throw.
        registerDefaultState(stateDefinition.any()
                .setValue(ENABLED, true)
                .setValue(STAGE, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CompostStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
                                                                             BlockState state,
                                                                             BlockEntityType<T> type) {
        // Only the server ticks the station.
        if (level.isClientSide()) {
            return null;
        }

        // createTickerHelper returns the lambda only when type matches the registered compost
        // station type, so a block entity of any other type gets no ticker.
        return createTickerHelper(type, ModBlockEntities.COMPOST_STATION.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        CompostStationBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The menu opens only on the server; SUCCESS on both sides keeps the hand swing.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CompostStationBlockEntity station) {
            // The block entity itself is passed to openMenu as the menu provider.
            player.openMenu(station);
        }
        // With no block entity, or one of another type, at pos, the click still counts as handled
        // but opens nothing.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These two properties define every possible state of the block, and the constructor and
        // the block entity can only set properties that are listed here.
        builder.add(ENABLED, STAGE);
    }
}
