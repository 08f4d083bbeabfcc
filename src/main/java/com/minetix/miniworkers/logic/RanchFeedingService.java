/*
 * Plans and performs the feeding of two adult animals of one profile so they breed, keeping each
 * profile's population near the station's target. selectPair ranks profiles by breedingPriority
 * and skips those that are waiting for babies to grow or need no breeding. A profile must have at
 * least two feed items and two eligible animals; the nearest pair is then returned with a one-item
 * display copy of the feed. When no profile qualifies, flags gathered during the loop choose the
 * reported status. consumeOneFeed later spends one feed item per animal inside a transaction and
 * sets love mode before committing, while isValidFedPartner checks a partner that was already fed.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Selects one exact breeding pair.
 */
public final class RanchFeedingService {
    private RanchFeedingService() {
    }

    public static SelectionResult selectPair(ServerLevel level, RanchStationBlockEntity station) {
        boolean hasBreedingOpportunity = false;
        boolean waitingForYoung = false;
        boolean missingFeed = false;
        boolean missingPair = false;
        List<RanchAnimalProfile> profiles = new ArrayList<>(RanchAnimalProfiles.ALL);
        // Profiles are ordered by descending priority, then by key. A shortage such as target 5
        // with 2 adults and 1 baby (priority 1002) is therefore tried before a profile that merely
        // meets its target (priority 1).
        profiles.sort(Comparator.comparingInt((RanchAnimalProfile profile) -> breedingPriority(station, profile))
                .reversed()
                .thenComparing(RanchAnimalProfile::key));
        for (RanchAnimalProfile profile : profiles) {
            if (shouldWaitForYoung(station, profile)) {
                waitingForYoung = true;
                continue;
            }
            if (!shouldBreed(station, profile)) {
                continue;
            }
            hasBreedingOpportunity = true;
            // Asking for 2 units covers both animals of a pair; the result is a one-item sample of
            // the first accepted feed slot and becomes the pair's visualFeed.
            ItemStack visualFeed = findFeed(station, profile, 2);
            if (visualFeed.isEmpty()) {
                missingFeed = true;
                continue;
            }
            List<Animal> candidates = findEligibleAnimals(level, station, profile);
            // Fewer than two eligible animals of this profile sets missingPair and moves on to the
            // next profile instead of returning.
            if (candidates.size() < 2) {
                missingPair = true;
                continue;
            }
            // The two animals nearest the station block centre are chosen, with the UUID string
            // deciding ties so the choice is repeatable.
            candidates.sort(Comparator
                    .comparingDouble((Animal animal) -> animal.distanceToSqr(
                            station.getBlockPos().getX() + 0.5D,
                            station.getBlockPos().getY() + 0.5D,
                            station.getBlockPos().getZ() + 0.5D
                    ))
                    .thenComparing(animal -> animal.getUUID().toString()));
            return new SelectionResult(
                    new FeedingPair(profile, candidates.get(0).getUUID(), candidates.get(1).getUUID(), visualFeed),
                    RanchPopulationStatus.MOVING_TO_ANIMAL
            );
        }
        // When no profile needs breeding, waiting for young wins over plain WAITING. Otherwise
        // missing feed is reported before a missing pair, even when the two came from different
        // profiles.
        RanchPopulationStatus status;
        if (!hasBreedingOpportunity) {
            status = waitingForYoung ? RanchPopulationStatus.WAITING_FOR_YOUNG : RanchPopulationStatus.WAITING;
        } else if (missingFeed) {
            status = RanchPopulationStatus.NEED_FEED;
        } else if (missingPair) {
            status = RanchPopulationStatus.NO_ELIGIBLE_PAIR;
        } else {
            status = RanchPopulationStatus.WAITING;
        }
        return new SelectionResult(null, status);
    }

    public static @Nullable Animal resolveAnimal(ServerLevel level, UUID uuid) {
        Entity entity = level.getEntity(uuid);
        // Returns null for an unknown UUID, a non-Animal entity, or a dead or removed animal.
        return entity instanceof Animal animal && animal.isAlive() && !animal.isRemoved() ? animal : null;
    }

    /**
     * A feeding candidate must have age exactly 0 (neither a baby nor on breeding cooldown) and
     * must be able to fall in love without already being in love. It must also be unprotected by
     * its profile and not temporarily blocked by the station.
     */
    public static boolean isEligible(RanchStationBlockEntity station, RanchAnimalProfile profile, Animal animal) {
        return RanchAnimalProfiles.get(animal) == profile
                && station.getCachedArea().containsStandingPosition(animal.getX(), animal.getY(), animal.getZ())
                && animal.getAge() == 0
                && animal.canFallInLove()
                && !animal.isInLove()
                && !profile.isProtected(animal)
                && !station.isAnimalTemporarilyBlocked(animal.getUUID());
    }

    /**
     * Unlike isEligible, this requires the animal to be in love already and skips both the
     * canFallInLove check and the station's temporary block list, so it accepts a partner that has
     * just been fed.
     */
    public static boolean isValidFedPartner(RanchStationBlockEntity station, RanchAnimalProfile profile, Animal animal) {
        return RanchAnimalProfiles.get(animal) == profile
                && animal.isAlive()
                && !animal.isRemoved()
                && station.getCachedArea().containsStandingPosition(animal.getX(), animal.getY(), animal.getZ())
                && animal.getAge() == 0
                && animal.isInLove()
                && !profile.isProtected(animal);
    }

