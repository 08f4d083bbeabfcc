/*
 * Helpers for one compactor station cycle: checking for and removing nine matching ingredient
 * items from a SimpleContainer, and placing the result into an output handler.
 * consumeRequiredInput runs hasRequiredInput itself before removing anything, so the input is
 * never left partly consumed. Both output helpers insert through a NeoForge transaction, which
 * makes insertion all or nothing. canInsertResult performs the same insert without committing, so
 * it answers whether tryInsertResult would succeed.
 */
package com.minetix.miniworkers.logic;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class CompactorStationWorkService {
    public static final int INPUT_COUNT = CompactingRecipeResolver.INPUT_COUNT;

    private CompactorStationWorkService() {
    }

    /**
     * Matches by item and components only, so a stack of any count of the ingredient qualifies.
     */
    public static boolean matchesIngredient(ItemStack stack, CompactingRecipeResolver.CompactingRecipe recipe) {
        return !stack.isEmpty()
                && ItemStack.isSameItemSameComponents(stack, recipe.ingredient());
    }

    /**
     * Counts across slots, so the nine may be split. For example, 5 in slot 0 and 4 in slot 3
     * return true once the count reaches 9, without looking at later slots.
     */
    public static boolean hasRequiredInput(SimpleContainer input, CompactingRecipeResolver.CompactingRecipe recipe) {
        int count = 0;
        for (int slot = 0; slot < input.getContainerSize(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (matchesIngredient(stack, recipe)) {
                count += stack.getCount();
                if (count >= INPUT_COUNT) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean consumeRequiredInput(SimpleContainer input, CompactingRecipeResolver.CompactingRecipe recipe) {
        if (!hasRequiredInput(input, recipe)) {
            return false;
        }

        // Takes from slots in order until nine are gone. With 5 in slot 0 and 4 in slot 3, both
        // slots drop to zero and the loop stops. The earlier check ensures that remaining reaches
        // zero.
        int remaining = INPUT_COUNT;
        for (int slot = 0; slot < input.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = input.getItem(slot);
            if (matchesIngredient(stack, recipe)) {
                int consumed = Math.min(remaining, stack.getCount());
                // Shrinks the container's own stack in place. Because no setItem call notifies the
                // container, setChanged below is required.
                stack.shrink(consumed);
                remaining -= consumed;
            }
        }
        input.setChanged();
        return true;
    }

    /**
     * An empty result counts as success with nothing inserted. insertStacking fills slots across
     * the handler, and if fewer items fit than the count, returning without commit rolls back the
     * partial insert when the transaction closes.
     */
    public static boolean tryInsertResult(ResourceHandler<ItemResource> output, ItemStack result) {
        if (result.isEmpty()) {
            return true;
        }

        // Passing null opens a top-level transaction that is not nested in any outer one.
        try (Transaction transaction = Transaction.open(null)) {
            int inserted = ResourceHandlerUtil.insertStacking(
                    output,
                    ItemResource.of(result),
                    result.getCount(),
                    transaction
            );
            if (inserted != result.getCount()) {
                return false;
            }
            // Only a complete insert is committed, so the output holds either the whole result or
            // none of it.
            transaction.commit();
            return true;
        }
    }

    public static boolean canInsertResult(ResourceHandler<ItemResource> output, ItemStack result) {
        if (result.isEmpty()) {
            return true;
        }

        // Simulated insert: the transaction is never committed
        try (Transaction transaction = Transaction.open(null)) {
            // Uses the same insertStacking call as tryInsertResult, so the two agree on whether
            // the result fits.
            return ResourceHandlerUtil.insertStacking(
                    output,
                    ItemResource.of(result),
                    result.getCount(),
                    transaction
            ) == result.getCount();
        }
    }
}
