/*
 * Runs a scripted session through host.Launcher to check that a ranch station's worker breeds,
 * culls and collects inside a pen. PEN lays a stone floor, builds the fence ring and places the
 * station at POS. Each test adds cows, items or screen presses and runs ticks, then reads entities
 * and the station's inventories. The helpers read the block entity at POS, list cows near it and
 * count one item in its output.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.entity.MiniWorkerEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RanchStationBlockEntityTest {
    private static final BlockPos POS = new BlockPos(0, 64, -3);
    /**
     * Inflating by 16 reaches from x -16 to 17, which takes in the whole fence ring at ±4 and the
     * stone floor at ±8.
     */
    private static final AABB AROUND = new AABB(POS).inflate(16);

    /** A 7x7 pen closed by oak fences on a stone floor, the station inside it on the north side. */
    private static final String PEN = """
            fill -8 63 -8 8 63 8 minecraft:stone
            fill -4 64 -4 4 64 -4 minecraft:oak_fence
            fill -4 64 4 4 64 4 minecraft:oak_fence
            fill -4 64 -4 -4 64 4 minecraft:oak_fence
            fill 4 64 -4 4 64 4 minecraft:oak_fence
            at 0 64 -6
            hold miniworkers:ranch_station
            place 0 64 -3
            """;

    /**
     * The cast only holds once PEN has placed the ranch station at POS.
     */
    private static RanchStationBlockEntity station(host.Launcher run) {
        return (RanchStationBlockEntity) run.level().getBlockEntity(POS);
    }

    private static List<Cow> cows(ServerLevel level) {
        return level.getEntitiesOfClass(Cow.class, AROUND);
    }

    private static int outputCount(RanchStationBlockEntity station, net.minecraft.world.item.Item item) {
        return station.getOutputInventory().countItem(item);
    }

    @Test
    void workerLuresAndFeedsAPairAndTheyBreedABaby() {
        host.Launcher run = host.Launcher.forTests();
        ServerLevel level = run.level();
        run.play(PEN + """
                spawn minecraft:cow 3 64 3
                spawn minecraft:cow -3 64 2
                put 0 64 -3 minecraft:wheat 4
                tick 300
                """);

        // Within 300 ticks the station has spawned exactly one worker of its own.
        assertEquals(1, level.getEntitiesOfClass(MiniWorkerEntity.class, AROUND).size());
        List<Cow> cows = cows(level);
        // Three cows are the two spawned adults plus the baby they bred.
        assertEquals(3, cows.size());
        assertEquals(1, cows.stream().filter(Cow::isBaby).count());
        // One wheat for each animal of the pair.
        assertEquals(2, station(run).getFeedReserve().countItem(Items.WHEAT));

        // "use" opens the station screen and "screen" prints its widgets as text, which these
        // checks search.
        String out = run.play("""
                use 0 64 -3
                screen
                """);
        assertTrue(out.contains("text \"Pen: Ready\""), out);
        assertTrue(out.contains("text \"2 / 8\""), out);
    }

    @Test
    void workerCullsExcessAdultsIntoTheOutputSparesTheNamedOneAndCollectsEggs() {
        host.Launcher run = host.Launcher.forTests();
        ServerLevel level = run.level();
        run.play(PEN + """
                spawn minecraft:cow 0 64 -1
                spawn minecraft:cow 2 64 2
                spawn minecraft:cow -2 64 2
                spawn minecraft:cow 2 64 -1
                drop minecraft:egg 2 -3 64 1
                """);
        // The cow nearest the station is named, so it is protected.
        Cow named = cows(level).stream().filter(cow -> cow.getZ() < 0 && cow.getX() < 1).findFirst().orElseThrow();
        // Only the cow spawned at 0 64 -1 passes the filter, since the other cow with negative z
        // stands at x 2.
        named.setCustomName(Component.literal("Daisy"));
        // Cow target 8 -> 0 (one press more than needed stays at 0): 4 adults > 0 + buffer 2.
        String out = run.play("use 0 64 -3\n" + "press 2\n".repeat(9) + "close\ntick 500");
        assertEquals(0, station(run).getTarget(RanchStationBlockEntity.AnimalTarget.COW), out);

        List<Cow> cows = cows(level);
        // With target 0 and a buffer of 2, four adults are culled down to two, and the named cow
        // has to be one of the survivors.
        assertEquals(2, cows.size());
        assertTrue(cows.contains(named));
        assertTrue(named.isAlive());
        RanchStationBlockEntity station = station(run);
        // Two cows were culled, and the check uses at least two so that drops of more than one
        // beef per cow still pass.
        assertTrue(outputCount(station, Items.BEEF) >= 2);
        // The two eggs dropped inside the pen end up in the output.
        assertEquals(2, outputCount(station, Items.EGG));
    }
}
