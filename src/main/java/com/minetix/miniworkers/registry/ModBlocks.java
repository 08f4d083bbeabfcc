/*
 * Declares every block of the mod on one deferred register under the namespace miniworkers. Each
 * field pairs an id, a factory that takes the block properties, and an adjustment to those
 * properties. The fields hold only references until register attaches the register to the mod
 * event bus and the registry event creates the blocks. Pipes, junctions and the marker break
 * easily and do not occlude, stations are sturdier, and mining stations are the sturdiest.
 */
package com.minetix.miniworkers.registry;

import com.minetix.miniworkers.block.AdvancedCompactorStationBlock;
import com.minetix.miniworkers.block.BufferPipeBlock;
import com.minetix.miniworkers.block.CompactorStationBlock;
import com.minetix.miniworkers.block.CompostStationBlock;
import com.minetix.miniworkers.block.DistributionJunctionBlock;
import com.minetix.miniworkers.block.EliteCompactorStationBlock;
import com.minetix.miniworkers.block.ExpressSortingPipeBlock;
import com.minetix.miniworkers.block.FarmStationBlock;
import com.minetix.miniworkers.block.FishingStationBlock;
import com.minetix.miniworkers.block.LumberStationBlock;
import com.minetix.miniworkers.block.MiningMarkerBlock;
import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.block.QuarryBoundaryBlock;
import com.minetix.miniworkers.block.RanchStationBlock;
import com.minetix.miniworkers.block.RedstoneValvePipeBlock;
import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.block.SortingPipeBlock;
import com.minetix.miniworkers.logic.mining.MiningStationTier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry holder for every block in the "miniworkers" namespace. Block ids equal the ids of their
 * items in ModItems, so an item's name key "block.miniworkers.<id>" names its block too.
 */
public final class ModBlocks {
    /**
     * Calling register loads the class, and the static fields are initialised before its body
     * runs, so every block is queued on this register before the register joins the bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("miniworkers");

    /**
     * Pipes and junctions are thin, so they let light and neighbouring faces through.
     */
    public static final DeferredBlock<SortingPipeBlock> SORTING_PIPE = BLOCKS.registerBlock(
        "sorting_pipe",
        SortingPipeBlock::new,
        properties -> properties.strength(0.5F).noOcclusion()
    );

    /**
     * strength sets both break time and blast resistance, so at 0.5 pipes break quickly and are
     * easy to blow up.
     */
    public static final DeferredBlock<ExpressSortingPipeBlock> EXPRESS_SORTING_PIPE = BLOCKS.registerBlock(
        "express_sorting_pipe",
        ExpressSortingPipeBlock::new,
        properties -> properties.strength(0.5F).noOcclusion()
    );

    /**
     * Junctions are registered with the same properties as the pipes.
     */
    public static final DeferredBlock<SortingJunctionBlock> SORTING_JUNCTION = BLOCKS.registerBlock(
        "sorting_junction",
        SortingJunctionBlock::new,
        properties -> properties.strength(0.5F).noOcclusion()
    );

    /**
     * The buffer pipe, distribution junction and redstone valve have no item: they are only set
     * into the world directly.
     */
    public static final DeferredBlock<BufferPipeBlock> BUFFER_PIPE = BLOCKS.registerBlock(
        "buffer_pipe",
        BufferPipeBlock::new,
        properties -> properties.strength(0.5F).noOcclusion()
    );

    public static final DeferredBlock<DistributionJunctionBlock> DISTRIBUTION_JUNCTION = BLOCKS.registerBlock(
        "distribution_junction",
        DistributionJunctionBlock::new,
        properties -> properties.strength(0.5F).noOcclusion()
    );

    /**
     * Like the other pipes, it has strength 0.5 and no occlusion. Its test places it by block id
     * rather than from an item.
     */
    public static final DeferredBlock<RedstoneValvePipeBlock> REDSTONE_VALVE_PIPE = BLOCKS.registerBlock(
        "redstone_valve_pipe",
        RedstoneValvePipeBlock::new,
        properties -> properties.strength(0.5F).noOcclusion()
    );

    /**
     * Stations use strength 2.0. Unlike the compactors, this station keeps occlusion, so it culls
     * the faces of the blocks next to it.
     */
    public static final DeferredBlock<CompostStationBlock> COMPOST_STATION = BLOCKS.registerBlock(
        "compost_station",
        CompostStationBlock::new,
        properties -> properties.strength(2.0F)
    );

