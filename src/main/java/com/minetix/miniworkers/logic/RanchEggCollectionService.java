/*
 * Finds loose egg items standing inside the ranch area and moves one at a time into the station's
 * output. selectTarget filters the eligible eggs and orders them by squared distance from the
 * station block's centre. It returns the first egg whose full stack the output could take, tested
 * in a transaction that is never committed. collect later rechecks eligibility on the live entity
 * that resolveEgg finds. It inserts the stack inside a transaction and only commits and discards
 * the item when every unit fit.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Chooses and collects exactly one free egg item inside the ranch footprint.
 */
public final class RanchEggCollectionService {
    private RanchEggCollectionService() {
    }

    public static SelectionResult selectTarget(ServerLevel level, RanchStationBlockEntity station) {
        // The bounds box is only a coarse query; isEligible applies the exact standing-position
        // check and the station's temporary block list to each entity.
        List<ItemEntity> eggs = level.getEntitiesOfClass(
                ItemEntity.class,
                station.getCachedArea().bounds(),
                egg -> isEligible(station, egg)
        );
        // Ordering by distance, then by UUID string, makes the pick repeatable: two eggs equally
        // far from the block centre are ordered by their UUID text, so repeated scans choose the
        // same one.
        eggs.sort(Comparator
                .comparingDouble((ItemEntity egg) -> egg.distanceToSqr(
                        station.getBlockPos().getX() + 0.5D,
                        station.getBlockPos().getY() + 0.5D,
                        station.getBlockPos().getZ() + 0.5D
                ))
                .thenComparing(egg -> egg.getUUID().toString()));
        for (ItemEntity egg : eggs) {
            if (canInsertFullStack(station, egg.getItem())) {
                return new SelectionResult(egg.getUUID(), RanchPopulationStatus.MOVING_TO_EGGS);
            }
        }
        // An empty list means there is nothing to collect (WAITING); a non-empty list that reaches
        // this point had every egg fail the fit test, so the output is reported full.
        return new SelectionResult(null, eggs.isEmpty()
                ? RanchPopulationStatus.WAITING
                : RanchPopulationStatus.OUTPUT_FULL);
    }

    public static @Nullable ItemEntity resolveEgg(ServerLevel level, UUID uuid) {
        Entity entity = level.getEntity(uuid);
        // Returns null when the UUID no longer resolves, names a non-item entity, or the item is
        // dead, so callers must handle a target that vanished after selection.
        return entity instanceof ItemEntity egg && egg.isAlive() ? egg : null;
    }

    public static boolean isEligible(RanchStationBlockEntity station, ItemEntity egg) {
        return egg.isAlive()
                && !egg.isRemoved()
                && egg.getItem().is(Items.EGG)
                && !egg.getItem().isEmpty()
                && station.getCachedArea().containsStandingPosition(egg.getX(), egg.getY(), egg.getZ())
                && !station.isAnimalTemporarilyBlocked(egg.getUUID());
    }

    /**
     * Inserts the observed full stack before discarding the item; a partial
     * insert is rolled back and the item stays in the world.
     */
    public static CollectionResult collect(RanchStationBlockEntity station, ItemEntity egg) {
        if (!isEligible(station, egg)) {
            return CollectionResult.INVALID;
        }
        // The copy holds the observed resource and count as they were when checked; the entity's
        // own stack is not touched by the insert.
        ItemStack stack = egg.getItem().copy();
        try (Transaction transaction = Transaction.open(null)) {
            int inserted = ResourceHandlerUtil.insertStacking(
                    station.getOutputHandler(),
                    ItemResource.of(stack),
                    stack.getCount(),
                    transaction
            );
            if (inserted != stack.getCount()) {
                return CollectionResult.OUTPUT_FULL;
            }
            transaction.commit();
            // The item is discarded only after commit, so it leaves the world only once its
            // contents are in the output.
            egg.discard();
        }
        return CollectionResult.COLLECTED;
    }

    private static boolean canInsertFullStack(RanchStationBlockEntity station, ItemStack stack) {
        // Closed without commit, this is a dry run: it reports whether all of stack.getCount()
        // would fit, and nothing stays in the output.
        try (Transaction transaction = Transaction.open(null)) {
            return ResourceHandlerUtil.insertStacking(
                    station.getOutputHandler(),
                    ItemResource.of(stack),
                    stack.getCount(),
                    transaction
            ) == stack.getCount();
        }
    }

    public enum CollectionResult {
        COLLECTED,
        OUTPUT_FULL,
        INVALID
    }

    /**
     * eggUuid is set only together with MOVING_TO_EGGS; with WAITING or OUTPUT_FULL it is null.
     */
    public record SelectionResult(@Nullable UUID eggUuid, RanchPopulationStatus status) {
    }
}
