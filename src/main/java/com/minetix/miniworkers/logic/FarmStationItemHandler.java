/*
 * Joins four item handlers into one flat slot range, in this order: seed reserve, soil supply,
 * water tool, output. The constructor reads each handler's size once and stores where each section
 * starts. Every method checks the index, finds the section it falls in, and forwards the call with
 * the index shifted back to that handler's own numbering. Outside callers can insert only into the
 * first three sections and extract only from the output section.
 */
package com.minetix.miniworkers.logic;

import java.util.Objects;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class FarmStationItemHandler implements ResourceHandler<ItemResource> {
    private final ResourceHandler<ItemResource> seedReserve;
    private final ResourceHandler<ItemResource> soilSupply;
    private final ResourceHandler<ItemResource> waterTool;
    private final ResourceHandler<ItemResource> output;
    /**
     * Start index of each section in the joined range; the seed reserve always starts at 0.
     */
    private final int soilStart;
    private final int waterStart;
    private final int outputStart;
    private final int size;

    public FarmStationItemHandler(
            ResourceHandler<ItemResource> seedReserve,
            ResourceHandler<ItemResource> soilSupply,
            ResourceHandler<ItemResource> waterTool,
            ResourceHandler<ItemResource> output
    ) {
        this.seedReserve = seedReserve;
        this.soilSupply = soilSupply;
        this.waterTool = waterTool;
        this.output = output;
        // Example: sizes 4, 2, 1 and 9 give soilStart 4, waterStart 6, outputStart 7 and size 16,
        // so index 6 maps to water tool slot 0 and index 10 maps to output slot 3.
        this.soilStart = seedReserve.size();
        this.waterStart = this.soilStart + soilSupply.size();
        this.outputStart = this.waterStart + waterTool.size();
        this.size = this.outputStart + output.size();
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public ItemResource getResource(int index) {
        checkIndex(index);
        if (index < this.soilStart) {
            return this.seedReserve.getResource(index);
        }
        if (index < this.waterStart) {
            return this.soilSupply.getResource(index - this.soilStart);
        }
        if (index < this.outputStart) {
            return this.waterTool.getResource(index - this.waterStart);
        }
        return this.output.getResource(index - this.outputStart);
    }

    @Override
    public long getAmountAsLong(int index) {
        checkIndex(index);
        if (index < this.soilStart) {
            return this.seedReserve.getAmountAsLong(index);
        }
        if (index < this.waterStart) {
            return this.soilSupply.getAmountAsLong(index - this.soilStart);
        }
        if (index < this.outputStart) {
            return this.waterTool.getAmountAsLong(index - this.waterStart);
        }
        return this.output.getAmountAsLong(index - this.outputStart);
    }

    /**
     * Output slots report a capacity of 0, which agrees with insert refusing them.
     */
    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        checkIndex(index);
        if (index < this.soilStart) {
            return this.seedReserve.getCapacityAsLong(index, resource);
        }
        if (index < this.waterStart) {
            return this.soilSupply.getCapacityAsLong(index - this.soilStart, resource);
        }
        if (index < this.outputStart) {
            return this.waterTool.getCapacityAsLong(index - this.waterStart, resource);
        }
        return 0L;
    }

    /**
     * Output slots are never valid for any resource; the other sections defer to their own
     * handler's rule.
     */
    @Override
    public boolean isValid(int index, ItemResource resource) {
        checkIndex(index);
        if (index < this.soilStart) {
            return this.seedReserve.isValid(index, resource);
        }
        if (index < this.waterStart) {
            return this.soilSupply.isValid(index - this.soilStart, resource);
        }
        return index < this.outputStart && this.waterTool.isValid(index - this.waterStart, resource);
    }

    /**
     * Rejects an empty resource or a negative amount before the index is checked. Output indexes
     * accept nothing and return 0.
     */
    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        checkIndex(index);
        if (index < this.soilStart) {
            return this.seedReserve.insert(index, resource, amount, transaction);
        }
        if (index < this.waterStart) {
            return this.soilSupply.insert(index - this.soilStart, resource, amount, transaction);
        }
        if (index < this.outputStart) {
            return this.waterTool.insert(index - this.waterStart, resource, amount, transaction);
        }
        return 0;
    }

    /**
     * Only output slots can be drained from outside; extracting from the seed, soil or water
     * sections always returns 0.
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
     * Objects.checkIndex throws IndexOutOfBoundsException for any index outside 0 to size − 1.
     */
    private void checkIndex(int index) {
        Objects.checkIndex(index, this.size);
    }
}
