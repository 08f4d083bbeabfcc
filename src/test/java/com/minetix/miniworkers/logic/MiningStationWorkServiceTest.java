package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity.WorkStatus;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * Target search of the worker miner, called directly on a bound iron station before its miner
 * arrives (so a started ore vein stays queued and can be read back).
 */
class MiningStationWorkServiceTest {
    private static final BlockPos STATION = new BlockPos(6, 5, 2);
    /** Plan index of X 4, Z 3 in the first layer of the 5 x 5 area (row-major, X first). */
    private static final int VEIN_START_INDEX = 3 * 5 + 4;
    private static final BlockPos VEIN_START = new BlockPos(4, 4, 3);

    @Test
    void veinIsFollowedTwoBlocksOutsideTheAreaWithOneSupportBlockPerOutsideOre() {
        // Coal from the area's edge eastwards, one coal below it, an iron ore touching the vein.
        String vein = """
                block 4 4 3 minecraft:coal_ore
                block 5 4 3 minecraft:coal_ore
                block 6 4 3 minecraft:coal_ore
                block 7 4 3 minecraft:coal_ore
                block 4 3 3 minecraft:coal_ore
                block 5 4 4 minecraft:iron_ore
                """;
        host.Launcher run = bound(vein, 1);
        MiningStationBlockEntity station = station(run);
        station.setMiningCursor(VEIN_START_INDEX);
        assertEquals(WorkStatus.NEED_SUPPORT_BLOCKS, MiningStationWorkService.findAndStartNextTarget(run.level(), STATION, station));
        assertFalse(station.hasOreTargets());

        run = bound(vein, 2);
        station = station(run);
        station.setMiningCursor(VEIN_START_INDEX);
        assertEquals(WorkStatus.MINER_MOVING, MiningStationWorkService.findAndStartNextTarget(run.level(), STATION, station));
        List<BlockPos> queued = new ArrayList<>();
        while (station.hasOreTargets()) {
            queued.add(station.pollOreTarget());
        }
        // Breadth-first from the plan ore; X 7 is three blocks out and the iron ore is another family.
        assertEquals(List.of(VEIN_START, new BlockPos(4, 3, 3), new BlockPos(5, 4, 3), new BlockPos(6, 4, 3)), queued);
    }

    @Test
    void veinThatStartsNowhereLetsThePlanGoOnWithTheNextPosition() {
        host.Launcher run = bound("block 4 4 3 minecraft:coal_ore\n", 2);
        MiningStationBlockEntity station = station(run);
        station.rejectTarget(VEIN_START, MiningFailureReason.NO_ROUTE);
        station.setMiningCursor(VEIN_START_INDEX);

        assertEquals(WorkStatus.MINER_MOVING, MiningStationWorkService.findAndStartNextTarget(run.level(), STATION, station));
        assertEquals(new BlockPos(0, 4, 4), station.getCurrentTarget());
    }

    @Test
    void fullOutputStopsTheSearch() {
        host.Launcher run = bound("", 2);
        MiningStationBlockEntity station = station(run);
        for (int slot = 0; slot < station.getOutputInventory().getContainerSize(); slot++) {
            station.getOutputInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        assertEquals(WorkStatus.OUTPUT_FULL, MiningStationWorkService.findAndStartNextTarget(run.level(), STATION, station));

        String out = run.play("tick 1\nuse 6 5 2\nscreen");
        assertTrue(out.contains("\"Status: Output full\""), out);
    }

    /** A stone layer with bedrock below, the iron station bound to a 5 x 5 area, support blocks in its reserve. */
    private static host.Launcher bound(String ores, int supportBlocks) {
        host.Launcher run = host.Launcher.forTests();
        run.play("""
                fill -4 0 -4 10 3 10 minecraft:bedrock
                fill -4 4 -4 10 4 10 minecraft:stone
                """ + ores + """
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
                put 6 5 2 minecraft:cobblestone\s""" + supportBlocks + "\n");
        return run;
    }

    private static MiningStationBlockEntity station(host.Launcher run) {
        return (MiningStationBlockEntity) run.level().getBlockEntity(STATION);
    }
}
