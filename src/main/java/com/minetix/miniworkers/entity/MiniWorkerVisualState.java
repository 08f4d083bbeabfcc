/*
 * Animation and activity states of a worker, each with a numeric id so that a state can be stored
 * or synced as an int and turned back with byId.
 */
package com.minetix.miniworkers.entity;

public enum MiniWorkerVisualState {
    IDLE(0),
    WALK(1),
    HARVEST(2),
    PLANT(3),
    REPAIR_FARMLAND(4),
    REPLACE_CROP(5),
    PLACE_WATER(6),
    PLACE_SOIL(7),
    CLEAR_VEGETATION(8),
    RETURNING(9),
    UNLOADING(10),
    CHOP(11),
    MINE(12),
    OPERATING(13),
    PUMPING(14),
    OPERATOR_WARNING(15),
    OPERATOR_COMPLETE(16),
    FEED(17),
    RANCH_MANAGE(18),
    RANCH_HARVEST(19),
    FISH_CAST(20),
    FISH_WAIT(21),
    FISH_REEL(22);

    private final int id;

    MiniWorkerVisualState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * True for the 18 task states. IDLE, WALK, RETURNING, OPERATOR_WARNING and OPERATOR_COMPLETE
     * count as not working.
     */
    public boolean isWorking() {
        return this == HARVEST
                || this == PLANT
                || this == REPAIR_FARMLAND
                || this == REPLACE_CROP
                || this == PLACE_WATER
                || this == PLACE_SOIL
                || this == CLEAR_VEGETATION
                || this == UNLOADING
                || this == CHOP
                || this == MINE
                || this == OPERATING
                || this == PUMPING
                || this == FEED
                || this == RANCH_MANAGE
                || this == RANCH_HARVEST
                || this == FISH_CAST
                || this == FISH_WAIT
                || this == FISH_REEL;
    }

    /**
     * Unknown ids fall back to IDLE instead of failing.
     */
    public static MiniWorkerVisualState byId(int id) {
        for (MiniWorkerVisualState value : values()) {
            if (value.id == id) return value;
        }
        return IDLE;
    }
}
