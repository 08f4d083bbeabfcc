/*
 * Cuts the adult count of a profile toward the station's target plus the profile's harvest buffer
 * by turning one animal at a time into output items. selectTarget orders profiles by how far the
 * station's adult count exceeds that limit and walks the eligible animals nearest first. It picks
 * the first animal whose computed drops would all fit. harvest recounts adults in the world,
 * recomputes the drops, inserts them all in one transaction and discards the animal only after
 * commit. Drops are derived from the animal's UUID, so the dry run and the real harvest agree on
 * the same items.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Chooses and harvests one adult above target + buffer. Only an output snapshot
 * is validated before the worker travels; drops are recreated at harvest time,
 * and the same transaction is used for every drop before the entity is discarded.
 */
public final class RanchHarvestService {
    private RanchHarvestService() {
    }

    public static SelectionResult selectTarget(ServerLevel level, RanchStationBlockEntity station) {
        boolean hasExcess = false;
        boolean hasSafeCandidate = false;
        List<RanchAnimalProfile> profiles = new ArrayList<>(RanchAnimalProfiles.ALL);
        // Profiles with the largest excess are tried first, with ties broken by key.
        profiles.sort(Comparator
                .comparingInt((RanchAnimalProfile profile) -> excess(station, profile))
                .reversed()
                .thenComparing(RanchAnimalProfile::key));
        for (RanchAnimalProfile profile : profiles) {
            if (excess(station, profile) <= 0) {
                continue;
            }
            hasExcess = true;
            List<Animal> candidates = findEligibleAnimals(level, station, profile);
            candidates.sort(Comparator
                    .comparingDouble((Animal animal) -> animal.distanceToSqr(
                            station.getBlockPos().getX() + 0.5D,
                            station.getBlockPos().getY() + 0.5D,
                            station.getBlockPos().getZ() + 0.5D
                    ))
                    .thenComparing(animal -> animal.getUUID().toString()));
            for (Animal candidate : candidates) {
                // Set as soon as any eligible animal exists, so when every candidate fails the fit
                // test the result is OUTPUT_FULL rather than NO_SAFE_EXCESS.
                hasSafeCandidate = true;
                List<ItemStack> drops = createDrops(profile, candidate);
                if (canInsertAll(station, drops)) {
                    return new SelectionResult(
                            new HarvestTarget(profile, candidate.getUUID()),
                            RanchPopulationStatus.MOVING_TO_EXCESS
                    );
                }
            }
        }
        // If a candidate existed but nothing fit, the result is OUTPUT_FULL. Excess with no
        // eligible animal gives NO_SAFE_EXCESS, and no excess anywhere gives WAITING.
        return new SelectionResult(null, hasSafeCandidate
                ? RanchPopulationStatus.OUTPUT_FULL
                : hasExcess ? RanchPopulationStatus.NO_SAFE_EXCESS : RanchPopulationStatus.WAITING);
    }

    /**
     * Animals in love are excluded, so one already fed for breeding is not picked for harvest.
     */
    public static boolean isEligible(RanchStationBlockEntity station, RanchAnimalProfile profile, Animal animal) {
        return RanchAnimalProfiles.get(animal) == profile
                && animal.isAlive()
                && !animal.isRemoved()
                && station.getCachedArea().containsStandingPosition(animal.getX(), animal.getY(), animal.getZ())
                && animal.getAge() == 0
                && !animal.isInLove()
                && !profile.isProtected(animal)
                && !station.isAnimalTemporarilyBlocked(animal.getUUID());
    }

    public static boolean isAboveHarvestThreshold(ServerLevel level, RanchStationBlockEntity station, RanchAnimalProfile profile) {
        // Adults are counted from the world here, not from station.getAnimalCount as excess does,
        // so the harvest is refused if the real number no longer exceeds the limit.
        int adults = level.getEntitiesOfClass(
                Animal.class,
                station.getCachedArea().bounds(),
                animal -> animal.isAlive()
                        && RanchAnimalProfiles.get(animal) == profile
                        && !animal.isBaby()
                        && station.getCachedArea().containsStandingPosition(animal.getX(), animal.getY(), animal.getZ())
        ).size();
        // The comparison is strict: with target 4 and buffer 2, a harvest needs at least 7 adults
        // and leaves 6.
        return adults > station.getTarget(profile.targetSlot()) + profile.harvestBuffer();
    }

    public static boolean hasAnyExcess(RanchStationBlockEntity station) {
        return RanchAnimalProfiles.ALL.stream().anyMatch(profile -> excess(station, profile) > 0);
    }

    public static boolean canFitDrops(RanchStationBlockEntity station, RanchAnimalProfile profile, Animal animal) {
        return canInsertAll(station, createDrops(profile, animal));
    }

