/*
 * Lists the steps of a mining job with fixed integer ids; isMovementPhase is true for five of
 * them, and byId falls back to PLAN for an unknown id.
 */
package com.minetix.miniworkers.logic.mining;

public enum MiningJobPhase {
    PLAN(0),
    GO_TO_ANCHOR(1),
    PREPARE_ROUTE(2),
    GO_TO_WORK(3),
    WORK(4),
    RETURN(5),
    RECOVER(6),
    DONE(7),
    FAILED(8);

    private final int id;

    MiningJobPhase(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public boolean isMovementPhase() {
        return this == GO_TO_ANCHOR
                || this == PREPARE_ROUTE
                || this == GO_TO_WORK
                || this == RETURN
                || this == RECOVER;
    }

    public static MiningJobPhase byId(int id) {
        for (MiningJobPhase phase : values()) {
            if (phase.id == id) {
                return phase;
            }
        }

        return PLAN;
    }
}
