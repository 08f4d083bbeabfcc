/*
 * Tests three pieces of station logic: compost points and the taking of one compostable item, the
 * resolver that finds 9-to-1 compacting recipes by result or by ingredient, and the item handlers
 * that expose station input and output to automation. The recipe test runs on a test server level
 * from host.Launcher and changes its recipe manager in place with holders built by nineToOne. The
 * handler tests wrap SimpleContainers and move items through insert and extract, each in its own
 * committed root transaction.
 */
package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Compostable;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

class CompostAndCompactingRulesTest {
    @Test
    void compostPointsFollowTheCompostableComponent() {
        // Points match the vanilla composter chances as percentages: 30, 50, 65 and 85 for seeds,
        // melon slice, wheat and bread.
        assertEquals(30, CompostStationWorkService.getCompostPoints(new ItemStack(Items.WHEAT_SEEDS)));
        assertEquals(50, CompostStationWorkService.getCompostPoints(new ItemStack(Items.MELON_SLICE)));
        assertEquals(65, CompostStationWorkService.getCompostPoints(new ItemStack(Items.WHEAT)));
        assertEquals(85, CompostStationWorkService.getCompostPoints(new ItemStack(Items.BREAD)));
        // A component that always adds one layer counts as 100, and a constant of 2 layers gives
        // 200. A negative constant and an item with no component both give 0.
        assertEquals(100, CompostStationWorkService.getCompostPoints(compostable(ResolvableInt.reference(
                Identifier.withDefaultNamespace("compostable/always_add_one")))));
        assertEquals(200, CompostStationWorkService.getCompostPoints(compostable(ResolvableInt.constant(2))));
        assertEquals(0, CompostStationWorkService.getCompostPoints(compostable(ResolvableInt.constant(-1))));
        assertEquals(0, CompostStationWorkService.getCompostPoints(new ItemStack(Items.COBBLESTONE)));

        SimpleContainer input = new SimpleContainer(9);
        input.setItem(2, new ItemStack(Items.WHEAT, 2));
        input.setItem(4, new ItemStack(Items.WHEAT_SEEDS, 2));
        // With the second and third arguments equal (700 and 700), nothing is taken and 0 comes
        // back. At 690 and 700, slot 2 is scanned before slot 4, so one wheat is taken and its 65
        // points returned, though only 10 are left to fill.
        assertEquals(0, CompostStationWorkService.consumeOneCompostable(input, 700, 700));
        assertEquals(65, CompostStationWorkService.consumeOneCompostable(input, 690, 700));
        assertEquals(1, input.getItem(2).getCount());
        assertEquals(2, input.getItem(4).getCount());
    }

    @Test
    void recipesResolveByTargetOrIngredientOnlyWhenUniqueNineToOne() {
        // A lookup resolves only when exactly one recipe turns nine of one item into one of
        // another. The ingot resolves as a target through the nugget recipe and as an ingredient
        // through the block recipe.
        ServerLevel level = host.Launcher.forTests().level();
        assertRecipe(Items.IRON_INGOT, Items.IRON_BLOCK, CompactingRecipeResolver.resolveByTarget(level, new ItemStack(Items.IRON_BLOCK)));
        assertRecipe(Items.IRON_NUGGET, Items.IRON_INGOT, CompactingRecipeResolver.resolveByTarget(level, new ItemStack(Items.IRON_INGOT)));
        assertRecipe(Items.IRON_INGOT, Items.IRON_BLOCK, CompactingRecipeResolver.resolveByIngredient(level, new ItemStack(Items.IRON_INGOT, 5)));
        // The iron block's one-to-nine recipe and cobblestone (no recipe) do not resolve.
        assertTrue(CompactingRecipeResolver.resolveByIngredient(level, new ItemStack(Items.IRON_BLOCK)).isEmpty());
        assertTrue(CompactingRecipeResolver.resolveByTarget(level, new ItemStack(Items.COBBLESTONE)).isEmpty());
        // A target stack of 2 does not resolve, while resolveByIngredient accepts an ingredient
        // stack of 5.
        assertTrue(CompactingRecipeResolver.resolveByTarget(level, new ItemStack(Items.IRON_BLOCK, 2)).isEmpty());

        // A second copy of the same recipe keeps it unique; another recipe for the same result does not.
        RecipeManager recipes = level.getServer().getRecipeManager();
        // replaceRecipes takes the whole list, so this copy starts from the current recipes and
        // each change passes all of them again.
        List<RecipeHolder<?>> holders = new ArrayList<>(recipes.getRecipes());
        holders.add(nineToOne("iron_block_copy", Items.IRON_INGOT, Items.IRON_BLOCK));
        recipes.replaceRecipes(holders);
        assertRecipe(Items.IRON_INGOT, Items.IRON_BLOCK, CompactingRecipeResolver.resolveByTarget(level, new ItemStack(Items.IRON_BLOCK)));
        // A gold-ingot recipe for the iron block makes the result ambiguous, so lookup by target
        // fails. Lookup by the gold ingot fails too, since it now feeds this recipe as well as its
        // vanilla block recipe.
        holders.add(nineToOne("iron_block_from_gold", Items.GOLD_INGOT, Items.IRON_BLOCK));
        recipes.replaceRecipes(holders);
        assertTrue(CompactingRecipeResolver.resolveByTarget(level, new ItemStack(Items.IRON_BLOCK)).isEmpty());
        assertTrue(CompactingRecipeResolver.resolveByIngredient(level, new ItemStack(Items.GOLD_INGOT)).isEmpty());
    }

