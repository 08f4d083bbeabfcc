// Stand-in for Minecraft's ItemStack: only what Mini Workers and the stand-in call.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/**
 * An item, a count and a component patch over the item's prototype components. A count of 0 or
 * less, or the air item, makes the stack empty.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /** Codec tokens (the stand-in saves stacks as objects). */
    public static final Codec<ItemStack> CODEC = Codec.token("ItemStack", ItemStack::copy);
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.token("ItemStack(optional)", ItemStack::copy);

    private final @Nullable Item item;
    private int count;
    /** Changed components: a value, or Optional.empty() for a removed prototype component. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    private ItemStack(@Nullable Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        // The entity is ignored and the stack always shrinks, while Minecraft leaves the count
        // unchanged when the entity is a creative-mode player with infinite materials.
        shrink(amount);
    }

    /** Takes up to amount off this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        // Minecraft still counts an undamaged damageable item as stackable, but this stub treats
        // every damageable stack as unstackable; the two differ only when a stack size over 1 is
        // set after durability().
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        Optional<?> changed = patch.get(type);
        if (changed != null) {
            return (T) changed.orElse(null);
        }
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component (null removes it); returns the previous value. */
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) {
            return null;
        }
        T previous = get(type);
        Object prototype = item.components().get(type);
        if (Objects.equals(prototype, value)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.ofNullable(value));
        }
        return previous;
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        T previous = get(type);
        if (item.components().has(type)) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return previous;
    }

    /** The effective components: the item's prototype with this stack's changes applied. */
    public DataComponentMap getComponents() {
        if (isEmpty()) {
            return DataComponentMap.EMPTY;
        }
        DataComponentMap.Builder builder = DataComponentMap.builder().addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            setRaw(builder, entry.getKey(), entry.getValue().orElse(null));
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentMap.Builder builder, DataComponentType<T> type, @Nullable Object value) {
        builder.set(type, (T) value);
    }

    public boolean isComponentsPatchEmpty() {
        return patch.isEmpty();
    }

    /** Copies every changed component of another stack onto this one. */
    public void applyComponentsFrom(ItemStack other) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : other.patch.entrySet()) {
            setRaw(entry.getKey(), entry.getValue().orElse(null));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void setRaw(DataComponentType<T> type, @Nullable Object value) {
        set(type, (T) value);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        return 31 * System.identityHashCode(stack.getItem()) + stack.patch.hashCode();
    }

    // ---- damage ----

    public boolean isDamageableItem() {
        // Minecraft also makes a stack with the unbreakable component not damageable, but this
        // stub doesn't check for that component, so such a stack still takes damage.
        return !isEmpty() && has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Adds damage (no enchantments exist to prevent it); at max damage the stack breaks. */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        // Unlike Minecraft, this stub does not consult the entity, so a creative-mode player's
        // tool still takes damage.
        if (!isDamageableItem() || amount <= 0) {
            return;
        }
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        }
    }

    // ---- use ----

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return isEmpty() ? InteractionResult.PASS : getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        // Minecraft also refuses adventure-mode placement without a matching can-place-on
        // component and awards the item-used statistic on success; this stub only forwards to the
        // item.
        return isEmpty() ? InteractionResult.PASS : getItem().useOn(context);
    }

    // ---- tools ----

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    // ---- names and tooltips ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }

    public @Nullable Component getCustomName() {
        return get(DataComponents.CUSTOM_NAME);
    }

    /** The tooltip as the game shows it: the name first, then the lines the item adds. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        TooltipDisplay display = getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
        if (!isEmpty() && !display.hideTooltip()) {
            // Minecraft also adds lines from the stack's components (enchantments, lore, attribute
            // modifiers and more) and, with advanced tooltips, the item id; this stub adds only
            // the item's own lines and the durability line.
            getItem().appendHoverText(this, context, display, lines::add, flag);
            if (flag.isAdvanced() && isDamaged()) {
                lines.add(Component.literal("Durability: " + (getMaxDamage() - getDamageValue()) + " / " + getMaxDamage()));
            }
        }
        return lines;
    }

    public void inventoryTick(ServerLevel level, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.entity.@Nullable EquipmentSlot slot) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slot);
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
