package unnamed;

import java.util.Random;

public final class Rng {
    private static final Random random = new Random();

    /** A random value from lo to hi, both included. */
    public static int range(int lo, int hi) {
        // >>> 1 clears the sign bit so the remainder is never negative. hi must not be below lo,
        // or the divisor can reach 0.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }
}
