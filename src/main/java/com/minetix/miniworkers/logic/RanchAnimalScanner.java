/*
 * Takes a census of the animals in a detected pen. A coarse entity query over the pen's bounding
 * box is narrowed by exact-type profile lookup and the pen's standing-cell test, then tallied into
 * mutable counters and frozen into an immutable RanchAnimalCounts with an entry for every target.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import java.util.EnumMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;

public final class RanchAnimalScanner {
    private RanchAnimalScanner() {
    }

    /** Counts living supported animals standing inside the pen, split by type, age and protection. */
    public static RanchAnimalCounts scan(ServerLevel level, RanchArea area) {
        // A pen that is not ready yields EMPTY, which still answers every target with zero counts.
        if (!area.isReady()) {
            return RanchAnimalCounts.EMPTY;
        }

        EnumMap<RanchStationBlockEntity.AnimalTarget, MutableCount> mutableCounts =
                new EnumMap<>(RanchStationBlockEntity.AnimalTarget.class);
        for (Animal animal : level.getEntitiesOfClass(
                Animal.class,
                area.bounds(),
                LivingEntity::isAlive)) {
            RanchAnimalProfile profile = RanchAnimalProfiles.get(animal);
            // The box query also returns animals in parts of the box that are not pen cells, so
            // each one is rechecked against the standing cells.
            if (profile == null
                    || !area.containsStandingPosition(animal.getX(), animal.getY(), animal.getZ())) {
                continue;
            }
            MutableCount count = mutableCounts.computeIfAbsent(
                    profile.targetSlot(), ignored -> new MutableCount());
            count.total++;
            // Babies are never split by protection; for each target, adults equals eligibleAdults
            // plus protectedAdults, and total equals adults plus babies.
            if (animal.isBaby()) {
                count.babies++;
            } else {
                count.adults++;
                if (profile.isProtected(animal)) {
                    count.protectedAdults++;
                } else {
                    count.eligibleAdults++;
                }
            }
        }

        EnumMap<RanchStationBlockEntity.AnimalTarget, RanchAnimalCount> result =
                new EnumMap<>(RanchStationBlockEntity.AnimalTarget.class);
        // Iterating all enum constants, not only the ones seen, stores an explicit ZERO for
        // targets with no animals.
        for (RanchStationBlockEntity.AnimalTarget animal : RanchStationBlockEntity.AnimalTarget.values()) {
            MutableCount count = mutableCounts.get(animal);
            result.put(
                    animal,
                    count == null
                            ? RanchAnimalCount.ZERO
                            : new RanchAnimalCount(
                            count.total,
                            count.adults,
                            count.eligibleAdults,
                            count.babies,
                            count.protectedAdults));
        }
        return new RanchAnimalCounts(result);
    }

    private static final class MutableCount {
        private int total;
        private int adults;
        private int eligibleAdults;
        private int babies;
        private int protectedAdults;
    }
}