    public static boolean shouldBreed(RanchStationBlockEntity station, RanchAnimalProfile profile) {
        RanchAnimalCount count = station.getAnimalCount(profile.targetSlot());
        int target = station.getTarget(profile.targetSlot());
        // For target 4, breeding is wanted with 4 adults, or with 2 adults and 1 baby (total 3 <
        // 4), but not with 2 adults and 2 babies, since those babies will fill the gap.
        return target > 0 && (count.adults() >= target || count.adults() + count.babies() < target);
    }

    /**
     * Consumes exactly one matching feed item; the extraction is only committed
     * once the animal is still able to enter its breeding state.
     */
    public static ItemStack consumeOneFeed(RanchStationBlockEntity station, RanchAnimalProfile profile, Animal animal) {
        // The population rule and the animal's eligibility are checked again at consumption time,
        // so a stale selection consumes nothing.
        if (!shouldBreed(station, profile) || !isEligible(station, profile, animal)) {
            return ItemStack.EMPTY;
        }
        for (int slot = 0; slot < station.getFeedReserve().getContainerSize(); slot++) {
            ItemStack stack = station.getFeedReserve().getItem(slot);
            // A slot is used only when the profile accepts the item and the animal itself also
            // treats it as food.
            if (stack.isEmpty() || !profile.acceptsFeed(stack) || !animal.isFood(stack)) {
                continue;
            }
            ItemStack consumed = stack.copyWithCount(1);
            try (Transaction transaction = Transaction.open(null)) {
                // If one unit cannot be extracted, the loop continues and the transaction closes
                // uncommitted, so nothing is taken from that slot.
                if (station.getFeedReserveHandler().extract(ItemResource.of(consumed), 1, transaction) != 1) {
                    continue;
                }
                // Verify the fed-mob post-condition before committing the
                // extraction.
                if (!animal.canFallInLove() || animal.getAge() != 0) {
                    // Returning here closes the transaction without commit, which puts the
                    // extracted item back in the reserve.
                    return ItemStack.EMPTY;
                }
                // With a null player, love mode starts without any player credited for the
                // breeding.
                animal.setInLove(null);
                transaction.commit();
                return consumed;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Counts accumulate over the accepted slots until requiredCount is met. With 1 item in slot 0
     * and 3 in slot 2, a request for 2 returns a one-item copy of slot 0's stack after reading
     * slot 2. The result is EMPTY when the total stays short.
     */
    public static ItemStack findFeed(RanchStationBlockEntity station, RanchAnimalProfile profile, int requiredCount) {
        int available = 0;
        ItemStack representative = ItemStack.EMPTY;
        for (int slot = 0; slot < station.getFeedReserve().getContainerSize(); slot++) {
            ItemStack stack = station.getFeedReserve().getItem(slot);
            if (stack.isEmpty() || !profile.acceptsFeed(stack)) {
                continue;
            }
            if (representative.isEmpty()) {
                representative = stack.copyWithCount(1);
            }
            available += stack.getCount();
            if (available >= requiredCount) {
                return representative;
            }
        }
        return ItemStack.EMPTY;
    }

    private static List<Animal> findEligibleAnimals(ServerLevel level, RanchStationBlockEntity station, RanchAnimalProfile profile) {
        List<Animal> result = new ArrayList<>();
        // The query keeps only living animals; isEligible then applies the profile rules.
        for (Animal animal : level.getEntitiesOfClass(Animal.class, station.getCachedArea().bounds(), LivingEntity::isAlive)) {
            if (isEligible(station, profile, animal)) {
                result.add(animal);
            }
        }
        return result;
    }

    private static boolean shouldWaitForYoung(RanchStationBlockEntity station, RanchAnimalProfile profile) {
        RanchAnimalCount count = station.getAnimalCount(profile.targetSlot());
        int target = station.getTarget(profile.targetSlot());
        // True when adults are below target but babies would close the gap once grown, e.g. target
        // 4 with 3 adults and 1 baby, which holds breeding off.
        return target > 0 && count.adults() < target && count.adults() + count.babies() >= target;
    }

    private static int breedingPriority(RanchStationBlockEntity station, RanchAnimalProfile profile) {
        RanchAnimalCount count = station.getAnimalCount(profile.targetSlot());
        int target = station.getTarget(profile.targetSlot());
        if (target <= 0 || shouldWaitForYoung(station, profile)) {
            return 0;
        }
        // With target 6, 2 adults and 1 baby, the shortage is 3 and the priority is 1003. With no
        // shortage, a profile whose adults reach the target scores 1; all other cases score 0.
        int futureShortage = target - count.adults() - count.babies();
        if (futureShortage > 0) {
            return 1000 + futureShortage;
        }
        return count.adults() >= target ? 1 : 0;
    }

    public record FeedingPair(
            RanchAnimalProfile profile,
            UUID firstAnimal,
            UUID secondAnimal,
            ItemStack visualFeed
    ) {
        /**
         * The constructor and the accessor both copy, so the record holds a one-item stack that
         * callers cannot change through it.
         */
        public FeedingPair {
            visualFeed = visualFeed.copyWithCount(1);
        }

        @Override
        public ItemStack visualFeed() {
            return visualFeed.copy();
        }
    }

    /**
     * pair is non-null only alongside MOVING_TO_ANIMAL.
     */
    public record SelectionResult(@Nullable FeedingPair pair, RanchPopulationStatus status) {
    }
}
