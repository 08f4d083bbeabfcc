/*
 * Extends a sorting pipe with a redstone gate. POWERED caches the last neighbour-signal reading,
 * and MODE decides whether power opens or closes the valve; isOpen combines the two and
 * isTransferEnabled returns it. Placement, neighbour changes and scheduled ticks re-read power
 * through refreshPower. refreshPower reads only loaded chunks and, when the value changes,
 * rewrites the state and wakes transport nodes at the valve and its six neighbours. An
 * empty-handed use cycles the mode, re-reads power and wakes the same nodes, then reports the
 * result with an overlay message and a lever click.
 */
package com.minetix.miniworkers.block;

import com.minetix.miniworkers.logic.TransportNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class RedstoneValvePipeBlock extends SortingPipeBlock {
    /**
     * Holds the last reading taken by readPower, not a live signal.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final EnumProperty<Mode> MODE = EnumProperty.create("mode", Mode.class);
    public static final float ITEM_GATE_PROGRESS = 0.8F;

    public RedstoneValvePipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts from the parent's registered default, so inherited property values are kept and
        // only these two are added.
        registerDefaultState(defaultBlockState()
                .setValue(POWERED, false)
                .setValue(MODE, Mode.CLOSED_WHEN_POWERED));
    }

    public enum Mode implements StringRepresentable {
        CLOSED_WHEN_POWERED("closed_when_powered"),
        OPEN_WHEN_POWERED("open_when_powered");

        private final String name;

        Mode(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static boolean isOpen(BlockState state) {
        // In open_when_powered the valve is open only while powered; in closed_when_powered it is
        // open only while unpowered. For example, powered true with closed_when_powered compares
        // true to false, so the valve is closed.
        return state.getValue(POWERED) == (state.getValue(MODE) == Mode.OPEN_WHEN_POWERED);
    }

    @Override
    public boolean isTransferEnabled(BlockState state) {
        return isOpen(state);
    }

    protected boolean shouldRedstoneWireConnectTo(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction side) {
        return side != null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties must be added too, or its setValue calls would fail on this
        // block's states.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED, MODE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // Takes the real signal at placement, so a valve placed next to a lit lever starts
        // powered.
        return state.setValue(POWERED, readPower(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Runs only on the server, and only when a different block was replaced, not when this
        // valve merely changed state.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            refreshPower(server, pos);
        }
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            Block neighbor,
            @Nullable Orientation orientation,
            boolean movedByPiston
    ) {
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
        if (level instanceof ServerLevel server) {
            refreshPower(server, pos);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Any tick scheduled for this block just re-reads the power.
        refreshPower(level, pos);
    }

    public static void refreshPower(ServerLevel level, BlockPos pos) {
        // Stops when the chunk isn't loaded. The state is read from the chunk directly so the
        // lookup never loads it.
        LevelChunk ownChunk = availableChunk(level, pos);
        if (ownChunk == null) {
            return;
        }

        BlockState state = ownChunk.getBlockState(pos);
        // This public helper may be given any position, so it checks that a valve is still there.
        if (!(state.getBlock() instanceof RedstoneValvePipeBlock)) {
            return;
        }

        boolean powered = readPower(level, pos);
        // Writes only on a change. UPDATE_CLIENTS syncs clients without sending neighbour updates,
        // so the write does not fire neighborChanged again.
        if (state.getValue(POWERED) != powered) {
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
            wakeLocal(level, pos);
        }
    }

    public static void wakeLocal(ServerLevel level, BlockPos pos) {
        wakeAt(level, pos);
        // Wakes the valve plus all six adjacent positions, including up and down.
        for (Direction side : Direction.values()) {
            wakeAt(level, pos.relative(side));
        }
    }

    private static void wakeAt(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = availableChunk(level, pos);
        // Any block entity implementing TransportNode is notified, whatever its block type.
        if (chunk != null && chunk.getBlockEntity(pos) instanceof TransportNode node) {
            node.onNeighborTransportChanged();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        // An item in either hand passes, so only a bare-handed use toggles the mode.
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }

        if (level instanceof ServerLevel server) {
            BlockState updated = state
                    .cycle(MODE)
                    .setValue(POWERED, readPower(server, pos));
            server.setBlock(pos, updated, Block.UPDATE_CLIENTS);
            wakeLocal(server, pos);
            player.sendOverlayMessage(Component.translatable(
                    "block.miniworkers.redstone_valve_pipe.status",
                    Component.translatable(
                            "block.miniworkers.redstone_valve_pipe.mode." + updated.getValue(MODE).getSerializedName()
                    ),
                    Component.translatable(
                            "block.miniworkers.redstone_valve_pipe." + (isOpen(updated) ? "open" : "closed")
                    )
            ));
            // A null player means everyone nearby hears the sound, including the user; the pitch
            // is higher when the valve opens.
            server.playSound(
                    null,
                    pos,
                    SoundEvents.LEVER_CLICK,
                    SoundSource.BLOCKS,
                    0.3F,
                    isOpen(updated) ? 1.2F : 0.8F
            );
        }
        return InteractionResult.SUCCESS;
    }

    // Reads the neighbour signal through a view that treats unloaded chunks as air instead of loading them.
    public static boolean readPower(Level level, BlockPos pos) {
        SignalGetter view = new SignalGetter() {
            @Override
            public BlockState getBlockState(BlockPos target) {
                // On a server only already-loaded chunks are read, and missing ones count as air.
                if (level instanceof ServerLevel server) {
                    LevelChunk chunk = availableChunk(server, target);
                    return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(target);
                }
                // Other levels check hasChunkAt before reading.
                return level.hasChunkAt(target) ? level.getBlockState(target) : Blocks.AIR.defaultBlockState();
            }

            @Override
            public @Nullable BlockEntity getBlockEntity(BlockPos target) {
                if (level instanceof ServerLevel server) {
                    LevelChunk chunk = availableChunk(server, target);
                    return chunk == null ? null : chunk.getBlockEntity(target);
                }
                return level.hasChunkAt(target) ? level.getBlockEntity(target) : null;
            }

            @Override
            public FluidState getFluidState(BlockPos target) {
                // Fluid is derived from the block state, so it follows the same air fallback.
                return getBlockState(target).getFluidState();
            }

            @Override
            public int getHeight() {
                return level.getHeight();
            }

            @Override
            public int getMinY() {
                return level.getMinY();
            }
        };
        // hasNeighborSignal queries the neighbours through this view rather than through the
        // level.
        return view.hasNeighborSignal(pos);
    }

    private static @Nullable LevelChunk availableChunk(ServerLevel level, BlockPos pos) {
        // Out-of-bounds positions give null. getChunkNow returns only an already-loaded chunk, or
        // null, without loading one; block x 35 maps to chunk x 2.
        return !level.isInValidBounds(pos)
                ? null
                : level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }
}
