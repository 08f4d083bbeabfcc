/*
 * Presents the feed reserve and the output as one indexed inventory, with the feed slots first and
 * the output slots after them. Each method checks the index against the combined size, then
 * forwards to the feed handler with the same index or to the output handler with outputStart
 * subtracted.
 */
package com.minetix.miniworkers.logic;

import java.util.Objects;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Composite inventory exposed by the ranch station. Slots
 * {@code [0, outputStart)} are feed reserve slots; the rest are output. Only
 * feed slots accept insertion and only output slots allow extraction.
 */
public final class RanchStationItemHandler implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> feedReserve;
    private final ResourceHandler<ItemResource> output;
    private final int outputStart;
    private final int size;

    public RanchStationItemHandler(ResourceHandler<ItemResource> feedReserve, ResourceHandler<ItemResource> output) {
        this.feedReserve = feedReserve;
        this.output = output;
        // Both sizes are read once here, so the slot layout relies on neither handler changing its
        // size afterwards.
        this.outputStart = feedReserve.size();
        this.size = outputStart + output.size();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public ItemResource getResource(int index) {
        checkIndex(index);
        return index < outputStart ? feedReserve.getResource(index) : output.getResource(index - outputStart);
    }

    @Override
    public long getAmountAsLong(int index) {
        checkIndex(index);
        return index < outputStart ? feedReserve.getAmountAsLong(index) : output.getAmountAsLong(index - outputStart);
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        checkIndex(index);
        // Every output slot reports zero capacity for any resource, consistent with insert
        // refusing them.
        return index < outputStart ? feedReserve.getCapacityAsLong(index, resource) : 0L;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        checkIndex(index);
        // Every output slot reports false, so no resource is valid there.
        return index < outputStart && feedReserve.isValid(index, resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        checkIndex(index);
        // Output slots are extract-only.
        return index < outputStart ? feedReserve.insert(index, resource, amount, transaction) : 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        checkIndex(index);
        // An index of outputStart + 2 maps to output slot 2; feed slots always return 0.
        return index < outputStart ? 0 : output.extract(index - outputStart, resource, amount, transaction);
    }

    private void checkIndex(int index) {
        // Throws IndexOutOfBoundsException for a negative index or one at or past the combined
        // size.
        Objects.checkIndex(index, size);
    }
}
