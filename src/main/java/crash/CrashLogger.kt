/*
 * Marks objects as crashing in a synchronized set that holds them weakly, so a marked object can
 * still be garbage-collected and then drops out of the set. Every crash is also logged.
 */
package crash

import util.AppLogger
import java.util.Collections
import java.util.WeakHashMap

/**
 * Remembers the objects whose code threw, so guarded code can skip them from then on.
 */
object CrashLogger {
    private val crashingObjects = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    fun isObjectCrashing(target: Any): Boolean = crashingObjects.contains(target)

    fun handleThrowable(e: Throwable, target: Any) {
        crashingObjects.add(target)
        AppLogger.log("crash in $target: $e")
    }
}
