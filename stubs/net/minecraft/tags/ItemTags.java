// Stand-in for Minecraft's ItemTags: the vanilla item tags the stand-in host reads, with their members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /**
     * Lists plain item names, while Minecraft's item tag names the nested log tags such as
     * oak_logs. The members come out the same either way.
     */
    public static final TagKey<Item> LOGS_THAT_BURN = tag("logs_that_burn", "oak_log", "oak_wood", "stripped_oak_log",
            "stripped_oak_wood", "spruce_log", "spruce_wood", "stripped_spruce_log", "stripped_spruce_wood", "birch_log", "birch_wood",
            "stripped_birch_log", "stripped_birch_wood", "jungle_log", "jungle_wood", "stripped_jungle_log", "stripped_jungle_wood",
            "acacia_log", "acacia_wood", "stripped_acacia_log", "stripped_acacia_wood", "dark_oak_log", "dark_oak_wood",
            "stripped_dark_oak_log", "stripped_dark_oak_wood", "pale_oak_log", "pale_oak_wood", "stripped_pale_oak_log",
            "stripped_pale_oak_wood", "mangrove_log", "mangrove_wood", "stripped_mangrove_log", "stripped_mangrove_wood", "cherry_log",
            "cherry_wood", "stripped_cherry_log", "stripped_cherry_wood");
    public static final TagKey<Item> LOGS = tag("logs", "#logs_that_burn", "crimson_stem", "crimson_hyphae", "stripped_crimson_stem",
            "stripped_crimson_hyphae", "warped_stem", "warped_hyphae", "stripped_warped_stem", "stripped_warped_hyphae");
    public static final TagKey<Item> PLANKS = tag("planks", "oak_planks", "spruce_planks", "birch_planks", "jungle_planks",
            "acacia_planks", "dark_oak_planks", "pale_oak_planks", "mangrove_planks", "cherry_planks", "bamboo_planks", "crimson_planks",
            "warped_planks");
    public static final TagKey<Item> SAPLINGS = tag("saplings", "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling",
            "acacia_sapling", "dark_oak_sapling", "pale_oak_sapling", "cherry_sapling", "azalea", "flowering_azalea", "mangrove_propagule");
    public static final TagKey<Item> LEAVES = tag("leaves", "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves",
            "acacia_leaves", "dark_oak_leaves", "pale_oak_leaves", "mangrove_leaves", "cherry_leaves", "azalea_leaves",
            "flowering_azalea_leaves");
    public static final TagKey<Item> DIRT = tag("dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt",
            "moss_block", "pale_moss_block", "mud", "muddy_mangrove_roots");
    public static final TagKey<Item> SAND = tag("sand", "sand", "red_sand", "suspicious_sand");
    public static final TagKey<Item> WOOL = tag("wool", "white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool",
            "lime_wool", "pink_wool", "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool", "brown_wool", "green_wool",
            "red_wool", "black_wool");
    public static final TagKey<Item> COALS = tag("coals", "coal", "charcoal");
    public static final TagKey<Item> FISHES = tag("fishes", "cod", "cooked_cod", "salmon", "cooked_salmon", "pufferfish", "tropical_fish");
    public static final TagKey<Item> COW_FOOD = tag("cow_food", "wheat");
    public static final TagKey<Item> SHEEP_FOOD = tag("sheep_food", "wheat");
    public static final TagKey<Item> PIG_FOOD = tag("pig_food", "carrot", "potato", "beetroot");
    public static final TagKey<Item> CHICKEN_FOOD = tag("chicken_food", "wheat_seeds", "melon_seeds", "pumpkin_seeds", "beetroot_seeds",
            "torchflower_seeds", "pitcher_pod");
    public static final TagKey<Item> VILLAGER_PLANTABLE_SEEDS = tag("villager_plantable_seeds", "wheat_seeds", "potato", "carrot",
            "beetroot_seeds", "torchflower_seeds", "pitcher_pod");
    public static final TagKey<Item> PICKAXES = tag("pickaxes", "wooden_pickaxe", "stone_pickaxe", "copper_pickaxe", "golden_pickaxe",
            "iron_pickaxe", "diamond_pickaxe", "netherite_pickaxe");
    public static final TagKey<Item> AXES = tag("axes", "wooden_axe", "stone_axe", "copper_axe", "golden_axe", "iron_axe", "diamond_axe",
            "netherite_axe");
    public static final TagKey<Item> SHOVELS = tag("shovels", "wooden_shovel", "stone_shovel", "copper_shovel", "golden_shovel",
            "iron_shovel", "diamond_shovel", "netherite_shovel");
    public static final TagKey<Item> HOES = tag("hoes", "wooden_hoe", "stone_hoe", "copper_hoe", "golden_hoe", "iron_hoe", "diamond_hoe",
            "netherite_hoe");
    public static final TagKey<Item> SWORDS = tag("swords", "wooden_sword", "stone_sword", "copper_sword", "golden_sword",
            "iron_sword", "diamond_sword", "netherite_sword");

    private ItemTags() {
    }

    /**
     * Fixes the members in code, as in the block tags. In Minecraft an item tag's members come
     * from data pack files, so they can change on reload, which does not happen in this stub.
     */
    private static TagKey<Item> tag(String name, String... members) {
        return TagKey.define(Registries.ITEM, name, members);
    }
}
