/*
 * Immutable per-target lookup of pen counts, in which any target missing from the map reads as all
 * zero.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import java.util.EnumMap;
import java.util.Map;

public final class RanchAnimalCounts {
    public static final RanchAnimalCounts EMPTY = new RanchAnimalCounts(Map.of());

    private final Map<RanchStationBlockEntity.AnimalTarget, RanchAnimalCount> counts;

    public RanchAnimalCounts(Map<RanchStationBlockEntity.AnimalTarget, RanchAnimalCount> counts) {
        // Passing through an EnumMap before Map.copyOf yields an unmodifiable map; Map.copyOf
        // throws on null keys or values.
        EnumMap<RanchStationBlockEntity.AnimalTarget, RanchAnimalCount> copy =
                new EnumMap<>(RanchStationBlockEntity.AnimalTarget.class);
        copy.putAll(counts);
        this.counts = Map.copyOf(copy);
    }

    public RanchAnimalCount get(RanchStationBlockEntity.AnimalTarget animal) {
        return counts.getOrDefault(animal, RanchAnimalCount.ZERO);
    }

    /**
     * Sums only the total column, so babies and adults are both included.
     */
    public int totalAnimals() {
        int total = 0;
        for (RanchAnimalCount count : counts.values()) {
            total += count.total();
        }
        return total;
    }
}
