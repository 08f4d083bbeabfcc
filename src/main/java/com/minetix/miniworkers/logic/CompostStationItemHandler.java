/*
 * Presents an input handler and an output handler as one slot range, so one item handler serves
 * both. Indices below the input size go to the input handler; higher indices go to the output
 * handler, shifted down by the input size. Only input slots accept insertion, and only for items
 * that `CompostStationWorkService.isCompostable` accepts. Only output slots allow extraction. Both
 * sizes are read once in the constructor, so the index mapping is fixed from then on.
 */
package com.minetix.miniworkers.logic;

import java.util.Objects;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class CompostStationItemHandler implements ResourceHandler<ItemResource> {
	private final ResourceHandler<ItemResource> input;
	private final ResourceHandler<ItemResource> output;
	private final int outputStart;
	private final int size;

	public CompostStationItemHandler(ResourceHandler<ItemResource> input, ResourceHandler<ItemResource> output) {
		this.input = input;
		this.output = output;
		// Output slots start right after the input slots. For example, 3 input slots and 2 output
		// slots give a size of 5, and index 4 maps to output slot 1.
		this.outputStart = input.size();
		this.size = this.outputStart + output.size();
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public ItemResource getResource(int index) {
		this.checkIndex(index);
		return index < this.outputStart
				? this.input.getResource(index)
				: this.output.getResource(index - this.outputStart);
	}

	@Override
	public long getAmountAsLong(int index) {
		this.checkIndex(index);
		return index < this.outputStart
				? this.input.getAmountAsLong(index)
				: this.output.getAmountAsLong(index - this.outputStart);
	}

	@Override
	public long getCapacityAsLong(int index, ItemResource resource) {
		this.checkIndex(index);
		// Output slots and non-compostable resources report a capacity of 0, so callers see no
		// room there. A one-item stack is built only to reuse the point lookup.
		return index < this.outputStart && CompostStationWorkService.isCompostable(resource.toStack(1))
				? this.input.getCapacityAsLong(index, resource)
				: 0;
	}

	@Override
	public boolean isValid(int index, ItemResource resource) {
		this.checkIndex(index);
		// A slot is valid only if it is an input slot, the item is compostable and the wrapped
		// input handler also accepts it.
		return index < this.outputStart
				&& CompostStationWorkService.isCompostable(resource.toStack(1))
				&& this.input.isValid(index, resource);
	}

	@Override
	public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
		// An empty resource or a negative amount is rejected before the index is checked.
		TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
		this.checkIndex(index);
		return index < this.outputStart && CompostStationWorkService.isCompostable(resource.toStack(1))
				? this.input.insert(index, resource, amount, transaction)
				: 0;
	}

	@Override
	public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
		TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
		this.checkIndex(index);
		// Input slots always report 0 extracted, so compost items can't be pulled back out through
		// this view.
		return index < this.outputStart
				? 0
				: this.output.extract(index - this.outputStart, resource, amount, transaction);
	}

	private void checkIndex(int index) {
		// Throws IndexOutOfBoundsException for any index below 0 or at or above the combined size.
		Objects.checkIndex(index, this.size);
	}
}
