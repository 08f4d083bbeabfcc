/*
 * Moves exactly one item per call between a transport node and one neighbor, either by pulling or
 * by pushing. Each move runs inside a root transaction that commits only when both the giving and
 * the receiving side staged successfully. Neighbors of the admitted node type swap their single
 * internal item directly; any other neighbor is reached through the item handler the calling node
 * reports for that side. A missing chunk yields UNLOADED instead of BLOCKED, so callers can tell a
 * neighbor that is not loaded from one that refused. The package-level stage helpers only stage
 * work in the transaction they are given and never commit it.
 */
package com.minetix.miniworkers.logic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Moves single items between transport nodes and neighboring inventories in transactions. */
public final class TransportTransferService {
    private TransportTransferService() {
    }

    /**
     * Pulls a single item through {@code input} into {@code destination} if both transport sides
     * are compatible. A non-transport neighbor is accessed through its item capability.
     */
    public static TransferResult pull(
            Level level,
            BlockPos destinationPos,
            Direction input,
            TransportNode destination,
            Class<? extends TransportNode> admittedNodeType
    ) {
        // Non-server levels, and input sides the destination does not accept, are refused before
        // any world lookup.
        if (!(level instanceof ServerLevel serverLevel) || !destination.canAcceptFrom(input)) return TransferResult.BLOCKED;

        BlockPos sourcePos = destinationPos.relative(input);
        // A neighbor position outside the level's valid bounds is treated as a refusal.
        if (!serverLevel.isInValidBounds(sourcePos)) return TransferResult.BLOCKED;
        // getChunkNow returns only a chunk that is already loaded; it never loads or generates
        // one, and null becomes UNLOADED.
        LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(sourcePos.getX()), SectionPos.blockToSectionCoord(sourcePos.getZ()));
        if (chunk == null) return TransferResult.UNLOADED;
        // IMMEDIATE creates the block entity on lookup when the block has one that does not exist
        // yet.
        BlockEntity source = chunk.getBlockEntity(sourcePos, LevelChunk.EntityCreationType.IMMEDIATE);
        // A transport node of a type other than admittedNodeType is not rejected; it falls through
        // to the item-handler path below.
        TransportNode sourceNode = source instanceof TransportNode candidate
                && admittedNodeType.isInstance(candidate) ? candidate : null;
        ResourceHandler<ItemResource> externalSource = sourceNode == null
                ? destination.getNeighborItemHandler(serverLevel, input) : null;
        if (sourceNode == null && externalSource == null) return TransferResult.BLOCKED;

        try (Transaction transaction = Transaction.openRoot()) {
            // The source node's output side faces back toward us, hence getOpposite; passing false
            // makes the source be checked with canExtractTo, because the destination initiated the
            // move.
            boolean moved = sourceNode != null
                    ? stageNodeTransfer(sourceNode, input.getOpposite(), destination, false, transaction)
                    : stageInventoryPull(externalSource, destination, input, transaction);

            // Returning without commit discards whatever was already staged, for example an
            // accepted insert whose matching extract then failed.
            if (!moved) return TransferResult.BLOCKED;

            transaction.commit();
            return TransferResult.MOVED;
        }
    }

    /**
     * Pushes a single item through {@code output}. A non-transport neighbor is accessed through
     * its item capability.
     */
    public static TransferResult push(
            Level level,
            BlockPos sourcePos,
            Direction output,
            TransportNode source,
            Class<? extends TransportNode> admittedNodeType
    ) {
        // The sender must allow initiating through this side (canPushTo), which can be stricter
        // than allowing a pull.
        if (!(level instanceof ServerLevel serverLevel) || !source.canPushTo(output)) return TransferResult.BLOCKED;
        BlockPos destinationPos = sourcePos.relative(output);
        if (!serverLevel.isInValidBounds(destinationPos)) return TransferResult.BLOCKED;
        LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(destinationPos.getX()),
                SectionPos.blockToSectionCoord(destinationPos.getZ())
        );
        if (chunk == null) return TransferResult.UNLOADED;
        BlockEntity destination = chunk.getBlockEntity(destinationPos, LevelChunk.EntityCreationType.IMMEDIATE);
        TransportNode destinationNode = destination instanceof TransportNode candidate
                && admittedNodeType.isInstance(candidate) ? candidate : null;
        ResourceHandler<ItemResource> externalDestination = destinationNode == null
                ? source.getNeighborItemHandler(serverLevel, output) : null;
        if (destinationNode == null && externalDestination == null) return TransferResult.BLOCKED;

        try (Transaction transaction = Transaction.openRoot()) {
            // Passing true checks the source with canPushTo, because the source initiated the
            // move.
            boolean moved = destinationNode != null
                    ? stageNodeTransfer(source, output, destinationNode, true, transaction)
                    : stageInventoryPush(source, output, externalDestination, transaction);
            if (!moved) return TransferResult.BLOCKED;
            transaction.commit();
            return TransferResult.MOVED;
        }
    }

    /**
     * Stages moving a node's single internal item to another node. The source side is checked with
     * canPushTo when the source initiated the move and with canExtractTo when the destination
     * pulled. Transferring a node to itself is refused, and so is any internal stack whose count
     * is not exactly 1.
     */
    static boolean stageNodeTransfer(
            TransportNode source,
            Direction output,
            TransportNode destination,
            boolean sourceInitiated,
            TransactionContext transaction
    ) {
        Direction input = output.getOpposite();
        if (source == destination || (sourceInitiated ? !source.canPushTo(output) : !source.canExtractTo(output))
                || !destination.canAcceptFrom(input)) {
            return false;
        }
        ItemStack item = source.getInternalItemCopy();
        if (item.isEmpty() || item.getCount() != 1) return false;
        // The insert is staged before the extract; if the extract returns empty, the caller's
        // uncommitted transaction discards the staged insert as well.
        return destination.acceptItemFrom(input, item, transaction)
                && !source.extractInternalItemTo(output, transaction).isEmpty();
    }

    static boolean stageInventoryPull(
            ResourceHandler<ItemResource> source,
            TransportNode destination,
            Direction input,
            TransactionContext transaction
    ) {
        if (!destination.canAcceptFrom(input)) return false;
        // The accept-all filter takes one unit of the first extractable resource; a null result or
        // any amount other than 1 refuses the pull.
        ResourceStack<ItemResource> extracted = ResourceHandlerUtil.extractFirst(source, resource -> true, 1, transaction);
        return extracted != null && extracted.amount() == 1
                && destination.acceptItemFrom(input, extracted.resource().toStack(1), transaction);
    }

    static boolean stageInventoryPush(
            TransportNode source,
            Direction output,
            ResourceHandler<ItemResource> destination,
            TransactionContext transaction
    ) {
        if (!source.canPushTo(output)) return false;
        ItemStack item = source.getInternalItemCopy();
        // Only a single-item internal stack is pushed, matching the one-item rule of the
        // node-to-node path.
        if (item.isEmpty() || item.getCount() != 1) return false;
        ItemResource resource = ItemResource.of(item);
        // insertStacking returns how much it inserted, and only exactly 1 lets the node's item be
        // extracted.
        return ResourceHandlerUtil.insertStacking(destination, resource, 1, transaction) == 1
                && !source.extractInternalItemTo(output, transaction).isEmpty();
    }
}
