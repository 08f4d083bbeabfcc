/*
 * Declares the mod's block entity types in a NeoForge DeferredRegister under the "miniworkers"
 * namespace, pairing each block entity constructor with the blocks allowed to host it. Each
 * holder's supplier runs only after register has attached the register to the mod event bus and
 * the registry event fires, so the ModBlocks lookups inside the suppliers are deferred until then.
 * Several types list more than one block, so one block entity class serves every tier or variant
 * in that list. Other code, such as ModCapabilities, reads these holders with get(), which only
 * works once registration has run.
 */
package com.minetix.miniworkers.registry;

import com.minetix.miniworkers.blockentity.BufferPipeBlockEntity;
import com.minetix.miniworkers.blockentity.CompactorStationBlockEntity;
import com.minetix.miniworkers.blockentity.CompostStationBlockEntity;
import com.minetix.miniworkers.blockentity.DistributionJunctionBlockEntity;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;
import com.minetix.miniworkers.blockentity.FishingStationBlockEntity;
import com.minetix.miniworkers.blockentity.LumberStationBlockEntity;
import com.minetix.miniworkers.blockentity.MiningMarkerBlockEntity;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;
import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity;
import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Every registry class here uses the same "miniworkers" namespace, so this register's entries
     * get ids such as miniworkers:sorting_pipe and miniworkers:mining_station.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "miniworkers");

    /**
     * One type covers the plain, express and valve pipe blocks, so all share SortingPipeBlockEntity. The suppliers call
     * ModBlocks get(), which relies on blocks being registered before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SortingPipeBlockEntity>> SORTING_PIPE =
            BLOCK_ENTITY_TYPES.register("sorting_pipe", () -> new BlockEntityType<>(
                    SortingPipeBlockEntity::new,
                    ModBlocks.SORTING_PIPE.get(),
                    ModBlocks.EXPRESS_SORTING_PIPE.get(),
                    ModBlocks.REDSTONE_VALVE_PIPE.get()));

    /**
     * The buffer pipe has its own type and class, separate from SORTING_PIPE, which lets
     * ModCapabilities give it face-dependent item handlers while the sorting pipes get none.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BufferPipeBlockEntity>> BUFFER_PIPE =
            BLOCK_ENTITY_TYPES.register("buffer_pipe", () -> new BlockEntityType<>(
                    BufferPipeBlockEntity::new,
                    ModBlocks.BUFFER_PIPE.get()));

    /**
     * Each junction type is valid for exactly one block; placing any block not listed in a type's
     * block set will not create that block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DistributionJunctionBlockEntity>> DISTRIBUTION_JUNCTION =
            BLOCK_ENTITY_TYPES.register("distribution_junction", () -> new BlockEntityType<>(
                    DistributionJunctionBlockEntity::new,
                    ModBlocks.DISTRIBUTION_JUNCTION.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SortingJunctionBlockEntity>> SORTING_JUNCTION =
            BLOCK_ENTITY_TYPES.register("sorting_junction", () -> new BlockEntityType<>(
                    SortingJunctionBlockEntity::new,
                    ModBlocks.SORTING_JUNCTION.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompostStationBlockEntity>> COMPOST_STATION =
            BLOCK_ENTITY_TYPES.register("compost_station", () -> new BlockEntityType<>(
                    CompostStationBlockEntity::new,
                    ModBlocks.COMPOST_STATION.get()));

    /**
     * The three compactor tiers share one type, so the type itself carries no tier. Any per-tier
     * behaviour has to be read from something other than the type, such as the block the entity
     * sits in.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompactorStationBlockEntity>> COMPACTOR_STATION =
            BLOCK_ENTITY_TYPES.register("compactor_station", () -> new BlockEntityType<>(
                    CompactorStationBlockEntity::new,
                    ModBlocks.COMPACTOR_STATION.get(),
                    ModBlocks.ADVANCED_COMPACTOR_STATION.get(),
                    ModBlocks.ELITE_COMPACTOR_STATION.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FarmStationBlockEntity>> FARM_STATION =
            BLOCK_ENTITY_TYPES.register("farm_station", () -> new BlockEntityType<>(
                    FarmStationBlockEntity::new,
                    ModBlocks.FARM_STATION.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LumberStationBlockEntity>> LUMBER_STATION =
            BLOCK_ENTITY_TYPES.register("lumber_station", () -> new BlockEntityType<>(
                    LumberStationBlockEntity::new,
                    ModBlocks.LUMBER_STATION.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RanchStationBlockEntity>> RANCH_STATION =
            BLOCK_ENTITY_TYPES.register("ranch_station", () -> new BlockEntityType<>(
                    RanchStationBlockEntity::new,
                    ModBlocks.RANCH_STATION.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FishingStationBlockEntity>> FISHING_STATION =
            BLOCK_ENTITY_TYPES.register("fishing_station", () -> new BlockEntityType<>(
                    FishingStationBlockEntity::new,
                    ModBlocks.FISHING_STATION.get()));

    /**
     * The marker has a block entity but no item capability, so pipes cannot insert into or pull
     * from it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MiningMarkerBlockEntity>> MINING_MARKER =
            BLOCK_ENTITY_TYPES.register("mining_marker", () -> new BlockEntityType<>(
                    MiningMarkerBlockEntity::new,
                    ModBlocks.MINING_MARKER.get()));

    /**
     * Four mining station tiers, from the base block to netherite, all create
     * MiningStationBlockEntity and share the single item capability registered for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MiningStationBlockEntity>> MINING_STATION =
            BLOCK_ENTITY_TYPES.register("mining_station", () -> new BlockEntityType<>(
                    MiningStationBlockEntity::new,
                    ModBlocks.MINING_STATION.get(),
                    ModBlocks.IRON_MINING_STATION.get(),
                    ModBlocks.DIAMOND_MINING_STATION.get(),
                    ModBlocks.NETHERITE_MINING_STATION.get()));

    /**
     * Static holder only; never instantiated.
     */
    private ModBlockEntities() {
    }

    /**
     * Must be called on the mod event bus during mod construction. Without it the holders above
     * are never bound, and calling get() on them fails.
     */
    public static void register(IEventBus eventBus) {
        BLOCK_ENTITY_TYPES.register(eventBus);
    }
}
