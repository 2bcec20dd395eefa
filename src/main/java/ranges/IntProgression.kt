/*
 * An Int progression that rejects unusable steps when built and snaps last to the final value the
 * steps reach, using the standard library. It iterates from first to last by step.
 */
package ranges

/** A progression of values of type `Int`. */
public open class IntProgression

/**
 * Internal, so code outside the module builds one through fromClosedRange. For start 1, end 10 and
 * step 4 the values are 1, 5, 9, so last is 9, not 10.
 */
internal constructor(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {
    init {
        // A zero step would never move from first toward last.
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        // Negating Int.MIN_VALUE overflows back to Int.MIN_VALUE, so this step could not be
        // negated safely.
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    /**
     * The first element in the progression.
     */
    public val first: Int = start

    /**
     * The last element in the progression.
     */
    public val last: Int = kotlin.ranges.IntProgression.fromClosedRange(start, endInclusive, step).last

    // Kept for iterator() only; unlike first and last it is not public.
    private val step: Int = step

    /**
     * Returns an iterator that iterates through the elements of this progression.
     */
    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    companion object {
        /**
         * Creates a progression from [rangeStart] toward [rangeEnd] by [step]; [rangeEnd] is
         * included only when the steps land on it.
         */
        public fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}
