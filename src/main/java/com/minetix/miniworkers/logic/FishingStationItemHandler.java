/*
 * Joins a rod handler and an output handler into one slot range: rod slots first, output slots
 * after. Each method checks the index and forwards to the handler that owns it, shifting output
 * indexes back by the rod size. Outside callers can insert only into rod slots and extract only
 * from output slots, so the output never accepts items and the rod cannot be pulled out through
 * this view.
 */
package com.minetix.miniworkers.logic;

import java.util.Objects;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class FishingStationItemHandler implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> rod;
    private final ResourceHandler<ItemResource> output;
    private final int outputStart;
    private final int size;

    public FishingStationItemHandler(ResourceHandler<ItemResource> rod, ResourceHandler<ItemResource> output) {
        this.rod = rod;
        this.output = output;
        // Example: one rod slot and nine output slots give outputStart 1 and size 10, so index 3
        // maps to output slot 2.
        this.outputStart = rod.size();
        this.size = this.outputStart + output.size();
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public ItemResource getResource(int index) {
        checkIndex(index);
        return index < this.outputStart
                ? this.rod.getResource(index)
                : this.output.getResource(index - this.outputStart);
    }

    @Override
    public long getAmountAsLong(int index) {
        checkIndex(index);
        return index < this.outputStart
                ? this.rod.getAmountAsLong(index)
                : this.output.getAmountAsLong(index - this.outputStart);
    }

    /**
     * Output slots report a capacity of 0, which agrees with insert and isValid refusing them.
     */
    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        checkIndex(index);
        return index < this.outputStart
                ? this.rod.getCapacityAsLong(index, resource)
                : 0L;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        checkIndex(index);
        return index < this.outputStart && this.rod.isValid(index, resource);
    }

    /**
     * Arguments are checked before the index; an insert aimed at an output slot returns 0 without
     * touching the output handler.
     */
    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        checkIndex(index);
        return index < this.outputStart
                ? this.rod.insert(index, resource, amount, transaction)
                : 0;
    }

    /**
     * Rod slots always report 0 extracted; only output slots forward to the output handler.
     */
    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        checkIndex(index);
        return index < this.outputStart
                ? 0
                : this.output.extract(index - this.outputStart, resource, amount, transaction);
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 to size − 1.
     */
    private void checkIndex(int index) {
        Objects.checkIndex(index, this.size);
    }
}
