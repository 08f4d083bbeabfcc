/*
 * Worker jobs, each with a fixed numeric id for lookup by id.
 */
package com.minetix.miniworkers.entity;

public enum MiniWorkerRole {
    FARMER(0),
    LUMBER(1),
    MINER(2),
    RANCHER(3),
    FISHER(4);

    private final int id;

    MiniWorkerRole(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Any unknown id, such as 7, maps to FARMER.
     */
    public static MiniWorkerRole byId(int id) {
        for (MiniWorkerRole role : values()) if (role.id == id) return role;
        return FARMER;
    }
}
