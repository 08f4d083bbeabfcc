/*
 * Drives a scripted world through host.Launcher to test the redstone valve pipe. Eight cobblestone
 * travel from one chest through a pipe, the valve and a second pipe to another chest. The test
 * reads back the valve's POWERED state, the receiving chest's count, and the overlay and sound
 * lines that run.play returns.
 */
package com.minetix.miniworkers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class RedstoneValvePipeBlockTest {

    /**
     * The valve sits between the pipes at x 1 and x 3, with the redstone block beside it at 2 1 1.
     */
    private static final BlockPos VALVE = new BlockPos(2, 1, 0);

    private static int delivered(host.Launcher run) {
        // Counts the cobblestone in the receiving chest at x 4, read through the Container
        // interface.
        return ((Container) run.level().getBlockEntity(new BlockPos(4, 1, 0))).countItem(Items.COBBLESTONE);
    }

    @Test
    void valveGatesTheLineByRedstoneAndItsModeSwitchesOnAnEmptyHandClick() {
        host.Launcher run = host.Launcher.forTests();
        // Chest -> pipe -> valve (powered by a redstone block, closed when powered) -> pipe -> chest.
        String out = run.play("""
                fill -1 0 -1 5 0 3 minecraft:stone
                block 0 1 0 minecraft:chest
                put 0 1 0 minecraft:cobblestone 8
                block 4 1 0 minecraft:chest
                block 2 1 1 minecraft:redstone_block
                at 0 1 2
                look east
                hold miniworkers:sorting_pipe 2
                place 1 1 0
                block 2 1 0 miniworkers:redstone_valve_pipe facing=east input_direction=west
                place 3 1 0
                tick 300
                """);
        assertTrue(run.level().getBlockState(VALVE).getValue(RedstoneValvePipeBlock.POWERED), out);
        // While the valve is closed, nothing reaches the far chest in 300 ticks, and the valve
        // itself has taken no item in.
        assertEquals(0, delivered(run), out);
        assertFalse(((SortingPipeBlockEntity) run.level().getBlockEntity(VALVE)).hasInternalItem());

        // One empty-hand click switches the powered valve to open-when-powered. The expected
        // output is the overlay, a successful use and a lever click at pitch 1.2.
        out = run.play("hold empty\nuse 2 1 0\ntick 200");
        assertTrue(out.contains("[overlay] Valve: Open when powered (open)\nuse 2 1 0: SUCCESS\n"
                + "  sound minecraft:block.lever.click pitch 1.2"), out);
        assertTrue(delivered(run) > 0, out);

        // Unpowered in OPEN_WHEN_POWERED: closed again, the valve keeps what it holds.
        out = run.play("block 2 1 1 minecraft:air\ntick 150");
        int settled = delivered(run);
        // Some cobblestone had not arrived when the valve closed, and 300 more ticks leave the
        // count unchanged.
        assertTrue(settled < 8, out);
        run.play("tick 300");
        assertEquals(settled, delivered(run), out);

        // Modes: closed-when-powered unpowered (open), then powered: open-when-powered (open),
        // closed-when-powered (closed, low click), open-when-powered again.
        out = run.play("use 2 1 0\nblock 2 1 1 minecraft:redstone_block\nuse 2 1 0\nuse 2 1 0\nuse 2 1 0\ntick 400");
        assertTrue(out.contains("[overlay] Valve: Closed when powered (open)"), out);
        assertTrue(out.contains("[overlay] Valve: Closed when powered (closed)\nuse 2 1 0: SUCCESS\n"
                + "  sound minecraft:block.lever.click pitch 0.8"), out);
        // The clicks end in open-when-powered with power present, so all eight cobblestone arrive.
        // The two modes alternate on each click.
        assertEquals(8, delivered(run));
    }
}
