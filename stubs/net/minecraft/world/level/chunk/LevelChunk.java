// Stand-in for Minecraft's LevelChunk: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** A 16x16 column of the level; every column is loaded, and reads go to the level's storage. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos blockPos) {
        return level.getBlockState(blockPos);
    }

    public FluidState getFluidState(BlockPos blockPos) {
        return level.getFluidState(blockPos);
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos blockPos) {
        return level.getBlockEntity(blockPos);
    }

    /** Block entities are created with their block, so both creation types read the same. */
    public @Nullable BlockEntity getBlockEntity(BlockPos blockPos, EntityCreationType creationType) {
        return level.getBlockEntity(blockPos);
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
