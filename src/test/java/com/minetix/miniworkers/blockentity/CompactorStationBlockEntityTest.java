/*
 * Tests the compactor stations at their three tiers. A station compacts ingots into the block
 * chosen in its target slots, accepts only ingredients for those targets, pauses from its screen,
 * and holds a finished block while the output is full. Tests set targets through the screen (slot
 * 9) or with `setTarget`, insert items with `put`, and advance with `tick`. They read status,
 * inventories and the `ACTIVE` block state.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.CompactorStationBlock;
import com.minetix.miniworkers.blockentity.CompactorStationBlockEntity.CompactorStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CompactorStationBlockEntityTest {
    /**
     * Every station here sits at x 0 apart from the second station in the first test and the tier
     * loop, which use other x values.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @Test
    void compactorStationPacksIngotsIntoItsTargetBlock() {
        host.Launcher run = host.Launcher.forTests();
        // The iron block target is set by carrying it onto screen slot 9. Gold is then refused
        // because no gold target exists, while iron ingots are accepted. One tick is enough to
        // mark the block active.
        String out = run.play("""
                fill -2 63 -2 4 63 2 minecraft:stone
                at 0 64 3
                hold miniworkers:compactor_station
                place 0 64 0
                hold empty
                use 0 64 0
                carry minecraft:iron_block
                click 9
                screen
                close
                put 0 64 0 minecraft:gold_ingot 9
                put 0 64 0 minecraft:iron_ingot 18
                tick 1
                """);
        // Slot 9 shows an iron block while the player still carries one, so setting the target
        // does not use up the carried stack.
        assertTrue(out.contains("slot 9: 1 Iron Block (minecraft:iron_block); carrying 1 Iron Block"), out);
        // This screen is read before any ingredient goes in, which is why the status is "No
        // ingredients".
        assertTrue(out.contains("text \"No ingredients\""), out);
        assertTrue(out.contains("put 0 of 9 Gold Ingot"), out);
        assertTrue(out.contains("put 18 of 18 Iron Ingot"), out);
        assertTrue(run.level().getBlockState(POS).getValue(CompactorStationBlock.ACTIVE));

        CompactorStationBlockEntity station = (CompactorStationBlockEntity) run.level().getBlockEntity(POS);
        // 86 more ticks cover two of the basic tier's 40-tick cycles plus delivery. The 18 ingots
        // become two blocks, the input empties, and the station goes inactive.
        run.play("tick 86");
        // The stacks are compared by string form, which checks the item and the count at once.
        assertEquals(new ItemStack(Items.IRON_BLOCK, 2).toString(), station.getOutputInventory().getItem(0).toString());
        assertTrue(station.getInputInventory().isEmpty());
        assertFalse(run.level().getBlockState(POS).getValue(CompactorStationBlock.ACTIVE));

        // `press 0` pauses the station. The nine ingots put in afterward stay in the input over 60
        // ticks, and the output stays at two blocks.
        out = run.play("""
                use 0 64 0
                press 0
                screen
                put 0 64 0 minecraft:iron_ingot 9
                tick 60
                """);
        assertTrue(out.contains("text \"Paused\""), out);
        assertEquals(9, station.getInputInventory().getItem(0).getCount());
        assertEquals(2, station.getOutputInventory().getItem(0).getCount());

        // On the advanced station, cobblestone as a target gives "Invalid target", and cobblestone
        // is then refused as an ingredient.
        out = run.play("""
                close
                hold miniworkers:advanced_compactor_station
                place 2 64 0
                hold empty
                use 2 64 0
                carry minecraft:cobblestone
                click 9
                screen
                put 2 64 0 minecraft:cobblestone 9
                """);
        assertTrue(out.contains("text \"Invalid target\""), out);
        assertTrue(out.contains("put 0 of 9 Cobblestone"), out);
    }

    @Test
    void eachTierHasItsTargetSlotsAndCycleLength() {
        host.Launcher run = host.Launcher.forTests();
        // The three arrays are read in step. Tier i has `slots[i]` target slots and a
        // `cycles[i]`-tick cycle, and its station is placed at x = 2i.
        String[] blocks = {"compactor_station", "advanced_compactor_station", "elite_compactor_station"};
        int[] slots = {1, 3, 5};
        int[] cycles = {40, 30, 20};
        for (int i = 0; i < blocks.length; i++) {
            BlockPos pos = new BlockPos(i * 2, 64, 0);
            run.play("block " + (i * 2) + " 64 0 miniworkers:" + blocks[i]);
            CompactorStationBlockEntity station = (CompactorStationBlockEntity) run.level().getBlockEntity(pos);
            assertEquals(slots[i], station.getTargetCount(), blocks[i]);
            // Index `slots[i]` is one past the last target slot, so the call leaves nothing there.
            station.setTarget(slots[i], new ItemStack(Items.GOLD_BLOCK));
            assertTrue(station.getTargetInventory().getItem(slots[i]).isEmpty(), blocks[i]);

            // The last valid index does take the target. No ingredient is in yet, so the status is
            // `NO_INGREDIENTS`.
            station.setTarget(slots[i] - 1, new ItemStack(Items.IRON_BLOCK));
            assertEquals(CompactorStatus.NO_INGREDIENTS, station.getStatus());
            run.play("put " + (i * 2) + " 64 0 minecraft:iron_ingot 9");
            // One tick starts the cycle, cycle ticks finish it, the next tick delivers the block.
            run.play("tick " + (cycles[i] + 1));
            assertTrue(station.getOutputInventory().isEmpty(), blocks[i]);
            run.play("tick 1");
            // For example, on the basic tier, after 41 ticks the output is still empty, and the
            // 42nd tick delivers the block.
            assertTrue(station.getOutputInventory().getItem(0).is(Items.IRON_BLOCK), blocks[i]);
        }
    }

    @Test
    void lowerTargetSlotWinsAndFullOutputHoldsTheResult() {
        host.Launcher run = host.Launcher.forTests();
        run.play("block 0 64 0 miniworkers:advanced_compactor_station");
        CompactorStationBlockEntity station = (CompactorStationBlockEntity) run.level().getBlockEntity(POS);
        // Slots 2 onward are filled with full cobblestone stacks, so only output slots 0 and 1 can
        // take a block.
        station.setTarget(0, new ItemStack(Items.GOLD_BLOCK));
        station.setTarget(1, new ItemStack(Items.IRON_BLOCK));
        for (int slot = 2; slot < CompactorStationBlockEntity.OUTPUT_SIZE; slot++) {
            station.getOutputInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        // Gold (slot 0) is compacted first although the iron went in first; iron starts after it.
        run.play("put 0 64 0 minecraft:iron_ingot 9\nput 0 64 0 minecraft:gold_ingot 9\ntick 33");
        // After 33 ticks of the advanced tier's 30-tick cycle, the gold block is out. The input is
        // already empty because the iron has been drawn in for the next cycle.
        assertTrue(station.getOutputInventory().getItem(0).is(Items.GOLD_BLOCK));
        assertTrue(station.getInputInventory().isEmpty());

        // With slots 0 and 1 now full as well, every output slot is taken, so the finished iron
        // block is held and the status becomes `OUTPUT_FULL`.
        station.getOutputInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        station.getOutputInventory().setItem(1, new ItemStack(Items.COBBLESTONE, 64));
        run.play("tick 40");
        assertEquals(CompactorStatus.OUTPUT_FULL, station.getStatus());
        // Freeing slot 3 while slot 2 is still full lets the held block land in slot 3 within 21
        // ticks.
        station.getOutputInventory().setItem(3, ItemStack.EMPTY);
        run.play("tick 21");
        assertTrue(station.getOutputInventory().getItem(3).is(Items.IRON_BLOCK));
    }

    @Test
    void breakingTheStationMidCycleDropsTheBlockInTheMaking() {
        host.Launcher run = host.Launcher.forTests();
        run.play("block 0 64 0 miniworkers:compactor_station");
        ((CompactorStationBlockEntity) run.level().getBlockEntity(POS)).setTarget(0, new ItemStack(Items.IRON_BLOCK));
        // After 10 ticks of a 40-tick cycle, breaking the station drops a whole iron block, as the
        // `entities` listing shows.
        String out = run.play("put 0 64 0 minecraft:iron_ingot 9\ntick 10\nbreak 0 64 0\nentities");
        assertTrue(out.contains("item 1 Iron Block (minecraft:iron_block)"), out);
    }
}
