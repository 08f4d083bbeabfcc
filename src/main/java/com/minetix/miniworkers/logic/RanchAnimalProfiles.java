/*
 * Holds the four fixed animal profiles and resolves a living animal to its profile by exact entity
 * type, with no fallback for subclasses or related types. ALL lists the profiles in cow, pig,
 * sheep, chicken order, while a private map serves lookup. Protection checks treat an unsupported
 * animal, or any animal outside a ready pen, as protected.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public final class RanchAnimalProfiles {
    /**
     * Each profile pairs an id, a station target slot, an entity type, a translation key and a set
     * of accepted food items with two integers read by RanchAnimalProfile.
     */
    public static final RanchAnimalProfile COW = new RanchAnimalProfile(
            "cow",
            RanchStationBlockEntity.AnimalTarget.COW,
            EntityTypes.COW,
            "container.miniworkers.ranch_station.animal.cows",
            Set.of(Items.WHEAT),
            8,
            2);
    public static final RanchAnimalProfile PIG = new RanchAnimalProfile(
            "pig",
            RanchStationBlockEntity.AnimalTarget.PIG,
            EntityTypes.PIG,
            "container.miniworkers.ranch_station.animal.pigs",
            Set.of(Items.CARROT, Items.POTATO, Items.BEETROOT),
            8,
            2);
    public static final RanchAnimalProfile SHEEP = new RanchAnimalProfile(
            "sheep",
            RanchStationBlockEntity.AnimalTarget.SHEEP,
            EntityTypes.SHEEP,
            "container.miniworkers.ranch_station.animal.sheep",
            Set.of(Items.WHEAT),
            8,
            2);
    public static final RanchAnimalProfile CHICKEN = new RanchAnimalProfile(
            "chicken",
            RanchStationBlockEntity.AnimalTarget.CHICKEN,
            EntityTypes.CHICKEN,
            "container.miniworkers.ranch_station.animal.chickens",
            Set.of(Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS),
            12,
            3);
    public static final List<RanchAnimalProfile> ALL = List.of(COW, PIG, SHEEP, CHICKEN);

    /**
     * Keys are exact EntityType values, so get returns null for any type not listed here.
     */
    private static final Map<EntityType<?>, RanchAnimalProfile> BY_ENTITY_TYPE = Map.of(
            EntityTypes.COW, COW,
            EntityTypes.PIG, PIG,
            EntityTypes.SHEEP, SHEEP,
            EntityTypes.CHICKEN, CHICKEN);

    private RanchAnimalProfiles() {
    }

    public static @Nullable RanchAnimalProfile get(Animal animal) {
        // Exact type prevents MushroomCow inheriting normal Cow behavior or other variants being bred as cows.
        return BY_ENTITY_TYPE.get(animal.getType());
    }

    public static boolean isSupportedExactType(Animal animal) {
        return get(animal) != null;
    }

    /**
     * Defaults to protected: an unsupported type, or insideReadyArea false, returns true before
     * the profile's own rule is asked.
     */
    public static boolean isProtected(Animal animal, boolean insideReadyArea) {
        RanchAnimalProfile profile = get(animal);
        return profile == null || !insideReadyArea || profile.isProtected(animal);
    }
}
