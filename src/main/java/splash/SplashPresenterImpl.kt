/*
 * Hands node loading to the inherited loadNodes and posts the GA id with the app and device ids. A
 * reply with ship 200 stores first_user_start as false.
 */
package splash

import androidx.lifecycle.LifecycleOwner
import appinfo.AppInfo
import callback.AccessTokenCallback
import com.code.cardvpn.module.UserModule
import http.HttpClient
import http.ResponseCallback
import presenter.BasePresenter
import util.DeviceInfo
import util.PrefsStore

class SplashPresenterImpl : BasePresenter<Any>(), SplashPresenter {

    /**
     * Only forwards to loadNodes; both callbacks pass through unchanged.
     */
    override fun attachListener(listener: AccessTokenCallback, tokenCallback: AccessTokenCallback) =
        loadNodes(listener, tokenCallback)

    override fun logGaId(gaId: String, tokenCallback: AccessTokenCallback) {
        val params = HashMap<String, Any>()
        params["appId"] = AppInfo.getAppId()
        params["deviceId"] = DeviceInfo.getDeviceId()
        params["gaId"] = gaId
        // With no view attached nothing is posted.
        view?.also {
            HttpClient.getInstance().postGaId(params, it as LifecycleOwner, object : ResponseCallback<String> {
                override fun onResult(result: String) {
                    val module = gson.fromJson(config.decode(result), UserModule::class.java) ?: return
                    when (module.ship) {
                        200 -> PrefsStore.putBoolean("first_user_start", false)
                        // Token codes renew with force false and code 4. Every other state, like
                        // every transport error, is ignored.
                        40017, 40023 -> requestAccessToken(false, tokenCallback, 4)
                    }
                }

                override fun onError(errorCode: Int, msg: String) {}
            }, false)
        }
    }
}
