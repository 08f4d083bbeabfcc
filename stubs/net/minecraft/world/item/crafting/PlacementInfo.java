// Stand-in for Minecraft's PlacementInfo: only what Mini Workers calls.
package net.minecraft.world.item.crafting;

import java.util.List;

/** The ingredients a recipe places in the grid, in order (empty cells left out). */
public record PlacementInfo(List<Ingredient> ingredients) {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of());

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients));
    }

    public boolean isImpossibleToPlace() {
        return ingredients.isEmpty();
    }
}
