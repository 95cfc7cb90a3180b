// Stand-in of the host: a source of random numbers.
package net.minecraft.util;

import java.util.Random;

/**
 * Only four draws exist here; the host's RandomSource also has setSeed, fork and nextGaussian.
 */
public interface RandomSource {
    static RandomSource create() {
        return new Simple(new Random());
    }

    static RandomSource create(long seed) {
        return new Simple(new Random(seed));
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    long nextLong();

    record Simple(Random random) implements RandomSource {
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        public float nextFloat() {
            return random.nextFloat();
        }

        public double nextDouble() {
            return random.nextDouble();
        }

        public long nextLong() {
            return random.nextLong();
        }
    }
}
