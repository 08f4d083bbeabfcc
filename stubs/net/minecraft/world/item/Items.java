// Stand-in for Minecraft's Items: only what Mini Workers and the stand-in call.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.Compostable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/**
 * The vanilla items the mod and the stand-in name, registered under minecraft: ids when this
 * class is initialised. A block item places the block registered under its block id; when no such
 * block exists in the stand-in, the item is a plain item.
 */
public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STONE = blockItem("stone", "stone", new Item.Properties());
    public static final Item COBBLESTONE = blockItem("cobblestone", "cobblestone", new Item.Properties());
    public static final Item COBBLED_DEEPSLATE = blockItem("cobbled_deepslate", "cobbled_deepslate", new Item.Properties());
    public static final Item DEEPSLATE = blockItem("deepslate", "deepslate", new Item.Properties());
    public static final Item ANDESITE = blockItem("andesite", "andesite", new Item.Properties());
    public static final Item DIORITE = blockItem("diorite", "diorite", new Item.Properties());
    public static final Item GRANITE = blockItem("granite", "granite", new Item.Properties());
    public static final Item DIRT = blockItem("dirt", "dirt", new Item.Properties());
    public static final Item COARSE_DIRT = blockItem("coarse_dirt", "coarse_dirt", new Item.Properties());
    public static final Item ROOTED_DIRT = blockItem("rooted_dirt", "rooted_dirt", new Item.Properties());
    public static final Item GRASS_BLOCK = blockItem("grass_block", "grass_block", new Item.Properties());
    public static final Item GRAVEL = blockItem("gravel", "gravel", new Item.Properties());
    public static final Item SAND = blockItem("sand", "sand", new Item.Properties());
    public static final Item BEDROCK = blockItem("bedrock", "bedrock", new Item.Properties());
    public static final Item OAK_LOG = blockItem("oak_log", "oak_log", new Item.Properties());
    public static final Item SPRUCE_LOG = blockItem("spruce_log", "spruce_log", new Item.Properties());
    public static final Item BIRCH_LOG = blockItem("birch_log", "birch_log", new Item.Properties());
    public static final Item JUNGLE_LOG = blockItem("jungle_log", "jungle_log", new Item.Properties());
    public static final Item ACACIA_LOG = blockItem("acacia_log", "acacia_log", new Item.Properties());
    public static final Item DARK_OAK_LOG = blockItem("dark_oak_log", "dark_oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = blockItem("oak_planks", "oak_planks", new Item.Properties());
    public static final Item SPRUCE_PLANKS = blockItem("spruce_planks", "spruce_planks", new Item.Properties());
    public static final Item BIRCH_PLANKS = blockItem("birch_planks", "birch_planks", new Item.Properties());
    public static final Item JUNGLE_PLANKS = blockItem("jungle_planks", "jungle_planks", new Item.Properties());
    public static final Item ACACIA_PLANKS = blockItem("acacia_planks", "acacia_planks", new Item.Properties());
    public static final Item DARK_OAK_PLANKS = blockItem("dark_oak_planks", "dark_oak_planks", new Item.Properties());
    public static final Item OAK_LEAVES = blockItem("oak_leaves", "oak_leaves", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item SPRUCE_LEAVES = blockItem("spruce_leaves", "spruce_leaves", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item BIRCH_LEAVES = blockItem("birch_leaves", "birch_leaves", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item JUNGLE_LEAVES = blockItem("jungle_leaves", "jungle_leaves", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item ACACIA_LEAVES = blockItem("acacia_leaves", "acacia_leaves", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item DARK_OAK_LEAVES = blockItem("dark_oak_leaves", "dark_oak_leaves", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item OAK_SAPLING = blockItem("oak_sapling", "oak_sapling", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item SPRUCE_SAPLING = blockItem("spruce_sapling", "spruce_sapling", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item BIRCH_SAPLING = blockItem("birch_sapling", "birch_sapling", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item JUNGLE_SAPLING = blockItem("jungle_sapling", "jungle_sapling", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item ACACIA_SAPLING = blockItem("acacia_sapling", "acacia_sapling", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item DARK_OAK_SAPLING = blockItem("dark_oak_sapling", "dark_oak_sapling", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item COAL_ORE = blockItem("coal_ore", "coal_ore", new Item.Properties());
    public static final Item IRON_ORE = blockItem("iron_ore", "iron_ore", new Item.Properties());
    public static final Item COPPER_ORE = blockItem("copper_ore", "copper_ore", new Item.Properties());
    public static final Item GOLD_ORE = blockItem("gold_ore", "gold_ore", new Item.Properties());
    public static final Item DIAMOND_ORE = blockItem("diamond_ore", "diamond_ore", new Item.Properties());
    public static final Item REDSTONE_ORE = blockItem("redstone_ore", "redstone_ore", new Item.Properties());
    public static final Item LAPIS_ORE = blockItem("lapis_ore", "lapis_ore", new Item.Properties());
    public static final Item EMERALD_ORE = blockItem("emerald_ore", "emerald_ore", new Item.Properties());
    public static final Item IRON_BLOCK = blockItem("iron_block", "iron_block", new Item.Properties());
    public static final Item GOLD_BLOCK = blockItem("gold_block", "gold_block", new Item.Properties());
    public static final Item DIAMOND_BLOCK = blockItem("diamond_block", "diamond_block", new Item.Properties());
    public static final Item COAL_BLOCK = blockItem("coal_block", "coal_block", new Item.Properties());
    public static final Item REDSTONE_BLOCK = blockItem("redstone_block", "redstone_block", new Item.Properties());
    public static final Item NETHERITE_BLOCK = blockItem("netherite_block", "netherite_block", new Item.Properties());
    public static final Item RAW_COPPER_BLOCK = blockItem("raw_copper_block", "raw_copper_block", new Item.Properties());
    public static final Item RAW_IRON_BLOCK = blockItem("raw_iron_block", "raw_iron_block", new Item.Properties());
    public static final Item RAW_GOLD_BLOCK = blockItem("raw_gold_block", "raw_gold_block", new Item.Properties());
    public static final Item HAY_BLOCK = blockItem("hay_block", "hay_block", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium_high")));
    public static final Item BONE_BLOCK = blockItem("bone_block", "bone_block", new Item.Properties());
    public static final Item SPONGE = blockItem("sponge", "sponge", new Item.Properties());
    public static final Item LEVER = blockItem("lever", "lever", new Item.Properties());
    public static final Item HOPPER = blockItem("hopper", "hopper", new Item.Properties());
    public static final Item POINTED_DRIPSTONE = blockItem("pointed_dripstone", "pointed_dripstone", new Item.Properties());
    public static final Item CHEST = blockItem("chest", "chest", new Item.Properties());
    public static final Item COMPOSTER = blockItem("composter", "composter", new Item.Properties());
    public static final Item CRAFTING_TABLE = blockItem("crafting_table", "crafting_table", new Item.Properties());
    public static final Item GLASS = blockItem("glass", "glass", new Item.Properties());
    public static final Item SHORT_GRASS = blockItem("short_grass", "short_grass", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item FERN = blockItem("fern", "fern", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item DEAD_BUSH = blockItem("dead_bush", "dead_bush", new Item.Properties());
    public static final Item LILY_PAD = blockItem("lily_pad", "lily_pad", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item WHITE_WOOL = blockItem("white_wool", "white_wool", new Item.Properties());
    public static final Item OAK_FENCE = blockItem("oak_fence", "oak_fence", new Item.Properties());
    public static final Item COBBLESTONE_WALL = blockItem("cobblestone_wall", "cobblestone_wall", new Item.Properties());
    public static final Item PUMPKIN = blockItem("pumpkin", "pumpkin", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item MELON = blockItem("melon", "melon", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item SNOW = blockItem("snow", "snow", new Item.Properties());
    public static final Item REDSTONE = blockItem("redstone", "redstone_wire", new Item.Properties());
    public static final Item WHEAT_SEEDS = blockItem("wheat_seeds", "wheat", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item CARROT = blockItem("carrot", "carrots", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item POTATO = blockItem("potato", "potatoes", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item BEETROOT_SEEDS = blockItem("beetroot_seeds", "beetroots", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item MELON_SEEDS = blockItem("melon_seeds", "melon_stem", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item PUMPKIN_SEEDS = blockItem("pumpkin_seeds", "pumpkin_stem", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item TORCHFLOWER_SEEDS = blockItem("torchflower_seeds", "torchflower_crop", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item PITCHER_POD = blockItem("pitcher_pod", "pitcher_crop", new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low")));
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item APPLE = register("apple", Item::new, new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item WHEAT = register("wheat", Item::new, new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item BEETROOT = register("beetroot", Item::new, new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium")));
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    public static final Item EGG = register("egg", Item::new, new Item.Properties());
    public static final Item FEATHER = register("feather", Item::new, new Item.Properties());
    public static final Item LEATHER = register("leather", Item::new, new Item.Properties());
    public static final Item BEEF = register("beef", Item::new, new Item.Properties());
    public static final Item PORKCHOP = register("porkchop", Item::new, new Item.Properties());
    public static final Item MUTTON = register("mutton", Item::new, new Item.Properties());
    public static final Item CHICKEN = register("chicken", Item::new, new Item.Properties());
    public static final Item COD = register("cod", Item::new, new Item.Properties());
    public static final Item SALMON = register("salmon", Item::new, new Item.Properties());
    public static final Item TROPICAL_FISH = register("tropical_fish", Item::new, new Item.Properties());
    public static final Item PUFFERFISH = register("pufferfish", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", Item::new, new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", Item::new, new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", Item::new, new Item.Properties());
    public static final Item RAW_GOLD = register("raw_gold", Item::new, new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", Item::new, new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", Item::new, new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", Item::new, new Item.Properties());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item EMERALD = register("emerald", Item::new, new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", Item::new, new Item.Properties());
    public static final Item QUARTZ = register("quartz", Item::new, new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", Item::new, new Item.Properties());
    public static final Item FLINT = register("flint", Item::new, new Item.Properties());
    public static final Item STRING = register("string", Item::new, new Item.Properties());
    public static final Item BOWL = register("bowl", Item::new, new Item.Properties());
    public static final Item ROTTEN_FLESH = register("rotten_flesh", Item::new, new Item.Properties());
    public static final Item INK_SAC = register("ink_sac", Item::new, new Item.Properties());
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", Item::new, new Item.Properties());
    public static final Item MELON_SLICE = register("melon_slice", Item::new, new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("low_medium")));
    public static final Item BREAD = register("bread", Item::new, new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium_high")));
    public static final Item BAKED_POTATO = register("baked_potato", Item::new, new Item.Properties().component(DataComponents.COMPOSTABLE, compostable("medium_high")));
    public static final Item SUGAR = register("sugar", Item::new, new Item.Properties());
    public static final Item NAME_TAG = register("name_tag", Item::new, new Item.Properties().stacksTo(64));
    public static final Item SADDLE = register("saddle", Item::new, new Item.Properties().stacksTo(1));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", Item::new, new Item.Properties().stacksTo(1));
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item BOW = register("bow", Item::new, new Item.Properties().durability(384));
    public static final Item LEATHER_BOOTS = register("leather_boots", Item::new, new Item.Properties().durability(65));
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item TORCH = wallBlockItem("torch", "wall_torch");
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new, new Item.Properties().durability(64));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", Item::new, new Item.Properties().tool(Item.ToolKind.PICKAXE, ToolMaterial.WOOD));
    public static final Item WOODEN_AXE = register("wooden_axe", Item::new, new Item.Properties().tool(Item.ToolKind.AXE, ToolMaterial.WOOD));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", Item::new, new Item.Properties().tool(Item.ToolKind.SHOVEL, ToolMaterial.WOOD));
    public static final Item WOODEN_HOE = register("wooden_hoe", Item::new, new Item.Properties().tool(Item.ToolKind.HOE, ToolMaterial.WOOD));
    public static final Item WOODEN_SWORD = register("wooden_sword", Item::new, new Item.Properties().tool(Item.ToolKind.SWORD, ToolMaterial.WOOD));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", Item::new, new Item.Properties().tool(Item.ToolKind.PICKAXE, ToolMaterial.STONE));
    public static final Item STONE_AXE = register("stone_axe", Item::new, new Item.Properties().tool(Item.ToolKind.AXE, ToolMaterial.STONE));
    public static final Item STONE_SHOVEL = register("stone_shovel", Item::new, new Item.Properties().tool(Item.ToolKind.SHOVEL, ToolMaterial.STONE));
    public static final Item STONE_HOE = register("stone_hoe", Item::new, new Item.Properties().tool(Item.ToolKind.HOE, ToolMaterial.STONE));
    public static final Item STONE_SWORD = register("stone_sword", Item::new, new Item.Properties().tool(Item.ToolKind.SWORD, ToolMaterial.STONE));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().tool(Item.ToolKind.PICKAXE, ToolMaterial.IRON));
    public static final Item IRON_AXE = register("iron_axe", Item::new, new Item.Properties().tool(Item.ToolKind.AXE, ToolMaterial.IRON));
    public static final Item IRON_SHOVEL = register("iron_shovel", Item::new, new Item.Properties().tool(Item.ToolKind.SHOVEL, ToolMaterial.IRON));
    public static final Item IRON_HOE = register("iron_hoe", Item::new, new Item.Properties().tool(Item.ToolKind.HOE, ToolMaterial.IRON));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, new Item.Properties().tool(Item.ToolKind.SWORD, ToolMaterial.IRON));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", Item::new, new Item.Properties().tool(Item.ToolKind.PICKAXE, ToolMaterial.GOLD));
    public static final Item GOLDEN_AXE = register("golden_axe", Item::new, new Item.Properties().tool(Item.ToolKind.AXE, ToolMaterial.GOLD));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", Item::new, new Item.Properties().tool(Item.ToolKind.SHOVEL, ToolMaterial.GOLD));
    public static final Item GOLDEN_HOE = register("golden_hoe", Item::new, new Item.Properties().tool(Item.ToolKind.HOE, ToolMaterial.GOLD));
    public static final Item GOLDEN_SWORD = register("golden_sword", Item::new, new Item.Properties().tool(Item.ToolKind.SWORD, ToolMaterial.GOLD));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", Item::new, new Item.Properties().tool(Item.ToolKind.PICKAXE, ToolMaterial.DIAMOND));
    public static final Item DIAMOND_AXE = register("diamond_axe", Item::new, new Item.Properties().tool(Item.ToolKind.AXE, ToolMaterial.DIAMOND));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", Item::new, new Item.Properties().tool(Item.ToolKind.SHOVEL, ToolMaterial.DIAMOND));
    public static final Item DIAMOND_HOE = register("diamond_hoe", Item::new, new Item.Properties().tool(Item.ToolKind.HOE, ToolMaterial.DIAMOND));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, new Item.Properties().tool(Item.ToolKind.SWORD, ToolMaterial.DIAMOND));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", Item::new, new Item.Properties().tool(Item.ToolKind.PICKAXE, ToolMaterial.NETHERITE));
    public static final Item NETHERITE_AXE = register("netherite_axe", Item::new, new Item.Properties().tool(Item.ToolKind.AXE, ToolMaterial.NETHERITE));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", Item::new, new Item.Properties().tool(Item.ToolKind.SHOVEL, ToolMaterial.NETHERITE));
    public static final Item NETHERITE_HOE = register("netherite_hoe", Item::new, new Item.Properties().tool(Item.ToolKind.HOE, ToolMaterial.NETHERITE));
    public static final Item NETHERITE_SWORD = register("netherite_sword", Item::new, new Item.Properties().tool(Item.ToolKind.SWORD, ToolMaterial.NETHERITE));

    private Items() {
    }

    private static Compostable compostable(String tier) {
        return new Compostable(ResolvableInt.reference(Identifier.withDefaultNamespace("compostable/" + tier)));
    }

    private static Item register(String id, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.ITEM, key.identifier(), factory.apply(properties.setId(key)));
    }

    private static Item wallBlockItem(String id, String wallId) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id));
        Block wall = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(wallId));
        // When either the torch or the wall torch block is absent from the registry, this stub
        // falls back to a plain block item or a plain Item under the torch id, whereas vanilla
        // always registers the torch as a StandingAndWallBlockItem.
        if (block == null || wall == null) {
            return blockItem(id, id, new Item.Properties());
        }
        return register(id, p -> new StandingAndWallBlockItem(block, wall, Direction.DOWN, p),
                new Item.Properties().useBlockDescriptionPrefix());
    }

    private static Item blockItem(String id, String blockId, Item.Properties properties) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(blockId));
        // A block id the block registry lacks gives a plain Item under the same id in this stub,
        // whereas vanilla always registers each of these ids as a BlockItem bound to its block, so
        // type checks for BlockItem can differ here.
        if (block == null) {
            return register(id, Item::new, properties);
        }
        if (id.equals(blockId)) {
            properties.useBlockDescriptionPrefix();
        }
        return register(id, p -> new BlockItem(block, p), properties);
    }
}
