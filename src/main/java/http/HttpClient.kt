/*
 * Routes every endpoint method through one send, which builds the POST, runs the blocking call on
 * the IO dispatcher and answers on the main thread. All requests share the singleton's client and
 * codec. They run in the owner's lifecycleScope, so a reply arriving after the owner is destroyed
 * is not delivered.
 */
package http

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.interceptor.AuthInterceptor
import app.interceptor.CacheControlInterceptor
import app.logging.LoggingInterceptor
import appinfo.AppInfo
import com.code.cardvpn.CardApp
import com.code.cardvpn.config.ConfigCodec
import com.code.cardvpn.net.interceptor.logging.Level
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * One method per backend endpoint. Each sends its JSON body encoded with ConfigCodec as a POST off
 * the main thread in the owner's lifecycleScope and answers on the main thread: onResult with the
 * reply body (still encoded) when the server answers 2xx, else onError with the HTTP code, -2
 * when the call timed out, or -1 when the request did not get through otherwise. force is
 * accepted for the callers; every request is a POST, which is never served from a cache, so it
 * changes nothing.
 */
class HttpClient private constructor() {

    companion object {
        @JvmField
        val instance = HttpClient()

        @JvmStatic
        fun getInstance(): HttpClient = instance

        /**
         * Content type of every body, the empty fallback body included.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Only serializes the outgoing maps; replies are handed back still encoded, for presenters to
     * decode.
     */
    private val gson = Gson()
    private val codec = ConfigCodec()

    /**
     * Lazy, so the first request, not class loading, builds the client and reads CardApp.instance.
     * Interceptors run in the order added: auth, then cache control, then logging at BASIC.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .addInterceptor(CacheControlInterceptor(CardApp.instance))
            .addInterceptor(
                LoggingInterceptor.Builder()
                    .setEnabled(true)
                    .setTag("CardHttp")
                    .setLevel(Level.BASIC)
                    .build()
            )
            .build()
    }

    /**
     * Takes a prepared RequestBody rather than a map, so the caller encodes the token request; a
     * null body goes out empty.
     */
    fun postAccessToken(body: RequestBody?, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/system/opensite/app/versions1.0/accessToken", body, owner, callback)

    fun postProductConfig(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/internet/dotcloud/apps/v1/productconfig", encode(params), owner, callback)

    fun postAdList(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/central/dotcloud/appliance/versions1/adlisting", encode(params), owner, callback)

    fun getNodeList(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/middle/paas/app/versions1/nodalpoint/getlisting", encode(params), owner, callback)

    fun requestNodeInfo(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/middle/paas/app/versions1/nodalpoint/getconfig", encode(params), owner, callback)

    fun reportConnectStatus(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/middle/paas/app/versions1/nodalpoint/report", encode(params), owner, callback)

    fun request(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/middleground/platform/app/version1/geoInfoIp/getConfiguration", encode(params), owner, callback)

    fun postLog(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/system/openapi/app/edition1.0/subscriber/log", encode(params), owner, callback)

    /**
     * owner may be null here (AdmobController passes its lifecycleOwner property): then nothing is
     * sent.
     */
    fun postAdsWorth(params: Map<String, Any>, owner: LifecycleOwner?, callback: ResponseCallback<String>, force: Boolean) {
        // With a null owner the callback is never called, so the caller gets neither a result nor
        // an error.
        if (owner != null) send("/internet/pop/handset/versions1/IPAddress/adsWorth", encode(params), owner, callback)
    }

    fun postFeedback(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/system/openapi/app/edition1.0/subscriber/feedback", encode(params), owner, callback)

    fun postGaId(params: Map<String, Any>, owner: LifecycleOwner, callback: ResponseCallback<String>, force: Boolean) =
        send("/system/openapi/app/edition1.0/subscriber/gaid", encode(params), owner, callback)

    /**
     * Gson writes the map as JSON, and ConfigCodec.encode then encrypts and Base64-encodes it. A
     * null from encode becomes a null body, which send replaces.
     */
    private fun encode(params: Map<String, Any>): RequestBody? =
        codec.encode(gson.toJson(params))?.toRequestBody(JSON)

    /**
     * trimEnd drops the base's trailing slashes, so a base ending in / joined to a path starting
     * with / gives one slash, not two.
     */
    private fun send(path: String, body: RequestBody?, owner: LifecycleOwner, callback: ResponseCallback<String>) {
        // A POST needs a body: a body that could not be encoded goes out empty.
        val request = Request.Builder()
            .url(AppInfo.apiBaseUrl.trimEnd('/') + path)
            .post(body ?: "".toRequestBody(JSON))
            .build()
        // Dispatchers.IO because execute blocks the thread until the whole reply has arrived.
        owner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // use closes the response after the callback returns, whether the callback
                // succeeds or throws.
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    // The body is read on the IO thread before switching, so the main thread never
                    // waits on the network.
                    withContext(Dispatchers.Main) {
                        // isSuccessful means a code from 200 to 299; a 404, say, gives
                        // onError(404, status message).
                        if (response.isSuccessful) callback.onResult(text)
                        else callback.onError(response.code, response.message)
                    }
                }
            } catch (e: IOException) {
                // Only IOException is caught. A timeout gives -2, and any other I/O failure, such
                // as a refused connection, gives -1. A null message falls back to the exception's
                // text.
                withContext(Dispatchers.Main) { callback.onError(if (e is SocketTimeoutException) -2 else -1, e.message ?: e.toString()) }
            }
        }
    }
}
