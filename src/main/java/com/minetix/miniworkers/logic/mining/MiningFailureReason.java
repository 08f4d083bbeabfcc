/*
 * Lists reasons a mining job failed, each with a fixed integer id; byId scans the constants for
 * that id and falls back to NONE, so an unknown number decodes as no failure.
 */
package com.minetix.miniworkers.logic.mining;

public enum MiningFailureReason {
    NONE(0),
    NO_ROUTE(1),
    NO_WORK_POSITION(2),
    MARKER_BLOCKED(3),
    HEADROOM_BLOCKED(4),
    UNSAFE_FLOOR(5),
    WATER_BLOCKED(6),
    LAVA_BLOCKED(7),
    OUTPUT_FULL(8),
    PROTECTED_BLOCK(9),
    PATH_TIMEOUT(10),
    VANILLA_NAV_FAILED(11);

    private final int id;

    MiningFailureReason(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static MiningFailureReason byId(int id) {
        for (MiningFailureReason reason : values()) {
            if (reason.id == id) {
                return reason;
            }
        }

        return NONE;
    }
}
