/*
 * Checks the buffer pipe: it pulls from a chest behind it, reports its fill through block state,
 * comparator and screen, refuses a wrench turn while holding items, and feeds a sorting pipe in
 * front. The last test calls its side-specific NeoForge item handlers directly. Those calls run in
 * root transactions that are committed, so the counts persist between blocks.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.BufferPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

class BufferPipeBlockEntityTest {

    @Test
    void bufferFillsFromChestOpensScreenAndFeedsSortingPipe() {
        host.Launcher run = host.Launcher.forTests();
        // A chest with 20 cobblestone sits west of a buffer facing east. After the buffer fills,
        // the script shows its state and screen and tries a wrench turn. Only then does it add a
        // sorting pipe and a far chest and run 200 ticks.
        String out = run.play("""
                block 0 64 0 minecraft:chest
                put 0 64 0 minecraft:cobblestone 20
                block 1 64 0 miniworkers:buffer_pipe facing=east input_direction=west
                tick 45
                show 1 64 0
                use 1 64 0
                screen
                close
                hold miniworkers:pipe_wrench
                use 1 64 0
                block 2 64 0 miniworkers:sorting_pipe facing=east input_direction=west
                block 3 64 0 minecraft:chest
                tick 200
                """);
        // All 20 cobblestone in slot 0 after 45 ticks shows that the buffer pulled the whole stack
        // from the chest.
        assertTrue(out.contains("slot 0: 20 Cobblestone"), out);
        // One partial stack gives fill level 1 and comparator signal 1. The last test shows that a
        // completely full buffer gives 3 and 15.
        assertTrue(out.contains("fill_level=1"), out);
        assertTrue(out.contains("comparator signal 1"), out);
        assertTrue(out.contains("screen BufferPipeScreen: Buffer Pipe"), out);
        assertTrue(out.contains("slots: 42"), out);
        // The wrench use on the occupied buffer produces this message, and the output stays east,
        // as checked next.
        assertTrue(out.contains("The buffer still holds items"), out);
        // The occupied buffer kept its route; the sorting pipe drained it into the far chest.
        BlockState buffer = run.level().getBlockState(new BlockPos(1, 64, 0));
        assertEquals(Direction.EAST, BufferPipeBlock.getOutputDirection(buffer));
        int delivered = ((Container) run.level().getBlockEntity(new BlockPos(3, 64, 0))).countItem(Items.COBBLESTONE);
        assertTrue(delivered > 0, out);
        BufferPipeBlockEntity entity = (BufferPipeBlockEntity) run.level().getBlockEntity(new BlockPos(1, 64, 0));
        // The check is "at most" because items may still sit in the sorting pipe. For example,
        // with 3 delivered, slot 0 may hold 17 or fewer.
        assertTrue(entity.getItemCopy(0).getCount() <= 20 - delivered, out);
    }

    @Test
    void wrenchTurnsAnEmptyBufferOutputThenInput() {
        host.Launcher run = host.Launcher.forTests();
        // On an empty buffer the plain use turns the output east to south, and the sneaking use
        // turns the input west to up. This is the same order the sorting pipe follows.
        run.play("""
                block 1 64 0 miniworkers:buffer_pipe facing=east input_direction=west
                hold miniworkers:pipe_wrench
                use 1 64 0
                sneak on
                use 1 64 0
                """);
        BlockState state = run.level().getBlockState(new BlockPos(1, 64, 0));
        assertEquals(Direction.SOUTH, BufferPipeBlock.getOutputDirection(state));
        assertEquals(Direction.UP, BufferPipeBlock.getInputDirection(state));
    }

    @Test
    void facesInsertOnlyAtInputExtractOnlyAtOutputAndFillLevelFollowsContents() {
        host.Launcher run = host.Launcher.forTests();
        run.play("block 1 64 0 miniworkers:buffer_pipe facing=east input_direction=west");
        BlockPos pos = new BlockPos(1, 64, 0);
        BufferPipeBlockEntity buffer = (BufferPipeBlockEntity) run.level().getBlockEntity(pos);
        ItemResource dirt = ItemResource.of(Items.DIRT);
        // North is neither the input face (west) nor the output face (east), so it gets no handler
        // at all.
        assertNull(buffer.getItemHandler(Direction.NORTH));
        try (Transaction tx = Transaction.openRoot()) {
            // The output face accepts nothing.
            assertEquals(0, buffer.getItemHandler(Direction.EAST).insert(0, dirt, 64, tx));
            // The input face takes a full 64 into every slot within one transaction. This leaves
            // the buffer completely full for the checks that follow.
            for (int slot = 0; slot < BufferPipeBlockEntity.SLOT_COUNT; slot++) {
                assertEquals(64, buffer.getItemHandler(Direction.WEST).insert(slot, dirt, 64, tx));
            }
            tx.commit();
        }
        // A completely full buffer gives the top comparator level 15 and fill level 3.
        assertEquals(15, buffer.getComparatorLevel());
        assertEquals(3, run.level().getBlockState(pos).getValue(BufferPipeBlock.FILL_LEVEL));
        try (Transaction tx = Transaction.openRoot()) {
            // The input face gives nothing back, while the output face below returns 64 from every
            // slot.
            assertEquals(0, buffer.getItemHandler(Direction.WEST).extract(0, dirt, 64, tx));
            for (int slot = 0; slot < BufferPipeBlockEntity.SLOT_COUNT; slot++) {
                assertEquals(64, buffer.getItemHandler(Direction.EAST).extract(slot, dirt, 64, tx));
            }
            tx.commit();
        }
        // Once every slot is drained, both the comparator and the fill level drop back to 0.
        assertEquals(0, buffer.getComparatorLevel());
        assertEquals(0, run.level().getBlockState(pos).getValue(BufferPipeBlock.FILL_LEVEL));
    }
}
