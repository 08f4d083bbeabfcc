/*
 * Tests the distribution junction, which receives items from a sorting pipe and sends each one
 * forward or to the side. It alternates between the two outputs, falls back to the free output
 * when one is blocked, and keeps the item when neither can take it. The tests check this both in a
 * scripted world and by calling `distribute` with a callback that decides per direction whether a
 * move succeeds. `getNextOutputIndex` is the cursor that chooses the preferred output, where 0
 * means forward and 1 means side. It advances only on a committed move.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.DistributionJunctionBlock;
import com.minetix.miniworkers.logic.TransferResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

class DistributionJunctionBlockEntityTest {

    // Chest -> pipe -> junction at 2 64 0 (forward east into 3 64 0, side south into 2 64 1).
    private static final String LINE = """
            block 0 64 0 minecraft:chest
            block 1 64 0 miniworkers:sorting_pipe facing=east input_direction=west
            block 2 64 0 miniworkers:distribution_junction facing=east side_output_direction=south
            """;

    /**
     * Counts the given item in the container at (x, 64, z), so one helper covers the cobblestone,
     * stone and dirt checks.
     */
    private static int count(host.Launcher run, int x, int z, net.minecraft.world.item.Item item) {
        return ((Container) run.level().getBlockEntity(new BlockPos(x, 64, z))).countItem(item);
    }

    @Test
    void alternatesBetweenOutputsUsesTheFreeOneWhenBlockedAndTakesTheWrench() {
        host.Launcher run = host.Launcher.forTests();
        // Six cobblestone split three and three, which shows the alternation between the forward
        // and side outputs.
        run.play(LINE + """
                block 3 64 0 minecraft:chest
                block 2 64 1 minecraft:chest
                put 0 64 0 minecraft:cobblestone 6
                tick 600
                """);
        assertEquals(3, count(run, 3, 0, Items.COBBLESTONE));
        assertEquals(3, count(run, 2, 1, Items.COBBLESTONE));

        // Forward chest full of stone: every dirt goes to the side.
        run.play("""
                put 3 64 0 minecraft:stone 1664
                put 0 64 0 minecraft:dirt 4
                tick 450
                """);
        // None of the dirt reaches the full forward chest, and all four go to the side chest.
        assertEquals(0, count(run, 3, 0, Items.DIRT));
        assertEquals(4, count(run, 2, 1, Items.DIRT));

        // No outputs: the next item stays inside; a wrench click only marks it, a sneak click hands it out.
        String out = run.play("""
                block 3 64 0 minecraft:air
                block 2 64 1 minecraft:air
                put 0 64 0 minecraft:diamond 1
                tick 150
                hold miniworkers:pipe_wrench
                use 2 64 0
                sneak on
                use 2 64 0
                use 2 64 0
                sneak off
                use 2 64 0
                """);
        // One diamond in the player's inventory shows that the sneaking use took it out of the
        // junction.
        assertEquals(1, run.player().getInventory().countItem(Items.DIAMOND), out);
        BlockState state = run.level().getBlockState(new BlockPos(2, 64, 0));
        // Sneak flipped the side to north; the plain click then turned forward to south and the
        // now parallel side to west.
        assertEquals(Direction.SOUTH, DistributionJunctionBlock.getForwardOutputDirection(state), out);
        assertEquals(Direction.WEST, DistributionJunctionBlock.getSideOutputDirection(state), out);
    }

    @Test
    void triesThePreferredOutputThenTheOtherAndFlipsOnlyOnAMove() {
        host.Launcher run = host.Launcher.forTests();
        run.play(LINE + """
                put 0 64 0 minecraft:cobblestone 1
                tick 150
                """);
        DistributionJunctionBlockEntity junction =
                (DistributionJunctionBlockEntity) run.level().getBlockEntity(new BlockPos(2, 64, 0));
        // Without chests around it, the junction keeps the single cobblestone, and the cursor
        // still points forward.
        assertTrue(junction.hasInternalItem());
        assertEquals(0, junction.getNextOutputIndex());

        List<Direction> tried = new ArrayList<>();
        // The callback records each direction and refuses it. Both outputs are tried, forward east
        // first and then side south. `distribute` returns false and leaves the cursor unchanged.
        assertFalse(junction.distribute(side -> {
            tried.add(side);
            return TransferResult.BLOCKED;
        }));
        assertEquals(List.of(Direction.EAST, Direction.SOUTH), tried);
        assertEquals(0, junction.getNextOutputIndex());

        // A move whose transaction is dropped is undone, cursor included.
        try (Transaction tx = Transaction.openRoot()) {
            // The extraction runs in a root transaction that closes without a commit. The move is
            // rolled back, so the item stays inside and the cursor stays at 0.
            junction.distribute(side -> junction.extractInternalItemTo(side, tx).isEmpty()
                    ? TransferResult.BLOCKED : TransferResult.MOVED);
        }
        assertTrue(junction.hasInternalItem());
        assertEquals(0, junction.getNextOutputIndex());

        // Forward takes the item: the cursor now points at the side output.
        assertTrue(junction.distribute(side -> {
            // Each attempt commits its own transaction, so forward takes the item. The cursor
            // advances to 1.
            try (Transaction tx = Transaction.openRoot()) {
                assertFalse(junction.extractInternalItemTo(side, tx).isEmpty());
                tx.commit();
            }
            return TransferResult.MOVED;
        }));
        assertFalse(junction.hasInternalItem());
        assertEquals(1, junction.getNextOutputIndex());
    }
}
