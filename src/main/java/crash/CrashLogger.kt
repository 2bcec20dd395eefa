package crash

import util.AppLogger
import java.util.Collections
import java.util.WeakHashMap

/**
 * Remembers the objects whose code threw, so guarded code can skip them from then on.
 */
object CrashLogger {
    private val crashingObjects = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    fun isObjectCrashing(o: Any): Boolean = crashingObjects.contains(o)

    fun handleThrowable(e: Throwable, o: Any) {
        crashingObjects.add(o)
        AppLogger.log("crash in $o: $e")
    }
}
