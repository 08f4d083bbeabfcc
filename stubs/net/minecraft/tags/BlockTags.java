// Stand-in for Minecraft's BlockTags: the vanilla block tags Mini Workers and the stand-in host read, with their members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> OAK_LOGS = tag("oak_logs", "oak_log", "oak_wood", "stripped_oak_log", "stripped_oak_wood");
    public static final TagKey<Block> SPRUCE_LOGS = tag("spruce_logs", "spruce_log", "spruce_wood", "stripped_spruce_log", "stripped_spruce_wood");
    public static final TagKey<Block> BIRCH_LOGS = tag("birch_logs", "birch_log", "birch_wood", "stripped_birch_log", "stripped_birch_wood");
    public static final TagKey<Block> JUNGLE_LOGS = tag("jungle_logs", "jungle_log", "jungle_wood", "stripped_jungle_log", "stripped_jungle_wood");
    public static final TagKey<Block> ACACIA_LOGS = tag("acacia_logs", "acacia_log", "acacia_wood", "stripped_acacia_log", "stripped_acacia_wood");
    public static final TagKey<Block> DARK_OAK_LOGS = tag("dark_oak_logs", "dark_oak_log", "dark_oak_wood", "stripped_dark_oak_log", "stripped_dark_oak_wood");
    public static final TagKey<Block> PALE_OAK_LOGS = tag("pale_oak_logs", "pale_oak_log", "pale_oak_wood", "stripped_pale_oak_log", "stripped_pale_oak_wood");
    public static final TagKey<Block> MANGROVE_LOGS = tag("mangrove_logs", "mangrove_log", "mangrove_wood", "stripped_mangrove_log", "stripped_mangrove_wood");
    public static final TagKey<Block> CHERRY_LOGS = tag("cherry_logs", "cherry_log", "cherry_wood", "stripped_cherry_log", "stripped_cherry_wood");
    public static final TagKey<Block> CRIMSON_STEMS = tag("crimson_stems", "crimson_stem", "crimson_hyphae", "stripped_crimson_stem", "stripped_crimson_hyphae");
    public static final TagKey<Block> WARPED_STEMS = tag("warped_stems", "warped_stem", "warped_hyphae", "stripped_warped_stem", "stripped_warped_hyphae");
    public static final TagKey<Block> LOGS_THAT_BURN = tag("logs_that_burn", "#oak_logs", "#spruce_logs", "#birch_logs", "#jungle_logs",
            "#acacia_logs", "#dark_oak_logs", "#pale_oak_logs", "#mangrove_logs", "#cherry_logs");
    public static final TagKey<Block> LOGS = tag("logs", "#logs_that_burn", "#crimson_stems", "#warped_stems");
    public static final TagKey<Block> LEAVES = tag("leaves", "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves",
            "dark_oak_leaves", "pale_oak_leaves", "mangrove_leaves", "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves");
    public static final TagKey<Block> SAPLINGS = tag("saplings", "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling",
            "acacia_sapling", "dark_oak_sapling", "pale_oak_sapling", "cherry_sapling", "azalea", "flowering_azalea", "mangrove_propagule");
    public static final TagKey<Block> PLANKS = tag("planks", "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks",
            "dark_oak_planks", "pale_oak_planks", "mangrove_planks", "cherry_planks", "bamboo_planks", "crimson_planks", "warped_planks");
    public static final TagKey<Block> WOODEN_FENCES = tag("wooden_fences", "oak_fence", "spruce_fence", "birch_fence", "jungle_fence",
            "acacia_fence", "dark_oak_fence", "pale_oak_fence", "mangrove_fence", "cherry_fence", "bamboo_fence", "crimson_fence", "warped_fence");
    public static final TagKey<Block> FENCES = tag("fences", "#wooden_fences", "nether_brick_fence");
    public static final TagKey<Block> FENCE_GATES = tag("fence_gates", "oak_fence_gate", "spruce_fence_gate", "birch_fence_gate",
            "jungle_fence_gate", "acacia_fence_gate", "dark_oak_fence_gate", "pale_oak_fence_gate", "mangrove_fence_gate",
            "cherry_fence_gate", "bamboo_fence_gate", "crimson_fence_gate", "warped_fence_gate");
    public static final TagKey<Block> WALLS = tag("walls", "cobblestone_wall", "mossy_cobblestone_wall", "brick_wall", "prismarine_wall",
            "red_sandstone_wall", "mossy_stone_brick_wall", "granite_wall", "stone_brick_wall", "mud_brick_wall", "nether_brick_wall",
            "andesite_wall", "red_nether_brick_wall", "sandstone_wall", "end_stone_brick_wall", "diorite_wall", "blackstone_wall",
            "polished_blackstone_brick_wall", "polished_blackstone_wall", "cobbled_deepslate_wall", "polished_deepslate_wall",
            "deepslate_tile_wall", "deepslate_brick_wall", "tuff_wall", "polished_tuff_wall", "tuff_brick_wall", "resin_brick_wall");
    public static final TagKey<Block> DIRT = tag("dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt",
            "moss_block", "pale_moss_block", "mud", "muddy_mangrove_roots");
    public static final TagKey<Block> SAND = tag("sand", "sand", "red_sand", "suspicious_sand");
    public static final TagKey<Block> CROPS = tag("crops", "wheat", "carrots", "potatoes", "beetroots", "melon_stem", "pumpkin_stem",
            "torchflower_crop", "pitcher_crop");
    public static final TagKey<Block> SMALL_FLOWERS = tag("small_flowers", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
            "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose",
            "torchflower", "open_eyeblossom", "closed_eyeblossom");
    public static final TagKey<Block> FLOWERS = tag("flowers", "#small_flowers", "sunflower", "lilac", "peony", "rose_bush",
            "pitcher_plant", "flowering_azalea_leaves", "flowering_azalea", "cherry_leaves", "pink_petals", "wildflowers", "spore_blossom");
    public static final TagKey<Block> REPLACEABLE = tag("replaceable", "air", "cave_air", "void_air", "water", "lava", "short_grass",
            "fern", "dead_bush", "seagrass", "tall_seagrass", "fire", "soul_fire", "snow", "vine", "glow_lichen", "light",
            "tall_grass", "large_fern", "hanging_roots", "warped_roots", "nether_sprouts", "crimson_roots", "structure_void",
            "short_dry_grass", "tall_dry_grass", "bush", "leaf_litter", "resin_clump");
    public static final TagKey<Block> WOOL = tag("wool", "white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool",
            "lime_wool", "pink_wool", "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool", "brown_wool",
            "green_wool", "red_wool", "black_wool");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = tag("base_stone_overworld", "stone", "granite", "diorite", "andesite",
            "tuff", "deepslate");
    public static final TagKey<Block> STONE_ORE_REPLACEABLES = tag("stone_ore_replaceables", "stone", "granite", "diorite", "andesite");
    public static final TagKey<Block> DEEPSLATE_ORE_REPLACEABLES = tag("deepslate_ore_replaceables", "deepslate", "tuff");
    public static final TagKey<Block> COAL_ORES = tag("coal_ores", "coal_ore", "deepslate_coal_ore");
    public static final TagKey<Block> IRON_ORES = tag("iron_ores", "iron_ore", "deepslate_iron_ore");
    public static final TagKey<Block> COPPER_ORES = tag("copper_ores", "copper_ore", "deepslate_copper_ore");
    public static final TagKey<Block> GOLD_ORES = tag("gold_ores", "gold_ore", "deepslate_gold_ore", "nether_gold_ore");
    public static final TagKey<Block> REDSTONE_ORES = tag("redstone_ores", "redstone_ore", "deepslate_redstone_ore");
    public static final TagKey<Block> LAPIS_ORES = tag("lapis_ores", "lapis_ore", "deepslate_lapis_ore");
    public static final TagKey<Block> DIAMOND_ORES = tag("diamond_ores", "diamond_ore", "deepslate_diamond_ore");
    public static final TagKey<Block> EMERALD_ORES = tag("emerald_ores", "emerald_ore", "deepslate_emerald_ore");
    /**
     * Holds only part of vanilla's mineable/pickaxe tag. Stone stairs, slabs and many other blocks
     * that Minecraft lists are missing here, so this stub treats them as not mineable with a
     * pickaxe.
     */
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = tag("mineable/pickaxe", "stone", "cobblestone", "mossy_cobblestone",
            "granite", "diorite", "andesite", "deepslate", "cobbled_deepslate", "tuff", "calcite", "dripstone_block", "stone_bricks",
            "bricks", "sandstone", "red_sandstone", "obsidian", "crying_obsidian", "netherrack", "basalt", "blackstone", "end_stone",
            "smooth_stone", "terracotta", "ice", "packed_ice", "blue_ice", "furnace", "blast_furnace", "smoker", "hopper",
            "dispenser", "dropper", "observer", "iron_block", "gold_block", "diamond_block", "emerald_block", "lapis_block",
            "redstone_block", "coal_block", "copper_block", "raw_iron_block", "raw_gold_block", "raw_copper_block", "netherite_block",
            "ancient_debris", "anvil", "cauldron", "bell", "lantern", "iron_bars", "iron_door", "iron_trapdoor", "rail",
            "powered_rail", "detector_rail", "activator_rail", "bone_block", "respawn_anchor", "magma_block", "prismarine",
            "quartz_block", "nether_bricks", "nether_brick_fence", "spawner", "bedrock", "#walls",
            "#coal_ores", "#iron_ores", "#copper_ores", "#gold_ores", "#redstone_ores", "#lapis_ores", "#diamond_ores", "#emerald_ores",
            "nether_quartz_ore");
    /**
     * Oak is the only wood with its stairs, slab, door, trapdoor, sign, pressure plate and button
     * listed here. Minecraft's axe tag also covers these blocks for every other wood type.
     */
    public static final TagKey<Block> MINEABLE_WITH_AXE = tag("mineable/axe", "#logs", "#planks", "#wooden_fences", "#fence_gates",
            "chest", "trapped_chest", "barrel", "crafting_table", "bookshelf", "composter", "ladder", "note_block", "jukebox",
            "lectern", "loom", "cartography_table", "fletching_table", "smithing_table", "beehive", "bee_nest", "campfire",
            "soul_campfire", "pumpkin", "carved_pumpkin", "jack_o_lantern", "melon", "cocoa", "bamboo", "mangrove_roots",
            "oak_stairs", "oak_slab", "oak_door", "oak_trapdoor", "oak_sign", "oak_pressure_plate", "oak_button");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = tag("mineable/shovel", "dirt", "grass_block", "podzol", "coarse_dirt",
            "mycelium", "rooted_dirt", "mud", "muddy_mangrove_roots", "farmland", "dirt_path", "sand", "red_sand", "suspicious_sand",
            "gravel", "suspicious_gravel", "clay", "snow", "snow_block", "powder_snow", "soul_sand", "soul_soil");
    /**
     * Shorter than vanilla's hoe tag. Sculk blocks other than plain sculk, for example, are not
     * members here.
     */
    public static final TagKey<Block> MINEABLE_WITH_HOE = tag("mineable/hoe", "#leaves", "hay_block", "dried_kelp_block", "target",
            "sponge", "wet_sponge", "moss_block", "moss_carpet", "sculk", "nether_wart_block", "warped_wart_block", "shroomlight");
    public static final TagKey<Block> NEEDS_DIAMOND_TOOL = tag("needs_diamond_tool", "obsidian", "crying_obsidian", "netherite_block",
            "respawn_anchor", "ancient_debris");
    public static final TagKey<Block> NEEDS_IRON_TOOL = tag("needs_iron_tool", "diamond_block", "diamond_ore", "deepslate_diamond_ore",
            "emerald_ore", "deepslate_emerald_ore", "emerald_block", "gold_block", "raw_gold_block", "gold_ore", "deepslate_gold_ore",
            "redstone_ore", "deepslate_redstone_ore");
    /**
     * Vanilla's tag also includes the cut, oxidized and waxed copper blocks, which are not listed
     * here.
     */
    public static final TagKey<Block> NEEDS_STONE_TOOL = tag("needs_stone_tool", "iron_block", "raw_iron_block", "iron_ore",
            "deepslate_iron_ore", "lapis_block", "lapis_ore", "deepslate_lapis_ore", "copper_block", "raw_copper_block", "copper_ore",
            "deepslate_copper_ore", "lightning_rod");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = tag("incorrect_for_netherite_tool");
    public static final TagKey<Block> INCORRECT_FOR_DIAMOND_TOOL = tag("incorrect_for_diamond_tool");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = tag("incorrect_for_iron_tool", "#needs_diamond_tool");
    public static final TagKey<Block> INCORRECT_FOR_STONE_TOOL = tag("incorrect_for_stone_tool", "#needs_diamond_tool", "#needs_iron_tool");
    public static final TagKey<Block> INCORRECT_FOR_GOLD_TOOL = tag("incorrect_for_gold_tool", "#needs_diamond_tool", "#needs_iron_tool",
            "#needs_stone_tool");
    public static final TagKey<Block> INCORRECT_FOR_WOODEN_TOOL = tag("incorrect_for_wooden_tool", "#needs_diamond_tool",
            "#needs_iron_tool", "#needs_stone_tool");
    public static final TagKey<Block> BEE_GROWABLES = tag("bee_growables", "#crops", "sweet_berry_bush", "cave_vines", "cave_vines_plant");
    public static final TagKey<Block> MAINTAINS_FARMLAND = tag("maintains_farmland", "pumpkin_stem", "attached_pumpkin_stem",
            "melon_stem", "attached_melon_stem", "beetroots", "carrots", "potatoes", "torchflower_crop", "torchflower", "pitcher_crop",
            "wheat");
    public static final TagKey<Block> SUPPORTS_CROPS = tag("supports_crops", "farmland");

    private BlockTags() {
    }

    /**
     * Fixes each tag's members in code, where a leading '#' names a nested tag. In Minecraft a
     * TagKey holds only the registry and the id, and its members come from data pack files loaded
     * at reload, so data packs cannot change these members in this stub.
     */
    private static TagKey<Block> tag(String name, String... members) {
        return TagKey.define(Registries.BLOCK, name, members);
    }
}
