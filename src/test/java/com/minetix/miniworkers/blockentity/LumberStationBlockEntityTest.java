/*
 * Checks a lumber station against one hand-built oak. The tests cover when its worker arrives,
 * that the five logs fall top first at a spacing set by the axe tier, that the logs end up in the
 * output, and how the stump is replanted or given up when it is covered. cutTimes ticks the world
 * one step at a time and records the game time at which each log disappears, so the gap between
 * entries is the time per log.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.entity.MiniWorkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class LumberStationBlockEntityTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Bottom log of the oak; the trunk runs from here up to Y 68.
     */
    private static final BlockPos STUMP = new BlockPos(-7, 64, -10);
    /** A natural oak in the first columns the station scans: five logs from the station's Y up, leaves around the top. */
    private static final String OAK_WORLD = """
            fill -12 63 -12 12 63 12 minecraft:dirt
            fill -9 66 -12 -5 68 -8 minecraft:oak_leaves
            fill -8 69 -11 -6 69 -9 minecraft:oak_leaves
            fill -7 64 -10 -7 68 -10 minecraft:oak_log
            at 0 64 -3
            hold miniworkers:lumber_station
            place 0 64 0
            put 0 64 0 minecraft:oak_sapling 4
            """;

    @Test
    void workerFellsTheTreeTopDownIntoTheOutputAndReplantsTheStump() {
        host.Launcher run = host.Launcher.forTests();
        // There is no worker after 79 ticks but there is one after 81, so it appears at tick 80 or
        // 81.
        run.play(OAK_WORLD + "tick 79");
        assertTrue(workers(run).isEmpty());
        run.play("tick 2");
        assertEquals(1, workers(run).size());

        List<Long> cutTimes = cutTimes(run);
        // The worker holds the basic (wooden) axe; the logs go top first, 48 ticks each plus one to pick the next.
        assertEquals(5, cutTimes.size());
        for (int i = 1; i < cutTimes.size(); i++) {
            // 48 ticks per log with the wooden axe, plus one tick to choose the next log.
            assertEquals(49, cutTimes.get(i) - cutTimes.get(i - 1));
        }
        LumberStationBlockEntity station = (LumberStationBlockEntity) run.level().getBlockEntity(POS);
        assertEquals(Items.OAK_LOG, station.getOutputInventory().getItem(0).getItem());
        assertEquals(5, station.getOutputInventory().getItem(0).getCount());

        // 60 more ticks let the worker replant, which uses one of the four saplings.
        run.play("tick 60");
        assertEquals(Blocks.OAK_SAPLING, run.level().getBlockState(STUMP).getBlock());
        assertEquals(3, station.getSaplingReserve().getItem(0).getCount());
    }

    @Test
    void ironAxeUpgradeCutsEachLogIn30TicksAndNamesItsTier() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play(OAK_WORLD + """
                give miniworkers:iron_lumber_axe_upgrade
                use 0 64 0
                quickmove 53
                screen
                close
                tick 150
                """);
        // The upgrade lands in slot 25 of the station screen, and the screen names the iron tier.
        assertTrue(out.contains("slot 25: miniworkers:iron_lumber_axe_upgrade x1"), out);
        assertTrue(out.contains("text \"Axe: Iron\""), out);
        assertEquals(Items.IRON_AXE, workers(run).getFirst().getVisualHeldItem().getItem());

        List<Long> cutTimes = cutTimes(run);
        assertEquals(5, cutTimes.size());
        for (int i = 1; i < cutTimes.size(); i++) {
            // 30 ticks per log with the iron axe, plus the one tick between logs.
            assertEquals(31, cutTimes.get(i) - cutTimes.get(i - 1));
        }
    }

    @Test
    void stumpCoveredAfterTheCutDropsTheReplantAndTheStationGoesOn() {
        host.Launcher run = host.Launcher.forTests();
        run.play(OAK_WORLD + "tick 81");
        assertEquals(5, cutTimes(run).size());
        LumberStationBlockEntity station = (LumberStationBlockEntity) run.level().getBlockEntity(POS);
        // Up to 200 ticks for the station to reach the stump it must replant.
        for (int tick = 0; tick < 200 && !station.isTargetPendingReplant(); tick++) {
            run.play("tick 1");
        }
        assertTrue(station.isTargetPendingReplant());
        // A cobblestone block right above the stump leaves no room for a sapling; within 200 ticks
        // the station must stop marking the target for replanting.
        run.play("block -7 65 -10 minecraft:cobblestone\ntick 200");
        assertFalse(station.isTargetPendingReplant(), station.getWorkStatus().toString());
    }

    /** Ticks until the oak is gone and gives the game time at which each log went, checking they go from the top down. */
    private static List<Long> cutTimes(host.Launcher run) {
        List<Long> times = new ArrayList<>();
        for (int tick = 0; tick < 600 && times.size() < 5; tick++) {
            run.play("tick 1");
            // Counts logs from the bottom up; the assertion requires each standing log to rest on
            // an unbroken column of logs, so a gap means a lower log went first.
            int standing = 0;
            for (int y = 0; y < 5; y++) {
                if (run.level().getBlockState(STUMP.above(y)).is(Blocks.OAK_LOG)) {
                    assertEquals(y, standing++, "a lower log went first");
                }
            }
            // Each log gone since the last tick adds the current game time, so two logs gone in
            // the same tick get equal times.
            while (times.size() < 5 - standing) {
                times.add(run.level().getGameTime());
            }
        }
        return times;
    }

    private static List<MiniWorkerEntity> workers(host.Launcher run) {
        return run.level().getEntitiesOfClass(MiniWorkerEntity.class, new AABB(POS).inflate(32));
    }
}
