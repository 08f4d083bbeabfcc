/*
 * Tests the farm station's rules on terrain built with host.Launcher commands, with a station
 * placed at 0 64 0. It covers when irrigation needs a new water source, the seed reserve target,
 * unloading a worker's carried items, rebalancing the reserve, and finding an existing farm by
 * flood fill. Cells given to the planner and returned by adoption sit one above their soil: soil
 * at y 63 means cells at y 64. Later steps in each test rely on the blocks and station state left
 * by earlier ones.
 */
package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity.FarmAreaMode;
import com.minetix.miniworkers.logic.FarmAreaAdoptionService.AdoptionResult;
import com.minetix.miniworkers.logic.FarmAreaAdoptionService.Status;
import com.minetix.miniworkers.logic.FarmIrrigationPlanner.IrrigationDecision;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

class FarmStationRulesTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    private static FarmStationBlockEntity placeStation(host.Launcher run, String world) {
        // The world script runs first. Then the player stands at z -3 and places the station,
        // whose block entity is read back from POS.
        run.play(world + """
                at 0 64 -3
                hold miniworkers:farm_station
                place 0 64 0
                """);
        return (FarmStationBlockEntity) run.level().getBlockEntity(POS);
    }

    private static IrrigationDecision plan(host.Launcher run, FarmStationBlockEntity station, BlockPos... cells) {
        return FarmIrrigationPlanner.plan(run.level(), POS, station, List.of(cells));
    }

    @Test
    void soilWithinFourBlocksOfWaterAtItsHeightOrOneAboveNeedsNoNewSource() {
        host.Launcher run = host.Launcher.forTests();
        FarmStationBlockEntity station = placeStation(run, """
                fill -8 62 -8 8 62 8 minecraft:stone
                fill -8 63 2 8 63 4 minecraft:dirt
                block 0 63 3 minecraft:water
                """);
        // Four blocks away on each axis is watered; five is dry and gets a planned source.
        assertFalse(plan(run, station, new BlockPos(4, 64, 3), new BlockPos(-4, 64, 3)).waterRequired());
        IrrigationDecision dry = plan(run, station, new BlockPos(5, 64, 3));
        assertTrue(dry.waterRequired());
        assertNotNull(dry.plan());
        assertEquals(new BlockPos(5, 63, 3), dry.plan().waterPos());

        // Water one block above the soil still counts; two above does not.
        run.play("block 0 63 3 minecraft:dirt\nblock 0 64 3 minecraft:water");
        assertFalse(plan(run, station, new BlockPos(4, 64, 3)).waterRequired());
        run.play("block 0 64 3 minecraft:air\nblock 0 65 3 minecraft:water");
        assertTrue(plan(run, station, new BlockPos(4, 64, 3)).waterRequired());
    }

    @Test
    void seedReserveTargetIsCellsPlusBufferCappedAtFourStacks() {
        host.Launcher run = host.Launcher.forTests();
        FarmStationBlockEntity station = placeStation(run, """
                fill -2 62 -2 2 63 2 minecraft:stone
                fill 1 63 -1 2 63 3 minecraft:farmland
                """);
        ServerLevel level = run.level();
        // New field: every cell of the square but the station, plus at least 16.
        station.setWorkRadius(4);
        assertEquals(80 + 16, FarmSeedReserveService.calculateTarget(level, POS, station));
        station.setWorkRadius(8);
        assertEquals(256, FarmSeedReserveService.calculateTarget(level, POS, station));
        // Existing farm: the adopted cells plus at least 8.
        station.adoptExistingFarm(level);
        assertEquals(FarmAreaMode.EXISTING_FARM, station.getAreaMode());
        assertEquals(10 + 8, FarmSeedReserveService.calculateTarget(level, POS, station));

        // Unloading tops the reserve up to the target; surplus seeds and produce go to the output.
        station.getSeedReserve().setItem(0, new ItemStack(Items.WHEAT_SEEDS, 6));
        // The two inserts only take effect in the carry handler once the transaction commits.
        try (Transaction tx = Transaction.open(null)) {
            station.getWorkerCarryHandler().insert(ItemResource.of(Items.WHEAT_SEEDS), 9, tx);
            station.getWorkerCarryHandler().insert(ItemResource.of(Items.WHEAT), 3, tx);
            tx.commit();
        }
        // With a target of 10, the 6 seeds in the reserve take 4 of the 9 carried. The other 5
        // seeds and the 3 wheat go to the output.
        assertTrue(FarmSeedReserveService.unloadWorkerCarry(station, 10));
        assertEquals(10, station.getSelectedSeedReserveCount());
        assertEquals(5, station.getOutputInventory().countItem(Items.WHEAT_SEEDS));
        assertEquals(3, station.getOutputInventory().countItem(Items.WHEAT));

        // Between tasks, seeds above the target and other crops' seeds leave the reserve.
        station.getSeedReserve().setItem(1, new ItemStack(Items.CARROT, 4));
        // With a target of 7, 10 - 7 = 3 seeds leave the reserve, joining the 5 already in the
        // output for 8. All 4 carrots leave as another crop's seeds.
        FarmSeedReserveService.rebalanceReserve(station, 7);
        assertEquals(7, station.getSelectedSeedReserveCount());
        assertEquals(0, station.getSeedReserve().countItem(Items.CARROT));
        assertEquals(8, station.getOutputInventory().countItem(Items.WHEAT_SEEDS));
        assertEquals(4, station.getOutputInventory().countItem(Items.CARROT));
    }

    @Test
    void adoptionFloodFillKeepsToItsLimits() {
        host.Launcher run = host.Launcher.forTests();
        ServerLevel level = run.level();
        // Nothing to adopt within the search radius: no farm.
        run.play("fill 6 63 0 7 63 0 minecraft:farmland");
        assertEquals(Status.NO_FARM, FarmAreaAdoptionService.adopt(level, POS, 4).status());

        // The fill follows one-block steps, stops at two, sorts water cells apart, and is cut 24
        // blocks from the station.
        run.play("""
                fill 1 63 0 30 63 0 minecraft:farmland
                block 3 63 0 minecraft:water
                fill 1 64 1 3 64 1 minecraft:farmland
                block 1 66 2 minecraft:farmland
                """);
        // Along the row, x 1 to 24 is 24 cells, less the water at x 3, for 23. The three cells one
        // step up at z 1 make 26. The farmland at y 66 is two steps up and is left out, and x 25
        // onward is past the 24-block cut.
        AdoptionResult strip = FarmAreaAdoptionService.adopt(level, POS, 4);
        assertEquals(Status.SUCCESS, strip.status());
        assertEquals(List.of(new BlockPos(3, 64, 0)), List.copyOf(strip.waterCells()));
        assertTrue(strip.farmCells().contains(new BlockPos(24, 64, 0)));
        assertFalse(strip.farmCells().contains(new BlockPos(25, 64, 0)));
        assertFalse(strip.farmCells().contains(new BlockPos(1, 67, 2)));
        assertEquals(23 + 3, strip.farmCells().size());

        // More than 512 connected cells is too large, and nothing is kept.
        run.play("fill 1 63 1 23 63 23 minecraft:farmland");
        AdoptionResult large = FarmAreaAdoptionService.adopt(level, POS, 4);
        assertEquals(Status.TOO_LARGE, large.status());
        assertTrue(large.farmCells().isEmpty());
    }
}
