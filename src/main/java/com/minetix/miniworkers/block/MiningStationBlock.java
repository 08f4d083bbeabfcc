package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.item.PipeWrenchItem;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.registry.ModBlockEntities;
import com.minetix.miniworkers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * Mining station block. The base block has no fixed tier: it takes upgrade cards and runs as a
 * quarry. The iron, diamond and netherite blocks have a fixed tier and run the worker miner.
 */
public class MiningStationBlock extends BaseEntityBlock {
    public static final MapCodec<MiningStationBlock> CODEC = simpleCodec(MiningStationBlock::new);

    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;

    /**
     * Null for the base block, whose tier comes from the upgrade card.
     */
    private final @Nullable MiningStationTier fixedTier;

    public MiningStationBlock(BlockBehaviour.Properties properties) {
        this(properties, null);
    }

    public MiningStationBlock(BlockBehaviour.Properties properties, @Nullable MiningStationTier fixedTier) {
        super(properties);
        this.fixedTier = fixedTier;
        registerDefaultState(stateDefinition.any().setValue(ENABLED, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public boolean supportsUpgradeCards() {
        return fixedTier == null;
    }

    public MiningStationTier resolveTier(ItemStack upgradeStack) {
        return fixedTier == null ? MiningStationTier.fromUpgradeStack(upgradeStack) : fixedTier;
    }

    /**
     * The quarry block uses the unified limit of its card's tier; fixed-tier blocks use the legacy
     * limit of their tier.
     */
    public int resolveMaxAreaSize(ItemStack upgradeStack) {
        return fixedTier == null
                ? MiningStationTier.fromUpgradeStack(upgradeStack).getUnifiedMaxAreaSize()
                : fixedTier.getMaxAreaSize();
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiningStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
                                                                             BlockState state,
                                                                             BlockEntityType<T> type) {
        // Only the server ticks the station.
        if (level.isClientSide()) {
            return null;
        }

        return createTickerHelper(type, ModBlockEntities.MINING_STATION.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        MiningStationBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Any other item passes through to the empty-hand interaction, which opens the menu.
        if (!stack.is(ModItems.PIPE_WRENCH.get())) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }

        // The wrench selects this station; a mining marker used next with the wrench binds to it.
        if (level instanceof ServerLevel serverLevel) {
            PipeWrenchItem.selectMiningStation(player, serverLevel, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiningStationBlockEntity station) {
            player.openMenu(station);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ENABLED);
    }
}
