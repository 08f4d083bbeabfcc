/*
 * Turns a station's list of bound marker positions into a MiningArea, or into a status saying why
 * none could be built. validateBoundArea checks the marker count and uniqueness first. It then
 * checks that each marker is still a loaded marker block linked to this station, and hands the
 * list to buildAreaFromMarkers for the geometry. On request, it then scans nearby stations and
 * rejects the area if it overlaps theirs. For each neighbour it calls itself back with the
 * conflict check switched off, so the scan never recurses further. Every method is static and
 * keeps no state between calls.
 */
package com.minetix.miniworkers.logic.mining;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.blockentity.MiningMarkerBlockEntity;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.registry.ModBlocks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class MiningAreaPlanner {

    /**
     * Smallest allowed width and length; with inclusive bounds, corners at X 0 and X 2 already
     * give width 3.
     */
    private static final int MIN_AREA_SIZE = 3;
    private static final int REQUIRED_MARKER_COUNT = 4;
    /**
     * Horizontal padding around the candidate area, and the vertical half-height around the
     * station's Y, used when scanning for other stations; a station outside that box is never
     * checked for conflicts.
     */
    private static final int CONFLICT_SEARCH_MARGIN = 32;
    private static final int CONFLICT_SEARCH_Y_RANGE = 8;

    private MiningAreaPlanner() {
    }

    public static MiningAreaResult validateBoundArea(
            ServerLevel level,
            BlockPos stationPos,
            int maxAreaSize,
            List<BlockPos> boundMarkerPositions,
            boolean checkAreaConflicts
    ) {
        // Checks run in a fixed order, so the first failing one decides the status: an empty list
        // is UNBOUND, fewer than four is MISSING_MARKERS, and more than four or any duplicate is
        // INVALID_AREA.
        if (boundMarkerPositions.isEmpty()) {
            return new MiningAreaResult(MiningAreaResult.Status.UNBOUND, null);
        }

        if (boundMarkerPositions.size() < REQUIRED_MARKER_COUNT) {
            return new MiningAreaResult(MiningAreaResult.Status.MISSING_MARKERS, null);
        }

        // The HashSet catches duplicates: four entries where one position appears twice collapse
        // to a set of three, which gives INVALID_AREA.
        if (boundMarkerPositions.size() > REQUIRED_MARKER_COUNT
                || new HashSet<>(boundMarkerPositions).size() != REQUIRED_MARKER_COUNT) {
            return new MiningAreaResult(MiningAreaResult.Status.INVALID_AREA, null);
        }

        // The first marker that is unloaded, replaced by another block, lacking its block entity
        // or unlinked returns MISSING_MARKER; the first linked to a different station returns
        // AREA_CLAIMED.
        for (BlockPos markerPos : boundMarkerPositions) {
            if (!level.isLoaded(markerPos) || !level.getBlockState(markerPos).is(ModBlocks.MINING_MARKER.get())) {
                return new MiningAreaResult(MiningAreaResult.Status.MISSING_MARKER, null);
            }

            if (!(level.getBlockEntity(markerPos) instanceof MiningMarkerBlockEntity marker)) {
                return new MiningAreaResult(MiningAreaResult.Status.MISSING_MARKER, null);
            }

            BlockPos linkedStationPos = marker.getLinkedStationPos();
            if (linkedStationPos == null) {
                return new MiningAreaResult(MiningAreaResult.Status.MISSING_MARKER, null);
            }

            if (!linkedStationPos.equals(stationPos)) {
                return new MiningAreaResult(MiningAreaResult.Status.AREA_CLAIMED, null);
            }
        }

        MiningAreaResult areaResult = buildAreaFromMarkers(level, boundMarkerPositions, maxAreaSize);
        // Geometry failures, and callers that skip conflict checks, get the geometry result
        // unchanged.
        if (!areaResult.hasArea() || !checkAreaConflicts) {
            return areaResult;
        }

        return hasConflictingBoundArea(level, stationPos, areaResult.area())
                ? new MiningAreaResult(MiningAreaResult.Status.AREA_CONFLICT, null)
                : areaResult;
    }

    private static MiningAreaResult buildAreaFromMarkers(
            ServerLevel level,
            List<BlockPos> boundMarkerPositions,
            int maxAreaSize
    ) {
        // All markers must share the first marker's Y, and that Y becomes the area's surfaceY.
        int markerY = boundMarkerPositions.getFirst().getY();
        Set<Integer> xs = new HashSet<>();
        Set<Integer> zs = new HashSet<>();
        Set<BlockPos> markerSet = new HashSet<>(boundMarkerPositions);

        for (BlockPos markerPos : boundMarkerPositions) {
            if (markerPos.getY() != markerY) {
                return new MiningAreaResult(MiningAreaResult.Status.INVALID_AREA, null);
            }

            xs.add(markerPos.getX());
            zs.add(markerPos.getZ());
        }

        // Only four markers on the corners of a rectangle build an area. L-shapes, T-shapes,
        // double corners, and duplicate/non-corner markers do not.
        if (xs.size() != 2 || zs.size() != 2) {
            return new MiningAreaResult(MiningAreaResult.Status.INVALID_AREA, null);
        }

        // Each set holds exactly two values at this point, so the orElse(0) fallbacks are never
        // taken.
        int minX = xs.stream().mapToInt(Integer::intValue).min().orElse(0);
        int maxX = xs.stream().mapToInt(Integer::intValue).max().orElse(0);
        int minZ = zs.stream().mapToInt(Integer::intValue).min().orElse(0);
        int maxZ = zs.stream().mapToInt(Integer::intValue).max().orElse(0);
        if (!markerSet.contains(new BlockPos(minX, markerY, minZ))
                || !markerSet.contains(new BlockPos(minX, markerY, maxZ))
                || !markerSet.contains(new BlockPos(maxX, markerY, minZ))
                || !markerSet.contains(new BlockPos(maxX, markerY, maxZ))) {
            return new MiningAreaResult(MiningAreaResult.Status.INVALID_AREA, null);
        }

        // Bounds are inclusive, so corners at X 10 and X 14 give width 5. A too-narrow area is
        // reported as INVALID_AREA before the size cap is checked, and the cap gives
        // AREA_TOO_LARGE.
        int width = maxX - minX + 1;
        int length = maxZ - minZ + 1;

        if (width < MIN_AREA_SIZE || length < MIN_AREA_SIZE) {
            return new MiningAreaResult(MiningAreaResult.Status.INVALID_AREA, null);
        }

        if (width > maxAreaSize || length > maxAreaSize) {
            return new MiningAreaResult(MiningAreaResult.Status.AREA_TOO_LARGE, null);
        }

        // The marker layer becomes surfaceY, which contains() excludes, so the volume starts one
        // block below the markers and runs down to the level's minimum Y.
        return new MiningAreaResult(
                MiningAreaResult.Status.VALID,
                new MiningArea(
                        minX,
                        maxX,
                        minZ,
                        maxZ,
                        markerY,
                        level.getMinY()
                )
        );
    }

    private static boolean hasConflictingBoundArea(ServerLevel level, BlockPos stationPos, MiningArea area) {
        // The search box spans the area plus the margin on each horizontal side, and the Y range
        // above and below the station's own Y rather than the area's.
        BlockPos min = new BlockPos(
                area.minX() - CONFLICT_SEARCH_MARGIN,
                stationPos.getY() - CONFLICT_SEARCH_Y_RANGE,
                area.minZ() - CONFLICT_SEARCH_MARGIN
        );
        BlockPos max = new BlockPos(
                area.maxX() + CONFLICT_SEARCH_MARGIN,
                stationPos.getY() + CONFLICT_SEARCH_Y_RANGE,
                area.maxZ() + CONFLICT_SEARCH_MARGIN
        );

        // betweenClosed reuses one mutable position while iterating, so pos is copied with
        // immutable() before it is handed on.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (pos.equals(stationPos) || !(level.getBlockState(pos).getBlock() instanceof MiningStationBlock)) {
                continue;
            }

            if (!(level.getBlockEntity(pos) instanceof MiningStationBlockEntity otherStation)) {
                continue;
            }

            // A locked station is compared by its stored area. An unlocked one has its area
            // rebuilt from its own markers with conflict checking off, which keeps this scan from
            // recursing. A neighbour whose markers form no area yields null and is ignored.
            MiningArea otherArea = otherStation.isAreaLocked()
                    ? otherStation.getLockedArea()
                    : validateBoundArea(
                    level,
                    pos.immutable(),
                    otherStation.getMaxAreaSize(),
                    otherStation.getBoundMarkerPositions(),
                    false
            ).area();

            if (otherArea != null && overlaps(area, otherArea)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inclusive on both axes, so areas sharing only a border column or row count as overlapping; Y
     * is never compared.
     */
    private static boolean overlaps(MiningArea first, MiningArea second) {
        return first.minX() <= second.maxX()
                && first.maxX() >= second.minX()
                && first.minZ() <= second.maxZ()
                && first.maxZ() >= second.minZ();
    }
}
