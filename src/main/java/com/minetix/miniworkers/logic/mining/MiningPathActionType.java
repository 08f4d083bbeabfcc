/*
 * Lists path actions with fixed integer ids. isMiningAction is true only for CLEAR_HEADROOM,
 * CLEAR_STEP and CLEAR_DESCENT_BLOCK, and byId returns NONE for an unknown id.
 */
package com.minetix.miniworkers.logic.mining;

public enum MiningPathActionType {
    NONE(0),
    CLEAR_HEADROOM(1),
    CLEAR_STEP(2),
    CLEAR_DESCENT_BLOCK(3),
    WAIT_FOR_PATH(4),
    TRUE_BLOCKED(5);

    private final int id;

    MiningPathActionType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public boolean isMiningAction() {
        return this == CLEAR_HEADROOM
                || this == CLEAR_STEP
                || this == CLEAR_DESCENT_BLOCK;
    }

    public static MiningPathActionType byId(int id) {
        for (MiningPathActionType type : values()) {
            if (type.id == id) {
                return type;
            }
        }

        return NONE;
    }
}
