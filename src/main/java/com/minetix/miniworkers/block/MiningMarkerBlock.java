/*
 * Marker block that a pipe wrench links to, or unlinks from, a mining station. A normal wrench use
 * binds the marker to the station the wrench has selected, and a sneaking use unlinks it. Each
 * change records the link on both the marker entity and the station's bound-marker list. The
 * station's bound area is then re-validated through MiningAreaPlanner, and either the resolved
 * area or a failure status is stored on the station. Every path ends by sending the player an
 * overlay message.
 */
package com.minetix.miniworkers.block;

import com.mojang.serialization.MapCodec;
import com.minetix.miniworkers.blockentity.MiningMarkerBlockEntity;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.item.PipeWrenchItem;
import com.minetix.miniworkers.logic.mining.MiningAreaPlanner;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class MiningMarkerBlock extends BaseEntityBlock {
    public static final MapCodec<MiningMarkerBlock> CODEC = simpleCodec(MiningMarkerBlock::new);

    /**
     * A thin post: a 6x1x6 base, a 2-pixel stem up to height 14, and a 4x3x4 head from 11 to 14.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(5.0D, 0.0D, 5.0D, 11.0D, 1.0D, 11.0D),
            Block.box(7.0D, 1.0D, 7.0D, 9.0D, 14.0D, 9.0D),
            Block.box(6.0D, 11.0D, 6.0D, 10.0D, 14.0D, 10.0D)
    );

    public MiningMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new MiningMarkerBlockEntity(worldPosition, blockState);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Any other item falls back to the empty-hand interaction instead of being consumed here.
        if (!stack.is(ModItems.PIPE_WRENCH.get())) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }

        // Linking happens only on the server, and the ServerLevel pattern supplies the typed level
        // the helpers need.
        if (!level.isClientSide()
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof MiningMarkerBlockEntity marker) {
            if (player.isShiftKeyDown()) {
                unlinkMarker(serverLevel, pos, marker, player);
            } else {
                bindMarker(serverLevel, pos, marker, player);
            }
        }

        // SUCCESS comes back whenever a wrench is held, even on the client or when no marker
        // entity is found.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mob pathfinding never treats the marker as passable for any computation type.
        return false;
    }

    /**
     * Checks run in this order: a valid selected station, the marker's existing link, the
     * station's lock, and room on the station. Only after all pass is the link written and the
     * area re-validated.
     */
    private static void bindMarker(ServerLevel level, BlockPos markerPos, MiningMarkerBlockEntity marker, Player player) {
        BlockPos stationPos = PipeWrenchItem.getSelectedMiningStation(player, level).orElse(null);
        // A selection that is missing or no longer a mining station is cleared, so the player has
        // to select a station again.
        if (stationPos == null || !(level.getBlockEntity(stationPos) instanceof MiningStationBlockEntity station)) {
            PipeWrenchItem.clearSelectedMiningStation(player);
            player.sendOverlayMessage(Component.translatable("message.miniworkers.mining_marker.select_station_first"));
            return;
        }

        BlockPos linkedStationPos = marker.getLinkedStationPos();
        // A link to a different station blocks binding only while that station is loaded and
        // present. Otherwise the stale link is dropped.
        if (linkedStationPos != null && !linkedStationPos.equals(stationPos)) {
            if (marker.isLinkedStationLoadedAndPresent(level)) {
                player.sendOverlayMessage(Component.translatable("message.miniworkers.mining_marker.already_linked"));
                return;
            }
            marker.clearLinkedStation();
        }

        // The lock is checked after any stale link was cleared, so a refused bind can still leave
        // the marker unlinked.
        if (station.isAreaLocked()) {
            player.sendOverlayMessage(Component.translatable("message.miniworkers.mining_station.area_locked"));
            return;
        }

        // A marker bound both ways to this station skips addBoundMarker, so re-binding adds no
        // duplicate and cannot fail as full. If only one side records the link, the add is
        // retried.
        boolean alreadyBoundToStation = marker.isLinkedTo(stationPos) && station.hasBoundMarker(markerPos);
        if (!alreadyBoundToStation && !station.addBoundMarker(markerPos)) {
            player.sendOverlayMessage(Component.translatable("message.miniworkers.mining_marker.station_full"));
            return;
        }

        // The marker side is set only after the station accepted it, so validation sees the two
        // sides in agreement.
        marker.setLinkedStation(stationPos);
        MiningAreaResult areaResult = MiningAreaPlanner.validateBoundArea(
                level,
                stationPos,
                station.getMaxAreaSize(),
                station.getBoundMarkerPositions(),
                true
        );
        applyAreaResult(station, areaResult);

        if (areaResult.status() == MiningAreaResult.Status.AREA_TOO_LARGE) {
            // The maximum area size is passed twice to fill two arguments of the message.
            player.sendOverlayMessage(Component.translatable(
                    "message.miniworkers.mining_marker.area_too_large",
                    station.getMaxAreaSize(),
                    station.getMaxAreaSize()
            ));
        } else if (areaResult.status() == MiningAreaResult.Status.INVALID_AREA) {
            player.sendOverlayMessage(Component.translatable("message.miniworkers.mining_marker.invalid_area"));
        } else {
            // The message gets the current bound-marker count and the literal 4 as its two
            // arguments.
            player.sendOverlayMessage(Component.translatable(
                    areaResult.hasArea()
                            ? "message.miniworkers.mining_marker.area_ready"
                            : "message.miniworkers.mining_marker.linked",
                    station.getBoundMarkerCount(),
                    4
            ));
        }
    }

    /**
     * The marker is cleared unless its loaded station's area is locked, even when its old station
     * is unloaded or gone; then only the station-side list is stale.
     */
    private static void unlinkMarker(ServerLevel level, BlockPos markerPos, MiningMarkerBlockEntity marker, Player player) {
        BlockPos oldStationPos = marker.getLinkedStationPos();
        // isLoaded is checked before reading the block entity, so a station in an unloaded chunk
        // counts as absent.
        MiningStationBlockEntity station = oldStationPos != null
                && level.isLoaded(oldStationPos)
                && level.getBlockEntity(oldStationPos) instanceof MiningStationBlockEntity loadedStation
                ? loadedStation
                : null;
        if (station != null && station.isAreaLocked()) {
            player.sendOverlayMessage(Component.translatable("message.miniworkers.mining_station.area_locked"));
            return;
        }
        marker.clearLinkedStation();

        // The station-side list is updated only for a loaded station. The area is then
        // re-validated against the remaining markers at the old station position.
        if (station != null) {
            station.removeBoundMarker(markerPos);
            MiningAreaResult areaResult = MiningAreaPlanner.validateBoundArea(
                    level,
                    oldStationPos,
                    station.getMaxAreaSize(),
                    station.getBoundMarkerPositions(),
                    true
            );
            applyAreaResult(station, areaResult);
        }
        player.sendOverlayMessage(Component.translatable("message.miniworkers.mining_marker.unlinked"));
    }

    /**
     * A result with an area replaces the station's resolved area. Any other result stores only its
     * status.
     */
    private static void applyAreaResult(MiningStationBlockEntity station, MiningAreaResult areaResult) {
        if (areaResult.hasArea()) {
            station.setResolvedArea(areaResult.area());
        } else {
            station.setAreaStatus(areaResult.status());
        }
    }
}
