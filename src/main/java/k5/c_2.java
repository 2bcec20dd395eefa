package k5;

/**
 * The last element of a progression: the last value reached from start by step that does not pass
 * end. For example 1, 10, 4 gives 9 and 10, 1, -4 gives 2.
 */
public final class c_2 {

    private c_2() {
    }

    // A remainder in [0, divisor), also for a negative a.
    private static int mod(int a, int divisor) {
        int m = a % divisor;
        return m >= 0 ? m : m + divisor;
    }

    // (a - b) mod divisor, taken from the two remainders so the subtraction cannot overflow.
    private static int differenceModulo(int a, int b, int divisor) {
        return mod(mod(a, divisor) - mod(b, divisor), divisor);
    }

    public static int b(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - differenceModulo(end, start, step);
        } else if (step < 0) {
            return start <= end ? end : end + differenceModulo(start, end, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }
}
