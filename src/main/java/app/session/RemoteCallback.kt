/*
 * Suspending request yields NetworkUtils; onDone receives a separate untyped result.
 */
package app.session

import util.NetworkUtils

interface RemoteCallback {
    suspend fun request(data: Any?): NetworkUtils
    fun onDone(value: Any?)
}
