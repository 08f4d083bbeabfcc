/*
 * Takes one ranch station through the cow breed and cull decisions as its target changes. A 9 x 9
 * fenced pen holds three adult cows and one calf, and the nearest adult is named. The animals are
 * counted after the area preview call and 45 ticks. The feeding and harvest services then judge
 * each target value against that count.
 */
package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;
import com.minetix.miniworkers.blockentity.RanchStationBlockEntity.AnimalTarget;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RanchPopulationDecisionTest {
    private static final BlockPos POS = new BlockPos(0, 64, -3);

    @Test
    void breedsBelowTargetOrAtItWaitsForYoungAndCullsTheNearestUnprotectedExcess() {
        host.Launcher run = host.Launcher.forTests();
        ServerLevel level = run.level();
        // The fences run from -4 to 4 on both axes, and the station at 0 64 -3 sits just inside
        // the north fence. The three adults and the baby all stand within the ring.
        run.play("""
                fill -8 63 -8 8 63 8 minecraft:stone
                fill -4 64 -4 4 64 -4 minecraft:oak_fence
                fill -4 64 4 4 64 4 minecraft:oak_fence
                fill -4 64 -4 -4 64 4 minecraft:oak_fence
                fill 4 64 -4 4 64 4 minecraft:oak_fence
                block 0 64 -3 miniworkers:ranch_station
                spawn minecraft:cow 0 64 -1
                spawn minecraft:cow 2 64 0
                spawn minecraft:cow -2 64 2
                spawn minecraft:cow 3 64 3 baby
                """);
        // Nearest first: the named cow sits closest to the station.
        List<Cow> adults = level.getEntitiesOfClass(Cow.class, new AABB(POS).inflate(8)).stream()
                .filter(cow -> !cow.isBaby())
                .sorted(Comparator.comparingDouble(cow -> cow.distanceToSqr(0.5, 64.5, -2.5)))
                .toList();
        // Naming the adult nearest the station makes it the one protected adult that the count
        // below expects.
        adults.get(0).setCustomName(Component.literal("Daisy"));
        RanchStationBlockEntity station = (RanchStationBlockEntity) level.getBlockEntity(POS);
        station.showAreaPreview();
        run.play("tick 45");
        RanchAnimalCount count = station.getAnimalCount(AnimalTarget.COW);
        // The adults at 0 64 -1, 2 64 0 and -2 64 2 are counted apart from the baby at 3 64 3.
        assertEquals(3, count.adults());
        assertEquals(1, count.babies());
        assertEquals(1, count.protectedAdults());

        RanchAnimalProfile cow = RanchAnimalProfiles.COW;
        station.setTarget(AnimalTarget.COW, 5);   // 3 adults + 1 young < 5
        assertTrue(RanchFeedingService.shouldBreed(station, cow));
        // No feed in the station: it asks for feed.
        assertEquals(RanchPopulationStatus.NEED_FEED, RanchFeedingService.selectPair(level, station).status());
        station.setTarget(AnimalTarget.COW, 4);   // the young will make up the target
        assertFalse(RanchFeedingService.shouldBreed(station, cow));
        station.setTarget(AnimalTarget.COW, 3);   // at target: keep producing, nothing to cull
        assertTrue(RanchFeedingService.shouldBreed(station, cow));
        // Excess means more adults than the target plus a buffer of 2. At target 3, 3 > 3 + 2 is
        // false; at target 1, 3 > 1 + 2 is still false; only target 0 gives 3 > 0 + 2.
        assertFalse(RanchHarvestService.hasAnyExcess(station));
        station.setTarget(AnimalTarget.COW, 1);   // 3 adults = target + buffer 2: still no cull
        assertFalse(RanchHarvestService.hasAnyExcess(station));

        station.setTarget(AnimalTarget.COW, 0);   // target 0: no breeding, 3 > 0 + 2
        assertFalse(RanchFeedingService.shouldBreed(station, cow));
        assertTrue(RanchHarvestService.hasAnyExcess(station));
        // Index 0 is the named, protected cow, so the expected cull is adults.get(1): the nearest
        // adult without a name.
        RanchHarvestService.SelectionResult selection = RanchHarvestService.selectTarget(level, station);
        assertEquals(adults.get(1).getUUID(), selection.target().animalUuid());

        // With every adult named there is excess but nothing safe to cull.
        adults.forEach(adult -> adult.setCustomName(Component.literal("Named")));
        selection = RanchHarvestService.selectTarget(level, station);
        // With no candidate, the result holds no target, and the reason is carried in its status
        // instead.
        assertNull(selection.target());
        assertEquals(RanchPopulationStatus.NO_SAFE_EXCESS, selection.status());
    }
}