    @Test
    void automationInsertsOnlyIntoInputAndExtractsOnlyFromOutput() {
        // Index 0 onward reaches the 9 input slots and index 9 onward the output. Inserting at 0
        // takes all 5 seeds, inserting at 10 takes nothing, and only extracting at 9 yields the 4
        // bone meal.
        SimpleContainer compostOutput = new SimpleContainer(3);
        compostOutput.setItem(0, new ItemStack(Items.BONE_MEAL, 4));
        SimpleContainer compostInput = new SimpleContainer(9);
        ResourceHandler<ItemResource> compost = new CompostStationItemHandler(
                VanillaContainerWrapper.of(compostInput), VanillaContainerWrapper.of(compostOutput));
        assertEquals(5, insert(compost, 0, Items.WHEAT_SEEDS));
        // Cobblestone earns no compost points, so the input refuses it.
        assertEquals(0, insert(compost, 1, Items.COBBLESTONE));
        assertEquals(0, insert(compost, 10, Items.WHEAT_SEEDS));
        assertEquals(0, extract(compost, 0, Items.WHEAT_SEEDS));
        assertEquals(4, extract(compost, 9, Items.BONE_MEAL));

        SimpleContainer compactorOutput = new SimpleContainer(6);
        compactorOutput.setItem(0, new ItemStack(Items.IRON_BLOCK, 2));
        // The predicate decides what the compactor input accepts; here only iron ingots are
        // allowed, so gold is refused below.
        ResourceHandler<ItemResource> compactor = new CompactorStationItemHandler(
                VanillaContainerWrapper.of(new SimpleContainer(9)), VanillaContainerWrapper.of(compactorOutput),
                stack -> stack.is(Items.IRON_INGOT));
        assertEquals(5, insert(compactor, 0, Items.IRON_INGOT));
        assertEquals(0, insert(compactor, 1, Items.GOLD_INGOT));
        assertEquals(0, insert(compactor, 10, Items.IRON_INGOT));
        assertEquals(0, extract(compactor, 0, Items.IRON_INGOT));
        assertEquals(2, extract(compactor, 9, Items.IRON_BLOCK));
    }

    /**
     * Sticks have no compost value of their own, so any points come only from the component set
     * here.
     */
    private static ItemStack compostable(ResolvableInt layers) {
        ItemStack stack = new ItemStack(Items.STICK);
        stack.set(DataComponents.COMPOSTABLE, new Compostable(layers));
        return stack;
    }

    /**
     * Both sides of the recipe must be one item of count 1, whatever the count of the stack that
     * was looked up.
     */
    private static void assertRecipe(Item ingredient, Item result, Optional<CompactingRecipeResolver.CompactingRecipe> recipe) {
        assertTrue(recipe.isPresent());
        assertTrue(recipe.get().ingredient().is(ingredient) && recipe.get().ingredient().getCount() == 1);
        assertTrue(recipe.get().result().is(result) && recipe.get().result().getCount() == 1);
    }

    /**
     * Fills all nine cells of a 3x3 shaped recipe with the input and yields one output, under a
     * key made from the id.
     */
    private static RecipeHolder<?> nineToOne(String id, Item input, Item output) {
        return new RecipeHolder<>(RecipeManager.key(id),
                new ShapedRecipe(3, 3, Collections.nCopies(9, Optional.of(Ingredient.of(input))), new ItemStack(output)));
    }

    private static int insert(ResourceHandler<ItemResource> handler, int index, Item item) {
        // Offers 5 items and commits the root transaction, so the change stays in the container.
        // The return value is how many the handler accepted.
        try (Transaction transaction = Transaction.openRoot()) {
            int inserted = handler.insert(index, ItemResource.of(new ItemStack(item)), 5, transaction);
            transaction.commit();
            return inserted;
        }
    }

    private static int extract(ResourceHandler<ItemResource> handler, int index, Item item) {
        try (Transaction transaction = Transaction.openRoot()) {
            // Asks for up to 64, so the result is everything the handler lets go from that index.
            int extracted = handler.extract(index, ItemResource.of(new ItemStack(item)), 64, transaction);
            transaction.commit();
            return extracted;
        }
    }
}
