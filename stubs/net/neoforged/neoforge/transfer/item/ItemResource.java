// Stand-in for NeoForge's ItemResource: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer.item;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.transfer.resource.Resource;
import org.jspecify.annotations.Nullable;

/** An item with its data components, without a count; immutable. Equal when item and components are. */
public final class ItemResource implements Resource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);
    public static final Codec<ItemResource> CODEC = Codec.token("ItemResource");
    public static final Codec<ItemResource> OPTIONAL_CODEC = Codec.token("ItemResource(optional)");
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemResource> STREAM_CODEC = StreamCodec.ofValue(ItemResource.class);

    /** A count-1 copy that is never handed out. */
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public static ItemResource of(ItemLike item) {
        return of(new ItemStack(item));
    }

    @Override
    public boolean isEmpty() {
        return prototype.isEmpty();
    }

    public Item getItem() {
        return prototype.getItem();
    }

    public boolean is(Item item) {
        return prototype.is(item);
    }

    public boolean is(TagKey<Item> tag) {
        return prototype.is(tag);
    }

    /** True when the stack holds this item with the same components (the count is ignored). */
    public boolean matches(ItemStack stack) {
        return !stack.isEmpty() && !isEmpty() && ItemStack.isSameItemSameComponents(prototype, stack);
    }

    public int getMaxStackSize() {
        return prototype.getMaxStackSize();
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return isEmpty() ? ItemStack.EMPTY : prototype.copyWithCount(count);
    }

    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return prototype.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return prototype.getOrDefault(type, fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return prototype.has(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemResource other)) {
            return false;
        }
        if (isEmpty() || other.isEmpty()) {
            return isEmpty() && other.isEmpty();
        }
        return ItemStack.isSameItemSameComponents(prototype, other.prototype);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : ItemStack.hashItemAndComponents(prototype);
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemResource[empty]" : "ItemResource[" + prototype + "]";
    }
}
