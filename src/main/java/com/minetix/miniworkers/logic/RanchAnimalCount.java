package com.minetix.miniworkers.logic;

/** Exact type-local counts inside one pen at the scan instant. */
public record RanchAnimalCount(
        int total,
        int adults,
        int eligibleAdults,
        int babies,
        int protectedAdults
) {
    /**
     * Shared all-zero count returned for any animal type not present.
     */
    public static final RanchAnimalCount ZERO = new RanchAnimalCount(0, 0, 0, 0, 0);
}
