package com.minetix.miniworkers.registry;

import com.minetix.miniworkers.blockentity.BufferPipeBlockEntity;
import com.minetix.miniworkers.blockentity.CompactorStationBlockEntity;
import com.minetix.miniworkers.blockentity.CompostStationBlockEntity;
import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;
import com.minetix.miniworkers.blockentity.FishingStationBlockEntity;
import com.minetix.miniworkers.blockentity.LumberStationBlockEntity;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Exposes each station's item handler, and the buffer pipe's per-face handlers, to pipes and
 * other mods as the item block capability. Sorting pipes, junctions and mining markers are left
 * out: pipes and junctions pass items to each other as transport nodes.
 */
public final class ModCapabilities {
    private ModCapabilities() {
    }

    /**
     * Expected to run from the RegisterCapabilitiesEvent listener. By then every ModBlockEntities
     * holder is filled, so the get() calls are valid.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        // For the stations the side argument is ignored, so every face returns the same handler.
        // Insertion and extraction rules therefore rest wholly on getItemHandler.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.COMPOST_STATION.get(),
                (CompostStationBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler());
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.COMPACTOR_STATION.get(),
                (CompactorStationBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler());
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.FARM_STATION.get(),
                (FarmStationBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler());
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.LUMBER_STATION.get(),
                (LumberStationBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler());
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.RANCH_STATION.get(),
                (RanchStationBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler());
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.FISHING_STATION.get(),
                (FishingStationBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler());
        // The buffer answers only on its input face (insert) and output face (extract); other
        // faces get null.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.BUFFER_PIPE.get(),
                (BufferPipeBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler(side));
        // This one entry covers all four mining station tiers, because they share one block entity
        // type.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.MINING_STATION.get(),
                (MiningStationBlockEntity blockEntity, net.minecraft.core.Direction side) -> blockEntity.getItemHandler());
    }
}
