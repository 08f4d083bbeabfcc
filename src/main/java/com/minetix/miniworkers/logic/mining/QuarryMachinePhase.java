/*
 * Ordered steps of a quarry machine's work cycle, each with a stable integer id for storage. byId
 * turns an unrecognised id into IDLE.
 */
package com.minetix.miniworkers.logic.mining;

public enum QuarryMachinePhase {
    IDLE(0),
    MOVE_TO_COLUMN(1),
    SCAN_TARGET(2),
    LOWER_PROBE(3),
    EXTRACT(4),
    PULL_UP(5),
    FINALIZE(6);

    private final int id;

    QuarryMachinePhase(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static QuarryMachinePhase byId(int id) {
        for (QuarryMachinePhase phase : values()) {
            if (phase.id == id) {
                return phase;
            }
        }

        return IDLE;
    }
}
