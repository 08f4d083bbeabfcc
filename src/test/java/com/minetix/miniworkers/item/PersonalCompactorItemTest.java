/*
 * Tests the personal compactor item by driving a test game session with text commands through
 * host.Launcher: setting a target in its screen, its tooltip, packing loose ingredients each tick,
 * and which of several compactors is used. Each test starts its own session. Each later play call
 * runs on the state the earlier ones left, so the order of calls matters. After the scripts, the
 * tests read the player's inventory directly.
 */
package com.minetix.miniworkers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.registry.ModItems;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PersonalCompactorItemTest {
    @Test
    void personalCompactorTargetsIronBlocksAndPacksTheInventory() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play("""
                hold miniworkers:personal_compactor
                useitem
                carry minecraft:iron_ingot
                click 0
                screen
                click 29
                quickmove 29
                """);
        // The numbers after click and quickmove are slots of the open screen. The checks below
        // show slot 0 as the target slot and slot 29 as the compactor itself.
        assertTrue(out.contains("opened screen: Personal Compactor"), out);
        // The ingredient becomes its result; the cursor keeps its ingot.
        assertTrue(out.contains("slot 0: 1 Iron Block (minecraft:iron_block); carrying 1 Iron Ingot"), out);
        assertTrue(out.contains("text \"Active\""), out);
        // Neither a click nor a shift-click moves the compactor out of its slot.
        assertTrue(out.substring(out.indexOf("> click 29")).contains(
                "slot 29: 1 Personal Compactor (miniworkers:personal_compactor); carrying 1 Iron Ingot"), out);
        assertTrue(out.substring(out.indexOf("> quickmove 29")).contains(
                "slot 29: 1 Personal Compactor (miniworkers:personal_compactor); carrying 1 Iron Ingot"), out);
        // After the screen clicks, the compactor is still in inventory slot 0 and stores the iron
        // block as its target.
        ItemStack compactor = run.player().getInventory().getItem(0);
        assertTrue(compactor.is(ModItems.PERSONAL_COMPACTOR.get()));
        assertTrue(PersonalCompactorItem.getTarget(compactor).is(Items.IRON_BLOCK));

        // The session keeps its state between play calls, so the compactor set above is the one
        // that packs here.
        out = run.play("""
                close
                tooltip miniworkers:personal_compactor
                give minecraft:iron_ingot 19
                tick 1
                """);
        assertTrue(out.contains("Target: Iron Block"), out);
        Inventory inventory = run.player().getInventory();
        // Two blocks and two ingots add up to 20 ingots: the 19 given plus the one the cursor
        // still held when the screen closed. One tick packs 18 of them.
        assertEquals(2, count(inventory, Items.IRON_BLOCK));
        assertEquals(2, count(inventory, Items.IRON_INGOT));

        // A result stays itself; an item that no 9-to-1 recipe makes is kept but shown invalid.
        out = run.play("""
                useitem
                carry minecraft:iron_block
                click 0
                carry minecraft:cobblestone
                click 0
                screen
                """);
        assertTrue(out.contains("slot 0: 1 Iron Block (minecraft:iron_block); carrying 1 Iron Block"), out);
        assertTrue(out.contains("text \"Invalid target\""), out);
    }

    @Test
    void onlyTheFirstCompactorInTheMainInventoryWorks() {
        host.Launcher run = host.Launcher.forTests();
        Inventory inventory = run.player().getInventory();
        ItemStack offhand = new ItemStack(ModItems.PERSONAL_COMPACTOR.get());
        PersonalCompactorItem.setTarget(offhand, new ItemStack(Items.IRON_BLOCK));
        // A targeted compactor in the offhand alone packs nothing: all 18 ingots remain after two
        // ticks.
        inventory.setItem(Inventory.SLOT_OFFHAND, offhand);
        inventory.setItem(0, new ItemStack(Items.IRON_INGOT, 18));
        run.play("tick 2");
        assertEquals(18, count(inventory, Items.IRON_INGOT));

        ItemStack first = new ItemStack(ModItems.PERSONAL_COMPACTOR.get());
        ItemStack second = new ItemStack(ModItems.PERSONAL_COMPACTOR.get());
        PersonalCompactorItem.setTarget(second, new ItemStack(Items.IRON_BLOCK));
        // Slot 5 comes first and has no target, so the targeted compactor in slot 6 is not used.
        inventory.setItem(5, first);
        inventory.setItem(6, second);
        run.play("tick 2");
        assertEquals(18, count(inventory, Items.IRON_INGOT));

        // Once the slot 5 compactor has the target, one tick turns the 18 ingots into 2 blocks.
        PersonalCompactorItem.setTarget(first, new ItemStack(Items.IRON_BLOCK));
        run.play("tick 1");
        assertEquals(2, count(inventory, Items.IRON_BLOCK));
    }

    /**
     * Adds up the counts of stacks of the given item over getNonEquipmentItems. Other stacks add
     * nothing, so 0 means none were found.
     */
    private static int count(Inventory inventory, Item item) {
        int total = 0;
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            total += stack.is(item) ? stack.getCount() : 0;
        }
        return total;
    }
}
