// Stand-in for Minecraft's RecipeType: only what Mini Workers calls.
package net.minecraft.world.item.crafting;

/** The kind of a recipe (crafting table, furnace ...). */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<T>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
