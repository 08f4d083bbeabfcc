// Stand-in for Minecraft's LevelReader: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends SignalGetter {
    boolean isClientSide();

    /** Every chunk of the stand-in is loaded. */
    default boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** True when no block above the position blocks motion or holds a fluid, up to the top of the world. */
    default boolean canSeeSky(BlockPos pos) {
        for (int y = Math.max(pos.getY() + 1, getMinY()); y <= getMaxY(); y++) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
