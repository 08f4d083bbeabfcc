/*
 * Covers four parts of mining area planning. The first is how the planner validates a station's
 * bound markers. The others are the per-tier limit on an area's side, overlap between the areas of
 * two stations, and the quarry's serpentine plan order. The station helper writes the station and
 * marker blocks straight into a test level and links each marker in both directions. Validation
 * takes the marker list as an argument, so a test can pass a list that differs from the markers
 * the station has bound.
 */
package com.minetix.miniworkers.logic.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.blockentity.MiningMarkerBlockEntity;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.logic.mining.MiningAreaResult.Status;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MiningAreaPlannerTest {

    /** Places a station and binds marker blocks at the given (x, z) corners of Y 10 to it. */
    private static MiningStationBlockEntity station(ServerLevel level, BlockPos stationPos, int... xz) {
        // Flag 3 updates the neighbours and sends the change to clients, the usual flags for
        // placing a block.
        level.setBlock(stationPos, ModBlocks.MINING_STATION.get().defaultBlockState(), 3);
        MiningStationBlockEntity station = (MiningStationBlockEntity) level.getBlockEntity(stationPos);
        // xz is read in pairs, X then Z, so callers pass an even count of values.
        for (int i = 0; i < xz.length; i += 2) {
            BlockPos markerPos = new BlockPos(xz[i], 10, xz[i + 1]);
            // A marker block already at the position is kept, and only its linked station is
            // changed. This lets one position be relinked to a second station.
            if (!level.getBlockState(markerPos).is(ModBlocks.MINING_MARKER.get())) {
                level.setBlock(markerPos, ModBlocks.MINING_MARKER.get().defaultBlockState(), 3);
            }
            ((MiningMarkerBlockEntity) level.getBlockEntity(markerPos)).setLinkedStation(stationPos);
            // Both ends of the link are set: the marker names the station, and the station records
            // the marker.
            station.addBoundMarker(markerPos);
        }
        return station;
    }

    private static Status validate(ServerLevel level, BlockPos stationPos, int maxSize, BlockPos... markers) {
        return MiningAreaPlanner.validateBoundArea(level, stationPos, maxSize, List.of(markers), true).status();
    }

    @Test
    void markersMustSitOnTheFourCornersOfARectangleAtOneY() {
        ServerLevel level = host.Launcher.forTests().level();
        BlockPos stationPos = new BlockPos(-2, 10, 0);
        // Binds the four corners of X 0..4, Z 0..3 plus an extra marker at 2 10 3. Later calls use
        // that extra marker as a non-corner.
        station(level, stationPos, 0, 0, 4, 0, 0, 3, 4, 3, 2, 3);
        BlockPos a = new BlockPos(0, 10, 0);
        BlockPos b = new BlockPos(4, 10, 0);
        BlockPos c = new BlockPos(0, 10, 3);
        BlockPos d = new BlockPos(4, 10, 3);

        // The corners are passed out of order (d, a, c, b), so matching them to the rectangle does
        // not depend on list order.
        MiningAreaResult result = MiningAreaPlanner.validateBoundArea(level, stationPos, 7, List.of(d, a, c, b), true);
        assertEquals(Status.VALID, result.status());
        // The area runs below the marker Y down to the bottom of the world.
        assertEquals(new MiningArea(0, 4, 0, 3, 10, 0), result.area());

        // Three positions give MISSING_MARKERS. A repeated position, a fifth marker, or a
        // non-corner gives INVALID_AREA instead.
        assertEquals(Status.MISSING_MARKERS, validate(level, stationPos, 7, a, b, c));
        assertEquals(Status.INVALID_AREA, validate(level, stationPos, 7, a, b, c, c));
        assertEquals(Status.INVALID_AREA, validate(level, stationPos, 7, a, b, c, d, new BlockPos(2, 10, 3)));
        // Not a corner: (2, 3) in place of (4, 3).
        assertEquals(Status.INVALID_AREA, validate(level, stationPos, 7, a, b, c, new BlockPos(2, 10, 3)));

        // A marker one block higher breaks the shared Y; a marker block gone reads as missing.
        BlockPos high = new BlockPos(4, 11, 3);
        // The block at Y 11 is a real marker linked to this station, so the check fails on the
        // shared Y and not on a missing block.
        level.setBlock(high, ModBlocks.MINING_MARKER.get().defaultBlockState(), 3);
        ((MiningMarkerBlockEntity) level.getBlockEntity(high)).setLinkedStation(stationPos);
        assertEquals(Status.INVALID_AREA, validate(level, stationPos, 7, a, b, c, high));
        // No marker block exists at 4 9 3, which gives the singular MISSING_MARKER. This is a
        // different status from the one for too few positions.
        assertEquals(Status.MISSING_MARKER, validate(level, stationPos, 7, a, b, c, new BlockPos(4, 9, 3)));

        // Sides of 2 are too narrow; 3 is the smallest side.
        station(level, new BlockPos(-2, 10, 20), 0, 20, 1, 20, 0, 24, 1, 24);
        // X runs from 0 to 1, a side of 2 blocks, while Z runs from 20 to 24, a side of 5; the
        // narrow side alone makes the area invalid.
        assertEquals(Status.INVALID_AREA, validate(level, new BlockPos(-2, 10, 20), 7,
                new BlockPos(0, 10, 20), new BlockPos(1, 10, 20), new BlockPos(0, 10, 24), new BlockPos(1, 10, 24)));

        // A marker bound to another station claims the area.
        ((MiningMarkerBlockEntity) level.getBlockEntity(d)).setLinkedStation(new BlockPos(-2, 10, 20));
        // d is relinked to the station at -2 10 20 while it stays in the list passed for the first
        // station, which gives AREA_CLAIMED.
        assertEquals(Status.AREA_CLAIMED, validate(level, stationPos, 7, a, b, c, d));
    }

    @Test
    void maximumSideGrowsWithTheTier() {
        ServerLevel level = host.Launcher.forTests().level();
        MiningStationBlock quarry = ModBlocks.MINING_STATION.get();
        // The base station's side limit is 7 with no card, then 11, 17 and 25 with iron, diamond
        // and netherite cards.
        assertEquals(7, quarry.resolveMaxAreaSize(ItemStack.EMPTY));
        assertEquals(11, quarry.resolveMaxAreaSize(new ItemStack(ModItems.IRON_MINING_UPGRADE.get())));
        assertEquals(17, quarry.resolveMaxAreaSize(new ItemStack(ModItems.DIAMOND_MINING_UPGRADE.get())));
        assertEquals(25, quarry.resolveMaxAreaSize(new ItemStack(ModItems.NETHERITE_MINING_UPGRADE.get())));
        // The fixed-tier stations keep their own limit and ignore cards.
        ItemStack card = new ItemStack(ModItems.NETHERITE_MINING_UPGRADE.get());
        assertEquals(9, ModBlocks.IRON_MINING_STATION.get().resolveMaxAreaSize(card));
        assertEquals(15, ModBlocks.DIAMOND_MINING_STATION.get().resolveMaxAreaSize(card));
        assertEquals(21, ModBlocks.NETHERITE_MINING_STATION.get().resolveMaxAreaSize(card));

        // A card in the station's upgrade slot raises its limit: 8 x 8 is too large at first.
        BlockPos stationPos = new BlockPos(-2, 10, 0);
        // Corners from 0 to 7 on both axes give an 8 x 8 area. That is above the base limit of 7
        // but within iron's 11.
        MiningStationBlockEntity station = station(level, stationPos, 0, 0, 7, 0, 0, 7, 7, 7);
        List<BlockPos> markers = new ArrayList<>(station.getBoundMarkerPositions());
        assertEquals(Status.AREA_TOO_LARGE,
                MiningAreaPlanner.validateBoundArea(level, stationPos, station.getMaxAreaSize(), markers, true).status());
        // Putting the card in slot 0 of the upgrade inventory is enough for getTier and
        // getMaxAreaSize to report the iron values read below.
        station.getMiningUpgrade().setItem(0, new ItemStack(ModItems.IRON_MINING_UPGRADE.get()));
        assertEquals(MiningStationTier.IRON, station.getTier());
        assertEquals(Status.VALID,
                MiningAreaPlanner.validateBoundArea(level, stationPos, station.getMaxAreaSize(), markers, true).status());
    }

    @Test
    void areasOfNearbyStationsMayNotOverlap() {
        ServerLevel level = host.Launcher.forTests().level();
        BlockPos first = new BlockPos(-2, 10, 0);
        station(level, first, 0, 0, 4, 0, 0, 4, 4, 4);
        // The second area shares the column x = 4 with the first: a conflict.
        BlockPos second = new BlockPos(10, 10, 0);
        // The second area spans X 4..8, Z 1..3, so it shares the cells at X 4, Z 1..3 with the
        // first area's X 0..4, Z 0..4.
        MiningStationBlockEntity other = station(level, second, 4, 1, 8, 1, 4, 3, 8, 3);
        assertEquals(Status.AREA_CONFLICT, MiningAreaPlanner.validateBoundArea(
                level, second, 7, other.getBoundMarkerPositions(), true).status());

        // An area that only borders the first one is fine.
        BlockPos third = new BlockPos(-2, 10, 7);
        // Z 5..9 starts one block past the first area's Z 4, so the two areas touch only edge to
        // edge.
        MiningStationBlockEntity apart = station(level, third, 0, 5, 4, 5, 0, 9, 4, 9);
        assertEquals(Status.VALID, MiningAreaPlanner.validateBoundArea(
                level, third, 7, apart.getBoundMarkerPositions(), true).status());
    }

    @Test
    void quarryWalksEachLayerInSerpentineRowsBeforeGoingDown() {
        // Going by the expected positions, the arguments are X 10..12, Z 5..6, top Y 4 and bottom
        // Y 0. The plan starts one block below the top, so layers Y 3..0 give 3 x 2 x 4 = 24
        // positions.
        MiningArea area = new MiningArea(10, 12, 5, 6, 4, 0);
        assertEquals(24, area.totalPlanPositions());
        List<BlockPos> firstLayer = new ArrayList<>();
        for (int cursor = 0; cursor < 6; cursor++) {
            firstLayer.add(MiningQuarryService.getPlanPosition(area, cursor));
        }
        // Row Z 5 runs from X 10 to 12, then row Z 6 runs back from 12 to 10.
        assertEquals(List.of(
                new BlockPos(10, 3, 5), new BlockPos(11, 3, 5), new BlockPos(12, 3, 5),
                new BlockPos(12, 3, 6), new BlockPos(11, 3, 6), new BlockPos(10, 3, 6)), firstLayer);
        // Cursor 6 starts layer Y 2 back at X 10, Z 5, and cursor 23 ends layer Y 0 at X 10, Z 6.
        // Each layer therefore starts at the same corner.
        assertEquals(new BlockPos(10, 2, 5), MiningQuarryService.getPlanPosition(area, 6));
        assertEquals(new BlockPos(10, 0, 6), MiningQuarryService.getPlanPosition(area, 23));
    }
}
