package com.minetix.miniworkers.logic;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * One face's view of a buffer pipe's storage. Insertion and extraction are allowed only while their
 * supplier says so; the suppliers are asked on every call, so a re-routed buffer changes the
 * rights of an existing view.
 */
public final class BufferPipeItemHandler implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> storage;
    private final BooleanSupplier canInsert;
    private final BooleanSupplier canExtract;

    public BufferPipeItemHandler(ResourceHandler<ItemResource> storage, BooleanSupplier canInsert,
                                 BooleanSupplier canExtract) {
        this.storage = storage;
        this.canInsert = canInsert;
        this.canExtract = canExtract;
    }

    @Override
    public int size() {
        return this.storage.size();
    }

    @Override
    public ItemResource getResource(int index) {
        return this.storage.getResource(index);
    }

    @Override
    public long getAmountAsLong(int index) {
        return this.storage.getAmountAsLong(index);
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        // A face that cannot insert reports no room, matching insert.
        return this.canInsert.getAsBoolean() ? this.storage.getCapacityAsLong(index, resource) : 0L;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return this.canInsert.getAsBoolean() && this.storage.isValid(index, resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        return this.canInsert.getAsBoolean() ? this.storage.insert(index, resource, amount, transaction) : 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        return this.canExtract.getAsBoolean() ? this.storage.extract(index, resource, amount, transaction) : 0;
    }
}
