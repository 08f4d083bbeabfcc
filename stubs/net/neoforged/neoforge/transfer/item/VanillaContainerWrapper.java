// Stand-in for NeoForge's VanillaContainerWrapper: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The slots of a Container as a handler. Changes go into the container at once through setItem;
 * each changed slot is journalled, so an aborted transaction puts the old stack back, and a root
 * commit calls the container's setChanged().
 */
public class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private final Container container;
    private final SlotJournal[] journals;

    protected VanillaContainerWrapper(Container container) {
        this.container = container;
        this.journals = new SlotJournal[container.getContainerSize()];
    }

    public static VanillaContainerWrapper of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        Objects.checkIndex(index, size());
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        Objects.checkIndex(index, size());
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        Objects.checkIndex(index, size());
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack(1));
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        Objects.checkIndex(index, size());
        return !resource.isEmpty() && container.canPlaceItem(index, resource.toStack(1));
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        Objects.checkIndex(index, size());
        ItemStack current = container.getItem(index);
        if (!current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        if (!container.canPlaceItem(index, resource.toStack(1))) {
            return 0;
        }
        int space = (int) getCapacityAsLong(index, resource) - current.getCount();
        int inserted = Math.min(Math.max(space, 0), amount);
        if (inserted > 0) {
            journal(index).updateSnapshots(transaction);
            container.setItem(index, resource.toStack(current.getCount() + inserted));
        }
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        Objects.checkIndex(index, size());
        ItemStack current = container.getItem(index);
        if (!resource.matches(current)) {
            return 0;
        }
        int extracted = Math.min(amount, current.getCount());
        if (extracted > 0) {
            journal(index).updateSnapshots(transaction);
            int left = current.getCount() - extracted;
            container.setItem(index, left == 0 ? ItemStack.EMPTY : current.copyWithCount(left));
        }
        return extracted;
    }

    private SlotJournal journal(int index) {
        if (journals[index] == null) {
            journals[index] = new SlotJournal(index);
        }
        return journals[index];
    }

    private final class SlotJournal extends SnapshotJournal<ItemStack> {
        private final int slot;

        SlotJournal(int slot) {
            this.slot = slot;
        }

        @Override
        protected ItemStack createSnapshot() {
            return container.getItem(slot).copy();
        }

        @Override
        protected void revertToSnapshot(ItemStack snapshot) {
            container.setItem(slot, snapshot);
        }

        @Override
        protected void onRootCommit(ItemStack originalState) {
            container.setChanged();
        }
    }
}
