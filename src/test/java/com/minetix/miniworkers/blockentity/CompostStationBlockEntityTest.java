/*
 * Tests the compost station. It draws compostable items one at a time into a point store. A batch
 * starts once the points reach 700, it can be paused, and it ends as bone meal in the output. The
 * `STAGE` block state tracks filling (1), composting (2), ready (0) and a held batch (3). The
 * tests drive it by script and read points, progress, status and inventories.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.CompostStationBlock;
import com.minetix.miniworkers.blockentity.CompostStationBlockEntity.CompostStatus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CompostStationBlockEntityTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @Test
    void compostStationTurnsSeedsIntoBoneMealAndShowsItOnItsScreen() {
        host.Launcher run = host.Launcher.forTests();
        // The script offers cobblestone and seeds through `put`, then tries to drop cobblestone
        // into screen slot 1 and bone meal into slot 9 by hand.
        String out = run.play("""
                fill -2 63 -2 2 63 2 minecraft:stone
                at 0 64 3
                hold miniworkers:compost_station
                place 0 64 0
                put 0 64 0 minecraft:cobblestone 5
                put 0 64 0 minecraft:wheat_seeds 23
                hold empty
                use 0 64 0
                carry minecraft:cobblestone 3
                click 1
                carry minecraft:bone_meal 1
                click 9
                screen
                tick 21
                """);
        // Cobblestone is refused as input, while all 23 seeds are accepted.
        assertTrue(out.contains("put 0 of 5 Cobblestone"), out);
        assertTrue(out.contains("put 23 of 23 Wheat Seeds"), out);
        // Slot 1 stays empty and the stack stays carried. Slot 9 refuses bone meal in the same
        // way.
        assertTrue(out.contains("slot 1: nothing; carrying 3 Cobblestone"), out);
        assertTrue(out.contains("slot 9: nothing; carrying 1 Bone Meal"), out);
        assertTrue(out.contains("text \"Filling\""), out);
        CompostStationBlockEntity station = (CompostStationBlockEntity) run.level().getBlockEntity(POS);
        // About one item a second, 30 points per wheat seed.
        assertEquals(30, station.getStoredCompostPoints());
        // 21 ticks consume one seed from 23, leaving 22, and stage 1 marks the station as filling.
        assertEquals(22, station.getInputInventory().getItem(0).getCount());
        assertEquals(1, stage(run));

        // 23 seeds make 690 points: no batch yet. The 24th reaches 700 and starts one.
        run.play("tick 500");
        // 23 × 30 = 690 is still below 700, so the stage stays at 1.
        assertEquals(690, station.getStoredCompostPoints());
        assertEquals(1, stage(run));
        // The 24th seed brings the store to at least 700 and starts a batch. `press 0` then pauses
        // it, and the button changes to "Start".
        out = run.play("""
                put 0 64 0 minecraft:wheat_seeds 1
                tick 22
                screen
                press 0
                screen
                """);
        assertEquals(2, stage(run));
        assertTrue(out.contains("text \"Composting\""), out);
        assertTrue(out.contains("text \"Paused\""), out);
        assertTrue(out.contains("button 0 \"Start\""), out);
        int progress = station.getCompostingProgress();
        run.play("tick 200");
        assertEquals(CompostStatus.PAUSED, station.getStatus());
        // Progress does not move during the 200 paused ticks.
        assertEquals(progress, station.getCompostingProgress());

        // After resuming, 1800 ticks plus 21 more finish the batch, and screen slot 9 shows one
        // bone meal.
        out = run.play("""
                press 0
                tick 1800
                screen
                tick 21
                screen
                """);
        assertTrue(out.contains("text \"Ready\""), out);
        assertTrue(out.contains("slot 9: minecraft:bone_meal x1"), out);
        assertEquals(1, station.getOutputInventory().getItem(0).getCount());
        assertEquals(0, stage(run));

        // Three wheat put into the input and the finished bone meal both drop as item entities
        // within two blocks when the station is broken.
        out = run.play("""
                put 0 64 0 minecraft:wheat 3
                close
                break 0 64 0
                """);
        List<ItemEntity> drops = run.level().getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(2));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.BONE_MEAL)), out);
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.WHEAT) && e.getItem().getCount() == 3), out);
    }

    @Test
    void fullOutputHoldsTheFinishedBatch() {
        host.Launcher run = host.Launcher.forTests();
        // Every output slot is filled with a full stack of bone meal before composting, so the
        // finished batch has nowhere to go.
        run.play("""
                block 0 63 0 minecraft:stone
                hold miniworkers:compost_station
                place 0 64 0
                """);
        CompostStationBlockEntity station = (CompostStationBlockEntity) run.level().getBlockEntity(POS);
        for (int slot = 0; slot < CompostStationBlockEntity.OUTPUT_SIZE; slot++) {
            station.getOutputInventory().setItem(slot, new ItemStack(Items.BONE_MEAL, 64));
        }
        // Nine hay blocks (85 points each) fill a batch of 700.
        run.play("put 0 64 0 minecraft:hay_block 9\ntick 2100");
        assertEquals(CompostStatus.OUTPUT_FULL, station.getStatus());
        assertEquals(3, stage(run));
        // Progress stays at 100 and the stage at 3 while the batch waits for room.
        assertEquals(100, station.getCompostingProgress());

        // Freeing slot 2 lets one bone meal in within 21 ticks.
        station.getOutputInventory().setItem(2, ItemStack.EMPTY);
        run.play("tick 21");
        assertEquals(1, station.getOutputInventory().getItem(2).getCount());
    }

    /**
     * Reads the `STAGE` property of the block at `POS`.
     */
    private static int stage(host.Launcher run) {
        return run.level().getBlockState(POS).getValue(CompostStationBlock.STAGE);
    }
}
