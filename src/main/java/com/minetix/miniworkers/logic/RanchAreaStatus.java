/*
 * Pen states with explicit numeric ids, so a status round-trips through an int via getId and byId.
 */
package com.minetix.miniworkers.logic;

public enum RanchAreaStatus {
    PAUSED(0),
    SCANNING_PEN(1),
    AREA_READY(2),
    NO_ENCLOSED_PEN(3),
    OPEN_PEN(4),
    AREA_TOO_LARGE(5),
    AREA_NOT_LOADED(6);

    private final int id;

    RanchAreaStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Unknown ids fall back to NO_ENCLOSED_PEN.
     */
    public static RanchAreaStatus byId(int id) {
        for (RanchAreaStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return NO_ENCLOSED_PEN;
    }
}
