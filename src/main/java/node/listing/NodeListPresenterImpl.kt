/*
 * Fetches the node list for this app and device, then parses the reply. On success it publishes a
 * reordered list to AppState and tells the view; on the two token codes it requests a token
 * refresh; otherwise it reports an error. The reply is decoded with config.decode, patched, parsed
 * by gson, and then branched on ment. Both failure paths call showError and log the same key and
 * path with the code and message.
 */
package node.listing

import androidx.lifecycle.LifecycleOwner
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker
import com.code.cardvpn.module.Information
import com.code.cardvpn.module.NodeModule
import callback.AccessTokenCallback
import http.HttpClient
import http.ResponseCallback
import appinfo.AppInfo
import util.DeviceInfo
import presenter.BasePresenter

class NodeListPresenterImpl : BasePresenter<NodeListView>(), NodeListPresenter {

    override fun loadNodes(onTokenRefreshListener: AccessTokenCallback) {
        val params = HashMap<String, Any>().apply {
            put("softwareKey", AppInfo.getAppId())
            put("payloadName", DeviceInfo.getDeviceId())
            put("describe", "en")
        }
        // The cast requires view to be a non-null LifecycleOwner when loadNodes runs, or it
        // throws.
        HttpClient.getInstance().getNodeList(params, view as LifecycleOwner, object : ResponseCallback<String> {
            override fun onResult(response: String) {
                var resultStr = config.decode(response)
                // An empty object for information is rewritten as an empty array, because the code
                // reads information as an indexed list. Only this exact text with no spaces is
                // matched.
                if (resultStr.contains("\"information\":{}")) {
                    resultStr = resultStr.replace("\"information\":{}", "\"information\":[]")
                }
                // A null parse result leaves the view untouched, with neither showNodes nor
                // showError called.
                val baseBean: NodeModule? = gson.fromJson(resultStr, NodeModule::class.java)
                if (baseBean != null) {
                    when (baseBean.ment) {
                        200 -> {
                            // Nodes are split on enReadyDefinition being exactly "us" or "US", so
                            // other casings stay in tempList. If information is null, an empty
                            // list is still published.
                            val tempList = ArrayList<Information>()
                            val usInformation = ArrayList<Information>()
                            baseBean.information?.let {
                                for (i in it.indices) {
                                    if ("us" == it[i].enReadyDefinition || "US" == it[i].enReadyDefinition) {
                                        usInformation.add(it[i])
                                    } else {
                                        tempList.add(it[i])
                                    }
                                }
                            }
                            // The US nodes go to the front and the others keep their order, so
                            // [de, us, fr] becomes [us, de, fr].
                            tempList.addAll(0, usInformation)
                            // The shared list is replaced before showNodes so that the view reads
                            // the new data.
                            AppState.getInstance().informations = tempList

                            view?.showNodes()
                        }
                        // On these codes the listener is handed to requestAccessToken, and the
                        // view gets neither showNodes nor showError.
                        40017, 40023 -> {
                            //请求token
                            requestAccessToken(
                                true,
                                onTokenRefreshListener,
                                5
                            )
                        }
                        else -> {
                            // Any other ment value shows an error and logs ment with footNote.
                            view?.showError()
                            EventTracker.getInstance().logKeyWithUrl(
                                "m_request_fail_card",
                                "/middle/paas/app/versions1/nodalpoint/getlisting",
                                baseBean.ment,
                                baseBean.footNote
                            )
                        }
                    }
                }
            }

            // A transport failure is reported the same way as a server error code.
            override fun onError(code: Int, msg: String) {
                view?.showError()
                EventTracker.getInstance()
                    .logKeyWithUrl(
                        "m_request_fail_card",
                        "/middle/paas/app/versions1/nodalpoint/getlisting",
                        code,
                        msg
                    )
            }
        }, true)
    }
}
