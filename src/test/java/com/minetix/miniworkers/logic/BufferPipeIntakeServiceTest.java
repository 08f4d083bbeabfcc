/*
 * Tests the buffer pipe's intake step. Each call pulls from a source handler into a buffer
 * handler, starting at a slot cursor, and returns how many items moved and the slot to start from
 * next. Both containers are wrapped with VanillaContainerWrapper so the service sees them as item
 * resource handlers. The tests pin down the 16-item limit per call, a cursor that stays on a slot
 * until it empties, and a scan of at most 16 source slots per call.
 */
package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BufferPipeIntakeServiceTest {

    /**
     * Starts the test host once before any test runs. The tests themselves use only plain
     * containers, not the session.
     */
    @BeforeAll
    static void loadMod() {
        host.Launcher.forTests();
    }

    private static ResourceHandler<ItemResource> handler(SimpleContainer container) {
        return VanillaContainerWrapper.of(container);
    }

    @Test
    void movesAtMostSixteenOfOneStackAndStaysOnThatSlot() {
        SimpleContainer source = new SimpleContainer(9);
        source.setItem(2, new ItemStack(Items.COBBLESTONE, 40));
        source.setItem(3, new ItemStack(Items.DIRT, 40));
        SimpleContainer buffer = new SimpleContainer(6);

        // From cursor 0, slots 0 and 1 are empty, so 16 cobblestone leave slot 2 (40 - 16 = 24)
        // and the cursor stays there. The dirt in slot 3 waits for a later call.
        BufferPipeIntakeService.IntakeResult first = BufferPipeIntakeService.intake(handler(source), handler(buffer), 0);
        assertEquals(16, first.moved());
        assertEquals(2, first.nextSlot());
        assertEquals(24, source.getItem(2).getCount());
        assertEquals(16, buffer.getItem(0).getCount());
        assertEquals(0, buffer.countItem(Items.DIRT));

        // The last 8 leave the slot empty, so the cursor moves past it.
        BufferPipeIntakeService.intake(handler(source), handler(buffer), 2);
        // The second and third calls both start at slot 2: the second leaves 24 - 16 = 8, and the
        // third moves those last 8, making 40 in the buffer.
        BufferPipeIntakeService.IntakeResult third = BufferPipeIntakeService.intake(handler(source), handler(buffer), 2);
        assertEquals(8, third.moved());
        assertEquals(3, third.nextSlot());
        assertEquals(40, buffer.countItem(Items.COBBLESTONE));
    }

    @Test
    void fullBufferTakesNothingAndScanStopsAfterSixteenSlots() {
        SimpleContainer buffer = new SimpleContainer(6);
        for (int slot = 0; slot < 6; slot++) buffer.setItem(slot, new ItemStack(Items.STONE, 64));
        SimpleContainer source = new SimpleContainer(27);
        source.setItem(0, new ItemStack(Items.DIRT, 5));
        // Six stacks of 64 stone leave no room, so nothing moves and the 5 dirt stay in the
        // source.
        assertEquals(0, BufferPipeIntakeService.intake(handler(source), handler(buffer), 0).moved());
        assertEquals(5, source.getItem(0).getCount());

        // Only slot 20 holds items: the first call looks at slots 0-15 and stops there.
        SimpleContainer far = new SimpleContainer(27);
        far.setItem(20, new ItemStack(Items.DIRT, 5));
        SimpleContainer empty = new SimpleContainer(6);
        BufferPipeIntakeService.IntakeResult first = BufferPipeIntakeService.intake(handler(far), handler(empty), 0);
        assertEquals(0, first.moved());
        assertEquals(16, first.nextSlot());
        // Resuming at slot 16 reaches slot 20 and moves all 5 dirt, under the per-call limit.
        assertEquals(5, BufferPipeIntakeService.intake(handler(far), handler(empty), first.nextSlot()).moved());
    }
}
