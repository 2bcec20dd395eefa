/*
 * Reports VPN connection outcomes and fetches a node's configuration, decoding each reply with the
 * presenter's codec and Gson. Both requests use the attached view as LifecycleOwner. Expired-token
 * codes 40017 and 40023 start requestAccessToken, with code 9 for reports and 8 for config
 * fetches. Config results and errors reach the view together with the caller's position.
 */
package presenter

import androidx.lifecycle.LifecycleOwner
import com.code.cardvpn.CardApp
import com.code.cardvpn.module.NodeInfoModule
import com.code.cardvpn.module.VpnModule
import callback.AccessTokenCallback
import http.HttpClient
import http.ResponseCallback
import appinfo.AppInfo
import java.util.Locale
import util.DeviceInfo
import util.PrefsStore

class NodePresenterImpl : BasePresenter<NodeView>(), NodeVpnService {
    //VPN服务器连接上报
    override fun vpnLog(packingId: Long?, machineId: String?, returnStatus: Int, loseCause: String?) {
        val requestMap: HashMap<String, Any> = HashMap()
        requestMap["happeningTitle"] = "connect_status"
        requestMap["mobilephoneNum"] = AppInfo.getAppId()
        // The same device id is sent under both hardWareId and andUid.
        requestMap["hardWareId"] = DeviceInfo.getDeviceId()
        requestMap["andUid"] = DeviceInfo.getDeviceId()
        // A null packingId is reported as -1.
        requestMap["packingId"] = if (packingId != null) packingId else -1L
        // machineId is left out of the request when null or empty.
        if (machineId != null && machineId != "") requestMap["machineId"] = machineId
        requestMap["returnStatus"] = returnStatus
        // Country comes from the app's resource locale, while fetchConfig uses
        // Locale.getDefault().
        requestMap["zone"] = CardApp.instance.resources.configuration.locale.country
        requestMap["loseCause"] = loseCause ?: ""
        val v = view
        // With no view there is no LifecycleOwner, so nothing is reported.
        if (v != null) {
            HttpClient.getInstance().reportConnectStatus(requestMap, v as LifecycleOwner, object : ResponseCallback<String> {
                override fun onResult(vpn: String) {
                    // An undecodable reply becomes "", which Gson parses to null, so it is
                    // dropped.
                    val module: VpnModule? = gson.fromJson<VpnModule?>(config.decode(vpn), VpnModule::class.java)
                    if (module != null) {
                        // Only the token codes are acted on; any other ship value, success
                        // included, ends the report there.
                        val ment = module.ship
                        // returnStatus is passed on with the token refresh.
                        if (ment == 40017 || ment == 40023) requestAccessToken(force = false, null, 9, returnStatus)
                    }
                }

                // Only a timeout (-2) of a report with returnStatus 1 is sent again, with the same
                // arguments; every other error is dropped.
                override fun onError(code: Int, msg: String) {
                    // 重试上报
                    if (code == -2 && returnStatus == 1) vpnLog(packingId, machineId, returnStatus, loseCause)
                }
            }, false)
        }
    }

    // 获取配置信息
    override fun fetchConfig(packingNum: Long, connectionCallback: AccessTokenCallback, position: Int) {
        val requestMap: HashMap<String, Any> = HashMap()
        requestMap["softwareKey"] = AppInfo.getAppId()
        requestMap["agreement"] = 0
        requestMap["payloadName"] = DeviceInfo.getDeviceId()
        requestMap["packingNum"] = packingNum
        // PrefsStore.read gives 0 when first_install_time was never stored.
        requestMap["installationtime"] = PrefsStore.read("first_install_time")
        requestMap["nationality"] = Locale.getDefault().country
        // A null view fails the cast to LifecycleOwner and throws before anything is sent. So,
        // unlike vpnLog, this call needs an attached view.
        HttpClient.getInstance().requestNodeInfo(requestMap, view as LifecycleOwner, object : ResponseCallback<String> {
            override fun onResult(node: String) {
                // An undecodable reply becomes "" and parses to null, so neither the view nor the
                // callback hears anything.
                val json = config.decode(node)
                val module = gson.fromJson<NodeInfoModule?>(json, NodeInfoModule::class.java)
                if (module != null) {
                    when (module.turnBack) {
                        // position is only passed through, to showNews or showError, and never
                        // read here.
                        200 -> view?.showNews(module.news, position)
                        // token过期
                        40017, 40023 -> requestAccessToken(force = false, connectionCallback, 8)
                        else -> view?.showError("configuration information error, code ${module.turnBack} error ${module.annotate}", position)
                    }
                }

            }

            override fun onError(code: Int, msg: String) {
                // Transport failures give a fixed message; code and msg are not shown.
                view?.showError("configuration information exception", position)
            }
        }, false)
    }
}