    public static HarvestResult harvest(ServerLevel level, RanchStationBlockEntity station, RanchAnimalProfile profile,
                                         Animal animal) {
        // Eligibility and the live adult count are checked again right before harvesting, so a
        // target that has changed since selection is refused.
        if (!isEligible(station, profile, animal) || !isAboveHarvestThreshold(level, station, profile)) {
            return HarvestResult.INVALID;
        }
        List<ItemStack> drops = createDrops(profile, animal);
        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack drop : drops) {
                int inserted = ResourceHandlerUtil.insertStacking(
                        station.getOutputHandler(),
                        ItemResource.of(drop),
                        drop.getCount(),
                        transaction
                );
                // Returning before commit rolls back every drop already inserted in this
                // transaction, so either all drops land or none do.
                if (inserted != drop.getCount()) {
                    return HarvestResult.OUTPUT_FULL;
                }
            }
            transaction.commit();
            // The animal is discarded only after the commit, so its removal and its drops happen
            // together.
            animal.discard();
        }
        return HarvestResult.HARVESTED;
    }

    private static List<Animal> findEligibleAnimals(ServerLevel level, RanchStationBlockEntity station,
                                                    RanchAnimalProfile profile) {
        return level.getEntitiesOfClass(
                Animal.class,
                station.getCachedArea().bounds(),
                animal -> isEligible(station, profile, animal)
        );
    }

    private static boolean canInsertAll(RanchStationBlockEntity station, List<ItemStack> drops) {
        // Closed without commit, this only tests whether every drop would fit together in the
        // output; nothing is left inserted.
        try (Transaction transaction = Transaction.open(null)) {
            for (ItemStack drop : drops) {
                int inserted = ResourceHandlerUtil.insertStacking(
                        station.getOutputHandler(),
                        ItemResource.of(drop),
                        drop.getCount(),
                        transaction
                );
                if (inserted != drop.getCount()) {
                    return false;
                }
            }
            return true;
        }
    }

    private static List<ItemStack> createDrops(RanchAnimalProfile profile, Animal animal) {
        UUID uuid = animal.getUUID();
        // The seed mixes both halves of the UUID, so repeated calls for one animal give the same
        // drops and the fit check matches the real harvest.
        long seed = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 21);
        List<ItemStack> drops = new ArrayList<>(2);
        switch (profile.key()) {
            case "cow" -> {
                add(drops, Items.BEEF, rangedCount(seed, 1, 3));
                // Shifting the seed by 8 bits gives leather a count separate from the beef count.
                add(drops, Items.LEATHER, rangedCount(seed >>> 8, 0, 2));
            }
            case "pig" -> add(drops, Items.PORKCHOP, rangedCount(seed, 1, 3));
            case "sheep" -> {
                add(drops, Items.MUTTON, rangedCount(seed, 1, 2));
                // Wool follows the sheep's colour; an animal under the sheep key that is not a
                // Sheep gets white wool.
                add(drops, animal instanceof Sheep sheep ? woolFor(sheep) : Blocks.WOOL.white().asItem(), 1);
            }
            case "chicken" -> {
                add(drops, Items.CHICKEN, 1);
                add(drops, Items.FEATHER, rangedCount(seed, 0, 2));
            }
            // Unknown keys produce an empty list, which canInsertAll accepts because there is
            // nothing to insert.
            default -> {
            }
        }
        return List.copyOf(drops);
    }

    private static int rangedCount(long seed, int minimum, int maximum) {
        // floorMod keeps the offset non-negative for a negative seed: for the range 1 to 3 and
        // seed -7, floorMod(-7, 3) is 2, giving 3.
        return minimum + Math.floorMod(seed, maximum - minimum + 1);
    }

    private static void add(List<ItemStack> drops, Item item, int count) {
        // Zero rolls are skipped, so a leather or feather count of 0 adds no empty stack.
        if (count > 0) {
            drops.add(new ItemStack(item, count));
        }
    }

    private static Item woolFor(Sheep sheep) {
        return Blocks.WOOL.pick(sheep.getColor()).asItem();
    }

    private static int excess(RanchStationBlockEntity station, RanchAnimalProfile profile) {
        // With 9 adults, target 5 and buffer 2 the excess is 2; 7 adults or fewer give 0.
        return Math.max(0, station.getAnimalCount(profile.targetSlot()).adults()
                - station.getTarget(profile.targetSlot()) - profile.harvestBuffer());
    }

    public record HarvestTarget(RanchAnimalProfile profile, UUID animalUuid) {
    }

    public record SelectionResult(@Nullable HarvestTarget target, RanchPopulationStatus status) {
    }

    public enum HarvestResult {
        HARVESTED,
        OUTPUT_FULL,
        INVALID
    }
}
