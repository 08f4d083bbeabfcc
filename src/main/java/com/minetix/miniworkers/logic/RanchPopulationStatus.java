/*
 * Lists the states a ranch worker reports, each with a fixed integer id. byId scans values() for a
 * matching id, so a stored id reads back the same constant regardless of declaration order.
 */
package com.minetix.miniworkers.logic;

/**
 * Animal-ranch state with a stable numeric id; unknown ids map to
 * {@link #INVALID_AREA}.
 */
public enum RanchPopulationStatus {
    /**
     * Ids must stay unique, since byId returns the first constant whose id matches.
     */
    PAUSED(0),
    INVALID_AREA(1),
    SCANNING_ANIMALS(2),
    NO_ANIMALS(3),
    WAITING(4),
    NEED_FEED(5),
    MOVING_TO_ANIMAL(6),
    FEEDING_ANIMALS(7),
    WORKER_BLOCKED(8),
    NO_ELIGIBLE_PAIR(9),
    BREEDING_COOLDOWN(10),
    MANAGING_POPULATION(11),
    MOVING_TO_EXCESS(12),
    HARVESTING_EXCESS(13),
    OUTPUT_FULL(14),
    NO_SAFE_EXCESS(15),
    MOVING_TO_EGGS(16),
    COLLECTING_EGGS(17),
    WAITING_FOR_YOUNG(18),
    LURING_PAIR(19);

    private final int id;

    RanchPopulationStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static RanchPopulationStatus byId(int id) {
        for (RanchPopulationStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return INVALID_AREA;
    }
}
