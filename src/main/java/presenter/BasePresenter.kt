/*
 * Fetches product settings, the ad listing, an access token and the server node list for the
 * attached view. Results are stored in AppState, AdmobController and PrefsStore. Each response
 * string is first decoded by config and then parsed with gson. A status of 40017 or 40023 calls
 * requestAccessToken with a code: 1 from loadAds, 2 from loadProductConfig, 3 from loadNodes. On
 * success, onSuccess hands that code back. attach must come before any load call;
 * loadProductConfig, loadAds and requestAccessToken send nothing while no view is attached.
 */
package presenter

import androidx.lifecycle.LifecycleOwner
import appinfo.AppInfo
import com.code.cardvpn.CardApp
import com.code.cardvpn.config.ConfigCodec
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker
import com.code.cardvpn.module.AdModule
import com.code.cardvpn.module.Information
import com.code.cardvpn.module.NodeModule
import com.code.cardvpn.module.ProductModule
import com.code.cardvpn.module.TokenModule
import com.google.gson.Gson
import callback.AccessTokenCallback
import callback.AdCloseCallback
import callback.AdListCallback
import http.HttpClient
import http.ResponseCallback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import util.DeviceInfo
import util.PrefsStore
import java.util.HashMap
import java.util.Locale

abstract class BasePresenter<V> : Presenter<V> {
    /**
     * Null until attach and again after detach. Every request casts it to LifecycleOwner, so the
     * attached view must implement that interface.
     */
    protected var view: V? = null
    protected var gson = Gson()
    /**
     * Shared codec: decode turns each raw response into JSON text, and encode wraps the token
     * request body.
     */
    protected val config = ConfigCodec()

    override fun attach(view: V) {
        this.view = view
    }

    override fun detach() {
        this.view = null
    }

    override fun loadProductConfig(force: Boolean, closeCallback: AdCloseCallback?,
                                   tokenCallback: AccessTokenCallback?) {
        val paramMap = HashMap<String, Any>()
        paramMap["applicationKey"] = AppInfo.getAppId()
        paramMap["deviceId"] = DeviceInfo.getDeviceId()
        // The country code of the default Locale, for example "US".
        paramMap["nation"] = Locale.getDefault().country
        // With no view attached, no request is sent and no callback runs.
        view?.also {
            HttpClient.instance.postProductConfig(
                paramMap,
                it as LifecycleOwner,
                object : ResponseCallback<String> {
                    // Transport failures are logged with the endpoint path and reported through
                    // onCloseFailed; no token request is made on this path.
                    override fun onError(errorCode: Int, msg: String) {
                        EventTracker.instance.logKeyWithUrl(
                            "m_request_fail_card",
                            "/internet/dotcloud/apps/v1/productconfig", errorCode, msg
                        )
                        closeCallback?.onCloseFailed()
                    }

                    override fun onResult(product: String) {
                        // A null parse result, which Gson returns for empty input, skips the when
                        // block, so neither callback runs.
                        val dataInfo = gson.fromJson(config.decode(product), ProductModule::class.java)
                        dataInfo?.also {
                            when (dataInfo.turnBack) {
                                200 -> {
                                    AppState.instance.dataInfo = dataInfo.dataInfo

                                    // Daily show quota, where the stored date limits the write to
                                    // once per day. Example: the stored date is yesterday and the
                                    // server sends 5, so adShowNum becomes 5 and adShowDate
                                    // becomes today; a later call on the same day leaves both
                                    // alone. A null or non-positive value writes nothing and keeps
                                    // the old date, so the next call tries again.
                                    val adShowDate = PrefsStore.getString("adShowDate", "")
                                    if (adShowDate != DeviceInfo.today) {
                                        val adShowNum = dataInfo.dataInfo.userQuotidianBiggestAdsDisplayFigure
                                        if (adShowNum != null) {
                                            if (adShowNum > 0) {
                                                PrefsStore.putInt(
                                                    "adShowNum",
                                                    adShowNum
                                                )
                                                PrefsStore.putString(
                                                    "adShowDate",
                                                    DeviceInfo.today)
                                            }
                                        }
                                    }
                                    // Same once-per-day rule for the click quota, kept under its
                                    // own date key so the two quotas refresh independently of each
                                    // other.
                                    val adClickDate = PrefsStore.getString("adClickDate", "")
                                    if (adClickDate != DeviceInfo.today) {
                                        val adClickNum = dataInfo.dataInfo.userQuotidianGreatestAdsSlapFigure
                                        if (adClickNum != null) {
                                            if (adClickNum > 0) {
                                                PrefsStore.putInt(
                                                    "adClickNum",
                                                    adClickNum
                                                )
                                                PrefsStore.putString(
                                                    "adClickDate",
                                                    DeviceInfo.today
                                                )
                                            }
                                        }
                                    }

                                    // onClosed fires only after both quota checks have run.
                                    closeCallback?.onClosed()
                                }
                                40017, 40023 -> {
                                    // On success the token callback receives 2 as code;
                                    // closeCallback is not called on this path.
                                    requestAccessToken(force, tokenCallback, 2)
                                }
                                else -> {
                                    // Server-side error: logs the returned status and note, then
                                    // reports failure.
                                    EventTracker.instance.logKeyWithUrl(
                                        "m_request_fail_card",
                                        "/internet/dotcloud/apps/v1/productconfig", dataInfo.turnBack, dataInfo.explanatoryNote
                                    )
                                    closeCallback?.onCloseFailed()
                                }
                            }
                        }
                    }
                }, force
            )
        }
    }

