/*
 * Starts coroutines and resumes continuations through their context's interceptor in cancellable
 * mode, so a job cancelled before dispatch does not run its body normally. Every entry point wraps
 * the start in try/catch and sends anything thrown to a completion continuation through
 * resumeWithException. That helper resumes with failure and then rethrows, so the error reaches
 * both the continuation and the direct caller.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * 拦截给定的 continuation 并以可取消的方式用 Unit 恢复；失败时通过 [caller] 报告异常。
 */
internal fun resumeCancellable(continuation: Continuation<Unit>, caller: Continuation<*>) {
    try {
        // intercepted() wraps the continuation with the context's dispatcher, so the resume is
        // dispatched rather than run inline on this thread.
        continuation.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // The failure is reported to caller, not to continuation, and is then rethrown out of this
        // function.
        resumeWithException(caller, e)
    }
}

// 以异常恢复 continuation，然后重新抛出该异常。
private fun resumeWithException(continuation: Continuation<*>, exception: Throwable) {
    continuation.resumeWith(Result.failure(exception))
    // Rethrowing after resuming means the exception is delivered to the continuation and also
    // propagates to whoever started the coroutine.
    throw exception
}

/**
 * 创建未拦截的协程，拦截后以可取消的方式启动；失败时以异常恢复 [completion]。
 */
public fun <T> (suspend () -> T).startCoroutineCancellable(completion: Continuation<T>) {
    try {
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(
            Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}

/**
 * 与上面相同，但带有 `receiver` 参数，并可在取消时调用 [onCancellation]。
 */
public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // onCancellation is passed through to the cancellable resume, so it can run if the
        // resumption is cancelled.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(
            Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}
