/*
 * Mining worker AI states, each with a fixed integer id for conversion to and from numbers. byId
 * scans the states linearly and returns IDLE_AT_STATION for any unknown id.
 */
package com.minetix.miniworkers.logic.mining;

@Deprecated(forRemoval = false)
public enum MiningWorkerAiState {
    IDLE_AT_STATION(0),
    MOVING_TO_WORK(1),
    DESCENDING(2),
    MINING_TARGET(3),
    CLEARING_PATH(4),
    FOLLOWING_ORE_BRANCH(5),
    RETURNING_TO_SHAFT(6),
    RETURNING_TO_STATION(7),
    RECOVERING_POSITION(8),
    BLOCKED(9);

    private final int id;

    MiningWorkerAiState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * True only for the three states that head back to the shaft, the station, or a recovered
     * position.
     */
    public boolean isRecovering() {
        return this == RETURNING_TO_SHAFT || this == RETURNING_TO_STATION || this == RECOVERING_POSITION;
    }

    public static MiningWorkerAiState byId(int id) {
        for (MiningWorkerAiState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        return IDLE_AT_STATION;
    }
}
