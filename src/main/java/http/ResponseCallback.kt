/*
 * HttpClient always uses T = String, so result is the still-encoded body that presenters pass to
 * decode.
 */
package http

/**
 * The answer to one HttpClient request, given on the main thread: the reply body as it came, or
 * the HTTP code (-1 when the request did not get through, -2 when it timed out) and a message.
 */
interface ResponseCallback<T> {
    fun onResult(result: T)
    fun onError(errorCode: Int, msg: String)
}
