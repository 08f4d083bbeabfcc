package com.minetix.miniworkers.logic;

/** Outcome of a transport transfer; UNLOADED marks an unavailable neighbor chunk. */
public enum TransferResult {
    /**
     * MOVED only follows a committed transaction; BLOCKED and UNLOADED leave both sides unchanged.
     */
    MOVED,
    BLOCKED,
    UNLOADED
}
