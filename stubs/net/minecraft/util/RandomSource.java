// Stand-in for Minecraft's RandomSource: only what Mini Workers and the stand-in host call.
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;

/** A seeded source of random numbers (48-bit linear congruential generator, deterministic). */
public interface RandomSource {
    static RandomSource create(long seed) {
        return new Seeded(seed);
    }

    /** A fresh source; seeds come from a fixed sequence so runs repeat. */
    static RandomSource create() {
        // Unlike Minecraft, where create() picks a new unique seed on each run, this stub takes
        // seeds from a counter that starts at a fixed value and steps by a constant. The same
        // order of create() calls therefore gives the same generators on every run.
        return new Seeded(Seeded.NEXT_SEED.getAndAdd(0x9E3779B97F4A7C15L));
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double mean, double spread) {
        return mean + spread * (nextDouble() - nextDouble());
    }

    default float triangle(float mean, float spread) {
        return mean + spread * (nextFloat() - nextFloat());
    }

    default void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            nextInt();
        }
    }

    final class Seeded implements RandomSource {
        private static final AtomicLong NEXT_SEED = new AtomicLong(8682522807148012L);
        private static final long MULTIPLIER = 0x5DEECE66DL;
        private static final long INCREMENT = 0xBL;
        private static final long MASK = (1L << 48) - 1;

        private long seed;
        private double nextGaussian;
        private boolean haveNextGaussian;

        public Seeded(long seed) {
            setSeed(seed);
        }

        @Override
        public RandomSource fork() {
            return new Seeded(nextLong());
        }

        @Override
        public void setSeed(long seed) {
            this.seed = (seed ^ MULTIPLIER) & MASK;
            this.haveNextGaussian = false;
        }

        private int next(int bits) {
            seed = seed * MULTIPLIER + INCREMENT & MASK;
            return (int) (seed >>> (48 - bits));
        }

        @Override
        public int nextInt() {
            return next(32);
        }

        @Override
        public int nextInt(int bound) {
            if (bound <= 0) {
                throw new IllegalArgumentException("Bound must be positive");
            }
            if ((bound & -bound) == bound) {
                return (int) ((long) bound * next(31) >> 31);
            }
            int bits;
            int value;
            do {
                bits = next(31);
                value = bits % bound;
            } while (bits - value + (bound - 1) < 0);
            return value;
        }

        @Override
        public long nextLong() {
            return ((long) next(32) << 32) + next(32);
        }

        @Override
        public boolean nextBoolean() {
            return next(1) != 0;
        }

        @Override
        public float nextFloat() {
            return next(24) * 5.9604645E-8F;
        }

        @Override
        public double nextDouble() {
            return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
        }

        @Override
        public double nextGaussian() {
            if (haveNextGaussian) {
                haveNextGaussian = false;
                return nextGaussian;
            }
            double v1;
            double v2;
            double s;
            do {
                v1 = 2.0 * nextDouble() - 1.0;
                v2 = 2.0 * nextDouble() - 1.0;
                s = v1 * v1 + v2 * v2;
            } while (s >= 1.0 || s == 0.0);
            double multiplier = Math.sqrt(-2.0 * Math.log(s) / s);
            nextGaussian = v2 * multiplier;
            haveNextGaussian = true;
            return v1 * multiplier;
        }
    }
}
