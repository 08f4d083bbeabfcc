// Stand-in for Minecraft's ShapedRecipe: only what the stand-in's recipe list needs.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A pattern of width x height cells (empty Optional = empty cell), matched anywhere in the grid, also mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> pattern;
    private final ItemStack result;
    private final PlacementInfo placementInfo;

    public ShapedRecipe(int width, int height, List<Optional<Ingredient>> pattern, ItemStack result) {
        if (pattern.size() != width * height) {
            throw new IllegalArgumentException("Pattern size does not fit " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pattern = List.copyOf(pattern);
        this.result = result.copy();
        List<Ingredient> ingredients = new ArrayList<>();
        pattern.forEach(cell -> cell.ifPresent(ingredients::add));
        this.placementInfo = PlacementInfo.create(ingredients);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public PlacementInfo placementInfo() {
        return placementInfo;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The pattern is slid over every offset in the untrimmed grid, and cells outside it must
        // be empty, unlike Minecraft, which trims the input and then requires its width and height
        // to equal the pattern's.
        for (int dx = 0; dx <= input.width() - width; dx++) {
            for (int dy = 0; dy <= input.height() - height; dy++) {
                if (matchesAt(input, dx, dy, false) || matchesAt(input, dx, dy, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingInput input, int dx, int dy, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - dx;
                int py = y - dy;
                Optional<Ingredient> cell = Optional.empty();
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    cell = pattern.get((mirrored ? width - 1 - px : px) + py * width);
                }
                ItemStack stack = input.getItem(x, y);
                if (cell.isPresent() ? !cell.get().test(stack) : !stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
