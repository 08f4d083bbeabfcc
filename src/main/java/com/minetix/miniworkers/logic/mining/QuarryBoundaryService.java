/*
 * Keeps a ring of boundary pipe blocks on the edge of a mining area at its surface height, and
 * acts only where chunks are loaded. refreshLoadedBoundary walks the positions from getPerimeter
 * in two passes. The first pass turns existing pipes and replaceable, fluid-free blocks into pipes
 * whose four horizontal connection flags come from createState. The second pass recomputes the
 * flags on every pipe and sends them to clients without neighbour updates. removeLoadedBoundary
 * builds the same perimeter and turns each pipe on it back to air, leaving other blocks alone.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.block.QuarryBoundaryBlock;
import com.minetix.miniworkers.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class QuarryBoundaryService {
    private QuarryBoundaryService() {
    }

    public static void refreshLoadedBoundary(ServerLevel level, MiningArea area) {
        List<BlockPos> perimeter = getPerimeter(area);
        Set<BlockPos> perimeterSet = new HashSet<>(perimeter);

        for (BlockPos pos : perimeter) {
            if (!level.isLoaded(pos)) {
                continue;
            }

            BlockState current = level.getBlockState(pos);
            // Existing pipes are always rebuilt, while any other block is only overwritten if it
            // is replaceable and holds no fluid, so solid terrain and water or lava stay put.
            if (!current.is(ModBlocks.QUARRY_BOUNDARY_PIPE.get()) && (!current.canBeReplaced() || !current.getFluidState().isEmpty())) {
                continue;
            }

            // The set, not the list, is passed on so that each neighbour check is a constant-time
            // lookup.
            BlockState desired = createState(level, pos, perimeterSet);
            if (!current.equals(desired)) {
                // UPDATE_ALL notifies neighbouring blocks as well as clients, because this may
                // place a brand-new block.
                level.setBlock(pos, desired, Block.UPDATE_ALL);
            }
        }

        // Second pass: re-link connections now that every placeable pipe exists.
        for (BlockPos pos : perimeter) {
            if (!level.isLoaded(pos) || !level.getBlockState(pos).is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())) {
                continue;
            }

            BlockState current = level.getBlockState(pos);
            BlockState desired = createState(level, pos, perimeterSet);
            if (!current.equals(desired)) {
                // Only the connection flags change here, so UPDATE_CLIENTS sends the new state to
                // clients without triggering neighbour updates.
                level.setBlock(pos, desired, Block.UPDATE_CLIENTS);
            }
        }
    }

    public static void removeLoadedBoundary(ServerLevel level, MiningArea area) {
        for (BlockPos pos : getPerimeter(area)) {
            if (level.isLoaded(pos) && level.getBlockState(pos).is(ModBlocks.QUARRY_BOUNDARY_PIPE.get())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Connections are horizontal only; a pipe never links up or down.
     */
    private static BlockState createState(ServerLevel level, BlockPos pos, Set<BlockPos> perimeter) {
        return ModBlocks.QUARRY_BOUNDARY_PIPE.get()
            .defaultBlockState()
            .setValue(QuarryBoundaryBlock.NORTH, connects(level, pos.north(), perimeter))
            .setValue(QuarryBoundaryBlock.EAST, connects(level, pos.east(), perimeter))
            .setValue(QuarryBoundaryBlock.SOUTH, connects(level, pos.south(), perimeter))
            .setValue(QuarryBoundaryBlock.WEST, connects(level, pos.west(), perimeter));
    }

    /**
     * A side connects when the neighbour is on this perimeter, loaded, and either already a pipe
     * or a replaceable block with no fluid. That is exactly a block the first pass would turn into
     * a pipe, so a pipe can link to one not placed yet. Because && binds tighter than ||, the
     * fluid test applies only to the replaceable case.
     */
    private static boolean connects(ServerLevel level, BlockPos neighbor, Set<BlockPos> perimeter) {
        return perimeter.contains(neighbor)
            && level.isLoaded(neighbor)
            && (level.getBlockState(neighbor).is(ModBlocks.QUARRY_BOUNDARY_PIPE.get()) || level.getBlockState(neighbor).canBeReplaced() && level.getFluidState(neighbor).isEmpty());
    }

    private static List<BlockPos> getPerimeter(MiningArea area) {
        // Capacity is the ring size. For minX 0..4 and minZ 0..2, the x loop adds 5 × 2 = 10
        // positions and the z loop adds 1 × 2 = 2, giving 12 positions with no corner repeated.
        List<BlockPos> positions = new ArrayList<>(Math.max(4, (area.width() + area.length()) * 2 - 4));
        int y = area.surfaceY();

        for (int x = area.minX(); x <= area.maxX(); x++) {
            positions.add(new BlockPos(x, y, area.minZ()));
            // When the area is a single row in z, the far row is the near row, so it is skipped to
            // avoid duplicates.
            if (area.maxZ() != area.minZ()) {
                positions.add(new BlockPos(x, y, area.maxZ()));
            }
        }

        // Starts one past minZ and stops before maxZ because the corners were already added by the
        // x loop.
        for (int z = area.minZ() + 1; z < area.maxZ(); z++) {
            positions.add(new BlockPos(area.minX(), y, z));
            if (area.maxX() != area.minX()) {
                positions.add(new BlockPos(area.maxX(), y, z));
            }
        }

        return positions;
    }
}
