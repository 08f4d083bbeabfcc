// Stand-in for Minecraft's RecipeMap: only what Mini Workers calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Recipes grouped by type, in the order they were added. */
public final class RecipeMap {
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();
    private final List<RecipeHolder<?>> values = new ArrayList<>();

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        RecipeMap map = new RecipeMap();
        for (RecipeHolder<?> holder : recipes) {
            map.values.add(holder);
            // Duplicate ids are both kept; the game's RecipeMap throws on them when building its
            // id map.
            map.byType.computeIfAbsent(holder.value().getType(), t -> new ArrayList<>()).add(holder);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<?>> list = byType.getOrDefault(type, List.of());
        return (Collection<RecipeHolder<T>>) (Collection<?>) List.copyOf(list);
    }

    public Collection<RecipeHolder<?>> values() {
        return List.copyOf(values);
    }
}
