/*
 * Presents an input handler and an output handler as one indexed item handler, with the input
 * slots first and the output slots after them. Insertion is allowed only into input slots and only
 * for items the validator accepts, and extraction is allowed only from output slots. Reads of the
 * resource and amount pass through to whichever handler owns the index. Every method checks the
 * index against the combined size first, and output indexes are shifted down by outputStart. Both
 * sizes are read once at construction, so the wrapped handlers must keep their sizes.
 */
package com.minetix.miniworkers.logic;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class CompactorStationItemHandler implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> input;
    private final ResourceHandler<ItemResource> output;
    /**
     * Tested on a one-item stack built from the resource, so it sees only the item and components,
     * never an amount.
     */
    private final Predicate<ItemStack> inputValidator;
    /**
     * Equals the input size. For example, 9 input slots and 1 output slot give a size of 10, and
     * index 9 maps to output slot 0.
     */
    private final int outputStart;
    private final int size;

    public CompactorStationItemHandler(
            ResourceHandler<ItemResource> input,
            ResourceHandler<ItemResource> output,
            Predicate<ItemStack> inputValidator
    ) {
        this.input = input;
        this.output = output;
        this.inputValidator = inputValidator;
        this.outputStart = input.size();
        this.size = outputStart + output.size();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public ItemResource getResource(int index) {
        checkIndex(index);
        return index < outputStart
                ? input.getResource(index)
                : output.getResource(index - outputStart);
    }

    @Override
    public long getAmountAsLong(int index) {
        checkIndex(index);
        return index < outputStart
                ? input.getAmountAsLong(index)
                : output.getAmountAsLong(index - outputStart);
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        checkIndex(index);
        // Output slots, and input slots asked about a rejected item, report a capacity of 0, so
        // callers treat them as closed to insertion.
        return index < outputStart && inputValidator.test(resource.toStack(1))
                ? input.getCapacityAsLong(index, resource)
                : 0;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        checkIndex(index);
        // The validator must pass before the input handler is consulted, and output indexes are
        // always invalid.
        return index < outputStart
                && inputValidator.test(resource.toStack(1))
                && input.isValid(index, resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        checkIndex(index);
        // The resource and amount preconditions run before the index check. A refused insert
        // returns 0 rather than throwing, and leaves the transaction untouched.
        return index < outputStart && inputValidator.test(resource.toStack(1))
                ? input.insert(index, resource, amount, transaction)
                : 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        checkIndex(index);
        // Input slots cannot be drained through this handler. For an output slot, the index is
        // shifted before delegating.
        return index < outputStart ? 0 : output.extract(index - outputStart, resource, amount, transaction);
    }

    private void checkIndex(int index) {
        // Throws IndexOutOfBoundsException for a negative index or one at or past the combined
        // size, before any delegation.
        Objects.checkIndex(index, size);
    }
}
