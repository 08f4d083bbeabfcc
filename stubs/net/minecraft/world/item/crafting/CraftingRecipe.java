// Stand-in for Minecraft's CraftingRecipe: only what Mini Workers calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A crafting table recipe. Remaining items come from the items' crafting remainders. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) {
            ItemStack remainder = input.getItem(i).getItem().getCraftingRemainder();
            if (remainder != null && !input.getItem(i).isEmpty()) {
                remaining.set(i, remainder);
            }
        }
        return remaining;
    }
}
