/*
 * Extracts bit fields from an Int with unsigned shifts; the single pure function keeps no state.
 */
package app.util.random

object RandomUtils {
    /**
     * Returns the highest [bitCount] bits of [value] moved down to the low end, or 0 when
     * bitCount is 0. For example upperBits(0xF0000000.toInt(), 4) is 0xF.
     */
    fun upperBits(value: Int, bitCount: Int): Int =
        // ushr(32) shifts by 0, so the mask is needed to make a bitCount of 0 give 0.
        value.ushr(32 - bitCount) and (-bitCount).shr(31)
}
