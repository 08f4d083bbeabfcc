/*
 * Lists the kinds of mining job, each with a fixed integer id; byId searches the constants and
 * returns IDLE for an id that matches none.
 */
package com.minetix.miniworkers.logic.mining;

public enum MiningJobType {
    BUILD_SHAFT_ROUTE(0),
    MINE_QUARRY_BLOCK(1),
    CLEAR_WATER(2),
    SEAL_WATER(3),
    FOLLOW_ORE_BRANCH(4),
    RETURN_TO_ANCHOR(5),
    RECOVER(6),
    IDLE(7);

    private final int id;

    MiningJobType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static MiningJobType byId(int id) {
        for (MiningJobType type : values()) {
            if (type.id == id) {
                return type;
            }
        }

        return IDLE;
    }
}
