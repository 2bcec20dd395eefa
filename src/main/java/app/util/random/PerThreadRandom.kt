/*
 * Gives each calling thread its own java.util.Random, created on first use, as the source behind
 * RandomDelegate.
 */
package app.util.random

import java.util.Random

internal class PerThreadRandom : RandomDelegate() {
    // One java.util.Random instance per thread
    private val storage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }
    override fun getRandom(): java.util.Random = storage.get()
}
