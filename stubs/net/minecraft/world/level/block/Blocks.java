// Stand-in for Minecraft's Blocks: the vanilla blocks Mini Workers names, plus the few the stand-in's items and scripts need.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Vanilla blocks, registered under minecraft: ids when this class is initialised. Hardness and
 * tool rules follow the game (the correct tool comes from the block tags); drops follow the host
 * drop rules (see BlockBehaviour.getDropsFor and the block classes).
 */
public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, props().air().noCollision().replaceable().noLootTable());
    public static final Block VOID_AIR = register("void_air", AirBlock::new, props().air().noCollision().replaceable().noLootTable());
    public static final Block CAVE_AIR = register("cave_air", AirBlock::new, props().air().noCollision().replaceable().noLootTable());

    /**
     * Drops are set in the properties here with drops(id, min, max), while the game reads block
     * drops from loot tables in data, where Fortune and Silk Touch take effect.
     */
    public static final Block STONE = register("stone", Block::new,
            props().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops().drops("minecraft:cobblestone", 1, 1));
    public static final Block GRANITE = stone("granite", 1.5F);
    public static final Block DIORITE = stone("diorite", 1.5F);
    public static final Block ANDESITE = stone("andesite", 1.5F);
    public static final Block COBBLESTONE = stone("cobblestone", 2.0F);
    public static final Block DEEPSLATE = register("deepslate", RotatedPillarBlock::new,
            props().mapColor(MapColor.DEEPSLATE).strength(3.0F, 6.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.DEEPSLATE).drops("minecraft:cobbled_deepslate", 1, 1));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new,
            props().mapColor(MapColor.DEEPSLATE).strength(3.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE));
    public static final Block BEDROCK = register("bedrock", Block::new, props().strength(-1.0F, 3600000.0F).noLootTable());

    public static final Block GRASS_BLOCK = register("grass_block", Block::new,
            props().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS).drops("minecraft:dirt", 1, 1));
    public static final Block DIRT = register("dirt", Block::new, props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    /**
     * The game's rooted dirt takes bone meal to grow hanging roots beneath it; as a plain Block
     * here it does not.
     */
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block DIRT_PATH = register("dirt_path", DirtPathBlock::new,
            props().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS).drops("minecraft:dirt", 1, 1));
    public static final Block FARMLAND = register("farmland", FarmlandBlock::new,
            props().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL).drops("minecraft:dirt", 1, 1));
    public static final Block SAND = register("sand", ColoredFallingBlock::new, props().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND));
    public static final Block GRAVEL = register("gravel", ColoredFallingBlock::new, props().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL));

    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            props().mapColor(MapColor.WATER).replaceable().noCollision().strength(100.0F).noLootTable().liquid());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            props().mapColor(MapColor.FIRE).replaceable().noCollision().strength(100.0F)
                    .lightLevel(state -> 15).noLootTable().liquid());

    public static final Block COAL_ORE = ore("coal_ore", 3.0F, "minecraft:coal", 1, 1);
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore", 4.5F, "minecraft:coal", 1, 1);
    public static final Block IRON_ORE = ore("iron_ore", 3.0F, "minecraft:raw_iron", 1, 1);
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore", 4.5F, "minecraft:raw_iron", 1, 1);
    public static final Block COPPER_ORE = ore("copper_ore", 3.0F, "minecraft:raw_copper", 2, 5);
    public static final Block DEEPSLATE_COPPER_ORE = ore("deepslate_copper_ore", 4.5F, "minecraft:raw_copper", 2, 5);
    public static final Block GOLD_ORE = ore("gold_ore", 3.0F, "minecraft:raw_gold", 1, 1);
    public static final Block DEEPSLATE_GOLD_ORE = ore("deepslate_gold_ore", 4.5F, "minecraft:raw_gold", 1, 1);
    /**
     * The game gives redstone ore its own class, which lights up when touched or stepped on; as a
     * DropExperienceBlock this one never does.
     */
    public static final Block REDSTONE_ORE = ore("redstone_ore", 3.0F, "minecraft:redstone", 4, 5);
    public static final Block DEEPSLATE_REDSTONE_ORE = ore("deepslate_redstone_ore", 4.5F, "minecraft:redstone", 4, 5);
    public static final Block EMERALD_ORE = ore("emerald_ore", 3.0F, "minecraft:emerald", 1, 1);
    public static final Block DEEPSLATE_EMERALD_ORE = ore("deepslate_emerald_ore", 4.5F, "minecraft:emerald", 1, 1);
    public static final Block LAPIS_ORE = ore("lapis_ore", 3.0F, "minecraft:lapis_lazuli", 4, 9);
    public static final Block DEEPSLATE_LAPIS_ORE = ore("deepslate_lapis_ore", 4.5F, "minecraft:lapis_lazuli", 4, 9);
    public static final Block DIAMOND_ORE = ore("diamond_ore", 3.0F, "minecraft:diamond", 1, 1);
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore", 4.5F, "minecraft:diamond", 1, 1);
    public static final Block NETHER_GOLD_ORE = ore("nether_gold_ore", 3.0F, "minecraft:gold_nugget", 2, 6);
    public static final Block NETHER_QUARTZ_ORE = ore("nether_quartz_ore", 3.0F, "minecraft:quartz", 1, 1);

    public static final Block IRON_BLOCK = metal("iron_block", 5.0F);
    public static final Block GOLD_BLOCK = metal("gold_block", 3.0F);
    public static final Block DIAMOND_BLOCK = metal("diamond_block", 5.0F);
    public static final Block EMERALD_BLOCK = metal("emerald_block", 5.0F);
    public static final Block LAPIS_BLOCK = metal("lapis_block", 3.0F);
    public static final Block COAL_BLOCK = metal("coal_block", 5.0F);
    public static final Block NETHERITE_BLOCK = register("netherite_block", Block::new,
            props().strength(50.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.METAL));
    public static final Block RAW_IRON_BLOCK = metal("raw_iron_block", 5.0F);
    public static final Block RAW_COPPER_BLOCK = metal("raw_copper_block", 5.0F);
    public static final Block RAW_GOLD_BLOCK = metal("raw_gold_block", 5.0F);
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new,
            props().mapColor(MapColor.FIRE).strength(5.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL));
    /**
     * In the game hay is its own class that cuts fall damage for anything landing on it; this
     * RotatedPillarBlock does not.
     */
    public static final Block HAY_BLOCK = register("hay_block", RotatedPillarBlock::new, props().strength(0.5F).sound(SoundType.GRASS));
    public static final Block BONE_BLOCK = register("bone_block", RotatedPillarBlock::new,
            props().strength(2.0F).requiresCorrectToolForDrops());

    public static final Block OAK_LOG = log("oak_log");
    public static final Block SPRUCE_LOG = log("spruce_log");
    public static final Block BIRCH_LOG = log("birch_log");
    public static final Block JUNGLE_LOG = log("jungle_log");
    public static final Block ACACIA_LOG = log("acacia_log");
    public static final Block DARK_OAK_LOG = log("dark_oak_log");
    public static final Block OAK_PLANKS = planks("oak_planks");
    public static final Block SPRUCE_PLANKS = planks("spruce_planks");
    public static final Block BIRCH_PLANKS = planks("birch_planks");
    public static final Block JUNGLE_PLANKS = planks("jungle_planks");
    public static final Block ACACIA_PLANKS = planks("acacia_planks");
    public static final Block DARK_OAK_PLANKS = planks("dark_oak_planks");
    public static final Block OAK_LEAVES = leaves("oak_leaves", "minecraft:oak_sapling", 20, true);
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves", "minecraft:spruce_sapling", 20, false);
    public static final Block BIRCH_LEAVES = leaves("birch_leaves", "minecraft:birch_sapling", 20, false);
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves", "minecraft:jungle_sapling", 40, false);
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves", "minecraft:acacia_sapling", 20, false);
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves", "minecraft:dark_oak_sapling", 20, true);
    public static final Block OAK_SAPLING = sapling("oak_sapling", OAK_LOG, OAK_LEAVES, 4, true, false);
    public static final Block SPRUCE_SAPLING = sapling("spruce_sapling", SPRUCE_LOG, SPRUCE_LEAVES, 5, true, true);
    public static final Block BIRCH_SAPLING = sapling("birch_sapling", BIRCH_LOG, BIRCH_LEAVES, 5, true, false);
    public static final Block JUNGLE_SAPLING = sapling("jungle_sapling", JUNGLE_LOG, JUNGLE_LEAVES, 4, true, true);
    public static final Block ACACIA_SAPLING = sapling("acacia_sapling", ACACIA_LOG, ACACIA_LEAVES, 4, true, false);
    public static final Block DARK_OAK_SAPLING = sapling("dark_oak_sapling", DARK_OAK_LOG, DARK_OAK_LEAVES, 4, false, true);

    public static final Block WHEAT = register("wheat", p -> new CropBlock(p, "minecraft:wheat_seeds", "minecraft:wheat"), crop());
    public static final Block CARROTS = register("carrots", p -> new CropBlock(p, "minecraft:carrot", "minecraft:carrot"), crop());
    public static final Block POTATOES = register("potatoes", p -> new CropBlock(p, "minecraft:potato", "minecraft:potato"), crop());
    public static final Block BEETROOTS = register("beetroots", BeetrootBlock::new, crop());

    public static final Block SHORT_GRASS = register("short_grass", TallGrassBlock::new, plant().replaceable());
    public static final Block FERN = register("fern", TallGrassBlock::new, plant().replaceable());
    public static final Block TALL_GRASS = register("tall_grass", DoublePlantBlock::new, plant().replaceable());
    public static final Block LARGE_FERN = register("large_fern", DoublePlantBlock::new, plant().replaceable());
    public static final Block DEAD_BUSH = register("dead_bush", DryVegetationBlock::new, plant().replaceable());
    public static final Block LILY_PAD = register("lily_pad", WaterlilyBlock::new, props().mapColor(MapColor.PLANT).instabreak().sound(SoundType.GRASS).noOcclusion());
    public static final Block SNOW = register("snow", SnowLayerBlock::new,
            props().mapColor(MapColor.SNOW).replaceable().strength(0.1F).requiresCorrectToolForDrops().sound(SoundType.SNOW)
                    .drops("minecraft:snowball", 1, 1));

    public static final Block TORCH = register("torch", TorchBlock::new,
            props().noCollision().instabreak().lightLevel(state -> 14).sound(SoundType.WOOD));
    public static final Block WALL_TORCH = register("wall_torch", WallTorchBlock::new,
            props().noCollision().instabreak().lightLevel(state -> 14).sound(SoundType.WOOD).drops("minecraft:torch", 1, 1));
    public static final Block LEVER = register("lever", LeverBlock::new, props().noCollision().strength(0.5F).sound(SoundType.STONE));
    public static final Block CHEST = register("chest", ChestBlock::new, props().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD));
    /**
     * A plain Block here, so using it opens no crafting screen, unlike the game's crafting table.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, props().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD));
    /**
     * With noLootTable glass drops nothing here even to a Silk Touch tool, while the game's loot
     * table gives glass back to Silk Touch.
     */
    public static final Block GLASS = register("glass", Block::new, props().strength(0.3F).sound(SoundType.GLASS).noOcclusion().noLootTable());
    /**
     * A plain Block: unlike the game's sponge it soaks up no water around it.
     */
    public static final Block SPONGE = register("sponge", Block::new, props().strength(0.6F).sound(SoundType.GRASS));
    /**
     * A plain Block, so shears cannot carve it as they can in the game.
     */
    public static final Block PUMPKIN = register("pumpkin", Block::new, props().strength(1.0F).sound(SoundType.WOOD));
    public static final Block MELON = register("melon", Block::new, props().strength(1.0F).sound(SoundType.WOOD).drops("minecraft:melon_slice", 3, 7));
    public static final Block OAK_FENCE = register("oak_fence", FenceBlock::new, props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", FenceGateBlock::new, props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD));
    public static final Block OAK_DOOR = register("oak_door", DoorBlock::new, props().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().sound(SoundType.WOOD));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", TrapDoorBlock::new, props().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().sound(SoundType.WOOD));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", WallBlock::new, props().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final ColorSet<Block> WOOL = new ColorSet<>(color -> register(color.getName() + "_wool", Block::new,
            props().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL)));

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static BlockBehaviour.Properties plant() {
        return props().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS);
    }

    private static BlockBehaviour.Properties crop() {
        return props().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.CROP);
    }

    private static Block stone(String id, float hardness) {
        return register(id, Block::new, props().mapColor(MapColor.STONE).strength(hardness, 6.0F).requiresCorrectToolForDrops());
    }

    private static Block metal(String id, float hardness) {
        return register(id, Block::new, props().mapColor(MapColor.METAL).strength(hardness, 6.0F).requiresCorrectToolForDrops()
                .sound(SoundType.METAL));
    }

    private static Block ore(String id, float hardness, String drop, int min, int max) {
        return register(id, DropExperienceBlock::new, props().mapColor(MapColor.STONE).strength(hardness, 3.0F)
                .requiresCorrectToolForDrops().drops(drop, min, max));
    }

    private static Block log(String id) {
        return register(id, RotatedPillarBlock::new, props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD));
    }

    private static Block planks(String id) {
        return register(id, Block::new, props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD));
    }

    private static Block leaves(String id, String saplingId, int saplingChance, boolean apples) {
        return register(id, p -> new LeavesBlock(p, saplingId, saplingChance, apples),
                props().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion());
    }

    private static Block sapling(String id, Block log, Block leaves, int height, boolean single, boolean big) {
        return register(id, p -> new SaplingBlock(log, leaves, height, single, big, p), plant().randomTicks());
    }

    private static Block register(String id, Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id));
        Block block = factory.apply(properties.setId(key));
        return Registry.register(BuiltInRegistries.BLOCK, key.identifier(), block);
    }
}
