/*
 * Runs the main screen of a VPN client: it binds to ExternalOpenVPNService, starts and stops
 * tunnels, and shows the connection state in the UI while placing interstitial and native ads
 * around each change. A connect goes from startConnect to fetchConfig or a cached US config.
 * showNews then parses host, port and protocol, and connectVpn starts the tunnel with a 15 s
 * timeout. The CONNECTED state reaches stopConnection through loadUsNodeAd once both ad slots
 * settle. Stops go through disconnectVpn, whose state-3 update picks a stop or failure ad path
 * before resetMainUi. State is shared through the AppState and AdmobController instances and
 * PrefsStore counters.
 */
package com.code.cardvpn.activity

import app.ui.adapter.DrawerAdapter
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Chronometer
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import callback.AccessTokenCallback
import callback.AdCloseCallback
import callback.AdListCallback
import callback.AdLoadCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.code.cardvpn.CardApp
import com.code.cardvpn.R
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker
import com.code.cardvpn.controller.DebouncedClickListener
import com.code.cardvpn.dialog.ConfirmDialog
import com.code.cardvpn.dialog.ExitDialog
import com.code.cardvpn.dialog.UpdateDialog
import com.code.cardvpn.module.ByteModule
import com.code.cardvpn.module.DrawerModule
import com.code.cardvpn.module.Information
import com.code.cardvpn.module.NodeNews
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import de.blinkt.openvpn.api.ExternalAppDatabase
import de.blinkt.openvpn.api.ExternalOpenVPNService
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.binding.MainBinding
import presenter.NodeVpnService
import presenter.NodePresenterImpl
import presenter.NodeView
import util.AppLogger
import util.FlagHelper
import util.LoadingDialog
import util.PrefsStore

/**
 * Serves as NodeView for NodePresenterImpl and as the callback for its token, ad-list and close
 * results. Presenter replies arrive through showNews, showError, onSuccess, onFailure,
 * onListLoaded, onListFailed, onClosed and onCloseFailed, and each of them feeds back into the
 * connect flow or the startup checks in retryData.
 */