    override fun loadAds(force: Boolean, adListCallback: AdListCallback?,
                         tokenCallback: AccessTokenCallback?) {
        val paramMap = HashMap<String, Any>()
        // These keys differ from the product config request, though the values come from the same
        // AppInfo and DeviceInfo calls.
        paramMap["softwareKey"] = AppInfo.getAppId()
        paramMap["hardWareId"] = DeviceInfo.getDeviceId()
        paramMap["adPallet"] = 0
        view?.also {
            HttpClient.instance.postAdList(
                paramMap,
                it as LifecycleOwner,
                object : ResponseCallback<String> {
                    override fun onError(errorCode: Int, msg: String) {
                        EventTracker.instance.logKeyWithUrl(
                            "m_request_fail_card",
                            "/central/dotcloud/appliance/versions1/adlisting", errorCode, msg
                        )
                        adListCallback?.onListFailed()
                    }

                    override fun onResult(ad: String) {
                        var adJson = config.decode(ad)
                        // An empty object cannot be read into the list that data is iterated as,
                        // so it is rewritten to an empty array before parsing.
                        if (adJson.contains("\"data\":{}")) {
                            adJson = adJson.replace("\"data\":{}","\"data\":[]")
                        }
                        val adModule = gson.fromJson(adJson, AdModule::class.java)
                        adModule?.also {
                            when (adModule.condition) {
                                200 -> {
                                    // The whole list is stored before any unit id is assigned.
                                    AppState.instance.ads = adModule.data

                                    for (item in adModule.data) {
                                        // Only locations 15, 11, 16 and 12 set an AdmobController
                                        // unit id. Items at other locations are kept in AppState
                                        // but set none, and a later item with the same location
                                        // overwrites an earlier one.
                                        when (item.location) {
                                            15 -> AdmobController.instance.noLinkNativeAdUnitId = item.advertisingId
                                            11 -> AdmobController.instance.noLinkInterstitialAdUnitId = item.advertisingId
                                            16 -> AdmobController.instance.linkNativeAdUnitId = item.advertisingId
                                            12 -> AdmobController.instance.linkInterstitialAdUnitId = item.advertisingId
                                        }
                                    }

                                    // This key holds a date, not a count, so per-location limits
                                    // are reset at most once per day. Example: an item with
                                    // location 11, totalCount 10 and maxClickCount 2 writes
                                    // adLocationShowNum11=10 and adLocationClickNum11=2.
                                    val lastShowDate = PrefsStore.readString("adLocationShowClickNum")
                                    if (lastShowDate != DeviceInfo.today) {
                                        // The date is written before the loop, even when data
                                        // holds no items.
                                        PrefsStore.putString("adLocationShowClickNum",
                                            DeviceInfo.today)
                                        for (bean in adModule.data) {
                                            PrefsStore.putInt("adLocationShowNum" + bean.location, bean.totalCount)
                                            PrefsStore.putInt("adLocationClickNum" + bean.location, bean.maxClickCount)
                                        }
                                    }

                                    adListCallback?.onListLoaded()
                                }
                                40017, 40023 -> {
                                    // On success the token callback receives 1 as code, marking
                                    // the ad list request.
                                    requestAccessToken(force, tokenCallback, 1)
                                }
                                else -> {
                                    EventTracker.instance.logKeyWithUrl(
                                        "m_request_fail_card",
                                        "/central/dotcloud/appliance/versions1/adlisting", adModule.condition, adModule.notes
                                    )
                                    adListCallback?.onListFailed()
                                }
                            }
                        }
                    }
                }, force
            )
        }
    }

