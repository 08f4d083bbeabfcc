/*
 * Holds named tick intervals, item and slot budgets, and distance limits for transport, station,
 * worker, quarry and ranch behaviour. It also provides two helpers: one spreads periodic work
 * across block positions, and one skips particle work when no player is near.
 */
package com.minetix.miniworkers.logic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Named performance budgets and particle visibility checks. */
public final class PerformanceTuning {
    public static final int DISTRIBUTION_TRAVEL_TIME_TICKS = 30;
    public static final int BUFFER_INTAKE_INTERVAL_TICKS = 20;
    /**
     * Used as the insert limit in each buffer intake call, so one call moves at most 16 items.
     */
    public static final int BUFFER_INTAKE_MAX_ITEMS = 16;
    /**
     * Caps how many source slots one buffer intake call inspects before giving up.
     */
    public static final int BUFFER_SCAN_SLOT_BUDGET = 16;
    public static final int BUFFER_MAX_RETRY_TICKS = 160;
    public static final int PIPE_ACTIVE_RETRY_TICKS = 10;
    public static final int PIPE_EMPTY_RETRY_TICKS = 20;
    public static final int PIPE_MAX_RETRY_TICKS = 80;
    public static final int PIPE_RETRY_JITTER_TICKS = 5;
    public static final int PIPE_TRAVEL_TIME_TICKS = 40;
    public static final int EXPRESS_PIPE_TRAVEL_TIME_TICKS = 20;
    public static final int JUNCTION_TRAVEL_TIME_TICKS = 30;
    public static final double PIPE_FULL_ITEM_RENDER_DISTANCE = 24.0D;
    public static final double PIPE_TOKEN_RENDER_DISTANCE = 48.0D;
    public static final int STATION_WORK_INTERVAL_TICKS = 20;
    public static final int FARM_IDLE_SCAN_INTERVAL_TICKS = 40;
    public static final int WORKER_STATION_CHECK_INTERVAL_TICKS = 40;
    public static final int WORKER_NAVIGATION_RETRY_TICKS = 20;
    public static final int WORKER_RECOVERY_RETRY_TICKS = 20;
    public static final int WORKER_IDLE_MOVE_INTERVAL_TICKS = 60;
    public static final int WORKER_LIFECYCLE_CHECK_INTERVAL_TICKS = 80;
    public static final int QUARRY_BOUNDARY_REFRESH_INTERVAL_TICKS = 100;
    public static final int QUARRY_EXTRACTOR_UPDATE_INTERVAL_TICKS = 4;
    public static final int QUARRY_EXTRACTOR_VALIDATION_INTERVAL_TICKS = 20;
    public static final double PARTICLE_VIEW_DISTANCE = 64.0D;
    public static final double QUARRY_EXTRACTOR_RENDER_DISTANCE = 96.0D;
    public static final int RANCH_MAX_HORIZONTAL_RADIUS = 16;
    public static final int RANCH_MAX_VERTICAL_RANGE = 8;
    public static final int RANCH_MAX_AREA_CELLS = 768;
    public static final int RANCH_AREA_RESCAN_INTERVAL_TICKS = 200;
    public static final int RANCH_AREA_PREVIEW_DURATION_TICKS = 100;
    public static final int RANCH_AREA_PREVIEW_INTERVAL_TICKS = 10;
    public static final int RANCH_ANIMAL_SCAN_INTERVAL_TICKS = 40;
    public static final int RANCH_FEED_ACTION_TICKS = 20;
    public static final int RANCH_HARVEST_ACTION_TICKS = 20;
    public static final int RANCH_BREEDING_COOLDOWN_TICKS = 200;
    public static final int RANCH_UNREACHABLE_ANIMAL_COOLDOWN_TICKS = 200;
    public static final int RANCH_OUTPUT_FULL_RETRY_TICKS = 100;
    public static final int RANCH_EGG_SCAN_INTERVAL_TICKS = 60;
    public static final int RANCH_EGG_COLLECTION_ACTION_TICKS = 8;
    public static final int RANCH_PAIR_LURE_MAX_TICKS = 240;
    public static final int RANCH_PAIR_LURE_NAVIGATION_INTERVAL_TICKS = 15;
    public static final int RANCH_SECOND_FEED_DELAY_TICKS = 6;

    private PerformanceTuning() {
    }

    /**
     * Derives an offset in the range 0 to interval minus 1 from the hash of a position key, so
     * blocks sharing an interval run on different ticks. Long.hashCode XORs the high and low
     * halves. floorMod keeps the result non-negative even for a negative hash: a hash of -3 with
     * interval 20 gives 17. The guard returns 0 for intervals of 1 or less, which also avoids the
     * ArithmeticException floorMod throws for zero.
     */
    public static int staggeredDelay(long positionKey, int interval) {
        return interval <= 1 ? 0 : Math.floorMod(Long.hashCode(positionKey), interval);
    }

    /** Returns whether any player can observe the block center within particle budget. */
    public static boolean isParticleVisible(ServerLevel level, BlockPos pos) {
        // Adding 0.5 on each axis measures from the block centre, not its corner.
        return isParticleVisible(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    public static boolean isParticleVisible(ServerLevel level, double x, double y, double z) {
        // Visible means at least one player is found within PARTICLE_VIEW_DISTANCE of the point;
        // no such player gives false.
        return level.getNearestPlayer(x, y, z, PARTICLE_VIEW_DISTANCE, false) != null;
    }
}
