/*
 * Requests configuration for a zone address through HttpClient and turns the reply into a view
 * update, a retry or an error report. The reply string is decoded with config and parsed into
 * LocalModule with gson. Its state then selects the path. Transport errors and unexpected states
 * both show a toast and log an event.
 */
package app.region

import androidx.lifecycle.LifecycleOwner
import com.code.cardvpn.controller.EventTracker
import com.code.cardvpn.module.LocalModule
import callback.AccessTokenCallback
import http.HttpClient
import http.ResponseCallback
import appinfo.AppInfo
import util.DeviceInfo
import presenter.BasePresenter

class ConfigurationPresenterImpl : BasePresenter<ConfigurationView>(), ConfigurationPresenter {

    override fun requestConfiguration(address: String, callback: AccessTokenCallback) {
        val params: MutableMap<String, Any> = HashMap()
        params["appId"] = AppInfo.getAppId()
        params["zoneAddress"] = address
        // The view is used as the request's LifecycleOwner, so it must implement LifecycleOwner
        // and be attached when this is called.
        HttpClient.getInstance().request(params, view as LifecycleOwner,
            object : ResponseCallback<String> {
                override fun onError(code: Int, msg: String) {
                    DeviceInfo.showToast("Unknow Error please try again")
                    EventTracker.getInstance().logKeyWithUrl("m_request_fail_card", "/middleground/platform/app/version1/geoInfoIp/getConfiguration", code, msg)
                }

                override fun onResult(configuration: String) {
                    val module = gson.fromJson(
                        config.decode(configuration),
                        LocalModule::class.java
                    ) ?: return
                    when (module.state) {
                        // view?. skips delivery if the view has detached before the response
                        // arrives.
                        200 -> view?.onConfigurationLoaded(module)
                        // The caller's callback is used only on this path, passed to
                        // requestAccessToken together with true and 6.
                        40017, 40023 -> requestAccessToken(true, callback, 6)
                        else -> {
                            DeviceInfo.showToast("Unknow Error please try again")
                            // Logs the module's own state and message, unlike onError, which logs
                            // the transport code.
                            EventTracker.getInstance().logKeyWithUrl("m_request_fail_card",
                                "/middleground/platform/app/version1/geoInfoIp/getConfiguration", module.state, module.message
                            )
                        }
                    }
                }
            }, true)
    }
}
