/*
 * Tracks at most one pending call for the whole process in the companion's current slot,
 * identified by a callId (a random UUID by default) and a requestCode, with an optional Intent
 * attached. replaceCurrent installs this instance and reports whether another call was already
 * pending, and finishCall clears the slot only when both the id and the request code match. Every
 * accessor first asks CrashLogger.isObjectCrashing and, if flagged, returns a neutral value (0,
 * null or false) instead of running; any Throwable is passed to CrashLogger.handleThrowable.
 * swapCurrent and finishCall lock the companion, so a check-then-clear cannot interleave with a
 * swap.
 */
package app.callsession

import android.content.Intent
import crash.CrashLogger
import java.util.UUID

class PendingCall @JvmOverloads constructor(requestCode: Int, callId: UUID = UUID.randomUUID()) {

    val requestCode: Int = requestCode
        get() {
            // While this instance is flagged, the getter yields 0 instead of the stored code.
            if (CrashLogger.isObjectCrashing(this)) {
                return 0
            }

            try {
                return field
            } catch (th: Throwable) {
                CrashLogger.handleThrowable(th, this)
                return 0
            }
        }

    /**
     * Nullable only because the guarded getter can return null; the constructor always supplies a
     * value. While the instance is flagged, the null read means finishCall can never match it.
     */
    val callId: UUID? = callId
        get() {
            if (CrashLogger.isObjectCrashing(this)) {
                return null
            }

            try {
                return field
            } catch (th: Throwable) {
                CrashLogger.handleThrowable(th, this)
                return null
            }
        }

    var intent: Intent? = null
        get() {
            if (CrashLogger.isObjectCrashing(this)) {
                return null
            }

            try {
                return field
            } catch (th: Throwable) {
                CrashLogger.handleThrowable(th, this)
                return null
            }
        }
        set(value) {
            // While the instance is flagged, writes are dropped without any signal to the caller.
            if (CrashLogger.isObjectCrashing(this)) {
                return
            }

            try {
                field = value
            } catch (th: Throwable) {
                CrashLogger.handleThrowable(th, this)
            }
        }

    /**
     * Any earlier pending call is replaced without notice. Returns true when one was pending, and
     * false when none was or when the guard stops the call.
     */
    fun replaceCurrent(): Boolean {
        if (CrashLogger.isObjectCrashing(this)) {
            return false
        }

        try {
            return swapCurrent(this)
        } catch (th: Throwable) {
            CrashLogger.handleThrowable(th, this)
            return false
        }
    }

    companion object {

        /**
         * The only write path for current, and it is reached only through swapCurrent, so stores
         * happen under the companion lock.
         */
        private fun setCurrent(current: PendingCall?) {
            if (CrashLogger.isObjectCrashing(PendingCall::class.java)) {
                return
            }

            try {
                Companion.current = current
            } catch (th: Throwable) {
                CrashLogger.handleThrowable(th, PendingCall::class.java)
            }
        }

        // Stores the new call and reports whether another call was pending before.
        @Synchronized
        private fun swapCurrent(current: PendingCall?): Boolean {
            // This read goes through the guarded getter, so while the class is flagged it sees
            // null and the result is false even if a call is stored.
            val oldCall = Companion.current

            setCurrent(current)

            return oldCall != null
        }

        var current: PendingCall? = null
            get() {
                if (CrashLogger.isObjectCrashing(PendingCall::class.java)) {
                    return null
                }

                try {
                    return field
                } catch (th: Throwable) {
                    CrashLogger.handleThrowable(th, PendingCall::class.java)
                    return null
                }
            }
            private set

        /**
         * Returns the `PendingCall` if and only if it was the current pending call and we are
         * able to clear it. Otherwise returns `null`.
         */
        @Synchronized
        fun finishCall(callId: UUID, requestCode: Int): PendingCall? {
            val currentCall = current

            return if (currentCall != null && currentCall.callId == callId
                && currentCall.requestCode == requestCode
            ) {
                // Clearing under the same lock as the read means a concurrent replaceCurrent
                // cannot be wiped out. For example, with id A and code 7 stored, finishCall(A, 7)
                // returns the call and empties the slot, but finishCall(A, 8) returns null and
                // leaves it in place.
                swapCurrent(null)
                currentCall
            } else {
                null
            }
        }
    }
}
