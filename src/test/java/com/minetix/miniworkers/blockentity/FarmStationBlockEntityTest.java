/*
 * Tests the farm station and the mini worker it spawns. The worker clears grass, tills dirt, sows
 * seeds, harvests and replants mature crops, fills holes from the soil slot, places water from a
 * bucket, and unloads its carry. The screen buttons change the run state, radius, crop and area
 * mode. The slots and the item capability accept or give only certain items, and breaking the
 * station removes the worker and drops its contents. Each test builds its world from script,
 * reaches the station through `station`, and finds workers and drops inside `AROUND`.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.block.FarmStationBlock;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity.FarmAreaMode;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity.FarmTaskType;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity.TargetCrop;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity.WorkStatus;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

class FarmStationBlockEntityTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Covers 16 blocks in every direction from the station. It is used both to find workers and to
     * collect drops.
     */
    private static final AABB AROUND = new AABB(POS).inflate(16);

    /** Stone ground with a small dirt patch round a water source, and a dry 2x2 patch farther off. */
    private static final String FIELD = """
            fill -4 62 -4 4 63 4 minecraft:stone
            block 2 63 2 minecraft:water
            block 1 63 2 minecraft:dirt
            block 3 63 2 minecraft:dirt
            block 3 64 2 minecraft:short_grass
            block 2 63 1 minecraft:farmland
            block 2 64 1 minecraft:wheat age=7
            block 2 63 3 minecraft:air
            fill -4 63 -4 -3 63 -3 minecraft:dirt
            at 0 64 -3
            hold miniworkers:farm_station
            place 0 64 0
            """;

    private static FarmStationBlockEntity station(host.Launcher run) {
        return (FarmStationBlockEntity) run.level().getBlockEntity(POS);
    }

    private static List<MiniWorkerEntity> workers(ServerLevel level) {
        return level.getEntitiesOfClass(MiniWorkerEntity.class, AROUND);
    }

    @Test
    void workerTillsPlantsHarvestsClearsAndFillsTheField() {
        host.Launcher run = host.Launcher.forTests();
        ServerLevel level = run.level();
        // Seeds, dirt and a water bucket go into the station. After 80 ticks no worker exists yet.
        run.play(FIELD + """
                put 0 64 0 minecraft:wheat_seeds 4
                put 0 64 0 minecraft:dirt 2
                put 0 64 0 minecraft:water_bucket 1
                tick 80
                """);
        assertTrue(workers(level).isEmpty());
        // The 81st tick spawns exactly one worker.
        run.play("tick 1");
        assertEquals(1, workers(level).size());

        // The 1000 ticks let the worker go through the whole field before the checks below.
        run.play("tick 1000");
        FarmStationBlockEntity station = station(run);
        // Dirt by the water became farmland and was sown; the grass was cleared first.
        for (BlockPos crop : List.of(new BlockPos(1, 64, 2), new BlockPos(3, 64, 2))) {
            assertTrue(level.getBlockState(crop).is(Blocks.WHEAT), crop.toString());
            assertTrue(level.getBlockState(crop.below()).is(Blocks.FARMLAND), crop.toString());
        }
        // The mature wheat was harvested and replanted.
        assertTrue(level.getBlockState(new BlockPos(2, 64, 1)).is(Blocks.WHEAT));
        // Wheat that is below max age at the mature spot shows the old crop was harvested and
        // resown, not left standing.
        assertFalse(((CropBlock) Blocks.WHEAT).isMaxAge(level.getBlockState(new BlockPos(2, 64, 1))));
        // The hole got soil from the soil slot, then became farmland.
        assertTrue(level.getBlockState(new BlockPos(2, 63, 3)).is(Blocks.FARMLAND));
        // One of the two dirt was used to fill the hole at 2 63 3, leaving 1.
        assertEquals(1, station.getSoilSupply().getItem(0).getCount());
        // The dry patch got a water source from the bucket, which stays in its slot.
        long sources = BlockPos.betweenClosedStream(new BlockPos(-4, 63, -4), new BlockPos(-3, 63, -3))
                .filter(p -> level.getBlockState(p).is(Blocks.WATER)).count();
        // Exactly one of the four blocks in the dry patch became water.
        assertEquals(1, sources);
        assertTrue(station.getWaterTool().getItem(0).is(Items.WATER_BUCKET));
        // The carry was unloaded: produce in the output, seeds back in the reserve.
        assertTrue(station.getOutputInventory().countItem(Items.WHEAT) > 0);
        // The output holds wheat but no seeds. The seeds went back to the reserve, and the worker
        // carries nothing.
        assertEquals(0, station.getOutputInventory().countItem(Items.WHEAT_SEEDS));
        assertTrue(station.getSelectedSeedReserveCount() > 0);
        assertTrue(station.isWorkerCarryEmpty());
    }

    @Test
    void screenButtonsDriveTheStation() {
        host.Launcher run = host.Launcher.forTests();
        // On a plain dirt field, the worker spawns after 81 ticks. The screen is read once, then
        // buttons 1, 7 and 3 are pressed, and the screen is read again after 20 ticks.
        String out = run.play("""
                fill -6 62 -6 6 63 6 minecraft:dirt
                at 0 64 -3
                hold miniworkers:farm_station
                place 0 64 0
                tick 81
                hold empty
                use 0 64 0
                screen
                press 1
                press 7
                press 3
                tick 20
                screen
                """);
        FarmStationBlockEntity station = station(run);
        assertTrue(out.contains("button 0 \"Stop\""), out);
        assertTrue(out.contains("button 7 \"Crop: Wheat\""), out);
        assertTrue(out.contains("text \"Radius: 6\""), out);
        assertEquals(6, station.getWorkRadius());
        // One press of button 7 changed the crop from wheat to carrots.
        assertEquals(TargetCrop.CARROT, station.getTargetCrop());
        assertTrue(out.contains("button 7 \"Crop: Carrots\""), out);
        // After the presses and the 20 ticks, the output contains particles.
        assertTrue(out.contains("particles"), out);

        out = run.play("press 1\npress 1\nscreen");
        assertEquals(4, station.getWorkRadius());
        // At radius 4 the minus button is shown inactive, after two presses brought the radius
        // down from 6.
        assertTrue(out.contains("button 1 \"-\" inactive"), out);
        run.play("press 2\npress 2\npress 2\npress 2\npress 2");
        // Five presses of button 2 bring the radius to 12.
        assertEquals(12, station.getWorkRadius());
        // Three more presses of button 7 bring the crop back to wheat.
        run.play("press 7\npress 7\npress 7");
        assertEquals(TargetCrop.WHEAT, station.getTargetCrop());

        // A changed radius, crop or mode cancels the current task.
        for (String press : List.of("press 1", "press 7", "press 4")) {
            // A task is started directly before each press, so every press is checked against a
            // live task.
            station.startTask(FarmTaskType.PLANT, new BlockPos(1, 64, 1));
            run.play(press);
            assertFalse(station.hasCurrentTask(), press);
        }
        // The last press in the loop, button 4, switched the area mode to `EXISTING_FARM`.
        assertEquals(FarmAreaMode.EXISTING_FARM, station.getAreaMode());
        // Button 4 switches the mode back, and button 5 then tries to adopt a farm. The field
        // holds no crops, farmland or water, so the mode stays `NEW_FIELD`.
        out = run.play("tick 1\nscreen\npress 4\npress 5\ntick 1\nscreen");
        assertTrue(out.contains("button 4 \"Existing Farm\""), out);
        // Adopt on a field with no crops, farmland or water: no farm.
        assertEquals(FarmAreaMode.NEW_FIELD, station.getAreaMode());
        assertEquals(WorkStatus.NO_FARM, station.getWorkStatus());
        assertTrue(out.contains("text \"Status: No farm found\""), out);

        // Adopt takes over a farm next to the station; Clear forgets it.
        run.play("""
                fill 2 63 -1 3 63 1 minecraft:farmland
                block 2 64 0 minecraft:wheat
                press 5
                """);
        assertEquals(FarmAreaMode.EXISTING_FARM, station.getAreaMode());
        // The farmland spans x 2 to 3 and z −1 to 1, which is 2 × 3 = 6 cells, and adoption
        // manages all of them.
        assertEquals(6, station.getManagedFarmCells().size());
        run.play("press 6");
        assertEquals(FarmAreaMode.NEW_FIELD, station.getAreaMode());
        assertTrue(station.getManagedFarmCells().isEmpty());

        // Stop pauses the station and the worker idles where it stands.
        out = run.play("press 0\ntick 40\nscreen");
        // Stopping clears the `ENABLED` block state and changes the status text.
        assertFalse(run.level().getBlockState(POS).getValue(FarmStationBlock.ENABLED));
        assertTrue(out.contains("text \"Status: Paused\""), out);
        assertTrue(out.contains("button 0 \"Start\""), out);
        MiniWorkerEntity worker = workers(run.level()).getFirst();
        BlockPos before = worker.blockPosition();
        run.play("tick 100");
        // Over 100 paused ticks, the worker stays on the same block and shows the idle visual
        // state.
        assertEquals(before, worker.blockPosition());
        assertEquals(MiniWorkerVisualState.IDLE, worker.getVisualState());
        run.play("press 0");
        // A second press of button 0 enables the station again.
        assertTrue(station.isEnabled());
    }

    @Test
    void slotsTakeOnlyTheirItemsAndTheOutputOnlyGives() {
        host.Launcher run = host.Launcher.forTests();
        // Clicks on the screen test the slot filters. Wheat is tried on slot 0, stone on slot 4, a
        // water bucket twice on slot 5, and carrots on slot 6. After that, `put` offers wheat,
        // potatoes, coarse dirt and another bucket from outside.
        String out = run.play("""
                fill -2 63 -2 2 63 2 minecraft:stone
                at 0 64 -3
                hold miniworkers:farm_station
                place 0 64 0
                hold empty
                use 0 64 0
                carry minecraft:wheat 3
                click 0
                carry minecraft:stone 3
                click 4
                carry minecraft:water_bucket 1
                click 5
                carry minecraft:water_bucket 1
                click 5
                carry minecraft:carrot 5
                click 6
                put 0 64 0 minecraft:wheat 5
                put 0 64 0 minecraft:potato 5
                put 0 64 0 minecraft:coarse_dirt 5
                put 0 64 0 minecraft:water_bucket 1
                """);
        assertTrue(out.contains("slot 0: nothing; carrying 3 Wheat"), out);
        assertTrue(out.contains("slot 4: nothing; carrying 3 Stone"), out);
        // Slot 5 takes the first bucket. The second bucket stays carried.
        assertTrue(out.contains("slot 5: 1 Water Bucket (minecraft:water_bucket); carrying 1 Water Bucket"), out);
        // Slot 6 takes all five carrots by hand. The capability check below shows they sit in the
        // output inventory.
        assertTrue(out.contains("slot 6: 5 Carrot"), out);
        // From outside, wheat and the extra bucket are refused, while potatoes and coarse dirt are
        // accepted.
        assertTrue(out.contains("put 0 of 5 Wheat"), out);
        assertTrue(out.contains("put 5 of 5 Potato"), out);
        assertTrue(out.contains("put 5 of 5 Coarse Dirt"), out);
        assertTrue(out.contains("put 0 of 1 Water Bucket"), out);

        // Pipes reach the station through its item capability: only the output gives.
        ResourceHandler<ItemResource> handler = run.level().getCapability(Capabilities.Item.BLOCK, POS, Direction.EAST);
        // Opening with a null parent gives a root transaction, which the commit below makes stick.
        try (Transaction tx = Transaction.open(null)) {
            // Neither the accepted potatoes nor the bucket can be extracted through the east face.
            assertEquals(0, handler.extract(ItemResource.of(Items.POTATO), 5, tx));
            assertEquals(0, handler.extract(ItemResource.of(Items.WATER_BUCKET), 1, tx));
            // The output carrots can be extracted through the east face. Taking 2 of the 5 leaves
            // 3, as checked next.
            assertEquals(2, handler.extract(ItemResource.of(Items.CARROT), 2, tx));
            tx.commit();
        }
        assertEquals(3, station(run).getOutputInventory().countItem(Items.CARROT));
    }

    @Test
    void breakingTheStationRemovesItsWorkerAndDropsItsContents() {
        host.Launcher run = host.Launcher.forTests();
        run.play("""
                fill -2 63 -2 2 63 2 minecraft:stone
                at 0 64 -3
                hold miniworkers:farm_station
                place 0 64 0
                put 0 64 0 minecraft:wheat_seeds 7
                put 0 64 0 minecraft:dirt 3
                put 0 64 0 minecraft:water_bucket 1
                tick 81
                """);
        // Nine wheat placed straight into the output make sure the output's contents are among the
        // drops too.
        station(run).getOutputInventory().setItem(0, new net.minecraft.world.item.ItemStack(Items.WHEAT, 9));
        MiniWorkerEntity worker = workers(run.level()).getFirst();
        run.play("hold empty\nbreak 0 64 0");
        // The worker is removed together with the station.
        assertTrue(worker.isRemoved());
        assertTrue(workers(run.level()).isEmpty());
        List<ItemEntity> drops = run.level().getEntitiesOfClass(ItemEntity.class, AROUND);
        // Seeds, dirt, the bucket and the output wheat each appear among the dropped items.
        for (var item : List.of(Items.WHEAT_SEEDS, Items.DIRT, Items.WATER_BUCKET, Items.WHEAT)) {
            assertTrue(drops.stream().anyMatch(d -> d.getItem().is(item)), item.toString());
        }
    }
}
