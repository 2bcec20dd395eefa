package r5;

import kotlin.random.Random;

import ranges.IntRange;

/**
 * Picks a random element of a range.
 */
public final class d_2 {

    private d_2() {
    }

    /**
     * Returns an element of range drawn from random, each equally likely.
     *
     * @throws IllegalArgumentException when the range is empty
     */
    public static int f(Random random, IntRange range) {
        if (range.isEmpty()) {
            throw new IllegalArgumentException("Cannot get random in empty range: " + range);
        }
        int first = range.getFirst();
        int last = range.getLast();
        // nextInt(from, until) excludes until, so last + 1 is used unless it would overflow.
        if (last < Integer.MAX_VALUE) {
            return random.nextInt(first, last + 1);
        } else if (first > Integer.MIN_VALUE) {
            return random.nextInt(first - 1, last) + 1;
        } else {
            return random.nextInt();
        }
    }
}
