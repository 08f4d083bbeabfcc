/*
 * Presents three item handlers as one flat slot range: sapling reserve first, then bone meal
 * reserve, then output. Reads pass through to whichever handler owns the slot. Inserts reach only
 * the two reserves, and extracts reach only the output, so one exposed handler both fills the
 * station's supplies and drains its products.
 */
package com.minetix.miniworkers.logic;

import java.util.Objects;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class LumberStationItemHandler implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> saplingReserve;
    private final ResourceHandler<ItemResource> boneMealReserve;
    private final ResourceHandler<ItemResource> output;
    /**
     * Sizes are read once in the constructor, so the layout is fixed afterwards. For example, with
     * 4 sapling, 2 bone meal and 9 output slots, indices are 0-3, 4-5 and 6-14, and size is 15.
     */
    private final int saplingReserveSize;
    private final int boneMealReserveStart;
    private final int outputStart;
    private final int size;

    public LumberStationItemHandler(
            ResourceHandler<ItemResource> saplingReserve,
            ResourceHandler<ItemResource> boneMealReserve,
            ResourceHandler<ItemResource> output
    ) {
        this.saplingReserve = saplingReserve;
        this.boneMealReserve = boneMealReserve;
        this.output = output;
        this.saplingReserveSize = saplingReserve.size();
        this.boneMealReserveStart = this.saplingReserveSize;
        this.outputStart = this.boneMealReserveStart + boneMealReserve.size();
        this.size = this.outputStart + output.size();
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public ItemResource getResource(int index) {
        this.checkIndex(index);
        if (this.isSaplingReserveIndex(index)) {
            // The sapling range starts at 0, so its index needs no offset.
            return this.saplingReserve.getResource(index);
        }
        if (this.isBoneMealReserveIndex(index)) {
            return this.boneMealReserve.getResource(index - this.boneMealReserveStart);
        }
        return this.output.getResource(index - this.outputStart);
    }

    @Override
    public long getAmountAsLong(int index) {
        this.checkIndex(index);
        if (this.isSaplingReserveIndex(index)) {
            return this.saplingReserve.getAmountAsLong(index);
        }
        if (this.isBoneMealReserveIndex(index)) {
            return this.boneMealReserve.getAmountAsLong(index - this.boneMealReserveStart);
        }
        return this.output.getAmountAsLong(index - this.outputStart);
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        this.checkIndex(index);
        if (this.isSaplingReserveIndex(index)) {
            return this.saplingReserve.getCapacityAsLong(index, resource);
        }
        if (this.isBoneMealReserveIndex(index)) {
            return this.boneMealReserve.getCapacityAsLong(index - this.boneMealReserveStart, resource);
        }
        // Output slots report zero capacity, matching the refusal to insert there.
        return 0L;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        this.checkIndex(index);
        if (this.isSaplingReserveIndex(index)) {
            return this.saplingReserve.isValid(index, resource);
        }
        // Output slots are invalid for every resource.
        return this.isBoneMealReserveIndex(index) && this.boneMealReserve.isValid(index - this.boneMealReserveStart, resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // Resource and amount are validated before the index, so bad arguments fail even on a
        // valid slot.
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        this.checkIndex(index);
        if (this.isSaplingReserveIndex(index)) {
            return this.saplingReserve.insert(index, resource, amount, transaction);
        }
        if (this.isBoneMealReserveIndex(index)) {
            return this.boneMealReserve.insert(index - this.boneMealReserveStart, resource, amount, transaction);
        }
        // Inserting into an output slot moves nothing.
        return 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        this.checkIndex(index);
        // Both reserves refuse extraction here.
        if (index < this.outputStart) {
            return 0;
        }
        return this.output.extract(index - this.outputStart, resource, amount, transaction);
    }

    private boolean isSaplingReserveIndex(int index) {
        return index < this.saplingReserveSize;
    }

    private boolean isBoneMealReserveIndex(int index) {
        return index >= this.boneMealReserveStart && index < this.outputStart;
    }

    private void checkIndex(int index) {
        // Out-of-range indices throw IndexOutOfBoundsException instead of reaching a wrapped
        // handler.
        Objects.checkIndex(index, this.size);
    }
}
