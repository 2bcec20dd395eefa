package ranges

import java.util.NoSuchElementException

/**
 * An iterator over a sequence of values of type `Char`.
 * @param first the first value in the progression
 * @param last the last value in the progression
 * @param step the step of the progression
 */
internal class CharProgressionIterator(first: Char, last: Char, private val step: Int) : CharIterator() {
    private val finalElement = last.toInt()
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    /**
     * In an empty progression next starts at finalElement with hasNext false, so the first call
     * throws.
     */
    private var next = if (hasNext) first.toInt() else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextChar(): Char {
        val value = next
        // Once finalElement is reached, step is no longer added, so next never moves past last. A
        // further call then throws.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value.toChar()
    }
}
