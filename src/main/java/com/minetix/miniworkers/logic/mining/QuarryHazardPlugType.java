/*
 * Kinds of plug a quarry places against fluid hazards, each with a stable integer id for storage
 * and a permanence flag. Only the two wall plugs are permanent.
 */
package com.minetix.miniworkers.logic.mining;

public enum QuarryHazardPlugType {
    WALL_WATER_PLUG(0, true),
    WALL_LAVA_PLUG(1, true),
    INTERNAL_WATER_PLUG(2, false),
    INTERNAL_LAVA_CAP(3, false),
    HAZARD_SAFETY_PLUG(4, false);

    private final int id;
    private final boolean permanent;

    QuarryHazardPlugType(int id, boolean permanent) {
        this.id = id;
        this.permanent = permanent;
    }

    public int getId() {
        return id;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public boolean isTemporary() {
        return !permanent;
    }

    /**
     * An id that matches no constant, such as 7, maps to HAZARD_SAFETY_PLUG rather than failing.
     */
    public static QuarryHazardPlugType byId(int id) {
        for (QuarryHazardPlugType type : values()) {
            if (type.id == id) {
                return type;
            }
        }

        return HAZARD_SAFETY_PLUG;
    }
}
