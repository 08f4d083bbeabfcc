/*
 * Finds water near a station that a worker can fish from, together with a dry tile to stand on and
 * an unblocked cast arc. resolve scans a box around the station and tracks the nearest water it
 * sees. For each open surface it collects standing spots, keeps the pairs whose two-segment cast
 * line is clear, and sorts them. If a worker is given, it path-tests up to 24 of them in that
 * order. Failures still return a Resolution whose status names the failing stage, with preview
 * positions. validate re-checks a stored target against the same block rules, without any path
 * test.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.entity.MiniWorkerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

public final class FishingWaterResolver {
    /**
     * With VERTICAL_RANGE the scan covers a 17 by 17 by 7 box, so 2023 positions per resolve.
     */
    public static final int HORIZONTAL_RADIUS = 8;
    public static final int VERTICAL_RANGE = 3;

    /**
     * Caps how many candidates get a reachability check in one resolve.
     */
    private static final int MAX_PATH_TESTS = 24;
    /**
     * Standing spots lie on square rings of radius 1 to 3 around the water. validate allows a
     * horizontal distance squared up to 2*3*3 = 18, which is a corner of the outer ring.
     */
    private static final int MAX_STANDING_RADIUS = 3;
    /**
     * Offsets above the water's Y tried in each ring. The order only affects insertion, because
     * findStandingPositions sorts its result afterwards.
     */
    private static final int[] STANDING_Y_OFFSETS = {1, 2, 0};

    private FishingWaterResolver() {
    }

    // ==============================================================================
    // ОСНОВНОЙ МЕТОД ПОИСКА ВОДЫ
    // ==============================================================================
    public static Resolution resolve(
            ServerLevel level,
            BlockPos stationPos,
            @Nullable MiniWorkerEntity worker,
            @Nullable BlockPos blockedStandingPos
    ) {
        // These three flags record how far the scan got, so the result can say whether water, an
        // open surface or a standing spot was missing.
        boolean sawWater = false;
        boolean sawOpenSurface = false;
        boolean sawStandingPosition = false;
        List<FishingWaterTarget> candidates = new ArrayList<>();
        BlockPos bestWaterPos = null;
        BlockPos bestStandingPos = null;

        for (int dy = -VERTICAL_RANGE; dy <= VERTICAL_RANGE; dy++) {
            for (int dx = -HORIZONTAL_RADIUS; dx <= HORIZONTAL_RADIUS; dx++) {
                for (int dz = -HORIZONTAL_RADIUS; dz <= HORIZONTAL_RADIUS; dz++) {
                    BlockPos scanPos = stationPos.offset(dx, dy, dz);
                    // Unloaded positions are skipped rather than loaded, and flowing water counts
                    // as water here.
                    if (!level.isLoaded(scanPos) || !level.getFluidState(scanPos).is(FluidTags.WATER)) {
                        continue;
                    }

                    sawWater = true;
                    // The nearest water by waterOrder, open or not, is kept only as a preview
                    // position for failure results.
                    if (bestWaterPos == null || waterOrder(stationPos).compare(scanPos, bestWaterPos) < 0) {
                        bestWaterPos = scanPos.immutable();
                    }

                    if (!isOpenWaterSurface(level, scanPos)) {
                        continue;
                    }

                    sawOpenSurface = true;
                    for (BlockPos standingPos : findStandingPositions(level, stationPos, scanPos)) {
                        sawStandingPosition = true;
                        // This is the best spot for the first open surface in scan order (lowest
                        // dy first), not the best one overall.
                        if (bestStandingPos == null) {
                            bestStandingPos = standingPos;
                        }

                        FishingWaterTarget target = new FishingWaterTarget(
                                scanPos,
                                standingPos,
                                level.getFluidState(scanPos).isSource()
                        );
                        // A spot that fails the cast line still sets sawStandingPosition, so it
                        // ends up as NO_CAST_SPOT rather than as a candidate.
                        if (hasForgivingCastLine(level, target)) {
                            candidates.add(target);
                        }
                    }
                }
            }
        }

        if (!sawWater) {
            return Resolution.noWater();
        }
        if (!sawOpenSurface) {
            return Resolution.waterObstructed(bestWaterPos);
        }
        // Every candidate comes from a standing spot, so an empty list covers both conditions and
        // gives the same status.
        if (!sawStandingPosition || candidates.isEmpty()) {
            return Resolution.noCastSpot(bestWaterPos, bestStandingPos);
        }

        // Sorting before the path tests makes the first reachable candidate also the best-ranked
        // reachable one.
        candidates.sort(targetOrder(stationPos));
        FishingWaterTarget bestTarget = candidates.getFirst();
        // Without a worker there is nothing to path-test, so the top-ranked target is returned.
        if (worker == null) {
            return Resolution.ready(bestTarget);
        }

        int testedPaths = 0;
        for (FishingWaterTarget target : candidates) {
            // The counter also advances for the excluded spot. With 30 candidates, only the first
            // 24 are ever looked at.
            if (testedPaths++ >= MAX_PATH_TESTS) {
                break;
            }
            // equals(null) is false, so a null blockedStandingPos excludes nothing.
            if (!target.standingPos().equals(blockedStandingPos) && isReachable(worker, target.standingPos())) {
                return Resolution.ready(target);
            }
        }

        // The top-ranked pair is reported as a preview even though it was not reachable.
        return Resolution.pathBlocked(bestTarget.waterPos(), bestTarget.standingPos());
    }

    public static FishingWaterStatus validate(ServerLevel level, FishingWaterTarget target) {
        // An unloaded end returns SCANNING instead of a failure status, since the blocks cannot be
        // read.
        if (!level.isLoaded(target.waterPos()) || !level.isLoaded(target.standingPos())) {
            return FishingWaterStatus.SCANNING;
        }
        if (!level.getFluidState(target.waterPos()).is(FluidTags.WATER)) {
            return FishingWaterStatus.NO_WATER;
        }
        if (!isOpenWaterSurface(level, target.waterPos())) {
            return FishingWaterStatus.WATER_OBSTRUCTED;
        }
        if (!isSafeStandingPosition(level, target.standingPos())
                || horizontalDistanceSquared(target.waterPos(), target.standingPos()) > 2 * MAX_STANDING_RADIUS * MAX_STANDING_RADIUS
                || !hasForgivingCastLine(level, target)) {
            return FishingWaterStatus.NO_CAST_SPOT;
        }
        return FishingWaterStatus.WATER_READY;
    }

    /**
     * Requires the block itself to be water, so waterlogged blocks fail. Requires nothing solid
     * and no fluid above, so only the top layer of a water column qualifies.
     */
    private static boolean isOpenWaterSurface(ServerLevel level, BlockPos waterPos) {
        BlockState water = level.getBlockState(waterPos);
        BlockState above = level.getBlockState(waterPos.above());
        return water.is(Blocks.WATER)
                && water.getFluidState().is(FluidTags.WATER)
                && above.getCollisionShape(level, waterPos.above()).isEmpty()
                && level.getFluidState(waterPos.above()).isEmpty();
    }

    /**
     * Walks the rings outward from the water, testing each Y offset per ring.
     */
    private static List<BlockPos> findStandingPositions(ServerLevel level, BlockPos stationPos, BlockPos waterPos) {
        List<BlockPos> standingPositions = new ArrayList<>();
        for (int radius = 1; radius <= MAX_STANDING_RADIUS; radius++) {
            for (int dy : STANDING_Y_OFFSETS) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Keeps only the ring's border, giving 8, 16 and 24 cells for radius 1, 2
                        // and 3. That is 144 positions per water block across the three Y offsets.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }

                        BlockPos standingPos = waterPos.offset(dx, dy, dz);
                        if (level.isLoaded(standingPos) && isSafeStandingPosition(level, standingPos)) {
                            standingPositions.add(standingPos.immutable());
                        }
                    }
                }
            }
        }
        standingPositions.sort(standingOrder(stationPos, waterPos));
        return standingPositions;
    }

    /**
     * Needs two blocks of room with no collision and no fluid, and a sturdy top face on the block
     * below to stand on.
     */
    private static boolean isSafeStandingPosition(ServerLevel level, BlockPos standingPos) {
        return level.getBlockState(standingPos).getCollisionShape(level, standingPos).isEmpty()
                && level.getBlockState(standingPos.above()).getCollisionShape(level, standingPos.above()).isEmpty()
                && level.getFluidState(standingPos).isEmpty()
                && level.getFluidState(standingPos.above()).isEmpty()
                && level.getBlockState(standingPos.below()).isFaceSturdy(level, standingPos.below(), Direction.UP);
    }

    /**
     * Approximates a cast as two straight segments meeting at a raised midpoint. For a stand at
     * y=65 and water at y=64: from.y = 65.9, to.y = 65.08, arch.y = max(66.25, 65.98) = 66.25.
     */
    private static boolean hasForgivingCastLine(ServerLevel level, FishingWaterTarget target) {
        Vec3 from = Vec3.atBottomCenterOf(target.standingPos()).add(0.0, 0.9, 0.0);
        Vec3 to = Vec3.atCenterOf(target.waterPos()).add(0.0, 0.58, 0.0);
        Vec3 middle = from.add(to).scale(0.5);
        Vec3 arch = new Vec3(middle.x, Math.max(from.y + 0.35, to.y + 0.9), middle.z);
        return hasClearSegment(level, from, arch) && hasClearSegment(level, arch, to);
    }

    private static boolean hasClearSegment(ServerLevel level, Vec3 from, Vec3 to) {
        // Fluids are ignored so the target water does not count as a hit, and only collision
        // shapes block the line.
        BlockHitResult result = level.clip(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
        ));
        return result.getType() == HitResult.Type.MISS;
    }

    private static boolean isReachable(MiniWorkerEntity worker, BlockPos standingPos) {
        // 2.25 is 1.5 squared. A worker within 1.5 blocks of the spot's bottom centre counts as
        // there, and no path is built.
        if (worker.distanceToSqr(Vec3.atBottomCenterOf(standingPos)) <= 2.25D) {
            return true;
        }
        Path path = worker.getNavigation().createPath(standingPos, 0);
        // canReach is needed because createPath can return a partial path that stops short of the
        // spot.
        return path != null && path.canReach();
    }

    /**
     * Y is ignored, so only the horizontal offset counts.
     */
    private static int horizontalDistanceSquared(BlockPos firstPos, BlockPos secondPos) {
        int deltaX = firstPos.getX() - secondPos.getX();
        int deltaZ = firstPos.getZ() - secondPos.getZ();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * Source water sorts first, since false sorts before true on the negated flag. Then come water
     * nearer the station, standing spots nearer the water, smaller height gaps, and coordinate
     * tie-breaks so the order is fixed.
     */
    private static Comparator<FishingWaterTarget> targetOrder(BlockPos stationPos) {
        return Comparator
                .comparing((FishingWaterTarget target) -> !target.isSourceWater())
                .thenComparingDouble(target -> target.waterPos().distSqr(stationPos))
                .thenComparingInt(target -> horizontalDistanceSquared(target.waterPos(), target.standingPos()))
                .thenComparingInt(target -> Math.abs(target.standingPos().getY() - target.waterPos().getY()))
                .thenComparingInt(target -> target.waterPos().getY())
                .thenComparingInt(target -> target.waterPos().getX())
                .thenComparingInt(target -> target.waterPos().getZ());
    }

    private static Comparator<BlockPos> standingOrder(BlockPos stationPos, BlockPos waterPos) {
        return Comparator
                .comparingInt((BlockPos pos) -> horizontalDistanceSquared(pos, waterPos))
                .thenComparingInt(pos -> Math.abs(pos.getY() - waterPos.getY() - 1))
                .thenComparingDouble(pos -> pos.distSqr(stationPos))
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ);
    }

    private static Comparator<BlockPos> waterOrder(BlockPos stationPos) {
        // Nearest to the station first, then lower Y, then X and Z to break ties.
        return Comparator
                .comparingDouble((BlockPos pos) -> pos.distSqr(stationPos))
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ);
    }

    /**
     * The two-argument constructor defaults isSourceWater to false. The compact constructor stores
     * immutable positions, so later changes to a mutable position passed in do not affect the
     * target.
     */
    public record FishingWaterTarget(BlockPos waterPos, BlockPos standingPos, boolean isSourceWater) {
        public FishingWaterTarget(BlockPos waterPos, BlockPos standingPos) {
            this(waterPos, standingPos, false);
        }

        public FishingWaterTarget {
            waterPos = waterPos.immutable();
            standingPos = standingPos.immutable();
        }
    }

    /**
     * target is set only for WATER_READY. The preview fields carry whatever positions the failing
     * stage found, and all are null for NO_WATER.
     */
    public record Resolution(
            FishingWaterStatus status,
            @Nullable FishingWaterTarget target,
            @Nullable BlockPos previewWaterPos,
            @Nullable BlockPos previewStandingPos
    ) {
        public static Resolution ready(FishingWaterTarget target) {
            return new Resolution(
                    FishingWaterStatus.WATER_READY,
                    target,
                    target.waterPos(),
                    target.standingPos()
            );
        }

        public static Resolution noWater() {
            return new Resolution(FishingWaterStatus.NO_WATER, null, null, null);
        }

        public static Resolution noCastSpot(@Nullable BlockPos waterPos, @Nullable BlockPos standingPos) {
            return new Resolution(FishingWaterStatus.NO_CAST_SPOT, null, waterPos, standingPos);
        }

        public static Resolution pathBlocked(BlockPos waterPos, BlockPos standingPos) {
            return new Resolution(FishingWaterStatus.PATH_BLOCKED, null, waterPos, standingPos);
        }

        public static Resolution waterObstructed(@Nullable BlockPos waterPos) {
            return new Resolution(FishingWaterStatus.WATER_OBSTRUCTED, null, waterPos, null);
        }
    }

    /**
     * Each status has a fixed integer id separate from its ordinal. byId maps unknown ids back to
     * SCANNING.
     */
    public enum FishingWaterStatus {
        SCANNING(0),
        NO_WATER(1),
        WATER_READY(2),
        NO_CAST_SPOT(3),
        PATH_BLOCKED(4),
        WATER_OBSTRUCTED(5);

        private final int id;

        FishingWaterStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static FishingWaterStatus byId(int id) {
            for (FishingWaterStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return SCANNING;
        }
    }
}
