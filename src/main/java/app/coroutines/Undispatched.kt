/*
 * Runs a coroutine body directly on the calling thread up to its first suspension or completion,
 * with no dispatcher involved. The two startCoroutineUndispatched overloads apply the completion
 * context's thread-context elements around the call. They deliver a direct result or a thrown
 * exception to the completion. startUndispatchedOrReturn instead hands the outcome back to its
 * caller, so a ScopeCoroutine can finish without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * 启动协程一直运行到第一个暂停点，或者直到完成，并返回结果。
 */
internal fun <T, R> startUndispatchedOrReturn(
    self: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        // The suspend lambda is called as a plain function with the continuation last; it returns
        // either the value or COROUTINE_SUSPENDED.
        @Suppress("UNCHECKED_CAST")
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, self)
    } catch (e: Throwable) {
        // A throw becomes an exceptional state, so it passes through makeCompletingOnce just like
        // a normal result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = self.makeCompletingOnce(result)
    // Children are still running, so the caller must suspend until they complete.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // The cause is thrown rather than returned, so the caller sees the block's failure as an
    // exception.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

/**
 * 不经分派，直接在当前线程中启动协程，直到第一个挂起点或完成。
 */
internal fun <T> (suspend () -> T).startCoroutineUndispatched(completion: Continuation<T>) {
    // The possibly wrapped completion from the debug probe is used for both the call and the
    // result delivery.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The finally below restores the previous thread-context values even when the body throws.
        val oldValue = updateThreadContext(context, null)

        try {
            @Suppress("UNCHECKED_CAST")
            (this as (Continuation<T>) -> Any?).invoke(actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        // Returning here keeps a second result from being delivered below.
        return
    }
    // On suspension the body resumes actualCompletion itself later; only a direct return is
    // delivered here.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

/**
 * 与上面相同，但带有 `receiver` 参数。
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)

        try {
            @Suppress("UNCHECKED_CAST")
            (this as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}
