/*
 * Three tiers, each pairing a targetSlots count with a cycleTicks length: BASIC has 1 and 40,
 * ADVANCED 3 and 30, and ELITE 5 and 20.
 */
package com.minetix.miniworkers.logic;

public enum CompactorTier {
    BASIC(1, 40),
    ADVANCED(3, 30),
    ELITE(5, 20);

    private final int targetSlots;
    private final int cycleTicks;

    CompactorTier(int targetSlots, int cycleTicks) {
        this.targetSlots = targetSlots;
        this.cycleTicks = cycleTicks;
    }

    public int targetSlots() {
        return targetSlots;
    }

    public int cycleTicks() {
        return cycleTicks;
    }
}
