/*
 * Drives a fishing station through scripted play and checks the results. Each test builds a world
 * with a launcher script, ticks it, and checks the station's status, its inventories and the
 * screen text that the launcher prints. One test follows a full cycle, from the walk to the water
 * to a catch in the output, and also samples the loot. The other tests cover a rod wearing out,
 * missing water or a missing rod, a full output that holds its catch back, pausing, and
 * shift-clicking into the inventory. The station helper reads the block entity at POS, and the
 * worker helper expects exactly one worker near it.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.blockentity.FishingStationBlockEntity.FishingStatus;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;
import com.minetix.miniworkers.logic.FishingStationWorkService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class FishingStationBlockEntityTest {
    /**
     * Must match the place command in POND and in each script, since the station helper reads the
     * block entity at this position.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /** A stone floor with a 3x3 pond of sources two blocks east of the station; the dry spot between is where the worker stands. */
    private static final String POND = """
            fill -6 63 -6 6 63 6 minecraft:stone
            fill 3 63 -1 5 63 1 minecraft:water
            at 0 64 -3
            hold miniworkers:fishing_station
            place 0 64 0
            """;

    @Test
    void workerWalksCastsWaitsForABiteAndReelsACatchIntoTheOutput() {
        host.Launcher run = host.Launcher.forTests();
        // The rod is carried and clicked into slot 0 of the open station screen; the later damage
        // check on the rod inventory shows that it lands there. After 100 ticks the screen is
        // printed, then button 1 is pressed and one more tick runs so that the preview particles
        // appear in the output.
        String out = run.play(POND + """
                use 0 64 0
                carry minecraft:fishing_rod
                click 0
                tick 100
                screen
                press 1
                tick 1
                """);
        assertTrue(out.contains("text \"Ready\""), out);
        // The preview marks the water (3 splashes) and the standing spot (2 happy villagers).
        assertTrue(out.contains("ticked 1 (game time 101)\n  5 particles"), out);
        FishingStationBlockEntity station = station(run);
        // The dry block between the station and the pond, one block west of the water's edge at X
        // 3.
        assertEquals(new BlockPos(2, 64, 0), station.getWaterTarget().standingPos());
        MiniWorkerEntity worker = worker(run);
        assertEquals(Items.FISHING_ROD, worker.getVisualHeldItem().getItem());

        // Seeded with the status before the loop so that only changes are appended; a status that
        // repeats over several ticks counts as one entry.
        List<FishingStatus> stages = new ArrayList<>(List.of(station.getStatus()));
        List<MiniWorkerVisualState> poses = new ArrayList<>();
        // Stops at the first catch, or at game time 1500, so a stuck cycle fails on the stage list
        // instead of looping forever.
        while (station.getOutputInventory().isEmpty() && run.level().getGameTime() < 1500) {
            run.play("tick 1");
            if (stages.getLast() != station.getStatus()) {
                stages.add(station.getStatus());
            }
            if (poses.isEmpty() || poses.getLast() != worker.getVisualState()) {
                poses.add(worker.getVisualState());
            }
            if (station.getStatus() == FishingStatus.CASTING) {
                // 1.96 is 1.4 squared: while casting, the worker must be within 1.4 blocks of the
                // centre of the standing block (2, 64, 0).
                assertTrue(worker.distanceToSqr(2.5, 64.5, 0.5) <= 1.96);
            }
        }
        // The list ends with a second CASTING because the loop stops on the tick the output first
        // fills, and by then the station already reports CASTING again.
        assertEquals(List.of(FishingStatus.MOVING_TO_WATER, FishingStatus.CASTING, FishingStatus.WAITING_FOR_BITE,
                FishingStatus.BITE, FishingStatus.REELING_IN, FishingStatus.CASTING), stages);
        assertTrue(poses.containsAll(List.of(MiniWorkerVisualState.WALK, MiniWorkerVisualState.FISH_CAST,
                MiniWorkerVisualState.FISH_WAIT, MiniWorkerVisualState.FISH_REEL)), poses.toString());
        // One catch yields a single item and wears the rod by one point.
        assertEquals(1, station.getOutputInventory().getItem(0).getCount());
        assertEquals(1, station.getRodInventory().getItem(0).getDamageValue());

        // The loot: fish most of the time, never an empty catch.
        int fish = 0;
        for (int i = 0; i < 200; i++) {
            List<ItemStack> catches = FishingStationWorkService.generateCatch(run.level(), station, worker, station.getRodInventory().getItem(0));
            assertFalse(catches.isEmpty());
            fish += catches.getFirst().is(ItemTags.FISHES) ? 1 : 0;
        }
        // Out of 200 rolls this asks for more than 70% fish and at least one catch that is not a
        // fish.
        assertTrue(fish > 140 && fish < 200, "fish " + fish);
    }

    @Test
    void stationBesideThePondFishesUntilTheRodBreaksThenAsksForARod() {
        host.Launcher run = host.Launcher.forTests();
        // Water right next to the station: the worker, standing on the station, is already within reach of the spot.
        run.play("""
                fill -6 63 -6 6 63 6 minecraft:stone
                fill 2 63 -1 4 63 1 minecraft:water
                at 0 64 -3
                hold miniworkers:fishing_station
                place 0 64 0
                put 0 64 0 minecraft:fishing_rod 1
                use 0 64 0
                """);
        FishingStationBlockEntity station = station(run);
        ItemStack rod = station.getRodInventory().getItem(0);
        // One point short of its maximum damage, so the wear from the next catch breaks the rod.
        rod.setDamageValue(rod.getMaxDamage() - 1);
        // 1500 is an upper bound on the ticks, not an expected duration.
        tickUntil(run, () -> station.getStatus() == FishingStatus.ROD_BROKEN, 1500);
        assertTrue(station.getRodInventory().isEmpty());
        // The catch from the cast that broke the rod is still delivered.
        assertFalse(station.getOutputInventory().isEmpty());
        assertTrue(run.play("screen").contains("text \"The rod broke\""));
        // The broken-rod message shows first; after 100 more ticks the status falls back to asking
        // for a rod.
        String out = run.play("tick 100\nscreen");
        assertTrue(out.contains("text \"Needs a fishing rod\""), out);
    }

    @Test
    void statusNamesMissingWaterMissingRodAndAFullOutputWhoseCatchWaits() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play("""
                fill -6 63 -6 6 63 6 minecraft:stone
                at 0 64 -3
                hold miniworkers:fishing_station
                place 0 64 0
                put 0 64 0 minecraft:fishing_rod 1
                use 0 64 0
                tick 100
                screen
                """);
        // With no water, two lines on the screen both read No water; the coordinates tell the two
        // screen positions apart.
        assertTrue(out.contains("text \"No water\" at 149,42"), out);
        assertTrue(out.contains("text \"No water\" at 149,54"), out);

        // A fresh launcher gives a new world, this time with the pond but with no rod put in.
        run = host.Launcher.forTests();
        out = run.play(POND + "use 0 64 0\ntick 100\nscreen");
        assertTrue(out.contains("text \"Needs a fishing rod\""), out);
        assertTrue(out.contains("text \"Ready\""), out);
        // Without a rod the worker holds nothing.
        assertTrue(worker(run).getVisualHeldItem().isEmpty());

        FishingStationBlockEntity station = station(run);
        // Every output slot gets a full stack so that no catch fits.
        for (int slot = 0; slot < FishingStationBlockEntity.OUTPUT_SIZE; slot++) {
            station.getOutputInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
        run.play("put 0 64 0 minecraft:fishing_rod 1");
        tickUntil(run, () -> station.getStatus() == FishingStatus.OUTPUT_FULL, 1500);
        List<ItemStack> pending = station.getPendingCatchItems();
        assertFalse(pending.isEmpty());
        out = run.play("tick 100\nscreen");
        assertTrue(out.contains("text \"Output full\""), out);
        // While the catch waits, the rod has not been worn yet.
        assertEquals(0, station.getRodInventory().getItem(0).getDamageValue());

        // Freeing one slot lets the waiting catch in: within 41 ticks it moves to slot 5, and only
        // then does the rod show its first point of wear.
        station.getOutputInventory().setItem(5, ItemStack.EMPTY);
        run.play("tick 41");
        assertTrue(station.getPendingCatchItems().isEmpty());
        assertEquals(pending.getFirst().getItem(), station.getOutputInventory().getItem(5).getItem());
        assertEquals(1, station.getRodInventory().getItem(0).getDamageValue());
    }

    @Test
    void stopPausesTheCycleAndStartResumesIt() {
        host.Launcher run = host.Launcher.forTests();
        run.play(POND + "put 0 64 0 minecraft:fishing_rod 1\nuse 0 64 0");
        FishingStationBlockEntity station = station(run);
        // Stops while the worker waits for a bite, so the pause interrupts a cast in progress.
        tickUntil(run, () -> station.getStatus() == FishingStatus.WAITING_FOR_BITE, 400);
        // Button 0 toggles the station: pressing it while running pauses and relabels the button
        // Start.
        String out = run.play("press 0\ntick 1\nscreen");
        assertTrue(out.contains("text \"Paused\""), out);
        assertTrue(out.contains("button 0 \"Start\""), out);
        assertEquals(MiniWorkerVisualState.IDLE, worker(run).getVisualState());

        // 800 ticks without a catch show that the pause holds.
        run.play("tick 800");
        assertEquals(FishingStatus.PAUSED, station.getStatus());
        assertTrue(station.getOutputInventory().isEmpty());

        // Pressing button 0 again resumes the station, and a catch must then arrive within 800
        // ticks.
        out = run.play("press 0\ntick 1\nscreen");
        assertTrue(out.contains("button 0 \"Stop\""), out);
        tickUntil(run, () -> !station.getOutputInventory().isEmpty(), 800);
    }

    @Test
    void shiftClickedFishLikeTheOutputsStaysInTheInventory() {
        host.Launcher run = host.Launcher.forTests();
        run.play(POND);
        // Output slot 0 holds one cod, the same item the player is given.
        station(run).getOutputInventory().setItem(0, new ItemStack(Items.COD));
        run.play("give minecraft:cod 5\nuse 0 64 0\nquickmove 46");
        // The shift-clicked cod did not merge into the output stack, so its count stays 1.
        assertEquals(1, station(run).getOutputInventory().getItem(0).getCount());
    }

    private static FishingStationBlockEntity station(host.Launcher run) {
        return (FishingStationBlockEntity) run.level().getBlockEntity(POS);
    }

    private static MiniWorkerEntity worker(host.Launcher run) {
        // Exactly one worker must be within 20 blocks of the station; none, or a second one, fails
        // here.
        List<MiniWorkerEntity> workers = run.level().getEntitiesOfClass(MiniWorkerEntity.class, new AABB(POS).inflate(20));
        assertEquals(1, workers.size());
        return workers.getFirst();
    }

    private static void tickUntil(host.Launcher run, java.util.function.BooleanSupplier done, int maxTicks) {
        // The condition is checked before each tick, so one that is already true costs no ticks;
        // the final assertion fails if the limit runs out.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            run.play("tick 1");
        }
        assertTrue(done.getAsBoolean(), "not reached in " + maxTicks + " ticks");
    }
}
