// Stand-in for Minecraft's Item: only what Mini Workers and the stand-in call.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/**
 * An item kind. Its prototype components (max stack size, max damage ...) come from its
 * Properties; its name key is "item.ns.path", or "block.ns.path" with useBlockDescriptionPrefix.
 */
public class Item implements ItemLike {
    /** Block items by their block (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final DataComponentMap components;
    private final @Nullable ResourceKey<Item> id;
    private final String descriptionId;
    private final @Nullable Item craftingRemainder;
    private final @Nullable ToolKind toolKind;
    private final @Nullable ToolMaterial toolMaterial;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.id = properties.id;
        this.descriptionId = properties.effectiveDescriptionId();
        this.craftingRemainder = properties.craftingRemainder;
        this.toolKind = properties.toolKind;
        this.toolMaterial = properties.toolMaterial;
    }

    /** Looks up the block item of a block (vanilla items are created on the first call). */
    public static Item byBlock(Block block) {
        Item air = Items.AIR;
        return BY_BLOCK.getOrDefault(block, air);
    }

    public static Item byId(int id) {
        Item item = BuiltInRegistries.ITEM.byId(id);
        return item == null ? Items.AIR : item;
    }

    public static int getId(Item item) {
        return BuiltInRegistries.ITEM.getId(item);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 64);
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(descriptionId);
    }

    public Component getName(ItemStack stack) {
        return getName();
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** The item left in the grid after crafting, or null for none. */
    public @Nullable ItemStack getCraftingRemainder() {
        return craftingRemainder == null ? null : new ItemStack(craftingRemainder);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // This stub always returns PASS, while Minecraft's default use also starts eating or
        // drinking a consumable stack and equips a swappable equippable one.
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    /** Whether a sneaking player's use of this item still reaches the clicked block. */
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return false;
    }

    public @Nullable ToolKind getToolKind() {
        return toolKind;
    }

    public @Nullable ToolMaterial getToolMaterial() {
        return toolMaterial;
    }

    /** True when this item is a tool whose kind mines the block and whose tier is high enough. */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // The stack is ignored here, and the tier check counts levels 0 to 3 for no tag,
        // needs-stone, needs-iron and needs-diamond, so a level 2 tier on a needs-diamond block
        // gives false; Minecraft instead reads the rules of the stack's tool component.
        if (toolKind == null || toolMaterial == null || toolKind.mineable == null || !state.is(toolKind.mineable)) {
            return false;
        }
        int needed = state.is(BlockTags.NEEDS_DIAMOND_TOOL) ? 3
                : state.is(BlockTags.NEEDS_IRON_TOOL) ? 2
                : state.is(BlockTags.NEEDS_STONE_TOOL) ? 1 : 0;
        return toolMaterial.level() >= needed;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        if (toolKind == null || toolMaterial == null || toolKind.mineable == null) {
            return 1.0F;
        }
        // Minecraft reads the stack's tool component, so a sword cuts cobwebs fast; this stub
        // gives the tier speed only on the kind's mineable tag and 1.0 otherwise, and a sword
        // always gets 1.0.
        return state.is(toolKind.mineable) ? toolMaterial.speed() : 1.0F;
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? descriptionId : key.toString();
    }

    /** Tool kinds of the stand-in's vanilla tools, with the block tag each one mines. */
    public enum ToolKind {
        PICKAXE(BlockTags.MINEABLE_WITH_PICKAXE),
        AXE(BlockTags.MINEABLE_WITH_AXE),
        SHOVEL(BlockTags.MINEABLE_WITH_SHOVEL),
        HOE(BlockTags.MINEABLE_WITH_HOE),
        SWORD(null);

        private final @Nullable TagKey<Block> mineable;

        ToolKind(@Nullable TagKey<Block> mineable) {
            this.mineable = mineable;
        }
    }

    /** What a tooltip may read about the world; the stand-in has no extra context. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        static TooltipContext of(@Nullable Level level) {
            // The level is ignored and every context is EMPTY, while Minecraft's context gives
            // tooltips the level's registries and map data.
            return EMPTY;
        }
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        private @Nullable ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;
        private @Nullable Item craftingRemainder;
        private @Nullable ToolKind toolKind;
        private @Nullable ToolMaterial toolMaterial;

        public Properties() {
            // Minecraft's properties start from its common item components (rarity, lore,
            // enchantments and more); this stub starts with only a stack size of 64.
            components.set(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainder = item;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        /** A tool of the given kind and tier (durability from the tier). */
        public Properties tool(ToolKind kind, ToolMaterial material) {
            this.toolKind = kind;
            this.toolMaterial = material;
            return durability(material.durability());
        }

        String effectiveDescriptionId() {
            if (id == null) {
                throw new IllegalStateException("Item id not set");
            }
            return id.identifier().toLanguageKey(blockDescriptionPrefix ? "block" : "item");
        }
    }
}
