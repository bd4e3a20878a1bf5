// Stand-in for Minecraft's RandomSource: a seedable random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return new Source(new Random());
    }

    static RandomSource create(long seed) {
        return new Source(new Random(seed));
    }

    void setSeed(long seed);

    /** A number from 0 (inclusive) to bound (exclusive). */
    int nextInt(int bound);

    /** The stand-in's one source: java.util.Random. */
    final class Source implements RandomSource {
        private final Random random;

        private Source(Random random) {
            this.random = random;
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }
    }
}
