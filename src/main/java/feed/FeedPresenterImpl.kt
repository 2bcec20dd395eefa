/*
 * Posts feedback with the app and device ids, then routes the decoded reply by state: 200 to the
 * view, token expiry to a renewal, anything else to the failure callback.
 */
package feed

import androidx.lifecycle.LifecycleOwner
import appinfo.AppInfo
import callback.AccessTokenCallback
import com.code.cardvpn.module.FeedModule
import http.HttpClient
import http.ResponseCallback
import presenter.BasePresenter
import util.DeviceInfo

class FeedPresenterImpl : BasePresenter<FeedView>(), FeedPresenter {

    override fun submitFeedback(content: String, email: String, tokenCallback: AccessTokenCallback) {
        val params = HashMap<String, Any>()
        params["appId"] = AppInfo.getAppId()
        params["deviceId"] = DeviceInfo.getDeviceId()
        params["content"] = content
        params["email"] = email
        // Without an attached view there is no LifecycleOwner, so nothing is sent and no callback
        // ever fires.
        view?.also {
            HttpClient.getInstance().postFeedback(params, it as LifecycleOwner, object : ResponseCallback<String> {
                override fun onResult(result: String) {
                    // An undecodable reply becomes "", which Gson parses to null, so it is dropped
                    // with no callback.
                    val module = gson.fromJson(config.decode(result), FeedModule::class.java) ?: return
                    when (module.state) {
                        200 -> view?.onSubmitSuccess()
                        // Renews with force true and code 7.
                        40017, 40023 -> requestAccessToken(true, tokenCallback, 7)
                        else -> tokenCallback.onFailure(7)
                    }
                }

                override fun onError(errorCode: Int, msg: String) {
                    tokenCallback.onFailure(7)
                }
            }, true)
        }
    }
}