    /**
     * The three compactor tiers are the only stations registered without occlusion. They share
     * identical properties, and only their block classes differ.
     */
    public static final DeferredBlock<CompactorStationBlock> COMPACTOR_STATION = BLOCKS.registerBlock(
        "compactor_station",
        CompactorStationBlock::new,
        properties -> properties.strength(2.0F).noOcclusion()
    );

    public static final DeferredBlock<AdvancedCompactorStationBlock> ADVANCED_COMPACTOR_STATION = BLOCKS.registerBlock(
        "advanced_compactor_station",
        AdvancedCompactorStationBlock::new,
        properties -> properties.strength(2.0F).noOcclusion()
    );

    public static final DeferredBlock<EliteCompactorStationBlock> ELITE_COMPACTOR_STATION = BLOCKS.registerBlock(
        "elite_compactor_station",
        EliteCompactorStationBlock::new,
        properties -> properties.strength(2.0F).noOcclusion()
    );

    public static final DeferredBlock<FarmStationBlock> FARM_STATION = BLOCKS.registerBlock(
        "farm_station",
        FarmStationBlock::new,
        properties -> properties.strength(2.0F)
    );

    public static final DeferredBlock<LumberStationBlock> LUMBER_STATION = BLOCKS.registerBlock(
        "lumber_station",
        LumberStationBlock::new,
        properties -> properties.strength(2.0F)
    );

    /**
     * The farm, lumber, ranch and fishing stations all use strength 2.0 and keep occlusion, like
     * the compost station.
     */
    public static final DeferredBlock<RanchStationBlock> RANCH_STATION = BLOCKS.registerBlock(
        "ranch_station",
        RanchStationBlock::new,
        properties -> properties.strength(2.0F)
    );

    public static final DeferredBlock<FishingStationBlock> FISHING_STATION = BLOCKS.registerBlock(
        "fishing_station",
        FishingStationBlock::new,
        properties -> properties.strength(2.0F)
    );

    /**
     * The marker uses the same weak, non-occluding properties as the pipes.
     */
    public static final DeferredBlock<MiningMarkerBlock> MINING_MARKER = BLOCKS.registerBlock(
        "mining_marker",
        MiningMarkerBlock::new,
        properties -> properties.strength(0.5F).noOcclusion()
    );

    /**
     * The base station takes upgrade cards; the three others have a fixed tier.
     */
    public static final DeferredBlock<MiningStationBlock> MINING_STATION = BLOCKS.registerBlock(
        "mining_station",
        MiningStationBlock::new,
        properties -> properties.strength(3.0F)
    );

    /**
     * The tiered stations reuse MiningStationBlock through a lambda that passes the tier. All four
     * mining stations share strength 3.0, the highest of any block here.
     */
    public static final DeferredBlock<MiningStationBlock> IRON_MINING_STATION = BLOCKS.registerBlock(
        "iron_mining_station",
        properties -> new MiningStationBlock(properties, MiningStationTier.IRON),
        properties -> properties.strength(3.0F)
    );

    /**
     * These follow the same pattern as the iron station, and only the tier argument sets them
     * apart.
     */
    public static final DeferredBlock<MiningStationBlock> DIAMOND_MINING_STATION = BLOCKS.registerBlock(
        "diamond_mining_station",
        properties -> new MiningStationBlock(properties, MiningStationTier.DIAMOND),
        properties -> properties.strength(3.0F)
    );

    public static final DeferredBlock<MiningStationBlock> NETHERITE_MINING_STATION = BLOCKS.registerBlock(
        "netherite_mining_station",
        properties -> new MiningStationBlock(properties, MiningStationTier.NETHERITE),
        properties -> properties.strength(3.0F)
    );

    /**
     * Placed and cleared only by the quarry; it has no item, so it drops nothing.
     */
    public static final DeferredBlock<QuarryBoundaryBlock> QUARRY_BOUNDARY_PIPE = BLOCKS.registerBlock(
        "quarry_boundary_pipe",
        QuarryBoundaryBlock::new,
        properties -> properties.strength(0.5F).noOcclusion().noLootTable()
    );

    /**
     * The private constructor keeps the class to static registrations only.
     */
    private ModBlocks() {
    }

    /**
     * Must be called once from the mod constructor with the mod event bus, before ModItems and
     * ModBlockEntities resolve their blocks.
     */
    public static void register(IEventBus modEventBus) {
        // Attaching the register to the mod bus is what lets the registry event build every queued
        // block and bind the fields.
        BLOCKS.register(modEventBus);
    }
}
