package com.minetix.miniworkers.logic;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/** Exposes the small item-only contract implemented by sorting-capable transport blocks. */
public interface TransportNode {
    /**
     * Transfers only move an internal stack of exactly one item; any other count is rejected.
     */
    boolean hasInternalItem();

    ItemStack getInternalItemCopy();

    /** Returns whether {@code inputSide} is orientation-compatible with this node. */
    boolean canAcceptFrom(Direction inputSide);

    /** Returns whether a non-controlling receiver may pull through {@code outputSide}. */
    boolean canExtractTo(Direction outputSide);

    /**
     * Returns whether this node may initiate a transfer through {@code outputSide}. Defaults to
     * {@link #canExtractTo(Direction)}.
     */
    default boolean canPushTo(Direction outputSide) {
        // By default a node may push exactly where neighbors may pull. Override this to allow
        // pushing through sides that refuse pulls.
        return canExtractTo(outputSide);
    }

    /** Stages insertion of {@code stack} through {@code inputSide} during the caller transaction. */
    boolean acceptItemFrom(Direction inputSide, ItemStack stack, TransactionContext transaction);

    /** Stages extraction through {@code outputSide} and returns the staged item, or empty if rejected. */
    ItemStack extractInternalItemTo(Direction outputSide, TransactionContext transaction);

    /** Returns the item handler of the neighbor on {@code side}, or null if there is none. */
    @Nullable ResourceHandler<ItemResource> getNeighborItemHandler(ServerLevel level, Direction side);

    void onNeighborTransportChanged();
}
