/*
 * Defines the farm station block, a block with a block entity whose only state property is
 * ENABLED, which starts true. Placing it creates a FarmStationBlockEntity. On the server,
 * getTicker routes each tick to FarmStationBlockEntity.serverTick. Using the block with an empty
 * hand opens the block entity's menu on the server.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Farm station block; its worker tends the crops around it. ENABLED is stored in the block state and pauses the station when false.
 */
public class FarmStationBlock extends BaseEntityBlock {
    /**
     * simpleCodec wraps the single-argument constructor, and codec() returns this for serializing
     * the block type.
     */
    public static final MapCodec<FarmStationBlock> CODEC = simpleCodec(FarmStationBlock::new);

    /**
     * The shared vanilla enabled property keeps the standard "enabled" name in saved block states.
     */
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;

    public FarmStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // ENABLED was already registered by createBlockStateDefinition during the superclass
        // constructor, so this setValue is valid; new stations start enabled.
        registerDefaultState(stateDefinition.any().setValue(ENABLED, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed station gets its own block entity at its position.
        return new FarmStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
                                                                             BlockState state,
                                                                             BlockEntityType<T> type) {
        // Only the server ticks the station.
        if (level.isClientSide()) {
            return null;
        }

        // The helper yields a ticker only if type is the registered farm station type; for any
        // other type it returns null and nothing ticks.
        return createTickerHelper(type, ModBlockEntities.FARM_STATION.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        FarmStationBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The menu opens only on the server; SUCCESS on both sides keeps the hand swing.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FarmStationBlockEntity station) {
            // The block entity acts as the menu provider handed to openMenu.
            player.openMenu(station);
        }
        // A missing block entity, or one of another class, still yields SUCCESS but opens no menu.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Any property the constructor or the block entity sets on this block's state must be
        // added here first.
        builder.add(ENABLED);
    }
}
