// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.util;

import java.util.Random;

/**
 * Members of Minecraft's RandomSource such as forkPositional and consumeCount are absent from this
 * stub, so code calling them will not compile against it.
 */
public interface RandomSource {
    static RandomSource create() { return new Simple(new Random().nextLong()); }
    static RandomSource create(long seed) { return new Simple(seed); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }

    /** A seeded generator (the same linear congruential sequence as java.util.Random). */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) { this.random = new Random(seed); }

        @Override public RandomSource fork() { return new Simple(random.nextLong()); }
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
