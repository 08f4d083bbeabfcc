// Stand-in for Minecraft's RecipeManager: only what Mini Workers and the stand-in call.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * The server's recipes: a handful of vanilla crafting recipes (nine-to-one storage blocks and
 * ingots, and the iron block back to nine ingots). One instance per server; recipeMap() keeps
 * its identity until a reload.
 */
public class RecipeManager {
    public static final ResourceKey<Registry<Recipe<?>>> RECIPE_REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe"));

    private RecipeMap recipes;

    public RecipeManager() {
        this.recipes = RecipeMap.create(vanillaRecipes());
    }

    public RecipeMap recipeMap() {
        return recipes;
    }

    /** Replaces the recipes, as a data pack reload does (a new map object). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        this.recipes = RecipeMap.create(holders);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // An empty input is still matched against every recipe here, unlike Minecraft, whose
        // recipe lookup returns no recipe for an empty input.
        for (RecipeHolder<T> holder : recipes.byType(type)) {
            if (holder.value().matches(input, level)) {
                return Optional.of(holder);
            }
        }
        return Optional.empty();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        for (RecipeHolder<?> holder : recipes.values()) {
            if (holder.id() == key) {
                return Optional.of(holder);
            }
        }
        return Optional.empty();
    }

    public static ResourceKey<Recipe<?>> key(String path) {
        return ResourceKey.create(RECIPE_REGISTRY, Identifier.withDefaultNamespace(path));
    }

    /**
     * A fixed list of ten crafting recipes, unlike Minecraft, whose recipe manager loads every
     * recipe from the data packs.
     */
    private static List<RecipeHolder<?>> vanillaRecipes() {
        List<RecipeHolder<?>> list = new ArrayList<>();
        list.add(nineToOne("iron_block", Items.IRON_INGOT, Items.IRON_BLOCK));
        list.add(nineToOne("iron_ingot_from_nuggets", Items.IRON_NUGGET, Items.IRON_INGOT));
        list.add(nineToOne("gold_block", Items.GOLD_INGOT, Items.GOLD_BLOCK));
        list.add(nineToOne("gold_ingot_from_nuggets", Items.GOLD_NUGGET, Items.GOLD_INGOT));
        list.add(nineToOne("diamond_block", Items.DIAMOND, Items.DIAMOND_BLOCK));
        list.add(nineToOne("coal_block", Items.COAL, Items.COAL_BLOCK));
        list.add(nineToOne("redstone_block", Items.REDSTONE, Items.REDSTONE_BLOCK));
        list.add(nineToOne("hay_block", Items.WHEAT, Items.HAY_BLOCK));
        list.add(nineToOne("bone_block", Items.BONE_MEAL, Items.BONE_BLOCK));
        list.add(new RecipeHolder<CraftingRecipe>(key("iron_ingot_from_iron_block"),
                new ShapelessRecipe(List.of(Ingredient.of(Items.IRON_BLOCK)), new ItemStack(Items.IRON_INGOT, 9))));
        return list;
    }

    private static RecipeHolder<CraftingRecipe> nineToOne(String id, Item input, Item output) {
        List<java.util.Optional<Ingredient>> pattern = Collections.nCopies(9, Optional.of(Ingredient.of(input)));
        return new RecipeHolder<>(key(id), new ShapedRecipe(3, 3, pattern, new ItemStack(output)));
    }
}
