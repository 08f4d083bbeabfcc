/*
 * Moves up to one bounded batch of items per call from a source handler into a destination
 * handler, scanning source slots round-robin from a cursor held by the caller. The caller passes
 * the returned nextSlot back as the cursor on the next call, so successive calls walk the source
 * instead of restarting at slot zero. Each candidate slot is first sized with a simulated insert
 * in a transaction that closes uncommitted. It is then moved in a second transaction that commits
 * only when extraction and reinsertion agree.
 */
package com.minetix.miniworkers.logic;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Pulls at most one bounded source stack into the downstream materialized buffer. */
public final class BufferPipeIntakeService {
    private BufferPipeIntakeService() {
    }

    /**
     * moved is the item count committed by this call, zero when nothing moved; nextSlot is the
     * cursor to pass in next time.
     */
    public record IntakeResult(int moved, int nextSlot) {
    }

    public static IntakeResult intake(
            ResourceHandler<ItemResource> source,
            ResourceHandler<ItemResource> destination,
            int cursor
    ) {
        int slotCount = source.size();
        if (slotCount <= 0) return new IntakeResult(0, 0);

        // floorMod keeps any cursor in range: cursor -1 with 9 slots starts at slot 8, and cursor
        // 20 starts at slot 2.
        int slot = Math.floorMod(cursor, slotCount);
        // With 27 slots and a budget of 16, one call inspects at most 16 slots.
        int examinedSlots = Math.min(slotCount, PerformanceTuning.BUFFER_SCAN_SLOT_BUDGET);
        for (int examined = 0; examined < examinedSlots; examined++) {
            int sourceSlot = slot;
            // The cursor advances before the slot is inspected, so every return below hands back
            // the slot after sourceSlot, wrapping from the last slot to 0.
            slot = slot == slotCount - 1 ? 0 : slot + 1;

            ItemResource resource = source.getResource(sourceSlot);
            if (resource.isEmpty()) continue;
            long available = source.getAmountAsLong(sourceSlot);
            if (available <= 0L) continue;

            int accepted = 0;
            try (Transaction simulation = Transaction.openRoot()) {
                accepted = ResourceHandlerUtil.insertStacking(
                        destination, resource, PerformanceTuning.BUFFER_INTAKE_MAX_ITEMS, simulation);
            }
            // The first non-empty slot the destination refuses ends the scan for this call, and
            // the next call starts one slot further on.
            if (accepted == 0) return new IntakeResult(0, slot);

            try (Transaction transaction = Transaction.openRoot()) {
                int extracted = source.extract(sourceSlot, resource, accepted, transaction);
                // Extraction may yield less than the simulated amount, so only the extracted count
                // is reinserted. Without the commit, closing the transaction restores both
                // handlers.
                if (extracted > 0 && extracted <= accepted
                        && ResourceHandlerUtil.insertStacking(destination, resource, extracted, transaction) == extracted) {
                    transaction.commit();
                    // Stay on this slot while it still held more than was moved.
                    int nextSlot = extracted < available ? sourceSlot : slot;
                    return new IntakeResult(extracted, nextSlot);
                }
            }
            return new IntakeResult(0, slot);
        }
        // Reached only when every inspected slot was empty; slot then points at the first slot not
        // yet inspected.
        return new IntakeResult(0, slot);
    }
}
