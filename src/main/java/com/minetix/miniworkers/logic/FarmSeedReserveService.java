/*
 * Works out how many of the crop's planting item a farm station should keep in its seed reserve,
 * and moves items between the worker's carry, the seed reserve and the output to meet that figure.
 * calculateTarget turns the count of plantable cells into a target, and callers pass it to
 * unloadWorkerCarry or rebalanceReserve. Both of those open their own outermost transaction,
 * commit only when something actually moved, and return early on a short extract or reinsert, so
 * the closed, uncommitted transaction discards all work done so far. insertHarvestDropsIntoCarry
 * instead works inside a transaction the caller supplies.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class FarmSeedReserveService {
    /**
     * Share of the plantable cells added as spare seed, rounded up before the minimum below is
     * applied.
     */
    private static final double SAFETY_BUFFER_RATIO = 0.15;
    /**
     * Minimum buffer while the station is in NEW_FIELD mode; every other mode uses the smaller
     * minimum on the next line.
     */
    private static final int NEW_FIELD_MINIMUM_SAFETY_BUFFER = 16;
    private static final int EXISTING_FARM_MINIMUM_SAFETY_BUFFER = 8;

    private FarmSeedReserveService() {
    }

    /**
     * Target is plantable cells plus the larger of the mode's minimum buffer and 15% of the cells,
     * capped at four stacks. Example: NEW_FIELD with radius 3 gives 48 cells, ceil(7.2) = 8 loses
     * to the minimum of 16, so the target is min(cap, 64); EXISTING_FARM with 50 managed cells
     * gives ceil(7.5) = 8, which ties the minimum of 8, so the target is 58.
     */
    public static int calculateTarget(
            ServerLevel level,
            BlockPos stationPos,
            FarmStationBlockEntity station
    ) {
        int plantableCells = countPlantableCells(level, stationPos, station);
        int minimumSafetyBuffer = station.getAreaMode()
                == FarmStationBlockEntity.FarmAreaMode.NEW_FIELD
                ? NEW_FIELD_MINIMUM_SAFETY_BUFFER
                : EXISTING_FARM_MINIMUM_SAFETY_BUFFER;
        int safetyBuffer = Math.max(
                minimumSafetyBuffer,
                (int) Math.ceil(plantableCells * SAFETY_BUFFER_RATIO)
        );

        ItemStack selectedSeed = new ItemStack(station.getTargetCrop().getPlantingItem());
        // The cap is four stacks of the seed item, so an item that stacks to 64 caps the target at
        // 256.
        int reserveCapacity = 4 * selectedSeed.getMaxStackSize();

        return Math.min(reserveCapacity, plantableCells + safetyBuffer);
    }

    /**
     * Sums the selected seed across every reserve slot; items of other kinds are ignored.
     */
    public static int countSelectedReserve(FarmStationBlockEntity station) {
        ItemResource selectedSeed = selectedSeedResource(station);
        return countResource(station.getSeedReserveHandler(), selectedSeed);
    }

    /**
     * Returns false at the first non-empty drop that does not fit completely, leaving earlier and
     * partial inserts in the caller's transaction, so the caller decides whether to commit. Empty
     * drops are skipped, and an empty list returns true.
     */
    public static boolean insertHarvestDropsIntoCarry(
            FarmStationBlockEntity station,
            List<ItemStack> drops,
            TransactionContext transaction
    ) {
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) {
                continue;
            }

            int inserted = ResourceHandlerUtil.insertStacking(
                    station.getWorkerCarryHandler(),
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

    /**
     * Returns whether the carry is empty afterwards. It is true when everything moved out or the
     * carry was already empty, and false after an abort or when some items had to go back into the
     * carry.
     */
    public static boolean unloadWorkerCarry(FarmStationBlockEntity station, int reserveTarget) {
        ResourceHandler<ItemResource> carry = station.getWorkerCarryHandler();
        ItemResource selectedSeed = selectedSeedResource(station);
        // Read once, then raised as seeds go in, so several carry slots of the same seed never
        // overshoot the target between them.
        int selectedReserve = countResource(station.getSeedReserveHandler(), selectedSeed);
        boolean movedAny = false;

        // A null parent makes this an outermost transaction; its commit applies the changes to the
        // handlers.
        try (Transaction transaction = Transaction.open(null)) {
            for (int slot = 0; slot < carry.size(); slot++) {
                ItemResource resource = carry.getResource(slot);
                int amount = carry.getAmountAsInt(slot);
                if (resource.isEmpty() || amount <= 0) {
                    continue;
                }

                // The whole slot is taken out first. If the full amount cannot be extracted,
                // everything is abandoned rather than handled in part.
                int extracted = carry.extract(slot, resource, amount, transaction);
                if (extracted != amount) {
                    return false;
                }

                int moved = 0;
                // Only the selected seed goes to the reserve, and only up to the target. Example:
                // target 58, reserve 50, slot of 20 seeds: requested is min(20, 8) = 8; if all
                // fit, the reserve reaches 58 and the other 12 go to the output.
                if (resource.equals(selectedSeed) && selectedReserve < reserveTarget) {
                    int requested = Math.min(extracted, reserveTarget - selectedReserve);
                    int inserted = ResourceHandlerUtil.insertStacking(
                            station.getSeedReserveHandler(),
                            resource,
                            requested,
                            transaction
                    );
                    selectedReserve += inserted;
                    moved += inserted;
                }

                int remaining = extracted - moved;
                if (remaining > 0) {
                    moved += ResourceHandlerUtil.insertStacking(
                            station.getOutputHandler(),
                            resource,
                            remaining,
                            transaction
                    );
                }

                // Whatever neither the reserve nor the output accepted goes back into the carry;
                // if even that falls short, the method aborts so no items vanish.
                int leftover = extracted - moved;
                if (leftover > 0) {
                    int reinserted = ResourceHandlerUtil.insertStacking(
                            carry,
                            resource,
                            leftover,
                            transaction
                    );
                    if (reinserted != leftover) {
                        return false;
                    }
                }

                // A slot that went entirely back into the carry does not count as movement.
                movedAny |= moved > 0;
            }

            // With nothing moved, the only changes are extracts matched by reinserts, and leaving
            // the transaction uncommitted discards them.
            if (movedAny) {
                transaction.commit();
            }
        }

        return station.isWorkerCarryEmpty();
    }

    /**
     * Keeps at most reserveTarget of the selected seed, taken in slot order, and sends all other
     * items and any surplus to the output. Any failed step returns before commit, which rolls back
     * the whole pass.
     */
    public static void rebalanceReserve(FarmStationBlockEntity station, int reserveTarget) {
        ResourceHandler<ItemResource> reserve = station.getSeedReserveHandler();
        ItemResource selectedSeed = selectedSeedResource(station);
        int selectedKept = 0;
        boolean movedAny = false;

        try (Transaction transaction = Transaction.open(null)) {
            for (int slot = 0; slot < reserve.size(); slot++) {
                ItemResource resource = reserve.getResource(slot);
                int amount = reserve.getAmountAsInt(slot);
                if (resource.isEmpty() || amount <= 0) {
                    continue;
                }

                // Example: target 58, with slots of 40 and 30 selected seeds: the first keeps 40,
                // the second keeps min(30, 18) = 18 and has an excess of 12. Items that are not
                // the selected seed keep 0 and are moved out entirely.
                int keep = resource.equals(selectedSeed)
                        ? Math.min(amount, Math.max(0, reserveTarget - selectedKept))
                        : 0;
                selectedKept += keep;

                int excess = amount - keep;
                if (excess <= 0) {
                    continue;
                }

                int extracted = reserve.extract(slot, resource, excess, transaction);
                if (extracted != excess) {
                    return;
                }
                int inserted = ResourceHandlerUtil.insertStacking(
                        station.getOutputHandler(),
                        resource,
                        extracted,
                        transaction
                );
                // What the output refused is put back into the reserve, in whatever slots
                // insertStacking finds; a short reinsert aborts the pass.
                int leftover = extracted - inserted;
                if (leftover > 0) {
                    int reinserted = ResourceHandlerUtil.insertStacking(
                            reserve,
                            resource,
                            leftover,
                            transaction
                    );
                    if (reinserted != leftover) {
                        return;
                    }
                }
                // Only items that reached the output count, so a pass that only put items back
                // does not commit.
                movedAny |= inserted > 0;
            }

            if (movedAny) {
                transaction.commit();
            }
        }
    }

    /**
     * EXISTING_FARM uses the number of managed cells. Otherwise the count is the square of side 2
     * × radius + 1, minus one cell; radius 3 gives 7 × 7 − 1 = 48.
     */
    private static int countPlantableCells(
            ServerLevel level,
            BlockPos stationPos,
            FarmStationBlockEntity station
    ) {
        if (station.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.EXISTING_FARM) {
            return station.getManagedFarmCells().size();
        }

        int radius = station.getWorkRadius();
        int diameter = radius * 2 + 1;
        return diameter * diameter - 1;
    }

    /**
     * Built from a default one-item stack of the crop's planting item; reserve and carry slots
     * count as the selected seed only when their resource equals this.
     */
    private static ItemResource selectedSeedResource(FarmStationBlockEntity station) {
        Item selectedItem = station.getTargetCrop().getPlantingItem();
        return ItemResource.of(new ItemStack(selectedItem));
    }

    /**
     * Adds up the amounts of every slot whose resource equals the one given; returns 0 when no
     * slot matches.
     */
    private static int countResource(
            ResourceHandler<ItemResource> handler,
            ItemResource resource
    ) {
        int count = 0;
        for (int slot = 0; slot < handler.size(); slot++) {
            if (resource.equals(handler.getResource(slot))) {
                count += handler.getAmountAsInt(slot);
            }
        }
        return count;
    }
}