@Suppress("TooManyFunctions")
class MainActivity : BaseActivity<MainBinding, NodeView, NodeVpnService>(), NodeView,
    AccessTokenCallback, AdListCallback, AdCloseCallback {
    /**
     * Set to true at the start of a connect attempt in startConnect, not only once the tunnel is
     * up, and set to false again in disconnectVpn. It is passed to NodeListActivity and
     * LocalActivity and decides between connecting and disconnecting after a node pick.
     */
    var connected = false
        private set
    /**
     * Node to connect to. setNode restores it from the def_node preference, or picks the first US
     * entry, else the first node of the list.
     */
    var defNode: Information? = null
        private set
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every connect and
     * disconnect path reads it first and does nothing while it is null.
     */
    protected var vpnService: IOpenVPNAPIService? = null
    /**
     * Server id and last error text of the current attempt. Both go into presenter.vpnLog and are
     * cleared in connecting state 1 unless the cached US config is being reused.
     */
    var serverNum: String? = null
    var errorMessage: String? = null
    /**
     * Created once by retryData and then reused. Callbacks call retryData again only while it
     * exists and is hidden, because with a null dialog `failDialog?.isShowing == false` compares
     * null with false and is false.
     */
    var failDialog: ConfirmDialog? = null
        private set
    /**
     * Set in startConnect and cleared by the CONNECTED state or by disconnectVpn. InnerReceiver
     * reads it to end an attempt that is still running when the home or recents key is pressed.
     */
    var connecting = false
    /**
     * Holds the switch of the location-15 ad entry. It keeps its last value when the ad list has
     * no such entry.
     */
    var nativeAdEnabled = false
        private set
    /**
     * Counts one-second ticks after a native ad shows (see retryNativeAd). Once it passes
     * signRevitalizeTime, onRestart loads a fresh native ad.
     */
    private var retryNativeNum = 0
    var loadCount = 0
    private var stopHandled = false
    /**
     * The order of these rows fixes the position numbers that the DrawerAdapter click handler
     * switches on.
     */
    private var drawerModules = ArrayList<DrawerModule>()
    val gson = Gson()
    /**
     * setNode retries left while the node list is empty. Only setNode decrements it and nothing
     * refills it, so at most three retries happen per activity instance.
     */
    private var retryCount = 3

    /**
     * The bind yields the AIDL stub that startVPN, disconnect and prepareVPNService go through.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vpnService = IOpenVPNAPIService.Stub.asInterface(service)
            AppLogger.log("newStatus  mService create")
        }

        override fun onServiceDisconnected(className: ComponentName) {
            vpnService = null
        }

    }

    /**
     * Receives OpenVPN state names as strings. CONNECTED starts the success path. NOPROCESS moves
     * statusCode from -1 to 1, which unlocks the connect buttons; after that only the exact "No
     * process running." message sets 1 again. Other states change nothing here.
     */
    private val statusListener = object : VpnStatus.StateListener {
        override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {
            AppLogger.log("newStatus : $state  $logmessage  $level")
            if (state == "CONNECTED") {
                nodeStateUpdateText(2)
            } else if (state == "NOPROCESS") {
                if (AppState.instance.statusCode == -1) {
                    AppState.instance.statusCode = 1
                } else if (logmessage == "No process running.") {
                    AppState.instance.statusCode = 1
                }
            }
        }

        override fun setConnectedVPN(uuid: String?) {}

    }

    /**
     * Host, port and protocol are cut out of the config text by showNews. They are logged with
     * each connect event and passed to NodeSSActivity.
     */
    var remoteHost = ""
    private var remotePort = ""
    private var protocol = ""
    /**
     * Total traffic text from the last netSpeed broadcast. It is handed to NodeSSActivity when a
     * session ends.
     */
    var netSpeedAll: String = ""
    private val netSpeedReceiver = NetSpeedReceiver()
    /**
     * Handler() binds to the looper of the creating thread, which is the main thread for an
     * activity. Connect timeouts, the auto-disconnect and the ad give-up timers all sit here, and
     * removeCallbacksAndMessages(null) in stopConnection and disconnectVpn clears every one of
     * them at once.
     */
    val handler = Handler()
    private val innerReceiver = InnerReceiver()
    /**
     * Wall-clock time of the latest connectVpn call, and -1 before the first one. It is logged
     * with the success, failure and cancel events.
     */
    var connectStartTime = -1L
        private set
    /**
     * Config refetches left before a connect timeout counts as a failure. startConnect resets it
     * to 3.
     */
    private var connectRetries = 3

    /* 广告 */
    var nativeAdAllowed = true
        /**
         * Set when showNativeLoad passes the location-15 checks and cleared when showNativeAd
         * shows an ad. The showNative broadcast needs it, so each allowance lets that broadcast
         * show at most one ad.
         */
        private set
    /**
     * Kept as a single instance so that removeCallbacks in showNativeAd can cancel a running chain
     * before starting a new one.
     */
    private val retryNativeTask = Runnable { retryNativeAd() }
    /**
     * Stays true until the first native ad shows, and onRestart keeps calling showNativeLoad while
     * it holds.
     */
    private var initialNativeAdPending = true
    /**
     * Each of these three flags guards one load-or-give-up race, in showStopInterstitial,
     * showInterstitial and showTestInterstitial. Whichever of the 1500 ms timer or the load
     * callback runs first clears the flag, and the other then does nothing.
     */
    var stopAdPending = true
    var showCardAdPending = true
    var testAdPending = true

    override fun createBinding() = MainBinding.inflate(LayoutInflater.from(this))

    override fun initViews() {
        // Adds this package to ExternalAppDatabase before the bind to ExternalOpenVPNService
        // below.
        ExternalAppDatabase(this).addApp(packageName)
        AdmobController.instance.lifecycleOwner = this
        // The bind completes asynchronously. vpnService stays null until onServiceConnected, and
        // taps on the connect controls before then return early.
        bindService(Intent(this, ExternalOpenVPNService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        EventTracker.instance.logMainOpen()
        // Swiping is off, so the drawer opens only from drawerImage.
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawerModules = arrayListOf(
            DrawerModule(R.drawable.icon_main_list, getString(R.string.main_drawer_list)),
            DrawerModule(R.drawable.icon_main_feedback, getString(R.string.main_drawer_feedback)),
            DrawerModule(R.drawable.icon_main_rate, getString(R.string.main_drawer_rate)),
            DrawerModule(R.drawable.icon_main_about, getString(R.string.main_drawer_about))
        )
        // Idle animation. startConnect switches to start.json, and disconnectVpn switches back to
        // this one.
        setAnimation("main_def.json", "main")
        val drawerList = binding.drawerList
        drawerList.layoutManager = LinearLayoutManager(this)
        // Positions follow drawerModules: 0 opens the node list, 1 feedback, 2 the store page and
        // 3 about.
        drawerList.adapter = DrawerAdapter(this, drawerModules) { position, _ ->
            when (position) {
                0 -> {
                    EventTracker.instance.logNodeListOpen(1)
                    NodeListActivity.start(this, connected)
                }
                1 -> FeedActivity.start(this)
                2 -> {
                    val rateIntent = Intent(Intent.ACTION_VIEW)
                    rateIntent.data = getMarketUri()
                    startActivity(rateIntent)
                }
                3 -> AboutActivity.start(this)
            }
            // Closes the drawer 200 ms after a row is picked, and skips the call when it is
            // already closed.
            binding.drawerLayout.postDelayed({
                if (binding != null && binding.drawerLayout.isOpen) {
                    binding.drawerLayout.close()
                }
            }, 200L)
        }
        val filter = IntentFilter().apply {
            addAction("com.openVPN.card:speed")
        }
        // RECEIVER_NOT_EXPORTED limits this action to senders inside the app. Besides traffic
        // numbers it carries the stopVPN, showNative and clickNative commands that
        // NetSpeedReceiver handles.
        ContextCompat.registerReceiver(this, netSpeedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // CLOSE_SYSTEM_DIALOGS is a system broadcast. InnerReceiver reads its reason to notice the
        // home and recents keys.
        registerReceiver(innerReceiver, IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
        // A native ad from already loaded data is shown first. retryData then checks that the ads,
        // nodes and product config are all present before the screen is fully set up.
        showNativeLoad()
        retryData()
        // The pointing guide shows until the first connect tap clears first_guide. Its animation
        // moves 15 px right and down over 400 ms, then reverses, without end.
        if (PrefsStore.getBoolean("first_guide", true)) {
            binding.connectGuideImage.visibility = View.VISIBLE
            val animation = TranslateAnimation(0.0f, 15.0f, 0.0f, 15.0f)
            animation.duration = 400L
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
            binding.connectGuideImage.startAnimation(animation)
        }
        // Registered last, and onDestroy removes it.
        VpnStatus.addStateListener(statusListener)
    }

    override fun bindListeners() {
        binding.drawerImage.setOnClickListener {
            if (binding.drawerLayout.isOpen) {
                binding.drawerLayout.close()
            } else {
                binding.drawerLayout.open()
            }
        }
        binding.localButton.setOnClickListener {
            EventTracker.instance.logKey("app_map_card")
            LocalActivity.start(this, connected)
        }
        binding.nodeLayout.setOnClickListener {
            EventTracker.instance.logNodeListOpen(0)
            NodeListActivity.start(this, connected)
        }
        // The animation view and connectButton run the same handler. When not connected it asks
        // for VPN permission or connects; when statusCode is 2 it starts the speed-test flow.
        // During an attempt connected is true while statusCode is not 2, so a tap then does
        // nothing.
        binding.lottieView.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                val service = vpnService ?: return
                if (AppState.instance.statusCode == -1) {
                    return
                }
                if (PrefsStore.getBoolean("first_guide", true)) {
                    PrefsStore.putBoolean("first_guide", false)
                    PrefsStore.putBoolean("first_guide_bg", false)
                    binding.connectGuideImage.clearAnimation()
                    binding.connectGuideImage.visibility = View.INVISIBLE
                }
                EventTracker.instance.setConnectSource(0)
                if (!connected) {
                    // prepareVPNService() returns an intent the user must confirm before
                    // connecting, or null when none is needed. Request code 98 resumes the connect
                    // in onActivityResult.
                    val prepareIntent = try {
                        service.prepareVPNService()
                    } catch (e: Exception) {
                        AppLogger.log("onListener: " + e.message)
                        EventTracker.instance.logError("msg: " + e.message)
                        return
                    }
                    if (prepareIntent == null) {
                        startConnect()
                    } else {
                        startActivityForResult(prepareIntent, 98)
                    }
                } else if (AppState.instance.statusCode == 2) {
                    // Stays disabled until showTestInterstitial starts MeasureActivity and enables
                    // it again, so a second tap cannot start a second test meanwhile.
                    binding.successTestText.isEnabled = false
                    EventTracker.instance.logKey("app_server_test_card")
                    showTestInterstitial()
                }
            }
        })
        binding.connectButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                val service = vpnService ?: return
                if (AppState.instance.statusCode == -1) {
                    return
                }
                if (PrefsStore.getBoolean("first_guide", true)) {
                    PrefsStore.putBoolean("first_guide", false)
                    PrefsStore.putBoolean("first_guide_bg", false)
                    binding.connectGuideImage.clearAnimation()
                    binding.connectGuideImage.visibility = View.INVISIBLE
                }
                EventTracker.instance.setConnectSource(0)
                if (!connected) {
                    val prepareIntent = try {
                        service.prepareVPNService()
                    } catch (e: Exception) {
                        AppLogger.log("onListener: " + e.message)
                        EventTracker.instance.logError("msg: " + e.message)
                        return
                    }
                    if (prepareIntent == null) {
                        startConnect()
                    } else {
                        startActivityForResult(prepareIntent, 98)
                    }
                } else if (AppState.instance.statusCode == 2) {
                    binding.successTestText.isEnabled = false
                    EventTracker.instance.logKey("app_server_test_card")
                    showTestInterstitial()
                }
            }
        })
        // Each tick reformats the elapsed time and stores the chronometer base in AppState.
        binding.successTimer.setOnChronometerTickListener { updateTimer(this, it) }
        binding.successTestText.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                // After confirmation, disconnectVpn(4) takes the stop-screen path.
                ConfirmDialog(
                    this@MainActivity,
                    "Do you want to disconnet\uff1f",
                    onConfirm = { disconnectVpn(4) }
                ).showWithAnimation(true)
            }
        })
        binding.reportTestText.setOnClickListener { openNodeSs(this) }
    }

    override fun createPresenter(): NodeVpnService {
        return NodePresenterImpl()
    }

    /**
     * Opens the session screen with the current host, port and protocol. showCardInterstitial then
     * shows the location-12 ad only while connected.
     */
    private fun openNodeSs(activity: MainActivity) {
        NodeSSActivity.start(activity, activity.remoteHost, activity.remotePort, activity.protocol)
        activity.showCardInterstitial()
    }

    /**
     * Only type -1, a user connect, starts the tunnel. A preload reaches here from showNews with
     * type 1 and stops, its config already cached. Each call arms a 15000 ms timeout
     * (checkConnectTimeout) before startVPN; with vpnService null nothing starts, but the timeout
     * still runs. A startVPN exception takes the same failure path as showError.
     */
    fun connectVpn(clientBase: String, type: Int) {
        if (type == -1) {
            try {
                connectStartTime = System.currentTimeMillis()
                EventTracker.instance.logConnectionRequest(
                    "request", binding.successNameText.text.toString(), remoteHost
                )
                handler.postDelayed({ checkConnectTimeout(this) }, 15000L)
                val service = vpnService
                if (service != null) {
                    val localAssignee = AppState.instance.dataInfo?.localAssignee
                    service.startVPN(clientBase, localAssignee == 1)
                }
            } catch (e: Exception) {
                errorMessage = e.message
                EventTracker.instance.logConnectionDetail(
                    "connect_fail_card", "failure", binding.successNameText.text.toString(), remoteHost,
                    connectStartTime, errorMessage
                )
                presenter?.vpnLog(defNode?.evidenceId, serverNum, 3, errorMessage)
                // A failure ends in disconnectVpn(2), which leads to the failure screen.
                disconnectVpn(2)
            }
        }
    }

    /**
     * Shows the chosen node's flag and name in both the idle row and the connected panel. A saved
     * def_node wins; otherwise the first US entry, else the first node, is picked and saved. With
     * an empty list it retries every 1500 ms while retryCount lasts, which is three tries at 1.5,
     * 3 and 4.5 s.
     */
    private fun setNode() {
        // The blocked list is matched by substring: with "XX,YY" a country of "YY" matches, and so
        // would any other substring such as "X,".
        val powerlessNation = AppState.instance.dataInfo?.powerlessNation ?: ""
        val country = CardApp.instance.resources.configuration.locale.country
        // Service is not offered in these regions. A locale without a country is in none of them.
        if (country.isNotEmpty() && powerlessNation.contains(country)) {
            ExitDialog(this) { finish() }.showWithAnimation(true)
            return
        }
        // Gson returns null for null input, so a missing preference means there is no saved node.
        val savedNode = gson.fromJson(PrefsStore.getString("def_node"), Information::class.java)
        defNode = savedNode
        if (savedNode == null) {
            for (information in AppState.instance.informations!!) {
                // Only the exact strings "us" and "US" match, so a mixed-case code is passed over.
                if ("us" == information.enReadyDefinition || "US" == information.enReadyDefinition) {
                    defNode = information
                    break
                }
            }
            if (defNode == null) {
                val informations = AppState.instance.informations
                defNode = if (informations != null && !informations.isEmpty()) informations[0] else null
            }
            val node = defNode
            if (node != null) {
                PrefsStore.putString("def_node", gson.toJson(node))
                Glide.with(this).load(FlagHelper.getFlagUrl(node.enReadyDefinition))
                    .apply(RequestOptions().circleCrop()).into(binding.nodeImage)
                // The English title is shown when there is one, otherwise the country code.
                binding.nodeNameText.text = node.nodeTitle?.en ?: node.enReadyDefinition
                Glide.with(this).load(FlagHelper.getFlagUrl(node.enReadyDefinition))
                    .apply(RequestOptions().circleCrop()).into(binding.successImage)
                binding.successNameText.text = node.nodeTitle?.en ?: node.enReadyDefinition
                return
            }
            // No node list yet, try again a few times
            binding.nodeNameText.postDelayed({
                if (retryCount > 0) {
                    retryCount--
                    setNode()
                }
            }, 1500L)
            return
        }
        Glide.with(this).load(FlagHelper.getFlagUrl(savedNode.enReadyDefinition))
            .apply(RequestOptions().circleCrop()).into(binding.nodeImage)
        binding.nodeNameText.text = savedNode.nodeTitle?.en ?: savedNode.enReadyDefinition
        Glide.with(this).load(FlagHelper.getFlagUrl(savedNode.enReadyDefinition))
            .apply(RequestOptions().circleCrop()).into(binding.successImage)
        binding.successNameText.text = savedNode.nodeTitle?.en ?: savedNode.enReadyDefinition
    }

    /**
     * This is called on every CONNECTED report. It handles two ad slots, location 12
     * (interstitial) and location 16 (native). Each slot adds one to loadCount, either at once or
     * when its ad loads or fails to load (onFinished(true)), and stopConnection runs when the
     * count reaches 2.
     */
    fun loadUsNodeAd() {
        var needLoadUs = false
        for (ad in AppState.instance.ads!!) {
            if (ad.location == 12) {
                needLoadUs = ad.switch == 1
                break
            }
        }
        // A slot whose switch is off, or whose counters include a zero, still counts at once, so
        // the total can always reach 2. Example: an interstitial is already cached (count 1) and
        // the native switch is off (count 2), so stopConnection runs at once. If the interstitial
        // has to load, the count reaches 2 only when it loads or fails.
        if (needLoadUs) {
            val showNum = PrefsStore.getInt("adShowNum")
            val clickNum = PrefsStore.getInt("adClickNum")
            val locationShowNum = PrefsStore.getInt("adLocationShowNum12")
            val locationClickNum = PrefsStore.getInt("adLocationClickNum12")
            // All four counters must be positive: the overall show and click counts and the ones
            // for this location.
            if (showNum > 0 && clickNum > 0 && locationShowNum > 0 && locationClickNum > 0) {
                val admob = AdmobController.instance
                if (admob.interstitialAds.size > 0) {
                    if (++loadCount >= 2) stopConnection()
                } else {
                    // adMode 2 is also what showCardInterstitial and showTestInterstitial set for
                    // ads while connected; the stop and failure paths use 1.
                    admob.adMode = 2
                    admob.loadInterstitialLink(12, object : AdLoadCallback<InterstitialAd> {
                        override fun onLoaded(ad: InterstitialAd?) {
                            loadCount++
                            if (loadCount >= 2) stopConnection()
                        }

                        // onFinished(false) is ignored because a successful load already counted
                        // in onLoaded, so only a failure adds here.
                        override fun onFinished(failed: Boolean) {
                            if (failed && ++loadCount >= 2) stopConnection()
                        }

                    })
                }
            } else {
                if (++loadCount >= 2) stopConnection()
            }
        } else {
            if (++loadCount >= 2) stopConnection()
        }
        var needLoadBanner = false
        for (ad in AppState.instance.ads!!) {
            if (ad.location == 16) {
                needLoadBanner = ad.switch == 1
                break
            }
        }
        if (needLoadBanner) {
            val showNum = PrefsStore.getInt("adShowNum")
            val clickNum = PrefsStore.getInt("adClickNum")
            val locationShowNum = PrefsStore.getInt("adLocationShowNum16")
            val locationClickNum = PrefsStore.getInt("adLocationClickNum16")
            if (showNum > 0 && clickNum > 0 && locationShowNum > 0 && locationClickNum > 0) {
                val admob = AdmobController.instance
                if (admob.nativeAds.size > 0) {
                    if (++loadCount >= 2) stopConnection()
                } else {
                    admob.loadNativeLink(16, remoteHost, object : AdLoadCallback<NativeAd> {
                        override fun onLoaded(ad: NativeAd?) {
                            loadCount++
                            if (loadCount >= 2) stopConnection()
                        }

                        override fun onFinished(failed: Boolean) {
                            if (failed && ++loadCount >= 2) stopConnection()
                        }

                    })
                }
            } else {
                if (++loadCount >= 2) stopConnection()
            }
        } else {
            if (++loadCount >= 2) stopConnection()
        }
    }

    /**
     * Applies connection states on the main thread: 1 connecting, 2 connected, 3 stopped; any
     * other value does nothing. launch on Dispatchers.Main queues the block, so it runs after the
     * caller returns even on the main thread. type, needRetry and noNetwork matter only for state
     * 3, where they choose a restart or one of the ad paths.
     */
    fun nodeStateUpdateText(status: Int, type: Int? = 0, needRetry: Boolean? = false, noNetwork: Boolean? = false) {
        lifecycleScope.launch(Dispatchers.Main) {
            when (status) {
                1 -> {
                    binding.connectButton.text = "CONNECTING"
                    binding.nodeLayout.visibility = View.VISIBLE
                    binding.lottieView.visibility = View.VISIBLE
                    binding.successLayout.visibility = View.GONE
                    binding.nodeConnectingText.visibility = View.VISIBLE
                    val appState = AppState.instance
                    var keepConnectionInfo = false
                    // Connection info is kept only for the cached US config (see startConnect);
                    // otherwise it is cleared. Stop state 2 resets startTime to -1.
                    if (appState.startTime != -1L) {
                        // Example: a config cached 600 s ago gives 600 < 1800, so for a US node
                        // the host and ids parsed from that config are kept.
                        val diff = System.currentTimeMillis() - appState.startTime
                        if (diff / 1000 < 1800L && !TextUtils.isEmpty(appState.cachedConfig)) {
                            val name = defNode?.enReadyDefinition
                            if ("US" == name || "us" == name) {
                                keepConnectionInfo = true
                            }
                        }
                    }
                    if (!keepConnectionInfo) {
                        serverNum = ""
                        errorMessage = ""
                        remoteHost = ""
                        val admob = AdmobController.instance
                        admob.ip = ""
                        admob.machineId = ""
                    }
                    appState.isUpdating = true
                }
                2 -> {
                    // connecting is cleared here even though stopConnection may still be waiting
                    // for the ad slots.
                    connecting = false
                    EventTracker.instance.logConnectionDetail(
                        "connect_succeed_card", "succeed", binding.successNameText.text.toString(), remoteHost,
                        connectStartTime, protocol
                    )
                    // In this code this is the only caller of loadUsNodeAd, and loadUsNodeAd is
                    // the only caller of stopConnection.
                    loadUsNodeAd()
                }
                3 -> {
                    // Re-enables the controls that startConnect disabled. connectButton itself is
                    // enabled again later, by resetMainUi or showConnectedState.
                    binding.nodeLayout.isEnabled = true
                    binding.drawerImage.isEnabled = true
                    binding.localButton.isEnabled = true
                    binding.lottieView.isEnabled = true
                    // needRetry marks a node switch: it reconnects at once with no ad, and
                    // disconnectVpn left statusCode unchanged in that case.
                    if (needRetry == true) {
                        startConnect()
                    } else when (type) {
                        // Type 1 comes from disconnectOnTimeout when the session time runs out; it
                        // also reports vpnLog status 4.
                        1 -> {
                            showStopInterstitial()
                            presenter?.vpnLog(defNode?.evidenceId, serverNum, 4)
                        }
                        // Types 2 and 3 go to the failure screen (location 14). Every other type
                        // goes to the stop screen (location 13).
                        2 -> {
                            val appState = AppState.instance
                            if (appState.startTime != -1L) {
                                // Clearing startTime drops the cached US config after a failure,
                                // so the next attempt fetches a new one.
                                appState.startTime = -1L
                            }
                            showInterstitial(2, noNetwork)
                        }
                        3 -> showInterstitial(3)
                        else -> showStopInterstitial()
                    }
                    // Pairs with isUpdating = true in state 1.
                    AppState.instance.isUpdating = false
                }
            }
        }
    }

    /**
     * Cancels a running animation first so the new file starts from its beginning. Every animation
     * set here loops.
     */
    private fun setAnimation(fileName: String, imageFolder: String) {
        if (binding.lottieView.isAnimating) {
            binding.lottieView.cancelAnimation()
        }
        binding.lottieView.setAnimation(fileName)
        binding.lottieView.setImageAssetsFolder(imageFolder)
        binding.lottieView.loop(true)
        binding.lottieView.playAnimation()
    }

    /**
     * Locks the controls and resets connectRetries, loadCount and stopHandled before any config
     * request, so the new attempt counts its retries and ad slots from zero. Returns without
     * effect when no node is chosen yet.
     */
    fun startConnect() {
        val information = defNode ?: return
        connecting = true
        binding.connectButton.isEnabled = false
        binding.lottieView.isEnabled = false
        binding.nodeLayout.isEnabled = false
        binding.drawerImage.isEnabled = false
        binding.connectButton.alpha = 0.5f
        connected = true
        connectRetries = 3
        loadCount = 0
        stopHandled = false
        binding.localButton.isEnabled = false
        val appState = AppState.instance
        // timestamp is cleared here and refilled by the chronometer tick once the connected panel
        // runs.
        appState.timestamp = 0L
        nodeStateUpdateText(1)
        setAnimation("start.json", "start/")
        // Reuse the cached US config if one was saved earlier
        if (appState.startTime != -1L && (System.currentTimeMillis() - appState.startTime) / 1000 < 1800L
            && !TextUtils.isEmpty(appState.cachedConfig)
            && (information.enReadyDefinition == "US" || information.enReadyDefinition == "us")
        ) {
            // This is the cached path. The age is divided by 1000, so the 1800 limit is in
            // seconds (30 minutes). Only US nodes are preloaded, so only they can use the cache.
            connectVpn(appState.cachedConfig, -1)
        } else {
            // -1 marks a user connect. showNews and showError act on the tunnel only for that
            // type.
            presenter?.fetchConfig(information.evidenceId, this, -1)
        }
    }

    /**
     * Gates startup on three pieces of remote data: the ad list, the node list and a localAssignee
     * other than -1. An available update always comes first and shows UpdateDialog. With
     * everything present it starts both refresh chains, selects a node and preloads the US config.
     * Otherwise it starts only what the present data allows and shows the retry dialog, whose
     * confirm reloads just the missing parts.
     */
    private fun retryData() {
        val adEmpty = AppState.instance.ads.isNullOrEmpty()
        val nodeEmpty = AppState.instance.informations.isNullOrEmpty()
        val assignedLocal = (AppState.instance.dataInfo?.localAssignee ?: -1) != -1
        if (!adEmpty && !nodeEmpty && assignedLocal) {
            if (hasUpdate()) {
                UpdateDialog(
                    this, getMarketUri(), AppState.instance.dataInfo?.cvd ?: ""
                ).showWithAnimation(true)
                return
            }

            scheduleRefresh()
            scheduleStopRefresh()
            setNode()
            preloadUsNode()
        } else {
            if (hasUpdate()) {
                UpdateDialog(
                    this, getMarketUri(), AppState.instance.dataInfo?.cvd ?: ""
                ).showWithAnimation(true)
                return
            }

            if (failDialog == null) {
                failDialog = ConfirmDialog(
                    this,
                    "Failed to obtain data. Whether to request data again?",
                    "Exit",
                    "Try again",
                    onCancel = { finish() },
                    onConfirm = {
                        if (AppState.instance.ads.isNullOrEmpty()) presenter?.loadAds(true, this, this)
                        if (AppState.instance.informations.isNullOrEmpty()) requestDataLoad()
                        if ((AppState.instance.dataInfo?.localAssignee ?: -1) == -1) presenter?.loadProductConfig(true, this, this)
                    }
                )
            }
            if (!AppState.instance.ads.isNullOrEmpty()) {
                scheduleStopRefresh()
            }
            if ((AppState.instance.dataInfo?.localAssignee ?: -1) != -1) {
                scheduleRefresh()
            }
            if (!AppState.instance.informations.isNullOrEmpty()) {
                setNode()
                preloadUsNode()
            }
            failDialog?.showWithAnimation(true)
        }
    }

    /**
     * clv is parsed as an integer, and a missing or non-numeric value becomes -1, which means no
     * update. Example: clv "30" gives 30 > 24, so the update dialog blocks startup; "24" does not.
     */
    private fun hasUpdate(): Boolean {
        AppState.instance.dataInfo?.let {
            var remoteVersionCode = -1
            try {
                remoteVersionCode = Integer.parseInt(it.clv ?: "-1")
            } catch (e: Exception) {
            }
            return remoteVersionCode != -1 && remoteVersionCode > 24
        }
        return false
    }

    /**
     * Uses the market: URI when some installed activity can open it, else the web store page.
     */
    private fun getMarketUri(): Uri {
        val market = Uri.parse("market://details?id=com.code.cardvpn")
        return if (Intent(Intent.ACTION_VIEW, market).resolveActivity(applicationContext.packageManager) != null) {
            market
        } else {
            Uri.parse("https://play.google.com/store/apps/details?id=com.code.cardvpn")
        }
    }

    /**
     * Each run adds one and reschedules itself 1000 ms later while the count is at most
     * signRevitalizeTime, 60 by default. Example with 60: the count reaches 61 about 61 s after
     * showNativeAd reset it, and the chain stops. onRestart then sees 61 > 60 and reloads the
     * native ad.
     */
    private fun retryNativeAd() {
        if (retryNativeNum <= (AppState.instance.dataInfo?.signRevitalizeTime ?: 60)) {
            retryNativeNum++
            AppLogger.log("retry time retryNativeNum $retryNativeNum")
            scheduleNativeRetry()
        }
    }

    /**
     * The product config reloads every 900000 ms (15 min). onClosed and onCloseFailed
     * reschedule it, so it runs as a chain.
     */
    fun scheduleRefresh() {
        // Posted on a view rather than on handler, so handler.removeCallbacksAndMessages in
        // stopConnection and disconnectVpn does not cancel this chain.
        binding?.connectButton?.postDelayed({ presenter?.loadProductConfig(false, this, this) }, 900000L)
    }

    /**
     * Ads reload every 3600000 ms (1 h). onListLoaded and onListFailed reschedule it.
     */
    fun scheduleStopRefresh() {
        // Uses the same view queue as scheduleRefresh, so connection handling leaves this timer
        // running.
        binding?.connectButton?.postDelayed({ presenter?.loadAds(false, this, this) }, 3600000L)
    }

    /**
     * Posted on drawerImage, so showNativeAd can cancel it with removeCallbacks and clears of
     * handler leave it alone.
     */
    fun scheduleNativeRetry() {
        binding.drawerImage.postDelayed(retryNativeTask, 1000L)
    }

    /**
     * Failure-screen ad at location 14; location is passed to sendStopBroadcasts as the screen
     * type. In the background it only resets the UI, with no ad and no result screen. With the
     * switch off or any counter at zero it opens NodeCFActivity directly. Otherwise it opens the
     * result screen and shows the newest ad from interstitialAds, then linkInterstitialAds, else
     * loads one within 1500 ms.
     */
    fun showInterstitial(location: Int, needStart: Boolean? = false) {
        if (AppState.instance.inBackground) {
            resetUiDelayed()
            return
        }
        var stopSwitch = false
        for (ad in AppState.instance.ads!!) {
            if (ad.location == 14) {
                stopSwitch = ad.switch == 1
                break
            }
        }
        val shouldShowAd = stopSwitch && PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
            PrefsStore.getInt("adLocationShowNum14") > 0 && PrefsStore.getInt("adLocationClickNum14") > 0

        if (!shouldShowAd) {
            sendStopBroadcasts(location, needStart)
            resetUiDelayed()
            return
        }
        showCardAdPending = true
        val admob = AdmobController.instance
        if (admob.interstitialAds.size > 0) {
            decreaseAdShowCount(14)
            admob.adMode = 1
            admob.interstitialLocation = 14
            sendStopBroadcasts(location, needStart)
            EventTracker.instance.logKeyWithId("ad_show_card", admob.linkInterstitialAdUnitId!!, false, 14)
            admob.interstitialAds[admob.interstitialAds.size - 1].show(this)
            resetUiDelayed()
            AppLogger.log("mInsertLink cf cache")
        } else if (admob.linkInterstitialAds.size > 0) {
            decreaseAdShowCount(14)
            admob.adMode = 1
            admob.linkInterstitialLocation = 14
            sendStopBroadcasts(location, needStart)
            EventTracker.instance.logKeyWithId("ad_show_card", admob.noLinkInterstitialAdUnitId!!, false, 14)
            admob.linkInterstitialAds[admob.linkInterstitialAds.size - 1].show(this)
            resetUiDelayed()
            AppLogger.log("mInsertNotLink cf cache")
        } else {
            admob.adMode = 1
            val loading = LoadingDialog(this)
            loading.show()
            // Give up waiting for the ad after a short delay
            handler.postDelayed({
                if (showCardAdPending) {
                    showCardAdPending = false
                    loading.dismiss()
                    sendStopBroadcasts(location, needStart)
                    resetUiDelayed()
                }
            }, 1500L)
            AppLogger.log("mInsertNotLink cf load")
            // An ad that loads within 1500 ms is shown together with the result screen. One that
            // loads later is not shown here, and onFinished is ignored, so after a failed load the
            // timer alone moves on.
            admob.loadInterstitialNoLink(14, object : AdLoadCallback<InterstitialAd> {
                override fun onLoaded(ad: InterstitialAd?) {
                    if (showCardAdPending) {
                        showCardAdPending = false
                        decreaseAdShowCount(14)
                        loading.dismiss()
                        sendStopBroadcasts(location, needStart)
                        EventTracker.instance.logKeyWithId("ad_show_card", AdmobController.instance.noLinkInterstitialAdUnitId!!, false, 14)
                        ad?.show(this@MainActivity)
                        resetUiDelayed()
                    }
                }

                override fun onFinished(failed: Boolean) {}

            })
        }
    }

    /**
     * Same flow as showInterstitial, for the stop screen at location 13. It opens NodeSSActivity
     * with the session time and traffic through openSessionResult instead of NodeCFActivity.
     */
    fun showStopInterstitial() {
        if (AppState.instance.inBackground) {
            resetUiDelayed()
            return
        }
        var stopSwitch = false
        for (ad in AppState.instance.ads!!) {
            if (ad.location == 13) {
                stopSwitch = ad.switch == 1
                break
            }
        }
        val shouldShowAd = stopSwitch && PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
            PrefsStore.getInt("adLocationShowNum13") > 0 && PrefsStore.getInt("adLocationClickNum13") > 0

        if (!shouldShowAd) {
            openSessionResult()
            resetUiDelayed()
            return
        }
        stopAdPending = true
        val admob = AdmobController.instance
        if (admob.interstitialAds.size > 0) {
            admob.adMode = 1
            admob.interstitialLocation = 13
            decreaseAdShowCount(13)
            openSessionResult()
            EventTracker.instance.logKeyWithId("ad_show_card", admob.linkInterstitialAdUnitId!!, false, 13)
            admob.interstitialAds[admob.interstitialAds.size - 1].show(this)
            resetUiDelayed()
            AppLogger.log("mInsertLink stop cache")
        } else if (admob.linkInterstitialAds.size > 0) {
            admob.adMode = 1
            admob.linkInterstitialLocation = 13
            decreaseAdShowCount(13)
            openSessionResult()
            EventTracker.instance.logKeyWithId("ad_show_card", admob.noLinkInterstitialAdUnitId!!, false, 13)
            admob.linkInterstitialAds[admob.linkInterstitialAds.size - 1].show(this)
            resetUiDelayed()
            AppLogger.log("mInsertNotLink stop cache")
        } else {
            admob.adMode = 1
            val loading = LoadingDialog(this)
            loading.show()
            handler.postDelayed({
                if (stopAdPending) {
                    stopAdPending = false
                    loading.dismiss()
                    openSessionResult()
                    resetUiDelayed()
                }
            }, 1500L)
            AppLogger.log("mInsertNotLink stop load")
            admob.loadInterstitialNoLink(13, object : AdLoadCallback<InterstitialAd> {
                override fun onLoaded(ad: InterstitialAd?) {
                    if (stopAdPending) {
                        stopAdPending = false
                        decreaseAdShowCount(13)
                        loading.dismiss()
                        openSessionResult()
                        EventTracker.instance.logKeyWithId("ad_show_card", AdmobController.instance.noLinkInterstitialAdUnitId!!, false, 13)
                        ad?.show(this@MainActivity)
                        resetUiDelayed()
                    }
                }

                override fun onFinished(failed: Boolean) {}

            })
        }
    }

    /**
     * Runs only while statusCode is 2, the location-12 switch is on and all four counters are
     * positive. Unlike the stop paths there is no loading dialog: with both pools empty it only
     * calls loadInterstitialLink(12) without a callback, and nothing is shown by this call.
     */
    fun showCardInterstitial() {
        var cardSwitch = false
        for (ad in AppState.instance.ads!!) {
            if (ad.location == 12) {
                cardSwitch = ad.switch == 1
                break
            }
        }
        if (AppState.instance.statusCode == 2 && cardSwitch) {
            val showNum = PrefsStore.getInt("adShowNum")
            val clickNum = PrefsStore.getInt("adClickNum")
            val locationShowNum = PrefsStore.getInt("adLocationShowNum12")
            val locationClickNum = PrefsStore.getInt("adLocationClickNum12")
            if (showNum > 0 && clickNum > 0 && locationShowNum > 0 && locationClickNum > 0) {
                val admob = AdmobController.instance
                if (admob.interstitialAds.size > 0) {
                    decreaseAdShowCount(12)
                    admob.adMode = 2
                    admob.interstitialLocation = 12
                    EventTracker.instance.logKeyWithId("ad_show_card", admob.linkInterstitialAdUnitId!!, false, 12)
                    admob.interstitialAds[admob.interstitialAds.size - 1].show(this)
                    AppLogger.log("mInsertLink success cache")
                } else if (admob.linkInterstitialAds.size > 0) {
                    decreaseAdShowCount(12)
                    admob.adMode = 2
                    admob.linkInterstitialLocation = 12
                    EventTracker.instance.logKeyWithId("ad_show_card", admob.noLinkInterstitialAdUnitId!!, false, 12)
                    admob.linkInterstitialAds[admob.linkInterstitialAds.size - 1].show(this)
                    AppLogger.log("mInsertNotLink success cache")
                } else {
                    admob.adMode = 2
                    AppLogger.log("mInsertLink success load")
                    admob.loadInterstitialLink(12)
                }
            }
        }
    }

    /**
     * Each path shown ends with MeasureActivity started for remoteHost and successTestText enabled
     * again; the ad only changes when that happens. A cached ad is shown right after the start.
     * Otherwise a loading dialog waits up to 1500 ms for a load, and with the switch off or a
     * counter at zero MeasureActivity starts at once.
     */
    fun showTestInterstitial() {
        var testSwitch = false
        for (ad in AppState.instance.ads!!) {
            if (ad.location == 22) {
                testSwitch = ad.switch == 1
                break
            }
        }
        if (testSwitch) {
            val showNum = PrefsStore.getInt("adShowNum")
            val clickNum = PrefsStore.getInt("adClickNum")
            val locationShowNum = PrefsStore.getInt("adLocationShowNum22")
            val locationClickNum = PrefsStore.getInt("adLocationClickNum22")
            if (showNum > 0 && clickNum > 0 && locationShowNum > 0 && locationClickNum > 0) {
                testAdPending = true
                val admob = AdmobController.instance
                if (admob.interstitialAds.size > 0) {
                    decreaseAdShowCount(22)
                    admob.adMode = 2
                    admob.interstitialLocation = 22
                    MeasureActivity.start(this, remoteHost)
                    binding.successTestText.isEnabled = true
                    EventTracker.instance.logKeyWithId("ad_show_card", admob.linkInterstitialAdUnitId!!, false, 22)
                    admob.interstitialAds[admob.interstitialAds.size - 1].show(this)
                    AppLogger.log("mInsertLink test cache")
                    return
                }
                if (admob.linkInterstitialAds.size > 0) {
                    decreaseAdShowCount(22)
                    admob.adMode = 2
                    admob.linkInterstitialLocation = 22
                    MeasureActivity.start(this, remoteHost)
                    binding.successTestText.isEnabled = true
                    EventTracker.instance.logKeyWithId("ad_show_card", admob.noLinkInterstitialAdUnitId!!, false, 22)
                    admob.linkInterstitialAds[admob.linkInterstitialAds.size - 1].show(this)
                    AppLogger.log("mInsertNotLink test cache")
                    return
                }
                admob.adMode = 2
                val loading = LoadingDialog(this)
                loading.show()
                handler.postDelayed({
                    if (testAdPending) {
                        testAdPending = false
                        loading.dismiss()
                        MeasureActivity.start(this, remoteHost)
                        binding.successTestText.isEnabled = true
                    }
                }, 1500L)
                AppLogger.log("mInsertLink test load")
                admob.loadInterstitialLink(22, object : AdLoadCallback<InterstitialAd> {
                    override fun onLoaded(ad: InterstitialAd?) {
                        if (testAdPending) {
                            testAdPending = false
                            loading.dismiss()
                            decreaseAdShowCount(22)
                            MeasureActivity.start(this@MainActivity, remoteHost)
                            binding.successTestText.isEnabled = true
                            EventTracker.instance.logKeyWithId("ad_show_card", AdmobController.instance.linkInterstitialAdUnitId!!, false, 22)
                            ad?.show(this@MainActivity)
                        }
                    }

                    override fun onFinished(failed: Boolean) {}

                })
                return
            }
        }
        MeasureActivity.start(this, remoteHost)
        binding.successTestText.isEnabled = true
    }

    /**
     * Fills adView with the newest cached native ad, taking nativeAds before linkNativeAds. With
     * both pools empty it requests one for location 15, through loadNativeLink while connected and
     * loadNativeNoLink otherwise, and leaves adView as it is. A null ad list counts as empty, and
     * a disabled switch or a zero counter hides adView.
     */
    fun showNativeLoad() {
        for (ad in AppState.instance.ads.orEmpty()) {
            if (ad.location == 15) {
                nativeAdEnabled = ad.switch == 1
                break
            }
        }
        if (nativeAdEnabled) {
            val showNum = PrefsStore.getInt("adShowNum")
            val clickNum = PrefsStore.getInt("adClickNum")
            val locationShowNum = PrefsStore.getInt("adLocationShowNum15")
            val locationClickNum = PrefsStore.getInt("adLocationClickNum15")
            if (showNum > 0 && clickNum > 0 && locationShowNum > 0 && locationClickNum > 0) {
                nativeAdAllowed = true
                val admob = AdmobController.instance
                if (admob.nativeAds.size > 0) {
                    binding.adView.visibility = View.VISIBLE
                    admob.linkNativeLocation = 15
                    showNativeAd(admob.nativeAds[admob.nativeAds.size - 1], true)
                } else if (admob.linkNativeAds.size > 0) {
                    binding.adView.visibility = View.VISIBLE
                    admob.noLinkNativeLocation = 15
                    showNativeAd(admob.linkNativeAds[admob.linkNativeAds.size - 1], false)
                } else {
                    if (AppState.instance.statusCode == 2) {
                        admob.loadNativeLink(15)
                    } else {
                        admob.loadNativeNoLink(15)
                    }
                }
            } else {
                binding.adView.visibility = View.GONE
            }
        } else {
            binding.adView.visibility = View.GONE
        }
    }

    /**
     * A null ad does nothing. Otherwise it logs and counts the show, restarts the retryNativeNum
     * chain from 0 and binds the ad, then removes it from its pool and asks for a replacement.
     * While connected the refill always uses loadNativeLink. While disconnected it uses
     * loadNativeNoLink, but after a link ad only when linkNativeAds is empty.
     */
    fun showNativeAd(ad: NativeAd?, isLink: Boolean) {
        if (ad != null) {
            initialNativeAdPending = false
            nativeAdAllowed = false
            val admob = AdmobController.instance
            if (isLink) {
                admob.reportAdEvent("ad_show", 15, admob.linkNativeAdUnitId!!)
            } else {
                admob.reportAdEvent("ad_show", 15, admob.noLinkNativeAdUnitId!!)
            }
            decreaseAdShowCount(15)
            val unitId = if (isLink) admob.linkNativeAdUnitId!! else admob.noLinkNativeAdUnitId!!
            EventTracker.instance.logKeyWithId("ad_show_card", unitId, true, 15)
            binding.drawerImage.removeCallbacks(retryNativeTask)
            retryNativeNum = 0
            scheduleNativeRetry()
            var adKeyState = 2
            // There is no break, so a later location-15 entry overrides an earlier one. The value
            // stays 2 when there is no entry.
            for (data in AppState.instance.ads!!) {
                if (15 == data.location) {
                    adKeyState = data.adKeyState
                }
            }
            binding.adView.setNativeAd(ad, adKeyState)
            if (AppState.instance.statusCode == 2) {
                if (isLink) {
                    if (admob.nativeAds.size > 0) {
                        // removeLast matches the callers shown, which all pass the last element of
                        // the pool.
                        admob.nativeAds.removeLast()
                    }
                } else {
                    if (admob.linkNativeAds.size > 0) {
                        admob.linkNativeAds.removeLast()
                    }
                }
                admob.loadNativeLink(15)
            } else if (isLink) {
                if (admob.nativeAds.size > 0) {
                    admob.nativeAds.removeLast()
                }
                if (admob.linkNativeAds.size <= 0) {
                    admob.loadNativeNoLink(15)
                }
            } else {
                if (admob.linkNativeAds.size > 0) {
                    admob.linkNativeAds.removeLast()
                }
                admob.loadNativeNoLink(15)
            }
        }
    }

    /**
     * Waits 1000 ms on connectButton's queue, so the reset survives clears of handler and runs
     * after the ad or result screen has been started.
     */
    fun resetUiDelayed() {
        binding.connectButton.postDelayed({ resetMainUi(this) }, 1000L)
    }

    /**
     * Returns the screen to idle: start label, idle layout, "--" traffic and a stopped
     * chronometer. connectButton is enabled again here, not in state 3.
     */
    private fun resetMainUi(activity: MainActivity) {
        activity.binding.connectButton.text = activity.getString(R.string.main_start)
        activity.binding.nodeLayout.visibility = View.VISIBLE
        activity.binding.lottieView.visibility = View.VISIBLE
        activity.binding.successLayout.visibility = View.GONE
        activity.binding.nodeConnectingText.visibility = View.GONE
        activity.binding.successInText.text = "--"
        activity.binding.successOutText.text = "--"
        activity.binding.successTimer.stop()
        activity.binding.successTimer.base = SystemClock.elapsedRealtime() // 停止时归零
        activity.binding.connectButton.isEnabled = true
        activity.binding.connectButton.alpha = 1.0f
    }

    /**
     * Posted on handler after stopConnection has cleared it, so this step and the auto-disconnect
     * it arms survive until the next disconnectVpn.
     */
    fun showConnectedDelayed() {
        handler.postDelayed({ showConnectedState(this) }, 1000L)
    }

    /**
     * Shows the connected panel with the TEST label, a chronometer running from now and the
     * controls enabled, and arms the auto-disconnect. Example: autoUnlinkMinute 60 gives
     * 60*60*1000 - 1000 = 3,599,000 ms, which with the 1000 ms wait in showConnectedDelayed lands
     * one hour after stopConnection. Setting clickedOnMainActivity lets a later onRestart reload
     * the native ad; vpnLog reports status 1.
     */
    private fun showConnectedState(activity: MainActivity) {
        activity.binding.connectButton.text = "TEST"
        activity.binding.nodeLayout.visibility = View.VISIBLE
        activity.binding.lottieView.visibility = View.GONE
        activity.binding.successLayout.visibility = View.VISIBLE
        activity.binding.nodeConnectingText.visibility = View.GONE
        // Disconnect automatically once the allowed session time is used up
        activity.handler.postDelayed(
            { disconnectOnTimeout(activity) },
            (AppState.instance.dataInfo?.autoUnlinkMinute ?: 60) * 60 * 1000L - 1000L
        )
        activity.binding.connectButton.isEnabled = true
        activity.binding.localButton.isEnabled = true
        activity.binding.connectButton.alpha = 1.0f
        activity.binding.successTimer.base = SystemClock.elapsedRealtime()
        activity.binding.successTimer.start()
        AdmobController.instance.clickedOnMainActivity = true
        AppState.instance.isLoaded = false
        activity.binding.nodeLayout.isEnabled = true
        activity.binding.drawerImage.isEnabled = true
        activity.presenter?.vpnLog(activity.defNode?.evidenceId, activity.serverNum, 1)
    }

    /**
     * Type 1 makes state 3 show the stop-screen ad and report vpnLog status 4.
     */
    private fun disconnectOnTimeout(activity: MainActivity) {
        activity.disconnectVpn(1)
    }

    /**
     * Each connectVpn arms one of these checks 15000 ms later. While retries are left it clears
     * the cached config time and refetches, and the resulting connectVpn arms the next check.
     * Example: starting from 3, refetches happen at 15, 30 and 45 s, and the check at 60 s fails
     * with "Time out". stopConnection and disconnectVpn clear checks that are still pending.
     */
    private fun checkConnectTimeout(activity: MainActivity) {
        if (activity.connectRetries > 0) {
            activity.connectRetries--
            val appState = AppState.instance
            // startTime 回归
            if (appState.startTime != -1L) appState.startTime = -1L
            activity.defNode?.let {
                activity.presenter?.fetchConfig(it.evidenceId, activity, -1)
            }
        } else {
            activity.errorMessage = "Time out"
            EventTracker.instance.logConnectionDetail(
                "connect_fail_card", "failure", activity.binding.successNameText.text.toString(),
                activity.remoteHost, activity.connectStartTime, activity.errorMessage
            )
            activity.presenter?.vpnLog(activity.defNode?.evidenceId, activity.serverNum, 3, activity.errorMessage)
            activity.disconnectVpn(2)
        }
    }

    /**
     * stopConnection runs once per connect attempt. stopHandled is reset only in startConnect and
     * set by disconnectVpn, so repeated CONNECTED reports, or ad callbacks that come after a stop,
     * do nothing here.
     */
    fun stopConnection(restart: Boolean? = true) {
        if (stopHandled) return
        stopHandled = true
        // Clearing handler cancels the pending connect timeouts and any ad give-up timer. The
        // reloads scheduled on view queues are not touched.
        if (restart == true) handler.removeCallbacksAndMessages(null)
        markConnected()
        // When AppState.inBackground is set, NodeSSActivity and the location-12 ad are skipped, but the
        // connected layout still appears.
        if (!AppState.instance.inBackground) {
            NodeSSActivity.start(this, remoteHost, remotePort, protocol)
            showCardInterstitial()
        }
        // The connected layout appears 1000 ms later, after NodeSSActivity and the ad have been
        // started.
        showConnectedDelayed()
    }

    /**
     * type chooses the state-3 path in nodeStateUpdateText. needRetry keeps statusCode and
     * reconnects, and noNetwork is passed on to sendStopBroadcasts. Nothing happens while the
     * service is unbound, and exceptions from the service are dropped. stopHandled is set before
     * the state update, so ad callbacks still pending for this attempt cannot reach
     * stopConnection.
     */
    fun disconnectVpn(type: Int, needRetry: Boolean? = false, noNetwork: Boolean? = false) {
        try {
            val service = vpnService
            if (service != null) {
                handler.removeCallbacksAndMessages(null)
                connected = false
                connecting = false
                stopHandled = true
                service.disconnect()
                nodeStateUpdateText(3, type, needRetry, noNetwork)
                if (needRetry != true) {
                    AppState.instance.statusCode = 1
                }
                setAnimation("main_def.json", "main")
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches the config for a US default node ahead of time with type 1. showNews stores it in
     * cachedConfig with the time, for startConnect to reuse within 1800 s. A success with action 8
     * starts the preload again, other results end it, and non-US nodes are skipped.
     */
    fun preloadUsNode() {
        val information = defNode
        if (information != null && (information.enReadyDefinition == "US" || information.enReadyDefinition == "us")) {
            presenter?.fetchConfig(information.evidenceId, object : AccessTokenCallback {
                override fun onSuccess(action: Int, data: Int) {
                    if (action == 8) {
                        preloadUsNode()
                    }
                }

                override fun onFailure(action: Int) {}

            }, 1)
        }
    }

    /**
     * type 2 means a failure. With noNetwork the speed action also carries noNetWork, an extra
     * that NetSpeedReceiver here does not read. Every failure sends the close action with
     * closeNodeLocal, as markConnected does, and NodeCFActivity opens for every type.
     */
    fun sendStopBroadcasts(type: Int, noNetwork: Boolean?) {
        if (type == 2 && noNetwork == true) {
            val intent = Intent()
            intent.action = "com.openVPN.card:speed"
            intent.putExtra("noNetWork", true)
            sendBroadcast(intent)
        }
        if (type == 2) {
            val intent = Intent()
            intent.action = "com.openVPN.card:close"
            intent.putExtra("closeNodeLocal", true)
            sendBroadcast(intent)
        }
        NodeCFActivity.start(this, type)
    }

    /**
     * Unlike the NodeSSActivity start at connect time, this one also passes the session length
     * from the chronometer text and the total traffic.
     */
    fun openSessionResult() {
        NodeSSActivity.start(this, remoteHost, remotePort, protocol, binding.successTimer.text.toString(), netSpeedAll)
    }

    /**
     * statusCode 2 is the value that the buttons, the ad paths and the node-selection result treat
     * as connected.
     */
    fun markConnected() {
        AppState.instance.statusCode = 2
        val intent = Intent()
        intent.action = "com.openVPN.card:close"
        intent.putExtra("closeNodeLocal", true)
        sendBroadcast(intent)
    }

    /**
     * The config must hold a "\nremote host port" line whose port has exactly five characters and
     * is followed directly by "\ndev", and a "\nproto " value that ends at "\nexplicit". Example:
     * in "client\nremote vpnhost1 11940\ndev tun", indexRemote is 6 and indexDev is 28, so the
     * host is substring(14, 22) "vpnhost1" and the port is substring(23, 28) "11940".
     */
    override fun showNews(news: NodeNews?, type: Int) {
        val nodeInfo = news ?: return
        // Pull host, port and protocol out of the config text
        val indexRemote = nodeInfo.clientBase.indexOf("\nremote")
        val indexDev = nodeInfo.clientBase.indexOf("\ndev")
        val indexProto = nodeInfo.clientBase.indexOf("\nproto")
        val indexExplicit = nodeInfo.clientBase.indexOf("\nexplicit")
        serverNum = nodeInfo.serverNum

        remoteHost = nodeInfo.clientBase.substring(indexRemote + 8, indexDev - 6)
        val admob = AdmobController.instance
        admob.ip = remoteHost
        remotePort = nodeInfo.clientBase.substring(indexDev - 5, indexDev)
        protocol = nodeInfo.clientBase.substring(indexProto + 7, indexExplicit)
        admob.machineId = nodeInfo.serverNum
        // Type 1 is the US preload: its config and fetch time go to AppState for the cache check
        // in startConnect.
        if (type == 1) {
            val appState = AppState.instance
            appState.cachedConfig = nodeInfo.clientBase
            appState.startTime = System.currentTimeMillis()
        }
        connectVpn(nodeInfo.clientBase, type)
    }

    /**
     * Only a user connect (-1) fails the attempt. Errors for the type-1 preload are dropped.
     */
    override fun showError(error: String?, type: Int) {
        if (type == -1) {
            errorMessage = error
            EventTracker.instance.logConnectionDetail(
                "connect_fail_card", "failure", binding.successNameText.text.toString(), remoteHost,
                connectStartTime, errorMessage
            )
            presenter?.vpnLog(defNode?.evidenceId, serverNum, 3, errorMessage)
            disconnectVpn(2)
        }
    }

    /**
     * Formats the elapsed time as a UTC date so that HH:mm:ss reads as a duration. Example:
     * 3,725,000 ms shows 01:02:05. HH wraps every 24 hours, so 25 hours shows 01:00:00.
     */
    private fun updateTimer(activity: MainActivity, chronometer: Chronometer) {
        AppState.instance.timestamp = chronometer.base
        val elapsedMillis: Long = SystemClock.elapsedRealtime() - chronometer.base
        val hms = SimpleDateFormat("HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(elapsedMillis))
        activity.binding.successTimer.text = hms
    }

    /**
     * Request 98 is the VPN permission screen: RESULT_OK resumes the connect and any other result
     * drops it. Request 99 returns from the node list, where result 99 with selectNode picks a
     * node and 98 only refreshes the shown node. Request 999 with result 997 connects with source
     * 1, and with 998 opens the node list.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 98 && resultCode == RESULT_OK) {
            startConnect()
        } else if (requestCode == 99 && resultCode == 99) {
            if (data != null && data.hasExtra("selectNode")) {
                val information = data.extras?.getSerializable("selectNode") as Information
                // While connected, choosing the node already shown (compared by English title)
                // does nothing. A different node is confirmed first, then saved, and
                // disconnectVpn(-1, true) reconnects to it.
                if (AppState.instance.statusCode == 2) {
                    if (binding.nodeNameText.text != information.nodeTitle.en) {
                        ConfirmDialog(
                            this,
                            "Disconnect proxy and reconnect. From " + binding.nodeNameText.text + " to "
                                + information.nodeTitle.en,
                            onConfirm = {
                                EventTracker.instance.setConnectSource(2)
                                PrefsStore.putString("def_node", gson.toJson(information))
                                setNode()
                                disconnectVpn(-1, true)
                            }
                        ).showWithAnimation(true)
                    }
                } else {
                    PrefsStore.putString("def_node", gson.toJson(information))
                    setNode()
                    val prepareIntent = try {
                        vpnService?.prepareVPNService()
                    } catch (e: Exception) {
                        AppLogger.log("onListener: " + e.message)
                        EventTracker.instance.logError("msg: " + e.message)
                        return
                    }
                    // This path leaves first_guide_bg unchanged and hides the guide with GONE,
                    // unlike the button handlers.
                    if (PrefsStore.getBoolean("first_guide", true)) {
                        PrefsStore.putBoolean("first_guide", false)
                        binding.connectGuideImage.clearAnimation()
                        binding.connectGuideImage.visibility = View.GONE
                    }
                    EventTracker.instance.setConnectSource(2)
                    if (prepareIntent == null) {
                        // connected is also true during an attempt, so a pick made mid-attempt
                        // ends it and restarts with the new node. The cancel event is logged only
                        // when a host is known.
                        if (connected) {
                            if (remoteHost != "") {
                                EventTracker.instance.logConnectionCancel(
                                    "manual_cancel", binding.successNameText.text.toString(), remoteHost,
                                    connectStartTime
                                )
                            }
                            disconnectVpn(-1, true)
                        } else {
                            startConnect()
                        }
                    } else {
                        startActivityForResult(prepareIntent, 98)
                    }
                }
            }
        } else if (requestCode == 99 && resultCode == 98) {
            setNode()
        } else if (requestCode == 999 && resultCode == 997) {
            val service = vpnService
            if (service != null) {
                val prepareIntent = try {
                    service.prepareVPNService()
                } catch (e: Exception) {
                    AppLogger.log("onListener: " + e.message)
                    EventTracker.instance.logError("msg: " + e.message)
                    return
                }
                EventTracker.instance.setConnectSource(1)
                if (prepareIntent == null) {
                    startConnect()
                } else {
                    startActivityForResult(prepareIntent, 98)
                }
            }
        } else if (requestCode == 999 && resultCode == 998) {
            NodeListActivity.start(this, connected)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A bound service is disconnected first, so leaving the activity ends the tunnel through
        // the stop path.
        if (vpnService != null) {
            disconnectVpn(4)
        }
        // This releases the bind, both receivers and the state listener set up in initView.
        unbindService(serviceConnection)
        unregisterReceiver(netSpeedReceiver)
        unregisterReceiver(innerReceiver)
        VpnStatus.removeStateListener(statusListener)
        val appState = AppState.instance
        // Both background flags are cleared so that the next instance does not start in background
        // state.
        appState.homePressed = false
        appState.inBackground = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the drawer is open, any key only closes it.
        if (binding.drawerLayout.isOpen) {
            binding.drawerLayout.close()
            return true
        }
        // Back key sends the app to the home screen instead of closing it
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A hot start from the splash, marked by the extra that start() sets, reloads the native
        // ad only when both cached pools are empty.
        if (intent != null && intent.hasExtra("splash_hot")) {
            val splashHot = intent.getBooleanExtra("splash_hot", false)
            if (AppState.instance.isHotLaunch && splashHot) {
                val admob = AdmobController.instance
                if (admob.nativeAds.size <= 0 && admob.linkNativeAds.size <= 0) {
                    showNativeLoad()
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Three cases reload the native ad: none has shown yet; clickedOnMainActivity is set
        // (showConnectedState sets it), and it is cleared here; or the retry chain has run past
        // signRevitalizeTime. The last two cases also clear inBackground.
        if (initialNativeAdPending) {
            showNativeLoad()
        } else {
            val admob = AdmobController.instance
            if (admob.clickedOnMainActivity) {
                admob.clickedOnMainActivity = false
                AppState.instance.inBackground = false
                showNativeLoad()
            } else if (retryNativeNum > (AppState.instance.dataInfo?.signRevitalizeTime ?: 60)) {
                AppState.instance.inBackground = false
                showNativeLoad()
            }
        }
    }

    override fun onCloseFailed() {
        // Product config failed. While localAssignee is still missing it reruns retryData, only
        // when failDialog exists and is hidden; once localAssignee is known it keeps the 15-minute
        // chain going.
        if ((AppState.instance.dataInfo?.localAssignee ?: -1) == -1) {
            if (failDialog?.isShowing == false) {
                retryData()
            }
        } else scheduleRefresh()
    }

    override fun onListLoaded() {
        scheduleStopRefresh()
    }

    override fun onClosed() {
        scheduleRefresh()
    }

    override fun onListFailed() {
        // Ad list failed. While the list is still empty it reruns retryData under the same dialog
        // rule; otherwise it keeps the hourly chain going.
        if (AppState.instance.ads.isNullOrEmpty()) {
            if (failDialog?.isShowing == false) {
                retryData()
            }
        } else scheduleStopRefresh()
    }

    override fun onSuccess(action: Int, data: Int) {
        // Action 1 loads the ad list, 2 the product config and 3 the node list. Action 8 requests
        // the current node's config as a user connect. Action 9 reports a vpnLog entry with data
        // as its status.
        when (action) {
            1 -> presenter?.loadAds(false, this, this)
            2 -> presenter?.loadProductConfig(false, this, this)
            3 -> { requestDataLoad() }
            8 -> defNode?.let { presenter?.fetchConfig(it.evidenceId, this, -1) }
            9 -> {
                presenter?.vpnLog(defNode?.evidenceId, serverNum, data, errorMessage)
            }
        }
    }

    fun requestDataLoad() {
        // Success selects a node; failure reruns retryData under the same dialog rule as the other
        // callbacks.
        presenter?.loadNodes(object : AccessTokenCallback {
            override fun onFailure(action: Int) {
                if (failDialog?.isShowing == false) { retryData() }
            }

            override fun onSuccess(action: Int, data: Int) {
                setNode()
            }

        }, this)
    }

    override fun onFailure(action: Int) {
        // Actions 1 to 3 fall back to retryData when its dialog exists and is hidden. Action 8
        // fails the current attempt with the token message and disconnects as a failure. Other
        // actions are ignored.
        when (action) {
            1, 2, 3 -> {
                if (failDialog?.isShowing == false) { retryData() }
            }
            8 -> {
                errorMessage = "token service exception"
                EventTracker.instance.logConnectionDetail(
                    "connect_fail_card", "failure", binding.successNameText.text.toString(), remoteHost,
                    connectStartTime, errorMessage
                )
                presenter?.vpnLog(defNode?.evidenceId, serverNum, 3, errorMessage)
                disconnectVpn(2)
            }
        }
    }

    companion object {
        fun start(context: Context, splashHot: Boolean?) {
            val intent = Intent(context, MainActivity::class.java)
            // splash_hot is read back in onNewIntent.
            intent.putExtra("splash_hot", splashHot)
            context.startActivity(intent)
        }
    }

    /**
     * Handles four independent extras on the speed action, and one intent may carry several of
     * them.
     */
    inner class NetSpeedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.hasExtra("netSpeed")) {
                    val extras = intent.extras
                    if (extras != null) {
                        // netSpeed is JSON for ByteModule. all is kept for the result screen, and
                        // input and out fill the traffic labels.
                        val byteModule = gson.fromJson(extras.getString("netSpeed"), ByteModule::class.java)
                        AppLogger.log("Main -> $byteModule")
                        if (byteModule != null) {
                            netSpeedAll = byteModule.all
                            binding?.successInText?.text = byteModule.input
                            binding?.successOutText?.text = byteModule.out
                        }
                    }
                }
                if (intent.hasExtra("stopVPN")) {
                    if (intent.extras?.getBoolean("stopVPN") == true) {
                        disconnectVpn(4)
                    }
                }
                if (intent.hasExtra("showNative")) {
                    // This needs the activity in front (localClassName equal to CardApp's
                    // currentActivityName), location 15 switched on and an allowance from
                    // showNativeLoad. The counters checked are those of location 20, but the ad is
                    // shown and counted as location 15. Nothing loads when both pools are empty.
                    if (intent.extras?.getBoolean("showNative") == true && nativeAdAllowed
                        && localClassName == CardApp.instance.currentActivityName && nativeAdEnabled
                    ) {
                        val showNum = PrefsStore.getInt("adShowNum")
                        val clickNum = PrefsStore.getInt("adClickNum")
                        val locationShowNum = PrefsStore.getInt("adLocationShowNum20")
                        val locationClickNum = PrefsStore.getInt("adLocationClickNum20")
                        if (showNum > 0 && clickNum > 0 && locationShowNum > 0 && locationClickNum > 0) {
                            val admob = AdmobController.instance
                            if (admob.nativeAds.size > 0) {
                                admob.linkNativeLocation = 15
                                showNativeAd(admob.nativeAds[admob.nativeAds.size - 1], true)
                            } else if (admob.linkNativeAds.size > 0) {
                                admob.noLinkNativeLocation = 15
                                showNativeAd(admob.linkNativeAds[admob.linkNativeAds.size - 1], false)
                            }
                        }
                    }
                }
                if (intent.hasExtra("clickNative")) {
                    if (intent.extras?.getBoolean("clickNative") == true
                        && localClassName == CardApp.instance.currentActivityName
                    ) {
                        // A click hides the ad until showNativeLoad shows a cached one again.
                        binding.adView.visibility = View.GONE
                    }
                }
            }
        }
    }

    inner class InnerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if ("android.intent.action.CLOSE_SYSTEM_DIALOGS" == intent.action) {
                    val reason = intent.getStringExtra("reason")
                    // Home or recent-apps key pressed
                    if (reason != null && (reason == "homekey" || reason == "recentapps")) {
                        val appState = AppState.instance
                        appState.homePressed = true
                        appState.inBackground = true
                        // adShowing (no hot splash on return) is set only when the home or recents key is
                        // pressed while an ad is showing.
                        if (AdmobController.instance.isFullScreenShown) {
                            CardApp.instance.adShowing = true
                        }
                        // An attempt still in progress is ended with type 4. Since inBackground is
                        // already true, showStopInterstitial then only schedules the UI reset.
                        if (connecting) {
                            disconnectVpn(4)
                        }
                    }
                }
            }
        }
    }
}
