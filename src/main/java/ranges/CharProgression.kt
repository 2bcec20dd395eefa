package ranges

/** A progression of values of type `Char`. */
public open class CharProgression

internal constructor(start: Char, endInclusive: Char, step: Int) : Iterable<Char> {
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
    public val first: Char = start

    /**
     * The last element in the progression.
     */
    public val last: Char = kotlin.ranges.CharProgression.fromClosedRange(start, endInclusive, step).last

    private val step: Int = step

    /**
     * Returns an iterator that iterates through the elements of this progression.
     */
    override fun iterator(): CharIterator = CharProgressionIterator(first, last, step)

    companion object
}
