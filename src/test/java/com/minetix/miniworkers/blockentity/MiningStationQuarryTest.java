/*
 * Plays the basic and the netherite mining quarry through the launcher. The first test links
 * markers to a station with the pipe wrench, covering the wrench's errors, the size limit and
 * unlinking. It then locks the area, which rings it with boundary pipes and returns the markers,
 * and checks that breaking the station removes its entities, drops its contents and clears the
 * ring. The second test installs the netherite upgrade and runs a 3 x 3 quarry two layers deep to
 * completion. It checks the time per stone, where the extractor went, the protected chest, the
 * sealed water entry and how mined cobblestone splits between reserve and output.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.QuarryBoundaryBlock;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity.WorkStatus;
import com.minetix.miniworkers.entity.QuarryExtractorVisualEntity;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.registry.ModBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class MiningStationQuarryTest {
    /**
     * Two blocks west of the area's corner marker; every script places the station here.
     */
    private static final BlockPos STATION = new BlockPos(-2, 2, 0);

    @Test
    void wrenchBindsMarkersAndLockRingsTheAreaWithPipes() {
        host.Launcher run = host.Launcher.forTests();
        // The first wrench use on a marker comes before any station is selected, which gives the
        // overlay error. Markers at X 7 would make an area eight wide, over the 7 x 7 limit, so
        // the marker at (7, 2, 4) is refused; sneaking unlinks (7, 2, 0), and the markers at X 4
        // then close a 5 x 5 area.
        String out = run.play("""
                fill -4 0 -4 9 1 8 minecraft:stone
                at 0 2 -3
                hold miniworkers:mining_marker 6
                place 0 2 0
                place 7 2 0
                place 0 2 4
                place 7 2 4
                place 4 2 0
                place 4 2 4
                hold miniworkers:pipe_wrench
                use 0 2 0
                hold miniworkers:mining_station
                place -2 2 0
                hold miniworkers:pipe_wrench
                use -2 2 0
                use 0 2 0
                use 7 2 0
                use 0 2 4
                use 7 2 4
                sneak on
                use 7 2 0
                use 7 2 4
                sneak off
                use 4 2 0
                use 4 2 4
                hold empty
                use -2 2 0
                press 0
                screen
                """);
        assertTrue(out.contains("[overlay] Use the Pipe Wrench on a Mining Station first."), out);
        // The transcript prints each overlay message before the next command, so pairing a message
        // with the following command ties it to the use just before it.
        assertTrue(out.contains("[overlay] Marker linked (3/4).\nuse 0 2 4"), out);
        assertTrue(out.contains("[overlay] The area is too large: at most 7 x 7.\nuse 7 2 4"), out);
        assertTrue(out.contains("[overlay] Marker unlinked.\nuse 7 2 4"), out);
        assertTrue(out.contains("[overlay] Marker linked (4/4). The area is ready.\nuse 4 2 4"), out);
        // Start is refused until the area is locked.
        assertTrue(out.contains("button 0 \"Stop\" inactive"), out);
        assertTrue(out.contains("Basic tier, up to 7 x 7"), out);
        // Markers from X 0 to 4 and from Z 0 to 4 give 5 x 5.
        assertTrue(out.contains("Area: 5 x 5, not locked"), out);
        assertTrue(out.contains("button 4 \"Lock\" active"), out);
        MiningStationBlockEntity station = (MiningStationBlockEntity) run.level().getBlockEntity(STATION);
        assertFalse(station.isAreaLocked());

        out = run.play("""
                press 4
                press 0
                tick 5
                screen
                """);
        assertTrue(station.isAreaLocked());
        // Locked and started, but no worker has come yet.
        assertTrue(out.contains("Status: Operator missing"), out);
        assertTrue(out.contains("Area: 5 x 5, locked"), out);
        // The markers of the area come back as items; the two unlinked ones stay in the world.
        assertEquals(4, run.player().getInventory().countItem(ModBlocks.MINING_MARKER.get().asItem()));
        assertTrue(run.level().getBlockState(new BlockPos(7, 2, 0)).is(ModBlocks.MINING_MARKER.get()));
        // Only the cells on the edge of the 5 x 5 square at marker height get a pipe; inner cells
        // do not.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(0, 2, 0), new BlockPos(4, 2, 4))) {
            boolean ring = pos.getX() == 0 || pos.getX() == 4 || pos.getZ() == 0 || pos.getZ() == 4;
            assertEquals(ring, run.level().getBlockState(pos).is(ModBlocks.QUARRY_BOUNDARY_PIPE.get()), pos.toString());
        }
        BlockState corner = run.level().getBlockState(new BlockPos(0, 2, 0));
        // The corner pipe joins only its neighbours along the ring, to the east and south.
        assertTrue(corner.getValue(QuarryBoundaryBlock.EAST) && corner.getValue(QuarryBoundaryBlock.SOUTH));
        assertFalse(corner.getValue(QuarryBoundaryBlock.NORTH) || corner.getValue(QuarryBoundaryBlock.WEST));

        // The miner worker arrives after 80 ticks and runs the quarry as operator.
        out = run.play("""
                tick 120
                screen
                entities
                """);
        assertTrue(out.contains("miniworkers:quarry_extractor_visual"), out);
        assertTrue(out.contains("miniworkers:mini_worker"), out);
        assertFalse(out.contains("Operator missing"), out);
        // The first target is the area's corner on the top stone layer, one block below the
        // markers.
        assertEquals(new BlockPos(0, 1, 0), station.getCurrentTarget());
        assertEquals(100, station.getRequiredMiningTicks());

        out = run.play("""
                close
                put -2 2 0 minecraft:cobblestone 5
                break -2 2 0
                entities
                """);
        // Breaking the station removes its worker and extractor, drops the five cobblestone put in
        // plus the station itself, and clears the whole pipe ring.
        assertTrue(out.matches("(?s).*mini_worker at [^\\n]*, removed.*"), out);
        assertTrue(out.matches("(?s).*quarry_extractor_visual at [^\\n]*, removed.*"), out);
        assertTrue(out.contains("item 5 Cobblestone (minecraft:cobblestone)"), out);
        assertTrue(out.contains("item 1 Mining Station (miniworkers:mining_station)"), out);
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(0, 2, 0), new BlockPos(4, 2, 4))) {
            assertTrue(run.level().getBlockState(pos).isAir(), pos.toString());
        }
    }

    @Test
    void netheriteQuarryEmptiesASmallAreaToTheBottom() {
        host.Launcher run = host.Launcher.forTests();
        // Stone fills Y 0 to 1. Inside the 3 x 3 area at X 0 to 2, Z 0 to 2 sit a coal ore, a
        // chest and one water block, with a second water block at (3, 0, 1) just outside. The
        // tooltip command prints the upgrade's tooltip, and the 40 cobblestone start the support
        // reserve.
        String out = run.play("""
                fill -4 0 -4 6 1 6 minecraft:stone
                block 1 1 1 minecraft:coal_ore
                block 2 1 2 minecraft:chest
                block 2 0 1 minecraft:water
                block 3 0 1 minecraft:water
                tooltip miniworkers:netherite_mining_upgrade
                at 0 2 -3
                hold miniworkers:mining_station
                place -2 2 0
                hold miniworkers:mining_marker 4
                place 0 2 0
                place 2 2 0
                place 0 2 2
                place 2 2 2
                hold miniworkers:pipe_wrench
                use -2 2 0
                use 0 2 0
                use 2 2 0
                use 0 2 2
                use 2 2 2
                give miniworkers:netherite_mining_upgrade
                put -2 2 0 minecraft:cobblestone 40
                hold empty
                use -2 2 0
                quickmove 68
                press 4
                tick 100
                press 0
                screen
                """);
        assertTrue(out.contains("Once installed, it cannot be taken out."), out);
        assertTrue(out.contains("Netherite tier, up to 25 x 25"), out);
        MiningStationBlockEntity station = (MiningStationBlockEntity) run.level().getBlockEntity(STATION);
        assertEquals(MiningStationTier.NETHERITE, station.getTier());

        Set<BlockPos> extractorColumns = new HashSet<>();
        Set<Integer> requiredTicks = new HashSet<>();
        // Runs up to 1500 ticks in steps of 5. It samples where the extractor stands, with its Y
        // flattened to 0, and the mining time of each target; only stone targets are recorded, so
        // the coal's time is left out.
        for (int i = 0; i < 300 && station.getWorkStatus() != WorkStatus.COMPLETE; i++) {
            run.play("tick 5");
            for (QuarryExtractorVisualEntity extractor : run.level().getEntitiesOfClass(
                    QuarryExtractorVisualEntity.class, new AABB(-8, -8, -8, 8, 8, 8))) {
                extractorColumns.add(BlockPos.containing(extractor.getX(), 0, extractor.getZ()));
            }
            if (station.hasCurrentTarget()
                    && run.level().getBlockState(station.getCurrentTarget()).is(Blocks.STONE)) {
                requiredTicks.add(station.getRequiredMiningTicks());
            }
        }
        assertEquals(WorkStatus.COMPLETE, station.getWorkStatus());
        assertEquals(100, station.getQuarryProgressPercent());
        // Stone takes 34 ticks at the netherite tier (100 at the basic tier).
        assertEquals(Set.of(34), requiredTicks);
        // The extractor stood over every column, and over the outside entry it sealed.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(0, 0, 0), new BlockPos(2, 0, 2))) {
            assertTrue(extractorColumns.contains(pos), extractorColumns.toString());
        }
        assertTrue(extractorColumns.contains(new BlockPos(3, 0, 1)), extractorColumns.toString());

        // Both layers of the area are empty except for the chest's cell.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(0, 0, 0), new BlockPos(2, 1, 2))) {
            if (!pos.equals(new BlockPos(2, 1, 2))) {
                assertTrue(run.level().getBlockState(pos).isAir(), pos.toString());
            }
        }
        // The chest is protected; the outside water entry was sealed with a support block.
        assertTrue(run.level().getBlockState(new BlockPos(2, 1, 2)).is(Blocks.CHEST));
        assertTrue(run.level().getBlockState(new BlockPos(3, 0, 1)).is(Blocks.COBBLESTONE));

        // 16 blocks mined: the coal and 15 stones; the reserve keeps 48, one went into the seal.
        assertEquals(48, station.getSupportReserve().countItem(Items.COBBLESTONE));
        // 40 given plus 15 mined make 55, and 55 less the 48 kept and the 1 used for the seal
        // leaves these 6.
        assertEquals(6, station.getOutputInventory().countItem(Items.COBBLESTONE));
        assertEquals(1, station.getOutputInventory().countItem(Items.COAL));
        out = run.play("screen");
        assertTrue(out.contains("Status: Complete"), out);
        // Depth 2 counts the layers Y 1 and Y 0.
        assertTrue(out.contains("locked, Y 0, depth 2, 100%"), out);
    }
}
