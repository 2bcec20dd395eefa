/*
 * Supplies the app id sent in request bodies and the API base address. The base address is read
 * anew each time, so setting cardvpn.api redirects the next request.
 */
package appinfo

/**
 * The app's id for the backend, the terms and privacy pages, and where the backend lives.
 */
object AppInfo {
    const val URL_SERVICE = "https://cardvpn.example/terms"
    const val URL_PRIVACY = "https://cardvpn.example/privacy"

    private const val APP_ID = "cardvpn-android"

    /**
     * The API's base URL: the System property cardvpn.api, by default the stub API server on this
     * machine.
     */
    val apiBaseUrl: String
        get() = System.getProperty("cardvpn.api", "http://127.0.0.1:8765/")

    fun getAppId(): String = APP_ID
}
