/*
 * Combines torch reserve, support reserve and output handlers into one slot range in that order,
 * and routes each index to its owner after subtracting that section's start. Reads work on all
 * slots. Inserts are accepted only in the two reserves, and extracts only in the output, so one
 * exposed handler both supplies the station and drains its output.
 */
package com.minetix.miniworkers.logic;

import java.util.Objects;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class MiningStationItemHandler implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> torchReserve;
    private final ResourceHandler<ItemResource> supportReserve;
    private final ResourceHandler<ItemResource> output;
    /**
     * Offsets come from the wrapped sizes at construction and never change. For example, with 1
     * torch, 3 support and 12 output slots, indices are 0, 1-3 and 4-15, and size is 16.
     */
    private final int torchReserveSize;
    private final int supportReserveStart;
    private final int outputStart;
    private final int size;

    public MiningStationItemHandler(
            ResourceHandler<ItemResource> torchReserve,
            ResourceHandler<ItemResource> supportReserve,
            ResourceHandler<ItemResource> output) {
        this.torchReserve = torchReserve;
        this.supportReserve = supportReserve;
        this.output = output;
        this.torchReserveSize = torchReserve.size();
        this.supportReserveStart = this.torchReserveSize;
        this.outputStart = this.supportReserveStart + supportReserve.size();
        this.size = this.outputStart + output.size();
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public ItemResource getResource(int index) {
        this.checkIndex(index);
        if (this.isTorchReserveIndex(index)) {
            // The torch section starts at index 0, so the index is passed through unchanged.
            return this.torchReserve.getResource(index);
        }
        if (this.isSupportReserveIndex(index)) {
            return this.supportReserve.getResource(index - this.supportReserveStart);
        }
        return this.output.getResource(index - this.outputStart);
    }

    @Override
    public long getAmountAsLong(int index) {
        this.checkIndex(index);
        if (this.isTorchReserveIndex(index)) {
            return this.torchReserve.getAmountAsLong(index);
        }
        if (this.isSupportReserveIndex(index)) {
            return this.supportReserve.getAmountAsLong(index - this.supportReserveStart);
        }
        return this.output.getAmountAsLong(index - this.outputStart);
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        this.checkIndex(index);
        if (this.isTorchReserveIndex(index)) {
            return this.torchReserve.getCapacityAsLong(index, resource);
        }
        if (this.isSupportReserveIndex(index)) {
            return this.supportReserve.getCapacityAsLong(index - this.supportReserveStart, resource);
        }
        // Zero capacity on output slots matches the refusal to insert there.
        return 0L;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        this.checkIndex(index);
        if (this.isTorchReserveIndex(index)) {
            return this.torchReserve.isValid(index, resource);
        }
        // Output slots are never valid for insertion.
        return this.isSupportReserveIndex(index)
                && this.supportReserve.isValid(index - this.supportReserveStart, resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // Arguments are checked before the index, so an empty resource or negative amount throws
        // on any slot.
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        this.checkIndex(index);
        if (this.isTorchReserveIndex(index)) {
            return this.torchReserve.insert(index, resource, amount, transaction);
        }
        if (this.isSupportReserveIndex(index)) {
            return this.supportReserve.insert(index - this.supportReserveStart, resource, amount, transaction);
        }
        // Output slots accept nothing.
        return 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        this.checkIndex(index);
        // Reserve slots cannot be emptied through this handler.
        if (index < this.outputStart) {
            return 0;
        }
        return this.output.extract(index - this.outputStart, resource, amount, transaction);
    }

    private boolean isTorchReserveIndex(int index) {
        return index < this.torchReserveSize;
    }

    private boolean isSupportReserveIndex(int index) {
        return index >= this.supportReserveStart && index < this.outputStart;
    }

    private void checkIndex(int index) {
        // Indices outside 0 to size-1 throw IndexOutOfBoundsException.
        Objects.checkIndex(index, this.size);
    }
}
