package com.minetix.miniworkers.logic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Wrench maintenance on pipes and junctions: hands an item in transit to the player, and shows in
 * the world what a wrench click did.
 */
public final class PipeMaintenanceService {
    private PipeMaintenanceService() {
    }

    /**
     * Gives the stack to the player; whatever does not fit is dropped at the player's feet. An
     * empty stack does nothing.
     */
    public static void giveOrDropInternalItem(ServerLevel level, BlockPos pos, Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        // Inventory.add shrinks the stack by what it took, so what is left did not fit.
        player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(), stack);
        }
    }

    /**
     * The pipe holds an item, so the new route waits until it is empty.
     */
    public static void showRouteQueued(ServerLevel level, BlockPos pos) {
        spawnParticles(level, pos, false, 3);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, 0.9F);
    }

    public static void showRouteChanged(ServerLevel level, BlockPos pos, boolean express) {
        spawnParticles(level, pos, express, 6);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.4F, express ? 1.3F : 1.1F);
    }

    public static void showPendingRouteApplied(ServerLevel level, BlockPos pos, boolean express) {
        spawnParticles(level, pos, express, 4);
    }

    /**
     * Something is stored, so the route was left as it is.
     */
    public static void showOccupied(ServerLevel level, BlockPos pos) {
        if (PerformanceTuning.isParticleVisible(level, pos)) {
            level.sendParticles(ParticleTypes.SMOKE,
                    pos.getX() + 0.5D, pos.getY() + 0.8D, pos.getZ() + 0.5D,
                    4, 0.15D, 0.1D, 0.15D, 0.01D);
        }
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, 0.6F);
    }

    private static void spawnParticles(ServerLevel level, BlockPos pos, boolean express, int count) {
        if (!PerformanceTuning.isParticleVisible(level, pos)) {
            return;
        }
        level.sendParticles(express ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.HAPPY_VILLAGER,
                pos.getX() + 0.5D, pos.getY() + 0.7D, pos.getZ() + 0.5D,
                count, 0.2D, 0.1D, 0.2D, 0.0D);
    }
}
