// Stand-in for NeoForge's ResourceHandlerUtil: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import org.jspecify.annotations.Nullable;

public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {
    }

    /**
     * Inserts first into the indices already holding the resource, then into the empty ones, and
     * returns the amount inserted.
     */
    public static <T extends Resource> int insertStacking(ResourceHandler<T> handler, T resource, int amount,
            TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int inserted = 0;
        for (int index = 0; index < handler.size() && inserted < amount; index++) {
            if (resource.equals(handler.getResource(index))) {
                inserted += handler.insert(index, resource, amount - inserted, transaction);
            }
        }
        for (int index = 0; index < handler.size() && inserted < amount; index++) {
            if (handler.getResource(index).isEmpty()) {
                inserted += handler.insert(index, resource, amount - inserted, transaction);
            }
        }
        return inserted;
    }

    /**
     * Finds the first index whose resource passes the filter and from which something can be
     * extracted, then extracts up to amount of that resource from the whole handler. Null when
     * nothing was extracted.
     */
    public static <T extends Resource> @Nullable ResourceStack<T> extractFirst(ResourceHandler<T> handler,
            Predicate<T> filter, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonNegative(amount);
        if (amount == 0) {
            return null;
        }
        for (int index = 0; index < handler.size(); index++) {
            T resource = handler.getResource(index);
            if (resource.isEmpty() || !filter.test(resource)) {
                continue;
            }
            int extracted = handler.extract(index, resource, amount, transaction);
            for (int other = index + 1; other < handler.size() && extracted > 0 && extracted < amount; other++) {
                if (resource.equals(handler.getResource(other))) {
                    extracted += handler.extract(other, resource, amount - extracted, transaction);
                }
            }
            if (extracted > 0) {
                return new ResourceStack<>(resource, extracted);
            }
        }
        return null;
    }
}
