// Stand-in for Minecraft's Ingredient: only what Mini Workers and the stand-in call.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

/** A recipe slot accepting any of a fixed set of items. */
public final class Ingredient implements Predicate<@Nullable ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Stream.of(items).map(ItemLike::asItem).distinct().toList());
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        return stack != null && !stack.isEmpty() && items.contains(stack.getItem());
    }

    public Stream<Holder<Item>> items() {
        return items.stream().map(Item::builtInRegistryHolder);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** Plain item lists only; the stand-in has no component-matching ingredients. */
    public boolean isSimple() {
        return true;
    }

    public boolean isCustom() {
        return false;
    }

    @Override
    public String toString() {
        return "Ingredient" + items;
    }
}
