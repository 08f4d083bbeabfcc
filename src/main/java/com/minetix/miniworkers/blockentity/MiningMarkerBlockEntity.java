/*
 * Stores the optional position of the mining station a marker is linked to and persists it as a
 * packed long. The setters mark the block entity dirty only on a real change, and
 * isLinkedStationLoadedAndPresent checks whether the link still points at a loaded station.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class MiningMarkerBlockEntity extends BlockEntity {
    private static final String LINKED_STATION_TAG = "LinkedStation";

    private @Nullable BlockPos linkedStationPos;

    public MiningMarkerBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.MINING_MARKER.get(), worldPosition, blockState);
    }

    public @Nullable BlockPos getLinkedStationPos() {
        return linkedStationPos;
    }

    public boolean hasLinkedStation() {
        return linkedStationPos != null;
    }

    public boolean isLinkedTo(BlockPos stationPos) {
        return linkedStationPos != null && linkedStationPos.equals(stationPos);
    }

    public boolean isLinkedStationLoadedAndPresent(ServerLevel level) {
        // The position must be loaded before getBlockEntity is asked, so a link into an unloaded
        // area reports false.
        return linkedStationPos != null
                && level.isLoaded(linkedStationPos)
                && level.getBlockEntity(linkedStationPos) instanceof MiningStationBlockEntity;
    }

    public void setLinkedStation(BlockPos stationPos) {
        // Stores an immutable copy so a mutable position passed in cannot later change the saved
        // link.
        BlockPos linkedPos = stationPos.immutable();
        if (!linkedPos.equals(linkedStationPos)) {
            linkedStationPos = linkedPos;
            setChanged();
        }
    }

    public void clearLinkedStation() {
        if (linkedStationPos != null) {
            linkedStationPos = null;
            setChanged();
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing tag leaves the marker unlinked.
        this.linkedStationPos = input.getLong(LINKED_STATION_TAG).map(BlockPos::of).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An unlinked marker writes no tag, which loadAdditional reads back as null.
        if (linkedStationPos != null) {
            output.putLong(LINKED_STATION_TAG, linkedStationPos.asLong());
        }
    }
}