    override fun requestAccessToken(force: Boolean, callback: AccessTokenCallback?,
                                    code: Int?, retryCode: Int?) {
        // Unlike the other requests, this body is built here: the map goes through gson and
        // config.encode and is sent as JSON.
        val paramMap = HashMap<String, Any>()
        paramMap["packageName"] = CardApp.instance.packageName
        paramMap["appId"] = AppInfo.getAppId()
        paramMap["deviceId"] = DeviceInfo.getDeviceId()
        // Milliseconds since the epoch at the time the body is built.
        paramMap["timeStamp"] = System.currentTimeMillis()
        val json = config.encode(gson.toJson(paramMap))
        // let runs only for a non-null encoded string; otherwise requestBody stays null.
        val requestBody = json?.let {
            RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), it)
        }
        view?.also {
            HttpClient.instance.postAccessToken(requestBody, it as LifecycleOwner,
                object : ResponseCallback<String> {
                    override fun onError(errorCode: Int, msg: String) {
                        EventTracker.instance.logKeyWithUrl(
                            "m_request_fail_card",
                            "/system/opensite/app/versions1.0/accessToken", errorCode, msg
                        )
                        // Only code reaches onFailure, with -1 used when it is null; retryCode is
                        // not passed.
                        callback?.onFailure(code ?: -1)
                    }

                    override fun onResult(token: String) {
                        val module = gson.fromJson(config.decode(token), TokenModule::class.java)
                        module?.also {
                            when (module.state) {
                                200 -> {
                                    // A missing news object stores null as the token and still
                                    // reports success.
                                    AppState.instance.token = module.news?.secretKey
                                    // Hands back the caller's code, for example 2 from
                                    // loadProductConfig, together with retryCode; either becomes
                                    // -1 when null.
                                    callback?.onSuccess(
                                        code ?: -1,
                                        retryCode ?: -1
                                    )
                                }
                                else -> {
                                    EventTracker.instance.logKeyWithUrl(
                                        "m_request_fail_card",
                                        "/system/opensite/app/versions1.0/accessToken", module.state, module.gloss
                                    )
                                    callback?.onFailure(code ?: -1)
                                }
                            }
                        }
                    }
                }, force
            )
        }
    }

    // 查询所有服务器节点地址
    fun loadNodes(result: AccessTokenCallback, tokenResult: AccessTokenCallback) {
        val requestMap: HashMap<String, Any> = HashMap()
        requestMap["softwareKey"] = AppInfo.getAppId()
        requestMap["payloadName"] = DeviceInfo.getDeviceId()
        requestMap["describe"] = "en"
        // force is always true for this request, whatever the caller wanted.
        HttpClient.getInstance().getNodeList(requestMap, view as LifecycleOwner, object : ResponseCallback<String> {
            override fun onResult(node: String) {
                var nodeJson: String = config.decode(node)
                // 空对象替换为空数组
                if (nodeJson.contains("\"information\":{}")) nodeJson = nodeJson.replace("\"information\":{}", "\"information\":[]")
                val module: NodeModule? = gson.fromJson<NodeModule?>(nodeJson, NodeModule::class.java)
                if (module != null) {
                    // Any status other than the ones handled leaves informations unchanged and
                    // calls neither callback.
                    when (module.ment) {
                        200 -> {
                            // Example: nodes DE, us, FR, US become us, US, DE, FR.
                            val nodes: MutableList<Information> = mutableListOf()
                            val us: MutableList<Information> = mutableListOf()
                            val arrays = module.information
                            if (arrays != null) {
                                val len = arrays.size
                                for (i in 0 until len) {
                                    val node = arrays[i]
                                    // Only "us" and "US" match; several such nodes keep their
                                    // order.
                                    if ("us" == node.enReadyDefinition || "US" == node.enReadyDefinition) {
                                        us.add(node)
                                    } else nodes.add(node)
                                }
                            }
                            // 将美国节点作为第一个节点
                            nodes.addAll(0, us)
                            // Replaces the stored list even when information is missing, in which
                            // case the stored list is empty.
                            AppState.getInstance().informations = nodes
                            // result always receives -1 for both arguments.
                            result.onSuccess(-1, -1)
                        }

                        // token过期
                        40017, 40023 -> requestAccessToken(force = true, tokenResult, 3)
                    }
                }

            }

            override fun onError(code: Int, msg: String) {

            }
        }, true)
    }
}
