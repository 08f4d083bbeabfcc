/*
 * Sets up iron, diamond and netherite mining stations through the launcher and checks how the
 * worker miner clears a bound area layer by layer down a stair. BIND places the station, links
 * four markers to it with the wrench, and stocks torches and cobblestone. The tests pair it with
 * small stone worlds and read the results from the screen text and from the blocks left in the
 * world. The cases cover a full three-layer run, ores that touch the stair or reach out of the
 * area, a lack of support blocks, the buttons, lava, and a slab over an open cave.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.blockentity.MiningStationBlockEntity.WorkStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The iron mining station's worker miner, played through the launcher as a player sets it up. */
class MiningStationWorkerMinerTest {
    /**
     * Matches the station placement in BIND and in the tier screens test.
     */
    private static final BlockPos STATION = new BlockPos(6, 5, 2);
    /** Markers on a 5 x 5 square at Y 5, so the area is X 0..4, Z 0..4 from Y 4 down. */
    private static final String BIND = """
            at 6 5 -3
            hold miniworkers:iron_mining_station
            place 6 5 2
            hold miniworkers:mining_marker 4
            place 0 5 0
            place 4 5 0
            place 0 5 4
            place 4 5 4
            hold miniworkers:pipe_wrench
            use 6 5 2
            use 0 5 0
            use 4 5 0
            use 0 5 4
            use 4 5 4
            hold empty
            put 6 5 2 minecraft:torch 16
            put 6 5 2 minecraft:cobblestone 32
            """;
    /** One stone layer under a flat surface, bedrock below it. */
    private static final String STONE_LAYER = """
            fill -4 0 -4 10 3 10 minecraft:bedrock
            fill -4 4 -4 10 4 10 minecraft:stone
            """;

    @Test
    void ironStationMinesTheMarkedAreaDownItsStairToTheEnd() {
        host.Launcher run = host.Launcher.forTests();
        // Bedrock at Y 0 to 1 leaves three stone layers, Y 2 to 4, inside the area; two iron ores
        // and a water source sit among them.
        String before = run.play("""
                fill -4 0 -4 10 1 10 minecraft:bedrock
                fill -4 2 -4 10 4 10 minecraft:stone
                block 2 4 2 minecraft:iron_ore
                block 3 2 3 minecraft:iron_ore
                block 3 4 3 minecraft:water
                """ + BIND + """
                use 6 5 2
                screen
                """);
        assertTrue(before.contains("screen MiningStationScreen: Iron Mining Station"), before);
        assertTrue(before.contains("\"Status: Idle\""), before);
        assertTrue(before.contains("\"Iron tier, up to 9 x 9\""), before);
        assertTrue(before.contains("\"Area: 5 x 5, bound, Y 5\""), before);
        // The torches and cobblestone put in by BIND show as the station's first two slots.
        assertTrue(before.contains("slot 0: minecraft:torch x16") && before.contains("slot 1: minecraft:cobblestone x32"), before);

        String after = run.play("tick 1600\nscreen");
        assertTrue(after.contains("\"Status: Done\""), after);
        assertFalse(after.contains("error"), after);

        MiningStationBlockEntity station = station(run);
        // Both ores go to the output; the 69 stone blocks come back as cobblestone into the support reserve.
        assertEquals(Items.RAW_IRON, station.getOutputInventory().getItem(0).getItem());
        assertEquals(2, station.getOutputInventory().getItem(0).getCount());
        // Three layers of 25 cells make 75; less the 2 ores, the water and the 3 stair supports,
        // that leaves 69. Then 32 put in plus 69 mined is 101, spread over two slots.
        assertEquals(101, station.getSupportReserve().getItem(0).getCount() + station.getSupportReserve().getItem(1).getCount());
        // One of the 16 torches was placed.
        assertEquals(15, station.getTorchReserve().getItem(0).getCount());
        // All three layers are mined and the water source is gone; the stair supports stay, one step
        // sideways and one block down per layer.
        for (int y = 2; y <= 4; y++) {
            for (int x = 0; x <= 4; x++) {
                for (int z = 0; z <= 4; z++) {
                    BlockState state = run.level().getBlockState(new BlockPos(x, y, z));
                    // The stair cell of each layer: X 1 at Y 4, X 2 at Y 3 and X 3 at Y 2, all at
                    // Z 1.
                    if (z == 1 && x == 5 - y) {
                        assertEquals(Blocks.STONE, state.getBlock());
                    } else if (x == 1 && y == 4 && z == 0) {
                        // The layer's torch hangs on the wall outside the area.
                        assertEquals(Blocks.WALL_TORCH, state.getBlock());
                        assertEquals(Direction.SOUTH, state.getValue(WallTorchBlock.FACING));
                    } else {
                        assertTrue(state.isAir(), x + " " + y + " " + z + " is " + state);
                    }
                }
            }
        }
    }

    @Test
    void oreVeinTouchingTheFirstStepIsMinedAroundTheStep() {
        host.Launcher run = host.Launcher.forTests();
        // One layer only: the ore at (1, 4, 1) is the first stair step, as in the test above, and
        // the ore at (1, 4, 2) is beside it.
        String out = run.play(STONE_LAYER + """
                block 1 4 1 minecraft:iron_ore
                block 1 4 2 minecraft:iron_ore
                """ + BIND + """
                tick 800
                use 6 5 2
                screen
                """);
        assertTrue(out.contains("\"Status: Done\""), out);
        // The ore on the step stays as part of the stair while its neighbour is mined.
        assertEquals(Blocks.IRON_ORE, run.level().getBlockState(new BlockPos(1, 4, 1)).getBlock());
        assertTrue(run.level().getBlockState(new BlockPos(1, 4, 2)).isAir());
    }

