/*
 * Plays text scripts through a test game host to check sorting pipes and express sorting pipes:
 * how placed pipes orient, how long each holds an item, how many items arrive, how the pipe wrench
 * acts on idle and busy pipes, and what a broken busy pipe drops. Each test starts a fresh
 * `host.Launcher`, runs commands with `play`, and checks both the returned text and the live
 * level. Some assertions depend on the output string, so the command order inside each script
 * matters.
 */
package com.minetix.miniworkers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class SortingPipeBlockTest {

    /** A chest of cobblestone at 0 1 0, a floor, a second chest at 4 1 0; the player looks east. */
    private static String line(String pipe) {
        // The `%s` takes the pipe block id, so one layout serves both pipe kinds. Three pipes go
        // between the chests at x 0 and x 4. The first test asserts that placing them while
        // looking east gives `facing=east` and `input_direction=west`.
        return """
                fill -1 0 -1 5 0 3 minecraft:stone
                block 0 1 0 minecraft:chest
                put 0 1 0 minecraft:cobblestone 6
                block 4 1 0 minecraft:chest
                at 0 1 2
                look east
                hold %s 3
                place 1 1 0
                place 2 1 0
                place 3 1 0
                """.formatted(pipe);
    }

    /**
     * The cast to `Container` only holds where a chest stands: x 0 or x 4 in `line`, or x 2 in the
     * wrench test.
     */
    private static int cobblestone(host.Launcher run, int x) {
        return ((Container) run.level().getBlockEntity(new BlockPos(x, 1, 0))).countItem(Items.COBBLESTONE);
    }

    private static SortingPipeBlockEntity pipe(host.Launcher run, int x, int z) {
        return (SortingPipeBlockEntity) run.level().getBlockEntity(new BlockPos(x, 1, z));
    }

    /** Ticks one by one until the pipe holds an item and returns the game time then. */
    private static long tickUntilHolding(host.Launcher run, int x, int z) {
        // The condition is checked before each tick, so a pipe that already holds an item returns
        // at once. The 200-tick cap ends the wait, and the assertion below fails the test if
        // nothing ever arrived.
        for (int i = 0; i < 200 && !pipe(run, x, z).hasInternalItem(); i++) {
            run.play("tick 1");
        }
        assertTrue(pipe(run, x, z).hasInternalItem());
        // Callers subtract two of these times. The first time pipe x 2 holds the item minus the
        // first time pipe x 1 does gives how long one pipe held it.
        return run.level().getGameTime();
    }

    @Test
    void pipesPlacedInARowRouteAlongTheLookAndCarryEverything() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play(line("miniworkers:sorting_pipe") + "show 1 1 0\nshow 3 1 0");
        assertTrue(out.contains("1 1 0: miniworkers:sorting_pipe[facing=east,input_direction=west,"
                + "input_connected=true,output_connected=true]"), out);
        assertTrue(out.contains("3 1 0: miniworkers:sorting_pipe[facing=east,input_direction=west,"
                + "input_connected=true,output_connected=true]"), out);

        // Each pipe holds the item for 40 ticks before handing it on (forty float steps of 1/40
        // land just short of 1.0, so the hand-off may come one tick later).
        long first = tickUntilHolding(run, 1, 0);
        // For example, pipe x 1 gets the item at tick 30 and pipe x 2 at tick 70, so `held` is 40.
        long held = tickUntilHolding(run, 2, 0) - first;
        assertTrue(held == 40 || held == 41, "held " + held);
        // The 500 extra ticks let all six cobblestone pass. The next two checks show that none is
        // lost and none is left behind.
        run.play("tick 500");
        assertEquals(0, cobblestone(run, 0));
        assertEquals(6, cobblestone(run, 4));
    }

    @Test
    void expressPipesTakeTwentyTicksAndDeliverMoreInTheSameTime() {
        host.Launcher plain = host.Launcher.forTests();
        // The plain line runs to a fixed 220 ticks of game time, which is what the express count
        // is compared against.
        plain.play(line("miniworkers:sorting_pipe") + "tick 220");
        int plainCount = cobblestone(plain, 4);

        host.Launcher express = host.Launcher.forTests();
        express.play(line("miniworkers:express_sorting_pipe"));
        long first = tickUntilHolding(express, 1, 0);
        // The express pipe hands on after exactly 20 ticks, so this uses an exact equality and not
        // the 40-or-41 range.
        assertEquals(first + 20, tickUntilHolding(express, 2, 0));
        // The express world is ticked only for what is left of 220, so both worlds are compared at
        // the same game time.
        express.play("tick " + (220 - express.level().getGameTime()));
        assertTrue(cobblestone(express, 4) > plainCount, plainCount + " vs " + cobblestone(express, 4));
    }

    @Test
    void wrenchTurnsAnEmptyPipeQueuesOnABusyOneAndTakesItsItemOut() {
        host.Launcher run = host.Launcher.forTests();
        // One empty pipe at 2 1 2 gets a plain wrench use and then a sneaking one, followed by a
        // tooltip request for the wrench.
        String out = run.play("""
                fill -1 0 -1 5 0 3 minecraft:stone
                at 0 1 2
                look east
                hold miniworkers:sorting_pipe
                place 2 1 2
                hold miniworkers:pipe_wrench
                use 2 1 2
                sneak on
                use 2 1 2
                sneak off
                tooltip miniworkers:pipe_wrench
                """);
        BlockState turned = run.level().getBlockState(new BlockPos(2, 1, 2));
        // Output east -> south (next after east); then input west -> up (south is the output).
        assertEquals(Direction.SOUTH, SortingPipeBlock.getOutputDirection(turned), out);
        assertEquals(Direction.UP, SortingPipeBlock.getInputDirection(turned), out);
        // A turn on an idle pipe reports 6 particles and a click sound. The queued turn on a busy
        // pipe below reports 3 particles instead.
        assertTrue(out.contains("use 2 1 2: SUCCESS\n  6 particles\n  sound minecraft:block.lever.click pitch 1.1"), out);
        assertTrue(out.contains("Use on a pipe to change its output."), out);
        assertTrue(out.contains("Sneak-use to change its input."), out);
        assertTrue(out.contains("Sneak-use on a busy pipe to take out its item."), out);

        // A busy pipe keeps its route until the item has left, then takes the queued one.
        run.play("""
                block 0 1 0 minecraft:chest
                put 0 1 0 minecraft:cobblestone 2
                block 2 1 0 minecraft:chest
                hold miniworkers:sorting_pipe
                place 1 1 0
                """);
        // Wrenching only after the pipe holds cobblestone makes the turn queue instead of
        // applying.
        tickUntilHolding(run, 1, 0);
        out = run.play("hold miniworkers:pipe_wrench\nuse 1 1 0");
        assertTrue(out.contains("3 particles"), out);
        assertEquals(Direction.EAST, SortingPipeBlock.getOutputDirection(run.level().getBlockState(new BlockPos(1, 1, 0))));
        // While the item is inside, the output stays east and only the pending flag records the
        // wrench use.
        assertTrue(pipe(run, 1, 0).hasPendingRoute());
        // 45 ticks cover the 40- or 41-tick hold. The first cobblestone reaches the chest at x 2,
        // and only then does the queued south turn apply.
        run.play("tick 45");
        assertEquals(1, cobblestone(run, 2));
        assertEquals(Direction.SOUTH, SortingPipeBlock.getOutputDirection(run.level().getBlockState(new BlockPos(1, 1, 0))));

        // Sneak on a busy pipe: its item goes to the player.
        tickUntilHolding(run, 1, 0);
        // The second cobblestone is now inside. A sneaking wrench use empties the pipe, and the
        // `inventory` listing shows the stone in the player's hands.
        out = run.play("sneak on\nuse 1 1 0\ninventory");
        assertFalse(pipe(run, 1, 0).hasInternalItem());
        assertTrue(out.contains("1 Cobblestone (minecraft:cobblestone)"), out);
    }

    @Test
    void breakingABusyPipeDropsItsItem() {
        host.Launcher run = host.Launcher.forTests();
        // The pipe is set with explicit state properties instead of being placed by the player.
        // The chest holds a single diamond.
        run.play("""
                block 0 1 0 minecraft:chest
                put 0 1 0 minecraft:diamond 1
                block 1 1 0 miniworkers:sorting_pipe facing=east input_direction=west
                """);
        tickUntilHolding(run, 1, 0);
        // The test finds the diamond as an `ItemEntity` anywhere in the level, not at a fixed
        // spot.
        run.play("hold empty\nbreak 1 1 0");
        assertTrue(run.level().getAllEntities().stream().anyMatch(entity ->
                entity instanceof ItemEntity item && item.getItem().is(Items.DIAMOND)));
    }
}
