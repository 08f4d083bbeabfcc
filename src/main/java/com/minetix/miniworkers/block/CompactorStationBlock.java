/*
 * Compactor station block that pairs each placed block with a CompactorStationBlockEntity and sets
 * its fixed tier through a constructor. Ticking runs only on the server, where it hands each tick
 * to the block entity's static serverTick. A right-click opens the block entity's menu. The block
 * carries ENABLED and ACTIVE flags, and ACTIVE drives the client-side crit particles. Every tier
 * makes the same block entity type, and the tier can be read only through getTier.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.CompactorStationBlockEntity;
import com.minetix.miniworkers.logic.CompactorTier;
import com.minetix.miniworkers.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class CompactorStationBlock extends BaseEntityBlock {
    /**
     * simpleCodec takes only properties, so it resolves to the public one-argument constructor and
     * a decoded block carries the BASIC tier.
     */
    public static final MapCodec<CompactorStationBlock> CODEC = simpleCodec(CompactorStationBlock::new);

    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    /**
     * Reuses the vanilla LIT property under the name ACTIVE. animateTick reads it to decide
     * whether to emit particles.
     */
    public static final BooleanProperty ACTIVE = BlockStateProperties.LIT;

    /**
     * A 14x16x14 pixel box, inset one pixel on each horizontal side and full height.
     */
    private static final VoxelShape SHAPE = Block.box(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);

    private final CompactorTier tier;

    public CompactorStationBlock(BlockBehaviour.Properties properties) {
        this(properties, CompactorTier.BASIC);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Protected so that subclasses supply their own tier. setValue calls here only work because
     * createBlockStateDefinition adds both properties, and a new block starts enabled and
     * inactive.
     */
    protected CompactorStationBlock(BlockBehaviour.Properties properties, CompactorTier tier) {
        super(properties);
        this.tier = tier;
        registerDefaultState(stateDefinition.any()
                .setValue(ENABLED, true)
                .setValue(ACTIVE, false));
    }

    public CompactorTier getTier() {
        return tier;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CompactorStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
                                                                             BlockState state,
                                                                             BlockEntityType<T> type) {
        // Returning no ticker on the client means serverTick never runs there.
        if (level.isClientSide()) {
            return null;
        }

        // createTickerHelper gives back a ticker only when the requested type is the
        // COMPACTOR_STATION entity type, and null for any other type.
        return createTickerHelper(type, ModBlockEntities.COMPACTOR_STATION.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        CompactorStationBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The menu opens only on the server and only if the entity at pos really is a compactor.
        // Both sides still report SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CompactorStationBlockEntity compactor) {
            player.openMenu(compactor);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // An empty occlusion shape keeps neighbouring faces from being culled behind this
        // narrower-than-full-block box.
        return Shapes.empty();
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles appear only while ACTIVE is set, and then on about one display tick in 16,
        // when nextInt(16) returns 0.
        if (!state.getValue(ACTIVE) || random.nextInt(16) != 0) {
            return;
        }

        // x falls randomly between 0.35 and 0.65 across the block, y is fixed at 0.65, z is fixed
        // at 0.20, and the particle drifts slowly upward at 0.01.
        level.addParticle(
                ParticleTypes.CRIT,
                pos.getX() + 0.35D + random.nextDouble() * 0.3D,
                pos.getY() + 0.65D,
                pos.getZ() + 0.20D,
                0.0D,
                0.01D,
                0.0D
        );
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ENABLED, ACTIVE);
    }
}
