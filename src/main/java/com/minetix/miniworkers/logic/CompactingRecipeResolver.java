/*
 * Finds crafting recipes that turn nine of one plain item into one of a different plain item.
 * resolveRecipe tests a single recipe by filling a real 3x3 grid with its sole ingredient, then
 * checks that the grid matches and assembles into one component-free, non-damageable result with
 * no leftovers. resolveByTarget and resolveByIngredient run every crafting recipe through that
 * test, keeping those whose result or ingredient matches. Both give up with empty as soon as two
 * different qualifying pairs appear, so only an unambiguous pair is returned. Nothing is cached
 * here, so each call walks the full crafting recipe list.
 */
package com.minetix.miniworkers.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public final class CompactingRecipeResolver {
    /**
     * The grid size a compacting recipe must fill: 3 by 3 cells, and exactly nine ingredient
     * entries.
     */
    public static final int INPUT_COUNT = 9;

    private CompactingRecipeResolver() {
    }

    public static Optional<CompactingRecipe> resolve(ServerLevel level, ItemStack target) {
        return resolveByTarget(level, target);
    }

    /**
     * The target must be exactly one unmodified item, because qualifying results are always a
     * count of one with no component patch. For example, a stack of two or a renamed item returns
     * empty before any recipe is scanned.
     */
    public static Optional<CompactingRecipe> resolveByTarget(ServerLevel level, ItemStack target) {
        if (target.isEmpty()
                || target.getCount() != 1
                || !target.isComponentsPatchEmpty()) {
            return Optional.empty();
        }

        CompactingRecipe resolved = null;
        for (RecipeHolder<CraftingRecipe> holder : level.getServer()
                .getRecipeManager()
                .recipeMap()
                .byType(RecipeType.CRAFTING)) {
            Optional<CompactingRecipe> candidateResult = resolveRecipe(level, holder.value());
            if (candidateResult.isEmpty()) {
                continue;
            }
            CompactingRecipe candidate = candidateResult.get();
            if (!ItemStack.isSameItemSameComponents(candidate.result(), target)) {
                continue;
            }
            // Duplicate recipes that yield the same ingredient and result pair are tolerated. A
            // second, different pair for the same target, such as two materials that both compact
            // into it, makes the answer ambiguous.
            if (resolved != null && !resolved.sameRecipe(candidate)) {
                return Optional.empty();
            }
            resolved = candidate;
        }
        return Optional.ofNullable(resolved);
    }

    /**
     * Any count is accepted here, because the stack is reduced to one before it is compared with
     * the ingredient. Damageable or component-patched stacks are refused at once.
     */
    public static Optional<CompactingRecipe> resolveByIngredient(ServerLevel level, ItemStack ingredient) {
        if (ingredient.isEmpty()
                || ingredient.isDamageableItem()
                || !ingredient.isComponentsPatchEmpty()) {
            return Optional.empty();
        }

        ItemStack normalizedIngredient = ingredient.copyWithCount(1);
        CompactingRecipe resolved = null;
        for (RecipeHolder<CraftingRecipe> holder : level.getServer()
                .getRecipeManager()
                .recipeMap()
                .byType(RecipeType.CRAFTING)) {
            Optional<CompactingRecipe> candidateResult = resolveRecipe(level, holder.value());
            if (candidateResult.isEmpty()) {
                continue;
            }
            CompactingRecipe candidate = candidateResult.get();
            if (!ItemStack.isSameItemSameComponents(candidate.ingredient(), normalizedIngredient)) {
                continue;
            }
            if (resolved != null && !resolved.sameRecipe(candidate)) {
                return Optional.empty();
            }
            resolved = candidate;
        }
        return Optional.ofNullable(resolved);
    }

    /**
     * Applies every rule for a compacting recipe to one crafting recipe, returning the ingredient
     * and result pair or empty at the first failed check.
     */
    private static Optional<CompactingRecipe> resolveRecipe(ServerLevel level, CraftingRecipe recipe) {
        if (recipe.isSpecial()) {
            return Optional.empty();
        }

        // Only recipes with exactly nine ingredient entries qualify. For example, a
        // four-ingredient 2x2 recipe stops here.
        List<Ingredient> ingredients = recipe.placementInfo().ingredients();
        if (ingredients.size() != INPUT_COUNT) {
            return Optional.empty();
        }

        Item ingredientItem = null;
        // Every entry must be a non-empty, simple, non-custom ingredient that accepts exactly one
        // item, and all nine must name the same item. An ingredient accepting two items, or a mix
        // of two items, fails.
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()
                    || !ingredient.isSimple()
                    || ingredient.isCustom()) {
                return Optional.empty();
            }
            List<Holder<Item>> acceptedItems = ingredient.items().toList();
            if (acceptedItems.size() != 1) {
                return Optional.empty();
            }
            Item item = acceptedItems.getFirst().value();
            if (ingredientItem != null && ingredientItem != item) {
                return Optional.empty();
            }
            ingredientItem = item;
        }
        if (ingredientItem == null) {
            return Optional.empty();
        }

        // The item's default instance stands for the ingredient. Damageable items, items with a
        // default component patch, and items with a crafting remainder are refused.
        ItemStack ingredientStack = ingredientItem.getDefaultInstance();
        if (ingredientStack.isDamageableItem()
                || !ingredientStack.isComponentsPatchEmpty()
                || ingredientItem.getCraftingRemainder() != null) {
            return Optional.empty();
        }

        // Nine separate copies fill a real 3x3 grid, so the recipe's own matches logic decides
        // whether the grid fits, rather than a reading of its ingredient list.
        List<ItemStack> gridItems = new ArrayList<>(INPUT_COUNT);
        for (int index = 0; index < INPUT_COUNT; index++) {
            gridItems.add(ingredientStack.copy());
        }
        CraftingInput input = CraftingInput.of(3, 3, gridItems);
        if (!recipe.matches(input, level)) {
            return Optional.empty();
        }

        // The assembled output must be a single undamageable item with no component patch that
        // differs from the ingredient, and the grid must leave no remaining items. For example,
        // nine ingots into one block passes, while a recipe yielding two of its result fails.
        ItemStack result = recipe.assemble(input);
        if (result.isEmpty()
                || result.getCount() != 1
                || result.isDamageableItem()
                || !result.isComponentsPatchEmpty()
                || result.getItem() == ingredientItem
                || recipe.getRemainingItems(input).stream().anyMatch(stack -> !stack.isEmpty())) {
            return Optional.empty();
        }
        // Both stacks are trimmed to one item here, and the record constructor trims them again.
        return Optional.of(new CompactingRecipe(ingredientStack.copyWithCount(1), result.copyWithCount(1)));
    }

    /**
     * Holds one unit of the ingredient and one unit of the result. Nine of the ingredient produce
     * the result.
     */
    public record CompactingRecipe(ItemStack ingredient, ItemStack result) {
        /**
         * The compact constructor stores one-item copies of both stacks, whatever counts are
         * passed in.
         */
        public CompactingRecipe {
            ingredient = ingredient.copyWithCount(1);
            result = result.copyWithCount(1);
        }

        /**
         * Compares the item and components of both sides and ignores counts, which are one on
         * every instance.
         */
        private boolean sameRecipe(CompactingRecipe other) {
            return ItemStack.isSameItemSameComponents(ingredient, other.ingredient)
                    && ItemStack.isSameItemSameComponents(result, other.result);
        }
    }
}