    @Test
    void oreVeinReachingOutOfTheAreaWaitsForSupportBlocksThenIsMined() {
        host.Launcher run = host.Launcher.forTests();
        // The ore at (0, 4, 0) is in the area's corner and its vein continues to (-1, 4, 0),
        // outside the area. BIND runs here without its cobblestone line, so the reserve starts
        // empty.
        String out = run.play(STONE_LAYER + """
                block 0 4 0 minecraft:iron_ore
                block -1 4 0 minecraft:iron_ore
                """ + BIND.replace("put 6 5 2 minecraft:cobblestone 32\n", "") + """
                tick 800
                use 6 5 2
                screen
                """);
        assertTrue(out.contains("\"Status: Needs support blocks\""), out);
        // With eight cobblestone in the reserve the miner goes on and takes the corner ore.
        run.play("close\nput 6 5 2 minecraft:cobblestone 8\ntick 800");
        assertTrue(run.level().getBlockState(new BlockPos(0, 4, 0)).isAir());
    }

    @Test
    void buttonsStopAndRestartShowTheAreaAndClearTheMarkers() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play(STONE_LAYER + BIND + """
                use 6 5 2
                press 0
                tick 20
                screen
                """);
        assertTrue(out.contains("\"Status: Paused\""), out);
        assertTrue(out.contains("button 0 \"Start\""), out);
        // Button 0 stops the station, and the block's ENABLED property follows.
        assertFalse(run.level().getBlockState(STATION).getValue(com.minetix.miniworkers.block.MiningStationBlock.ENABLED));

        // While stopped, only the area preview draws particles.
        assertTrue(run.play("press 1\ntick 20").contains(" particles"));

        // Button 0 restarts the station, then button 3 clears the markers; the station goes back
        // to unbound and the marker forgets its station.
        out = run.play("press 0\ntick 2\npress 3\ntick 12\nscreen");
        assertTrue(out.contains("\"Status: No markers linked\""), out);
        assertTrue(out.contains("\"Area: none, unbound, Y"), out);
        assertEquals(WorkStatus.UNBOUND, station(run).getWorkStatus());
        MiningMarkerBlockEntity marker = (MiningMarkerBlockEntity) run.level().getBlockEntity(new BlockPos(4, 5, 4));
        assertNull(marker.getLinkedStationPos());
    }

    @Test
    void diamondAndNetheriteScreensNameTheirFixedTierAndLimit() {
        host.Launcher run = host.Launcher.forTests();
        // No markers or stock are needed: each screen is opened just to read its tier line.
        String out = run.play("""
                at 6 5 -3
                hold miniworkers:diamond_mining_station
                place 6 5 2
                hold miniworkers:netherite_mining_station
                place 8 5 2
                hold empty
                use 6 5 2
                screen
                close
                use 8 5 2
                screen
                """);
        assertTrue(out.contains("screen MiningStationScreen: Diamond Mining Station"), out);
        assertTrue(out.contains("\"Diamond tier, up to 15 x 15\""), out);
        assertTrue(out.contains("screen MiningStationScreen: Netherite Mining Station"), out);
        assertTrue(out.contains("\"Netherite tier, up to 21 x 21\""), out);
    }

    @Test
    void lavaInTheAreaStopsTheMinerWithItsStatusAndProblemShowsIt() {
        host.Launcher run = host.Launcher.forTests();
        // Lava at (2, 4, 2), in the middle of the single layer.
        String out = run.play(STONE_LAYER + "block 2 4 2 minecraft:lava\n" + BIND + """
                tick 400
                use 6 5 2
                screen
                """);
        assertTrue(out.contains("\"Status: Blocked by lava\""), out);
        // The lava stays, and the cell next to it is left unmined.
        assertEquals(Blocks.LAVA, run.level().getBlockState(new BlockPos(2, 4, 2)).getBlock());
        assertEquals(Blocks.STONE, run.level().getBlockState(new BlockPos(2, 4, 3)).getBlock());
        // The Problem button points at the lava with particles; nothing else draws any while blocked.
        assertFalse(run.play("tick 10").contains(" particles"));
        assertTrue(run.play("press 2\ntick 10").contains(" particles"));
    }

    @Test
    void stairSupportsOverACaveAreBuiltAndAnOreNoSpotReachesIsLeft() {
        host.Launcher run = host.Launcher.forTests();
        // A stone slab over an open cave, reached from the station over a stone path: the last
        // cell's ore has no floor to stand on beside or above it.
        String out = run.play("""
                fill -4 0 -4 10 1 10 minecraft:bedrock
                fill 0 4 0 4 4 4 minecraft:stone
                fill 5 4 2 7 4 2 minecraft:stone
                block 4 4 4 minecraft:iron_ore
                """ + BIND + """
                tick 700
                use 6 5 2
                screen
                """);
        assertTrue(out.contains("\"Status: Done\""), out);
        assertFalse(out.contains("error"), out);
        assertEquals(Blocks.IRON_ORE, run.level().getBlockState(new BlockPos(4, 4, 4)).getBlock());
        // The spiral stair steps one cell sideways per layer; the open layers get support blocks.
        assertEquals(Blocks.STONE, run.level().getBlockState(new BlockPos(1, 4, 1)).getBlock());
        // Layers Y 3 and Y 2 are open cave, so their stair steps are built from cobblestone out of
        // the reserve.
        assertEquals(Blocks.COBBLESTONE, run.level().getBlockState(new BlockPos(2, 3, 1)).getBlock());
        assertEquals(Blocks.COBBLESTONE, run.level().getBlockState(new BlockPos(3, 2, 1)).getBlock());
    }

    private static MiningStationBlockEntity station(host.Launcher run) {
        return (MiningStationBlockEntity) run.level().getBlockEntity(STATION);
    }
}
