/*
 * Holds the fishing rules a worker follows at a fishing station. createWaitTime picks how many
 * ticks a cast takes, and generateCatch rolls a catch from a fishing loot table chosen by weights
 * that shift with luck and with whether the water is open. tryCommitCatch moves the station's
 * pending catch into its output all at once or not at all. damageRodAfterCatch then wears down the
 * rod in slot 0 and reports whether it is gone.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.FishingStationBlockEntity;
import com.minetix.miniworkers.entity.MiniWorkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class FishingStationWorkService {
    /**
     * Range, in ticks and inclusive at both ends, from which each cast's base wait is drawn.
     */
    public static final int MIN_WAIT_TICKS = 200;
    public static final int MAX_WAIT_TICKS = 600;
    /**
     * Lowest wait allowed after the enchantment reduction is subtracted.
     */
    private static final int MIN_ENCHANTED_WAIT_TICKS = 80;

    private FishingStationWorkService() {
    }

    /**
     * The enchantment's fishing time reduction is multiplied by 20 to turn seconds into ticks and
     * subtracted from the base wait. Example: base 200 with a reduction of 5.0 gives 100 ticks; a
     * reduction of 7.5 gives 50, which is raised to 80.
     */
    public static int createWaitTime(ServerLevel level, ItemStack rod, MiniWorkerEntity fisher) {
        int baseWait = level.getRandom().nextIntBetweenInclusive(MIN_WAIT_TICKS, MAX_WAIT_TICKS);
        int reduction = Math.round(EnchantmentHelper.getFishingTimeReduction(level, rod, fisher) * 20.0F);
        return Math.max(MIN_ENCHANTED_WAIT_TICKS, baseWait - reduction);
    }

    /**
     * Loot is rolled at the centre of the station's target water block, with the fisher given as
     * both acting and attacking entity and the rod's luck applied. Empty stacks are dropped, and
     * the result is an unmodifiable list.
     */
    public static List<ItemStack> generateCatch(
            ServerLevel level,
            FishingStationBlockEntity station,
            MiniWorkerEntity fisher,
            ItemStack rod
    ) {
        Vec3 origin = Vec3.atCenterOf(station.getWaterTarget().waterPos());
        int luck = EnchantmentHelper.getFishingLuckBonus(level, rod, fisher);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, origin)
                .withParameter(LootContextParams.TOOL, rod)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, fisher)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, fisher)
                .withLuck(luck)
                .create(LootContextParamSets.FISHING);
        // The table is one of the junk, treasure and fish tables, chosen by the weighted roll
        // below.
        ResourceKey<LootTable> category = selectLootCategory(level, station.getWaterTarget().waterPos(), luck);
        LootTable lootTable = level.getServer().reloadableRegistries().getLootTable(category);
        List<ItemStack> catches = new ArrayList<>();
        for (ItemStack stack : lootTable.getRandomItems(params)) {
            if (!stack.isEmpty()) {
                catches.add(stack.copy());
            }
        }
        // Ensures every catch holds at least one item: a single cod stands in when the table
        // yields nothing.
        if (catches.isEmpty()) {
            catches.add(new ItemStack(Items.COD));
        }
        return List.copyOf(catches);
    }

    /**
     * Junk loses 2 weight per luck level, treasure gains 2 but only in open water, and fish loses
     * 1; none drops below 0. Example: luck 0 in open water gives 10, 5 and 85 out of 100, so rolls
     * 0 to 9 are junk and 10 to 14 are treasure; luck 3 with no open water gives 4, 0 and 82.
     */
    private static ResourceKey<LootTable> selectLootCategory(ServerLevel level, BlockPos waterPos, int luck) {
        int junkWeight = Math.max(0, 10 - 2 * luck);
        int treasureWeight = isOpenWater(level, waterPos) ? Math.max(0, 5 + 2 * luck) : 0;
        int fishWeight = Math.max(0, 85 - luck);
        int roll = level.getRandom().nextInt(junkWeight + treasureWeight + fishWeight);
        if (roll < junkWeight) {
            return BuiltInLootTables.FISHING_JUNK;
        }
        if (roll < junkWeight + treasureWeight) {
            return BuiltInLootTables.FISHING_TREASURE;
        }
        return BuiltInLootTables.FISHING_FISH;
    }

    /**
     * Checks a 5 × 5 column around the water block. The layer below and the water's own layer must
     * all be water source blocks with no collision shape, and the two layers above must be air or
     * lily pads. The first block that fails ends the scan with false.
     */
    private static boolean isOpenWater(ServerLevel level, BlockPos waterPos) {
        for (int yOffset = -1; yOffset <= 2; yOffset++) {
            for (int xOffset = -2; xOffset <= 2; xOffset++) {
                for (int zOffset = -2; zOffset <= 2; zOffset++) {
                    BlockPos pos = waterPos.offset(xOffset, yOffset, zOffset);
                    if (yOffset <= 0) {
                        BlockState state = level.getBlockState(pos);
                        FluidState fluidState = state.getFluidState();
                        if (!fluidState.is(FluidTags.WATER)
                                || !fluidState.isSource()
                                || !state.getCollisionShape(level, pos).isEmpty()) {
                            return false;
                        }
                    } else {
                        BlockState state = level.getBlockState(pos);
                        if (!state.isAir() && !state.is(Blocks.LILY_PAD)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * All stacks go into the output in one transaction, which is committed only if every stack
     * fits completely; otherwise it returns false and the output is left as it was.
     */
    public static boolean tryCommitCatch(FishingStationBlockEntity station) {
        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack stack : station.getPendingCatchItems()) {
                int inserted = ResourceHandlerUtil.insertStacking(
                        station.getOutputHandler(),
                        ItemResource.of(stack),
                        stack.getCount(),
                        transaction
                );
                if (inserted != stack.getCount()) {
                    return false;
                }
            }
            transaction.commit();
            return true;
        }
    }

    /**
     * Damages the rod in slot 0 by one point and marks the rod inventory changed. Returns true
     * when there is no rod or when the hit broke it and left the slot empty.
     */
    public static boolean damageRodAfterCatch(
            ServerLevel level,
            FishingStationBlockEntity station,
            MiniWorkerEntity fisher
    ) {
        ItemStack rod = station.getRodInventory().getItem(0);
        if (rod.isEmpty()) {
            return true;
        }

        rod.hurtAndBreak(1, level, fisher, item -> {});
        station.getRodInventory().setChanged();
        return rod.isEmpty();
    }
}
