/*
 * Runs a compacting recipe repeatedly on a deep copy of the player's non-equipment inventory, and
 * writes the copy back slot by slot only when at least one craft succeeded. Each craft removes
 * nine matching ingredients, then places the result into partial stacks first and empty slots
 * second. A snapshot taken before each craft lets a craft that cannot place its result be undone
 * without touching the live inventory.
 */
package com.minetix.miniworkers.logic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Converts only items physically present in the player's main inventory. */
public final class PersonalCompactorService {
    /**
     * Bounds one call to this many crafts, however large the stock.
     */
    public static final int MAX_CRAFTS_PER_PASS = 256;

    private PersonalCompactorService() {
    }

    /** Applies as many complete crafts as fit in the main inventory, each craft all-or-nothing. */
    public static int compact(
            Inventory inventory,
            CompactingRecipeResolver.CompactingRecipe recipe
    ) {
        NonNullList<ItemStack> liveInventory = inventory.getNonEquipmentItems();
        List<ItemStack> simulated = copyStacks(liveInventory);
        int crafts = 0;
        while (crafts < MAX_CRAFTS_PER_PASS) {
            // removeIngredient shrinks stacks in place, so this deep copy is what undoes a
            // half-applied craft. Example: 20 ingredients allow crafts at 20 and 11; the third
            // sees only 2, fails, and 2 is returned.
            List<ItemStack> beforeCraft = copyStacks(simulated);
            if (!removeIngredient(simulated, recipe.ingredient(), 9)
                    || !insertResult(simulated, recipe.result())) {
                simulated = beforeCraft;
                break;
            }
            crafts++;
        }
        // Nothing crafted means no write-back and no setChanged call.
        if (crafts == 0) {
            return 0;
        }
        for (int slot = 0; slot < simulated.size(); slot++) {
            inventory.setItem(slot, simulated.get(slot));
        }
        inventory.setChanged();
        return crafts;
    }

    private static boolean removeIngredient(
            List<ItemStack> inventory,
            ItemStack ingredient,
            int amount
    ) {
        // Counting first means nothing is removed unless the whole amount exists, though the
        // removal may then span several partial stacks.
        int available = 0;
        for (ItemStack stack : inventory) {
            if (ItemStack.isSameItemSameComponents(stack, ingredient)) {
                available += stack.getCount();
            }
        }
        if (available < amount) {
            return false;
        }
        int remaining = amount;
        for (ItemStack stack : inventory) {
            if (remaining == 0) {
                break;
            }
            if (!ItemStack.isSameItemSameComponents(stack, ingredient)) {
                continue;
            }
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
        return true;
    }

    private static boolean insertResult(List<ItemStack> inventory, ItemStack result) {
        ItemStack remaining = result.copy();
        for (ItemStack stack : inventory) {
            if (remaining.isEmpty()) {
                return true;
            }
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, remaining)) {
                continue;
            }
            int inserted = Math.min(
                    remaining.getCount(),
                    stack.getMaxStackSize() - stack.getCount()
            );
            stack.grow(inserted);
            remaining.shrink(inserted);
        }
        // Leftovers fill empty slots, including ones emptied by removal, in chunks of the max
        // stack size; a false return leaves a partial result in the copy, which compact rolls
        // back.
        for (int slot = 0; slot < inventory.size(); slot++) {
            if (remaining.isEmpty()) {
                return true;
            }
            if (!inventory.get(slot).isEmpty()) {
                continue;
            }
            int inserted = Math.min(remaining.getCount(), remaining.getMaxStackSize());
            inventory.set(slot, remaining.copyWithCount(inserted));
            remaining.shrink(inserted);
        }
        return remaining.isEmpty();
    }

    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copy = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            copy.add(stack.copy());
        }
        return copy;
    }
}
