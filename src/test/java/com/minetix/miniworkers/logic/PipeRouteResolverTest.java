package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.SortingPipeBlock;
import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;
import com.minetix.miniworkers.logic.PipeRouteResolver.PipeRoute;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class PipeRouteResolverTest {

    private static final BlockPos POS = new BlockPos(0, 64, 0);

    private static PipeRoute route(Direction in, Direction out) {
        return new PipeRoute(in, out);
    }

    @Test
    void newPipeTakesItsRouteFromTheClickedInventoryOrItsNeighbours() {
        host.Launcher run = host.Launcher.forTests();
        run.play("block 0 64 -1 minecraft:chest");
        // A clicked inventory is the input, unless it sits on the fallback output side.
        assertEquals(route(Direction.NORTH, Direction.EAST), PipeRouteResolver.resolveRouteForNewPipe(
                run.level(), POS, Direction.WEST, Direction.EAST, Direction.NORTH, Direction.EAST));
        assertEquals(route(Direction.SOUTH, Direction.NORTH), PipeRouteResolver.resolveRouteForNewPipe(
                run.level(), POS, Direction.SOUTH, Direction.NORTH, Direction.NORTH, Direction.SOUTH));

        // Two inventories off the fallback axis: the output is the one ranked best against the
        // fallback output (a horizontal side before up).
        run.play("block 0 65 0 minecraft:chest");
        assertEquals(route(Direction.UP, Direction.NORTH), PipeRouteResolver.resolveRouteForNewPipe(
                run.level(), POS, Direction.WEST, Direction.EAST));

        // One pipe already feeding this spot becomes the input; the output is the fallback, or its
        // opposite when the fallback is the feeding side.
        run = host.Launcher.forTests();
        run.play("block 1 64 0 miniworkers:sorting_pipe facing=west input_direction=east");
        assertEquals(route(Direction.EAST, Direction.WEST), PipeRouteResolver.resolveRouteForNewPipe(
                run.level(), POS, Direction.WEST, Direction.EAST));
        assertEquals(route(Direction.EAST, Direction.SOUTH), PipeRouteResolver.resolveRouteForNewPipe(
                run.level(), POS, Direction.NORTH, Direction.SOUTH));

        // A second feeder makes it ambiguous: no route.
        run.play("block -1 64 0 miniworkers:sorting_pipe facing=east input_direction=west");
        assertNull(PipeRouteResolver.resolveRouteForNewPipe(run.level(), POS, Direction.NORTH, Direction.SOUTH));
    }

    @Test
    void connectionFlagsAndNeighbourRetargetNeverCutAWorkingLink() {
        host.Launcher run = host.Launcher.forTests();
        run.play("""
                block 1 64 0 miniworkers:sorting_pipe facing=east input_direction=west
                block 0 64 1 miniworkers:sorting_pipe facing=south input_direction=north
                block -1 64 0 minecraft:chest
                """);
        // An output side needs a neighbour that accepts from here, an input side one that feeds
        // here; an inventory serves both.
        assertTrue(PipeRouteResolver.canConnectTo(run.level(), POS, Direction.EAST, true));
        assertFalse(PipeRouteResolver.canConnectTo(run.level(), POS, Direction.EAST, false));
        assertTrue(PipeRouteResolver.canConnectTo(run.level(), POS, Direction.SOUTH, true));
        assertFalse(PipeRouteResolver.canConnectTo(run.level(), POS, Direction.NORTH, true));
        assertTrue(PipeRouteResolver.canConnectTo(run.level(), POS, Direction.WEST, false));

        // Pipe at 0 64 5 runs west -> south into air. A new pipe east of it whose input faces it
        // swings its output east; once the south side holds a chest, the working output stays.
        run.play("block 0 64 5 miniworkers:sorting_pipe facing=south input_direction=west");
        BlockPos newPos = new BlockPos(1, 64, 5);
        BlockState newPipe = run.level().getBlockState(new BlockPos(1, 64, 0));
        assertEquals(route(Direction.WEST, Direction.EAST),
                PipeRouteResolver.resolveRetargetForExistingNeighbor(run.level(), newPos, Direction.WEST, newPipe));
        run.play("block 0 64 6 minecraft:chest");
        assertNull(PipeRouteResolver.resolveRetargetForExistingNeighbor(run.level(), newPos, Direction.WEST, newPipe));
    }

    @Test
    void placingNextToAPipeSwingsItOrQueuesTheSwingWhileItCarriesAndNeverOverridesTheWrench() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play("""
                block -1 64 0 minecraft:chest
                put -1 64 0 minecraft:cobblestone 4
                block 0 64 0 miniworkers:sorting_pipe facing=south input_direction=west
                tick 40
                look east
                hold miniworkers:sorting_pipe
                place 1 64 0 east
                """);
        SortingPipeBlockEntity pipe = (SortingPipeBlockEntity) run.level().getBlockEntity(POS);
        assertTrue(pipe.hasInternalItem(), out);
        assertEquals(Direction.SOUTH, SortingPipeBlock.getOutputDirection(run.level().getBlockState(POS)), out);
        assertEquals(route(Direction.WEST, Direction.EAST), pipe.getPendingRoute(), out);
        // The queued automatic swing is applied once the item has left (into air it cannot, so
        // take it out with the wrench).
        out = run.play("hold miniworkers:pipe_wrench\nsneak on\nuse 0 64 0\nsneak off");
        assertEquals(Direction.EAST, SortingPipeBlock.getOutputDirection(run.level().getBlockState(POS)), out);

        // A route queued with the wrench wins over a later automatic one.
        assertTrue(pipe.queueRoute(route(Direction.WEST, Direction.UP), true));
        assertFalse(pipe.queueAutomaticRoute(route(Direction.WEST, Direction.SOUTH), Direction.SOUTH));
        assertEquals(route(Direction.WEST, Direction.UP), pipe.getPendingRoute());
    }
}
