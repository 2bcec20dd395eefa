/*
 * Int and Long min, max and clamp helpers, plus range and progression builders. downTo returns
 * this package's IntProgression, while rangeUntil returns the standard IntRange.
 */
package ranges

import kotlin.random.Random
import kotlin.random.nextInt

/**
 * Returns the greater of two values.
 */
public inline fun maxOf(a: Int, b: Int): Int = if (a >= b) a else b

/**
 * Returns the greater of two values.
 */
public inline fun maxOf(a: Long, b: Long): Long = if (a >= b) a else b

/**
 * Returns the smaller of two values.
 */
public inline fun minOf(a: Int, b: Int): Int = if (a <= b) a else b

/**
 * Returns the smaller of two values.
 */
public inline fun minOf(a: Long, b: Long): Long = if (a <= b) a else b

/**
 * Ensures that this value lies in the specified range [minimumValue, maximumValue].
 *
 * @return this value if it's in the range, or [minimumValue] if this value is less than [minimumValue], or [maximumValue] if this value is greater than [maximumValue].
 * @throws IllegalArgumentException if [minimumValue] is greater than [maximumValue].
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // The bounds are checked before clamping, so 5.coerceIn(3, 1) throws even though 5 is not
    // compared.
    if (minimumValue > maximumValue)
        // For coerceIn(3, 1) the message reads maximum 1 is less than minimum 3.
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    // With bounds 1 and 10, 0 gives 1, 12 gives 10 and 7 is returned as is. Equal bounds pin every
    // value to that number.
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * Creates a progression from this value down to the specified [to] value with step -1.
 * If the [to] value is greater than this value, the progression is empty.
 */
public infix fun Int.downTo(to: Int): IntProgression {
    // 5 downTo 3 yields 5, 4, 3. 3 downTo 5 yields nothing.
    return IntProgression.fromClosedRange(this, to, -1)
}

/**
 * Returns a random element of this range using the specified source of randomness.
 *
 * An [IllegalArgumentException] from picking the element is rethrown as [NoSuchElementException].
 */
public fun IntRange.randomOrThrow(random: Random): Int {
    // nextInt(range) throws IllegalArgumentException for an empty range such as 5..4; that is the
    // case turned into NoSuchElementException.
    try {
        // first..last is a new inclusive IntRange, so for 1..3 the result can be 1, 2 or 3.
        return random.nextInt(first..last)
    } catch (e: IllegalArgumentException) {
        // Only the exception type changes. The original message is kept.
        throw NoSuchElementException(e.message)
    }
}

/**
 * Creates a range that contains all possible values of type `Int` from this value
 * up to but excluding the specified [endExclusive] value.
 * If the [endExclusive] value is less than or equal to this value, an empty range is returned.
 */
public infix fun Int.rangeUntil(endExclusive: Int): IntRange {
    // Subtracting 1 from Int.MIN_VALUE would wrap to Int.MAX_VALUE, so that case returns EMPTY. 3
    // rangeUntil 6 gives 3..5, and 5 rangeUntil 5 gives the empty 5..4.
    return if (endExclusive <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, endExclusive - 1)
}
