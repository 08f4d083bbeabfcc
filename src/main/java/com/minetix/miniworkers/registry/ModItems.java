/*
 * Sets up the mod's item registry: a deferred register under the "miniworkers" namespace, one
 * static holder per item, and a register method that binds the register to the mod event bus.
 * Block items wrap entries from ModBlocks and carry a fixed list of tooltip key strings. Tools and
 * upgrades are single-stack items built from their own classes. The holders resolve only after
 * register has run and the registry event has fired, so calling get() on any of them earlier
 * fails.
 */
package com.minetix.miniworkers.registry;

import com.minetix.miniworkers.item.LumberAxeUpgradeItem;
import com.minetix.miniworkers.item.MiningUpgradeItem;
import com.minetix.miniworkers.item.PersonalCompactorItem;
import com.minetix.miniworkers.item.PipeWrenchItem;
import com.minetix.miniworkers.item.TooltipBlockItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Each registerItem call below only queues an entry here, and the id is namespaced, so
     * "sorting_pipe" becomes "miniworkers:sorting_pipe". Nothing reaches the game registry until
     * register passes this to the event bus.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("miniworkers");

    /**
     * The block is fetched inside the factory lambda, not at field initialisation, because
     * ModBlocks entries are deferred and calling get() before block registration has run would
     * fail.
     */
    public static final DeferredItem<BlockItem> SORTING_PIPE = ITEMS.registerItem(
        "sorting_pipe",
        properties -> new TooltipBlockItem(
            ModBlocks.SORTING_PIPE.get(),
            properties,
            "block.miniworkers.sorting_pipe.tooltip.transfer",
            "block.miniworkers.sorting_pipe.tooltip.wrench",
            "block.miniworkers.sorting_pipe.tooltip.glass"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * Only the first key, speed, belongs to this pipe. The wrench and glass keys are the sorting
     * pipe's own, so editing those translations changes both pipes.
     */
    public static final DeferredItem<BlockItem> EXPRESS_SORTING_PIPE = ITEMS.registerItem(
        "express_sorting_pipe",
        properties -> new TooltipBlockItem(
            ModBlocks.EXPRESS_SORTING_PIPE.get(),
            properties,
            "block.miniworkers.express_sorting_pipe.tooltip.speed",
            "block.miniworkers.sorting_pipe.tooltip.wrench",
            "block.miniworkers.sorting_pipe.tooltip.glass"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * The key strings go to TooltipBlockItem as trailing arguments in the order written here. Here
     * that order is filtered, forward, configure, and reordering them reorders what the item is
     * given.
     */
    public static final DeferredItem<BlockItem> SORTING_JUNCTION = ITEMS.registerItem(
        "sorting_junction",
        properties -> new TooltipBlockItem(
            ModBlocks.SORTING_JUNCTION.get(),
            properties,
            "block.miniworkers.sorting_junction.tooltip.filtered",
            "block.miniworkers.sorting_junction.tooltip.forward",
            "block.miniworkers.sorting_junction.tooltip.configure"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * The third argument adjusts the Item.Properties before the factory receives them.
     * useBlockDescriptionPrefix makes the item take its name from the block's description key
     * rather than an item key, so item and block share one translated name.
     */
    public static final DeferredItem<BlockItem> COMPOST_STATION = ITEMS.registerItem(
        "compost_station",
        properties -> new TooltipBlockItem(
            ModBlocks.COMPOST_STATION.get(),
            properties,
            "block.miniworkers.compost_station.tooltip.input",
            "block.miniworkers.compost_station.tooltip.process",
            "block.miniworkers.compost_station.tooltip.output"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    public static final DeferredItem<BlockItem> COMPACTOR_STATION = ITEMS.registerItem(
        "compactor_station",
        properties -> new TooltipBlockItem(
            ModBlocks.COMPACTOR_STATION.get(),
            properties,
            "block.miniworkers.compactor_station.tooltip.target",
            "block.miniworkers.compactor_station.tooltip.recipe",
            "block.miniworkers.compactor_station.tooltip.automation"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * This shares the recipe and automation keys with the basic compactor station and adds only
     * its own tier key.
     */
    public static final DeferredItem<BlockItem> ADVANCED_COMPACTOR_STATION = ITEMS.registerItem(
        "advanced_compactor_station",
        properties -> new TooltipBlockItem(
            ModBlocks.ADVANCED_COMPACTOR_STATION.get(),
            properties,
            "block.miniworkers.advanced_compactor_station.tooltip.tier",
            "block.miniworkers.compactor_station.tooltip.recipe",
            "block.miniworkers.compactor_station.tooltip.automation"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * This follows the same pattern as the advanced tier: a tier key of its own, then the two keys
     * shared with the basic compactor station.
     */
    public static final DeferredItem<BlockItem> ELITE_COMPACTOR_STATION = ITEMS.registerItem(
        "elite_compactor_station",
        properties -> new TooltipBlockItem(
            ModBlocks.ELITE_COMPACTOR_STATION.get(),
            properties,
            "block.miniworkers.elite_compactor_station.tooltip.tier",
            "block.miniworkers.compactor_station.tooltip.recipe",
            "block.miniworkers.compactor_station.tooltip.automation"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * This is a plain item with no block behind it, so it has no useBlockDescriptionPrefix and
     * keeps the default item description key. stacksTo(1) caps it at one per stack.
     */
    public static final DeferredItem<Item> PERSONAL_COMPACTOR = ITEMS.registerItem(
        "personal_compactor",
        PersonalCompactorItem::new,
        properties -> properties.stacksTo(1)
    );

    /**
     * The number of keys varies per block, with six here, seven for the lumber and mining stations
     * and two for the marker, so TooltipBlockItem is given however many are listed.
     */
    public static final DeferredItem<BlockItem> FARM_STATION = ITEMS.registerItem(
        "farm_station",
        properties -> new TooltipBlockItem(
            ModBlocks.FARM_STATION.get(),
            properties,
            "block.miniworkers.farm_station.tooltip.radius",
            "block.miniworkers.farm_station.tooltip.level",
            "block.miniworkers.farm_station.tooltip.harvest",
            "block.miniworkers.farm_station.tooltip.plant",
            "block.miniworkers.farm_station.tooltip.protected",
            "block.miniworkers.farm_station.tooltip.output"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * The seven keys are passed in the order listed, from radius through output.
     */
    public static final DeferredItem<BlockItem> LUMBER_STATION = ITEMS.registerItem(
        "lumber_station",
        properties -> new TooltipBlockItem(
            ModBlocks.LUMBER_STATION.get(),
            properties,
            "block.miniworkers.lumber_station.tooltip.radius",
            "block.miniworkers.lumber_station.tooltip.patterns",
            "block.miniworkers.lumber_station.tooltip.cut",
            "block.miniworkers.lumber_station.tooltip.plant",
            "block.miniworkers.lumber_station.tooltip.bone_meal",
            "block.miniworkers.lumber_station.tooltip.protected",
            "block.miniworkers.lumber_station.tooltip.output"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    public static final DeferredItem<BlockItem> RANCH_STATION = ITEMS.registerItem(
        "ranch_station",
        properties -> new TooltipBlockItem(
            ModBlocks.RANCH_STATION.get(),
            properties,
            "block.miniworkers.ranch_station.tooltip.feed",
            "block.miniworkers.ranch_station.tooltip.targets",
            "block.miniworkers.ranch_station.tooltip.foundation",
            "block.miniworkers.ranch_station.tooltip.output"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    public static final DeferredItem<BlockItem> FISHING_STATION = ITEMS.registerItem(
        "fishing_station",
        properties -> new TooltipBlockItem(
            ModBlocks.FISHING_STATION.get(),
            properties,
            "block.miniworkers.fishing_station.tooltip.rod",
            "block.miniworkers.fishing_station.tooltip.output",
            "block.miniworkers.fishing_station.tooltip.foundation"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * The marker carries the fewest tooltip keys of any block item here, only area and bind.
     */
    public static final DeferredItem<BlockItem> MINING_MARKER = ITEMS.registerItem(
        "mining_marker",
        properties -> new TooltipBlockItem(
            ModBlocks.MINING_MARKER.get(),
            properties,
            "block.miniworkers.mining_marker.tooltip.area",
            "block.miniworkers.mining_marker.tooltip.bind"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * The base mining station lists quarry, operator, boundary and upgrade keys. The three tiered
     * stations below use gradual, staircase and support instead, so this list differs from theirs
     * in more than the tier line.
     */
    public static final DeferredItem<BlockItem> MINING_STATION = ITEMS.registerItem(
        "mining_station",
        properties -> new TooltipBlockItem(
            ModBlocks.MINING_STATION.get(),
            properties,
            "block.miniworkers.mining_station.tooltip.marker",
            "block.miniworkers.mining_station.tooltip.bind",
            "block.miniworkers.mining_station.tooltip.quarry",
            "block.miniworkers.mining_station.tooltip.operator",
            "block.miniworkers.mining_station.tooltip.boundary",
            "block.miniworkers.mining_station.tooltip.output",
            "block.miniworkers.mining_station.tooltip.upgrade"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * The iron, diamond and netherite stations pass the same first six keys in the same order and
     * differ only in the last, tier-specific key. Changing a shared line means editing all three
     * lists.
     */
    public static final DeferredItem<BlockItem> IRON_MINING_STATION = ITEMS.registerItem(
        "iron_mining_station",
        properties -> new TooltipBlockItem(
            ModBlocks.IRON_MINING_STATION.get(),
            properties,
            "block.miniworkers.mining_station.tooltip.marker",
            "block.miniworkers.mining_station.tooltip.bind",
            "block.miniworkers.mining_station.tooltip.gradual",
            "block.miniworkers.mining_station.tooltip.staircase",
            "block.miniworkers.mining_station.tooltip.support",
            "block.miniworkers.mining_station.tooltip.output",
            "block.miniworkers.iron_mining_station.tooltip.tier"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    public static final DeferredItem<BlockItem> DIAMOND_MINING_STATION = ITEMS.registerItem(
        "diamond_mining_station",
        properties -> new TooltipBlockItem(
            ModBlocks.DIAMOND_MINING_STATION.get(),
            properties,
            "block.miniworkers.mining_station.tooltip.marker",
            "block.miniworkers.mining_station.tooltip.bind",
            "block.miniworkers.mining_station.tooltip.gradual",
            "block.miniworkers.mining_station.tooltip.staircase",
            "block.miniworkers.mining_station.tooltip.support",
            "block.miniworkers.mining_station.tooltip.output",
            "block.miniworkers.diamond_mining_station.tooltip.tier"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    public static final DeferredItem<BlockItem> NETHERITE_MINING_STATION = ITEMS.registerItem(
        "netherite_mining_station",
        properties -> new TooltipBlockItem(
            ModBlocks.NETHERITE_MINING_STATION.get(),
            properties,
            "block.miniworkers.mining_station.tooltip.marker",
            "block.miniworkers.mining_station.tooltip.bind",
            "block.miniworkers.mining_station.tooltip.gradual",
            "block.miniworkers.mining_station.tooltip.staircase",
            "block.miniworkers.mining_station.tooltip.support",
            "block.miniworkers.mining_station.tooltip.output",
            "block.miniworkers.netherite_mining_station.tooltip.tier"
        ),
        properties -> properties.useBlockDescriptionPrefix()
    );

    /**
     * This is a single-stack tool with no block behind it, constructed by its own class from the
     * properties alone.
     */
    public static final DeferredItem<Item> PIPE_WRENCH = ITEMS.registerItem(
        "pipe_wrench",
        PipeWrenchItem::new,
        properties -> properties.stacksTo(1)
    );

    /**
     * All four lumber axe upgrades use the same constructor with only the properties, so nothing
     * passed at construction tells the tiers apart. Only the registered name differs.
     */
    public static final DeferredItem<Item> STONE_LUMBER_AXE_UPGRADE = ITEMS.registerItem(
        "stone_lumber_axe_upgrade",
        LumberAxeUpgradeItem::new,
        properties -> properties.stacksTo(1)
    );

    public static final DeferredItem<Item> IRON_LUMBER_AXE_UPGRADE = ITEMS.registerItem(
        "iron_lumber_axe_upgrade",
        LumberAxeUpgradeItem::new,
        properties -> properties.stacksTo(1)
    );

    public static final DeferredItem<Item> DIAMOND_LUMBER_AXE_UPGRADE = ITEMS.registerItem(
        "diamond_lumber_axe_upgrade",
        LumberAxeUpgradeItem::new,
        properties -> properties.stacksTo(1)
    );

    public static final DeferredItem<Item> NETHERITE_LUMBER_AXE_UPGRADE = ITEMS.registerItem(
        "netherite_lumber_axe_upgrade",
        LumberAxeUpgradeItem::new,
        properties -> properties.stacksTo(1)
    );

    /**
     * The mining upgrades follow the same pattern as the axe upgrades, with one constructor and
     * only the name differing. There are three of them, iron, diamond and netherite, with no stone
     * tier.
     */
    public static final DeferredItem<Item> IRON_MINING_UPGRADE = ITEMS.registerItem(
        "iron_mining_upgrade",
        MiningUpgradeItem::new,
        properties -> properties.stacksTo(1)
    );

    public static final DeferredItem<Item> DIAMOND_MINING_UPGRADE = ITEMS.registerItem(
        "diamond_mining_upgrade",
        MiningUpgradeItem::new,
        properties -> properties.stacksTo(1)
    );

    public static final DeferredItem<Item> NETHERITE_MINING_UPGRADE = ITEMS.registerItem(
        "netherite_mining_upgrade",
        MiningUpgradeItem::new,
        properties -> properties.stacksTo(1)
    );

    /**
     * The class holds only static holders and is never instantiated.
     */
    private ModItems() {
    }

    /**
     * Call this once, with the mod event bus, while the mod is being constructed. NeoForge rejects
     * binding the same deferred register twice, and if this is never called every DeferredItem
     * above stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
