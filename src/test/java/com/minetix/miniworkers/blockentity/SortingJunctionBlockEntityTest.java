/*
 * Checks how the sorting junction sends items between its forward and side outputs. LINE builds a
 * chest feeding a pipe into the junction, with an output chest east (forward) and one south
 * (side). The first two tests set the filter and modes through the screen, fill the source chest,
 * run ticks and count where items land. The third places the junction directly and calls its
 * filter, transfer and direction methods.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity.FilterMode;
import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity.OverflowMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

class SortingJunctionBlockEntityTest {

    /**
     * Matches "place 2 64 0" in LINE and the "block 2 64 0" in the third test.
     */
    private static final BlockPos JUNCTION = new BlockPos(2, 64, 0);

    // Chest -> pipe -> junction placed looking east: forward east into 3 64 0, side south into 2 64 1.
    private static final String LINE = """
            look east
            block 0 64 0 minecraft:chest
            block 1 64 0 miniworkers:sorting_pipe facing=east input_direction=west
            hold miniworkers:sorting_junction
            place 2 64 0
            block 3 64 0 minecraft:chest
            block 2 64 1 minecraft:chest
            hold empty
            """;

    /**
     * Casts the block entity at y 64 to Container, so x and z must name one of the chests.
     */
    private static int count(host.Launcher run, int x, int z, Item item) {
        return ((Container) run.level().getBlockEntity(new BlockPos(x, 64, z))).countItem(item);
    }

    @Test
    void placedJunctionIsConfiguredInItsScreenAndSortsByFilter() {
        host.Launcher run = host.Launcher.forTests();
        // "click 0" sets filter slot 0 from the carried stack, "press 0" toggles the filter mode
        // and "press 1" the overflow mode, and each "screen" prints the state after one toggle of
        // both buttons.
        String out = run.play(LINE + """
                use 2 64 0
                carry minecraft:cobblestone 5
                click 0
                press 0
                press 1
                screen
                press 0
                press 1
                screen
                close
                put 0 64 0 minecraft:cobblestone 2
                put 0 64 0 minecraft:dirt 2
                tick 400
                """);
        BlockState state = run.level().getBlockState(JUNCTION);
        assertEquals(Direction.EAST, SortingJunctionBlock.getForwardOutputDirection(state));
        assertTrue(out.contains("screen SortingJunctionScreen: Sorting Junction"), out);
        // The ghost filter copies the cursor item without taking any of it.
        assertTrue(out.contains("slot 0: 1 Cobblestone (minecraft:cobblestone); carrying 5 Cobblestone"), out);
        assertTrue(out.contains("button 0 \"Blacklist\"") && out.contains("button 1 \"Fallback\""), out);
        // After the second pair of presses the buttons read Whitelist and Strict again, so each
        // button flips between two values.
        assertTrue(out.contains("button 0 \"Whitelist\"") && out.contains("button 1 \"Strict\""), out);
        // In whitelist mode the matching cobblestone goes to the side chest at 2 64 1 and the
        // unmatched dirt goes forward to 3 64 0.
        assertEquals(2, count(run, 2, 1, Items.COBBLESTONE), out);
        assertEquals(2, count(run, 3, 0, Items.DIRT), out);
        assertEquals(0, count(run, 3, 0, Items.COBBLESTONE) + count(run, 2, 1, Items.DIRT), out);
    }

    @Test
    void strictWaitsForAFullOutputWhileFallbackTakesTheOther() {
        host.Launcher run = host.Launcher.forTests();
        // 1728 stone is 27 slots of 64, which fills the side chest, so the whitelisted cobblestone
        // has no room at its preferred output.
        run.play(LINE + """
                put 2 64 1 minecraft:stone 1728
                use 2 64 0
                carry minecraft:cobblestone 1
                click 0
                close
                put 0 64 0 minecraft:cobblestone 1
                tick 150
                """);
        SortingJunctionBlockEntity junction = (SortingJunctionBlockEntity) run.level().getBlockEntity(JUNCTION);
        // In strict mode the cobblestone waits inside the junction instead of going forward.
        assertTrue(junction.hasInternalItem());
        assertEquals(0, count(run, 3, 0, Items.COBBLESTONE));

        // One press of button 1 switches overflow to fallback, and the held item then goes to the
        // forward chest.
        run.play("""
                use 2 64 0
                press 1
                close
                tick 100
                """);
        assertFalse(junction.hasInternalItem());
        assertEquals(1, count(run, 3, 0, Items.COBBLESTONE));
    }

    @Test
    void filterMatchesSameItemAndComponentsAndModesPickTheOutput() {
        host.Launcher run = host.Launcher.forTests();
        // The block command sets the facing and side output directly, with no screen or feeding
        // pipe.
        run.play("""
                block 2 64 0 miniworkers:sorting_junction facing=east side_output_direction=south
                """);
        SortingJunctionBlockEntity junction = (SortingJunctionBlockEntity) run.level().getBlockEntity(JUNCTION);
        // The filter is set in slot 4, so a filter in any slot counts, not only slot 0.
        junction.getFilterContainer().setItem(4, new ItemStack(Items.COBBLESTONE));
        ItemStack named = new ItemStack(Items.COBBLESTONE);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Rock"));
        // Stack size does not matter for a match, but an extra custom name component does, and an
        // empty stack never matches.
        assertTrue(junction.matchesFilter(new ItemStack(Items.COBBLESTONE, 30)));
        assertFalse(junction.matchesFilter(named));
        assertFalse(junction.matchesFilter(new ItemStack(Items.DIRT)));
        assertFalse(junction.matchesFilter(ItemStack.EMPTY));

        // The transfer happens inside a root transaction and only sticks because of the commit.
        try (Transaction tx = Transaction.openRoot()) {
            assertTrue(junction.acceptItemFrom(Direction.WEST, new ItemStack(Items.COBBLESTONE, 3), tx));
            tx.commit();
        }
        // Although three are offered, the junction holds one item.
        assertEquals(1, junction.getInternalItemCopy().getCount());
        // A matching item under a whitelist prefers the side and falls back to forward, and
        // switching to blacklist swaps the two.
        assertEquals(Direction.SOUTH, junction.getPreferredOutputDirection());
        assertEquals(Direction.EAST, junction.getFallbackOutputDirection());
        junction.setFilterMode(FilterMode.BLACKLIST);
        assertEquals(Direction.EAST, junction.getPreferredOutputDirection());
        assertEquals(Direction.SOUTH, junction.getFallbackOutputDirection());

        // The fallback output is used only in the FALLBACK overflow mode.
        assertFalse(junction.canUseFallbackOutput());
        junction.setOverflowMode(OverflowMode.FALLBACK);
        assertTrue(junction.canUseFallbackOutput());
    }
}
