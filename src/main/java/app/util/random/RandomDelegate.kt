/*
 * Adapts a java.util.Random to kotlin.random.Random; each override forwards to whatever getRandom
 * returns on that call, so subclasses choose the source.
 */
package app.util.random

import kotlin.random.Random

abstract class RandomDelegate : Random() {
    override fun nextBits(bitCount: Int): Int = RandomUtils.upperBits(getRandom().nextInt(), bitCount)
    override fun nextBoolean(): Boolean = getRandom().nextBoolean()
    /**
     * Fills the given array in place and returns that same array.
     */
    override fun nextBytes(array: ByteArray): ByteArray = array.apply { getRandom().nextBytes(array) }
    override fun nextDouble(): Double = getRandom().nextDouble()
    override fun nextFloat(): Float = getRandom().nextFloat()
    override fun nextInt(): Int = getRandom().nextInt()
    override fun nextInt(until: Int): Int = getRandom().nextInt(until)
    override fun nextLong(): Long = getRandom().nextLong()
    abstract fun getRandom(): java.util.Random
}
