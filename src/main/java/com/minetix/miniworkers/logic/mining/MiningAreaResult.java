/*
 * Pairs a status with the area it produced; hasArea needs both VALID and a non-null area, and the
 * planner passes null with every other status.
 */
package com.minetix.miniworkers.logic.mining;

import org.jspecify.annotations.Nullable;

public record MiningAreaResult(
        Status status,
        @Nullable MiningArea area
) {

    public boolean hasArea() {
        return this.area != null && this.status == Status.VALID;
    }

    public enum Status {
        VALID,
        UNBOUND,
        MISSING_MARKERS,
        MISSING_MARKER,
        AMBIGUOUS_MARKERS,
        INVALID_AREA,
        AREA_TOO_LARGE,
        AREA_CLAIMED,
        AREA_CONFLICT
    }
}
